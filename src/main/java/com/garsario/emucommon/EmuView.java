/*
 * A SurfaceView that draws the emulator's RGB565 bitmap into a destination rectangle and forwards
 * touches and key state to an EmuVirtualPad sharing the same parent frame. init allocates the
 * bitmap at the engine's size and clears the cached size so the next updateRect recomputes the
 * layout. updateRect picks a layout from the smoothing preference. With smoothing, the surface
 * buffer is fixed at a size measured in bitmap pixels and is stretched to the view when shown.
 * Without it, the buffer matches the view and the rectangle itself is scaled. drawFrame does not
 * draw while the view size differs from the cached size; it posts HANDLER_NEED_UPDATE_SIZE
 * instead.
 */
package com.garsario.emucommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.garsario.nes.EmuEngine;
import com.garsario.nes.MainActivity;
import com.garsario.nesemu.R;

public class EmuView extends SurfaceView implements SurfaceHolder.Callback {

	// preferences
	public static final int PREF_FRAME_SCALE = R.string.pref_key_graphics_frame_size;
	public static final int PREF_SMOOTHING   = R.string.pref_key_graphics_smoothing;
	
	/**
	 * Negative sentinels share the scale preference with positive scale factors; any other value
	 * is treated as a plain multiplier.
	 */
	public static final float FRAME_SCALE_AUTO          = -1.0f;
	public static final float FRAME_SCALE_FORCEFULLSCREEN = -2.0f;
	private static final float DEF_FRAMESCALE           = FRAME_SCALE_AUTO;
	private static final boolean DEF_SMOOTHING          = true;
	
	// members
	private FrameLayout mParentFrame = null;
	private Handler     mHandler     = null;
	private EmuVirtualPad mVPad      = null;
	
	private Bitmap   mBitmap       = null;
	private Rect     mRectSrc      = null;
	private Rect     mRectDst      = null;
	private int      mWidth        = 0;
	private int      mHeight       = 0;
	private float    mFrameScale   = DEF_FRAMESCALE;
	private boolean  mSmoothing    = DEF_SMOOTHING;
	
	public EmuView(Context context, FrameLayout parentFrame, Handler handler) {
		super(context);
		
		getHolder().addCallback(this);
		
		// The surface format matches the RGB_565 bitmap that drawFrame copies.
		getHolder().setFormat(PixelFormat.RGB_565);
		getHolder().setKeepScreenOn(true);
		
		mHandler     = handler;
		mParentFrame = parentFrame;
		mParentFrame.addView(this);
				
		mVPad = new EmuVirtualPad(context, mParentFrame);
		
		setDefaultPreferences(context);
		
	    // make sure we get key events
	    setFocusableInTouchMode(true);
	    requestFocus();
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// must call updateRect()
		updateRect();
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void init(Context context, float density) {
		
		mBitmap = Bitmap.createBitmap(EmuEngine.getBitmapWidth(),
				  EmuEngine.getBitmapHeight(),
				  Bitmap.Config.RGB_565);

		mRectSrc = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

		mVPad.init(context, density);
		
		loadPreferences(context);
		
		// Clearing the cached rectangle and size forces the next updateRect to rebuild the layout
		// for the new bitmap.
		mRectDst = null;
		mWidth = 0;
		mHeight = 0;
	}
	
	public void uninit() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		mRectSrc = null;
		mVPad.uninit();
	}
	
	public void reset() {
		mVPad.reset();
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public synchronized void drawFrame() {
		
		// A size mismatch also holds after init, because the cache is zeroed there; no frame is
		// drawn until updateRect has run for the current size.
		if (mWidth != getWidth() || mHeight != getHeight()) {
			// ask the handler to update the drawing rectangles
			mHandler.sendEmptyMessage(MainActivity.HANDLER_NEED_UPDATE_SIZE);
			return;
		}
		
		if (mBitmap != null) {
		
			SurfaceHolder holder = getHolder();
			if (holder != null) {
				
				Canvas canvas = holder.lockCanvas();
				if (canvas != null) {
					canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, null);
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	public int getKeyState() {
		return mVPad.getKeyState();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mVPad.onTouchEvent(getWidth(), getHeight(), event);
	}
	
	public synchronized void updateRect(){
		
		int canvas_width = getWidth();
		int canvas_height = getHeight();
		
		// Before layout the view reports zero size, and dividing by it in the ratios below would
		// fail.
		if (canvas_width == 0 || canvas_height == 0)
			return;
		
		if (canvas_width != mWidth || canvas_height != mHeight || mRectDst == null)
		{
			if ( mSmoothing )
				updateRectWithSmoothing(canvas_width, canvas_height);
			else
				updateRectNoSmoothing(canvas_width, canvas_height);

			mWidth = canvas_width;
			mHeight = canvas_height;
		}
	}
	
	private void updateRectWithSmoothing(int canvas_width, int canvas_height) {

		int left, top;
		int width, height;
		int screen_width, screen_height;
		
		// The pad rectangles are updated first because getVirtualPadTop is used below to place the
		// picture above the pad.
		mVPad.updateRects(canvas_width, canvas_height);
		
		// Example with a 256x240 bitmap on a 480x800 portrait view: the buffer is 256x426, and
		// with a pad top of 500 the picture top is (500*426/800 - 240)/2 = 13. On an 800x480
		// landscape view the buffer is 400x240 and left is (400-256)/2 = 72.
		if ( mFrameScale == FRAME_SCALE_AUTO ) {
			if (canvas_width < canvas_height) {
				screen_width = EmuEngine.getBitmapWidth();
				screen_height = EmuEngine.getBitmapWidth() * canvas_height / canvas_width; 
				left = 0;
				top = (mVPad.getVirtualPadTop() * screen_height / canvas_height - EmuEngine.getBitmapHeight()) / 2;
			} else {
				screen_width = EmuEngine.getBitmapHeight() * canvas_width / canvas_height; 
				screen_height = EmuEngine.getBitmapHeight();
				left = (screen_width - EmuEngine.getBitmapWidth()) / 2;
				top = 0; 
			}
			width = EmuEngine.getBitmapWidth();
			height = EmuEngine.getBitmapHeight();

		} else if ( mFrameScale == FRAME_SCALE_FORCEFULLSCREEN ) {
			if (canvas_width < canvas_height) {
				screen_width = EmuEngine.getBitmapWidth();
				screen_height = EmuEngine.getBitmapWidth() * canvas_height / canvas_width; 
				left = 0;
				top = 0;
			} else {
				screen_width = EmuEngine.getBitmapHeight() * canvas_width / canvas_height; 
				screen_height = EmuEngine.getBitmapHeight();
				left = 0;
				top = 0; 
			}
			// Force-fullscreen sets the destination to the whole buffer, so the picture is
			// stretched to the view's aspect ratio.
			width = screen_width;
			height = screen_height;
		} else {
			// An explicit scale of 2.0 on an 800x480 view gives a 400x240 buffer with the bitmap
			// drawn at 1:1 in the center, which the surface then doubles.
			screen_width = (int)(canvas_width / mFrameScale); 
			screen_height = (int)(canvas_height / mFrameScale); 
			
			if (canvas_width < canvas_height) {
				left = (screen_width - EmuEngine.getBitmapWidth()) / 2;
				top = (mVPad.getVirtualPadTop() * screen_height / canvas_height - EmuEngine.getBitmapHeight()) / 2;
			} else {
				left = (screen_width - EmuEngine.getBitmapWidth()) / 2;
				top = (screen_height - EmuEngine.getBitmapHeight()) / 2;
			}
			width = EmuEngine.getBitmapWidth();
			height = EmuEngine.getBitmapHeight();
		}
		
		// top is clamped when the space above the pad is shorter than the picture; left is not
		// clamped.
		if (top < 0) top = 0;
		
		getHolder().setFixedSize(screen_width, screen_height);
		mRectDst = new Rect(left, top, left + width, top + height);
	}
	
	private void updateRectNoSmoothing(int canvas_width, int canvas_height) {
		
		int left, top;
		int width, height;
		
		mVPad.updateRects(canvas_width, canvas_height);
		
		if ( mFrameScale == FRAME_SCALE_AUTO ) {
			// Example with a 256x240 bitmap on a 480x800 portrait view: the picture is 480x450,
			// and with a pad top of 500 its top is (500-450)/2 = 25.
			if (canvas_width < canvas_height) {
				width	= canvas_width;
				height	= EmuEngine.getBitmapHeight() * canvas_width / EmuEngine.getBitmapWidth();
				left 	= (canvas_width - width) / 2;
				top 	= (mVPad.getVirtualPadTop() - height) / 2; 
			} else {
				height	= canvas_height;
				width	= EmuEngine.getBitmapWidth() * canvas_height / EmuEngine.getBitmapHeight();
				left 	= (canvas_width - width) / 2;
				top 	= (canvas_height - height) / 2; 
			}

		} else if ( mFrameScale == FRAME_SCALE_FORCEFULLSCREEN ) {
			width = canvas_width;
			height = canvas_height;
			left = 0;
			top = 0;
		} else {
			// A scale of 2.0 draws a 256x240 bitmap as 512x480, centered horizontally.
			width = (int)(EmuEngine.getBitmapWidth() * mFrameScale);
			height = (int)(EmuEngine.getBitmapHeight() * mFrameScale);
			left = (canvas_width - width) / 2;
			if (canvas_width < canvas_height) {
				top = (mVPad.getVirtualPadTop()- height) / 2;
			} else {
				top = (canvas_height- height) / 2;
			}
		}
		
		if (top < 0) top = 0;
		
		getHolder().setFixedSize(canvas_width, canvas_height);
		mRectDst = new Rect(left, top, left + width, top + height);
	}
	
	public void loadPreferences(Context context) {
		// The frame scale is stored as text and parsed, so -1.0 and -2.0 select the auto and
		// force-fullscreen modes.
		mFrameScale = EmuPreferences.getFloat(context, PREF_FRAME_SCALE, DEF_FRAMESCALE);
		mSmoothing = EmuPreferences.getBoolean(context, PREF_SMOOTHING, DEF_SMOOTHING);
	}
	
	public void setDefaultPreferences(Context context) {
		EmuPreferences.setDefFloat(context, PREF_FRAME_SCALE, DEF_FRAMESCALE);
		EmuPreferences.setDefBoolean(context, PREF_SMOOTHING, DEF_SMOOTHING);
	}

	/**
	 * Turbo for the touch pad is forwarded here; the hardware keypad has its own setTurbo.
	 */
	public void setTurbo(boolean turboA, boolean turboB) {
		mVPad.setTurbo(turboA, turboB);
	}
}
