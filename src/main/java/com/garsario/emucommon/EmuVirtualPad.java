/*
 * Draws an on-screen gamepad (d-pad, A, B, start, select, plus an A+B zone between A and B that
 * has no image) as child views of a FrameLayout, and turns touches into a bitmask of pressed keys.
 * The caller sets it up with init, which loads preferences, density and bitmaps, and then calls
 * updateRects to place every control for the current screen size and orientation. onTouchEvent
 * only stores pointer positions. getKeyState later hit-tests those positions against each
 * control's rectangle, ORs the key bits together, redraws controls whose bits changed, may
 * vibrate, and applies turbo. The shared mCurrentKeyState is also read by each control's onDraw to
 * choose its normal or pressed bitmap.
 */
package com.garsario.emucommon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.garsario.nesemu.R;

public class EmuVirtualPad {
	/**
	 * Upper bound on touch points stored per event; pointers beyond this are ignored.
	 */
	private static final int MAX_TOUCHPOINT = 10;
	private static final int VIBRATE_MILLIS = 40;
	/**
	 * Alpha applied through the shared mPaint to every control's bitmap, so the pad is drawn
	 * semi-transparent.
	 */
	private static final int VPAD_ALPHA = 0x90;
	private static final int VPAD_SIDE_MARGIN = 16;	// dp
	private static final int VPAD_START_TOP_MARGIN = 15;	// dp
	private static final int VPAD_START_BOTTOM_MARGIN = 10;	// dp
	private static final int VPAD_STASEL_SPACE_PORTRAIT = 25;	// dp
	private static final int VPAD_STASEL_SPACE_LANDSCAPE = 20;	// dp

	private static final int SMALLEST_BUTTON_WIDTH = 46;	// dp
	private static final int SMALLEST_DPAD_WIDTH = 112;	// dp
	private static final int SMALLEST_MARGIN_WIDTH = 20;	// dp
	private static final int SMALL_BUTTON_WIDTH = 62;	// dp
	private static final int SMALL_DPAD_WIDTH = 144;	// dp
	private static final int SMALL_MARGIN_WIDTH = 20;	// dp
	private static final int NORMAL_BUTTON_WIDTH = 70;	// dp
	private static final int NORMAL_DPAD_WIDTH = 160;	// dp
	private static final int NORMAL_MARGIN_WIDTH = 20;	// dp
	private static final int LARGE_BUTTON_WIDTH = 70;	// dp
	private static final int LARGE_DPAD_WIDTH = 160;	// dp
	private static final int LARGE_MARGIN_WIDTH = 20;	// dp
	private static final int LARGEST_BUTTON_WIDTH = 80;	// dp
	private static final int LARGEST_DPAD_WIDTH = 186;	// dp
	private static final int LARGEST_MARGIN_WIDTH = 10;	// dp

    // preferences
    public static final int VPAD_SIZE_SMALLEST = -2;
    /**
     * Size preference values; updateRects maps any value other than these to the normal sizes.
     */
    public static final int VPAD_SIZE_SMALL = -1;
    public static final int VPAD_SIZE_NORMAL = 0;
    public static final int VPAD_SIZE_LARGE = 1;
    public static final int VPAD_SIZE_LARGEST = 2;
    private static final boolean DEF_VPAD_ENABLE = true;
    private static final int DEF_VPAD_SIZE_PORTRAIT = VPAD_SIZE_NORMAL;
    private static final int DEF_VPAD_SIZE_LANDSCAPE = VPAD_SIZE_NORMAL;
    private static final boolean DEF_VPAD_VIBRATE = true;
    private static final boolean DEF_VPAD_ENABLE_AB = false;
    public static final int PREF_VPAD_ENABLE = R.string.pref_key_input_vpad_enable;
    public static final int PREF_VPAD_SIZE_PORTRAIT = R.string.pref_key_input_vpad_size_portrait;
    public static final int PREF_VPAD_SIZE_LANDSCAPE = R.string.pref_key_input_vpad_size_landscape;
    public static final int PREF_VPAD_VIBRATE = R.string.pref_key_input_vpad_vibrate;
    public static final int PREF_VPAD_ENABLE_AB = R.string.pref_key_input_vpad_enable_ab;

	public static final int MARGIN_SIZE_NORMAL = 0;
	public static final int MARGIN_SIZE_LARGE = 1;
	public static final int MARGIN_SIZE_LARGEST = 2;

	/**
	 * Every control adds itself to this frame in setDestRect, so its rectangles are in the frame's
	 * coordinates and touch coordinates must be in the same space.
	 */
	private FrameLayout mParentFrame;
	private Dpad mDpad;
	private Button mButtonA, mButtonB, mButtonAB, mButtonStart, mButtonSelect;

	private Paint mPaint; 
	/**
	 * Bitmask of keys currently touched: 1 = A, 2 = B, 4 = select, 8 = start, 0x10-0x80 = d-pad
	 * directions.
	 */
	private int mCurrentKeyState = 0;
	private Vibrator mVibrator = null;

	/**
	 * mTurboFlag flips on every getKeyState call and decides whether a turbo key reads as pressed
	 * on that call.
	 */
	private boolean mTurboA = false, mTurboB = false, mTurboFlag = false;
	private float mDensity = 1.0f;

	/**
	 * Y coordinate where the pad area begins, as computed by the last updateRect call; equal to
	 * the height when the pad takes no vertical space.
	 */
	private int mVirtualPadTop = 0;

	/**
	 * Preallocated and reused; only the first mTouchPointCount entries are valid for the latest
	 * event.
	 */
	private Point[] mTouchPoint = null;
	private int mTouchPointCount = 0;
	/**
	 * Set by each touch event and cleared by updateKeyState, so key bits are recomputed only after
	 * new touches arrive.
	 */
	private boolean mTouchPointChanged = true;

    private boolean mEnable = DEF_VPAD_ENABLE;
    private int mPadSizePortrait = DEF_VPAD_SIZE_PORTRAIT;
    private int mPadSizeLandscape = DEF_VPAD_SIZE_LANDSCAPE;
    private boolean mVibrate = DEF_VPAD_VIBRATE;
    private boolean mEnableAB = DEF_VPAD_ENABLE_AB;

	public EmuVirtualPad(Context context, FrameLayout frame){
		// Must be assigned before any Button is built, because the Button constructor calls
		// setDestRect, which adds the view to this frame.
		mParentFrame = frame;
		setDefaultPreferences(context);
		mDpad = new Dpad(context);
		// key bits: 1 = A, 2 = B, 4 = select, 8 = start
		mButtonA = new Button(context, R.drawable.a_button, R.drawable.a_button2, 1);
		mButtonB = new Button(context, R.drawable.b_button, R.drawable.b_button2, 2);
		// The A+B zone has key bits 3 (A and B together) and no bitmaps, so it is never drawn and
		// only counts when mEnableAB is set.
		mButtonAB = new Button(context, 0, 0, 3);
		mButtonStart = new Button(context, R.drawable.start, R.drawable.start2, 8);
		mButtonSelect = new Button(context, R.drawable.select, R.drawable.select2, 4);
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setAlpha(VPAD_ALPHA);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		mTouchPoint = new Point[MAX_TOUCHPOINT];
		for(int i=0; i<mTouchPoint.length; i++){
			mTouchPoint[i] = new Point();
		}
	}

	/**
	 * Chooses the layout from the view size: width < height is portrait, anything else, including
	 * a square, is landscape. Sizes in dp come from the orientation's size preference and are
	 * scaled by mDensity in the layout methods, so init should run first.
	 */
	public void updateRects(int width, int height){
		if(width < height){
			// portrait
			int dpad = NORMAL_DPAD_WIDTH;
			int button_margin = NORMAL_MARGIN_WIDTH;
			int button = NORMAL_BUTTON_WIDTH;

			switch(mPadSizePortrait){
			case VPAD_SIZE_SMALLEST:
				dpad = SMALLEST_DPAD_WIDTH;
				button_margin = SMALLEST_MARGIN_WIDTH;
				button = SMALLEST_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_SMALL:
				dpad = SMALL_DPAD_WIDTH;
				button_margin = SMALL_MARGIN_WIDTH;
				button = SMALL_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_LARGE:
				dpad = LARGE_DPAD_WIDTH;
				button_margin = LARGE_MARGIN_WIDTH;
				button = LARGE_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_LARGEST:
				dpad = LARGEST_DPAD_WIDTH;
				button_margin = LARGEST_MARGIN_WIDTH;
				button = LARGEST_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_NORMAL:
			default:
				break;
			}
			updateRectForPortrait(width, height, dpad, button_margin, button);
		}else{
			// landscape
			int dpad = NORMAL_DPAD_WIDTH;
			int button_margin = NORMAL_MARGIN_WIDTH;
			int button = NORMAL_BUTTON_WIDTH;

			switch(mPadSizeLandscape){
			case VPAD_SIZE_SMALLEST:
				dpad = SMALLEST_DPAD_WIDTH;
				button_margin = SMALLEST_MARGIN_WIDTH;
				button = SMALLEST_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_SMALL:
				dpad = SMALL_DPAD_WIDTH;
				button_margin = SMALL_MARGIN_WIDTH;
				button = SMALL_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_LARGE:
				dpad = LARGE_DPAD_WIDTH;
				button_margin = LARGE_MARGIN_WIDTH;
				button = LARGE_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_LARGEST:
				dpad = LARGEST_DPAD_WIDTH;
				button_margin = LARGEST_MARGIN_WIDTH;
				button = LARGEST_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_NORMAL:
			default:
				break;
			}
			updateRectForLandscape(width, height, dpad, button_margin, button);
		}
	}

	/**
	 * Places the d-pad at bottom left and A, A+B and B stacked at bottom right, both above a strip
	 * holding select and start centred side by side. Example at density 2.0, normal size,
	 * 1080x1920: dpad 320, buttons 140, gap 40, start 112x37, start_margin 20+37+30 = 87; d-pad
	 * becomes (32,1513,352,1833), A (908,1513,1048,1653), A+B (908,1653,1048,1693), B
	 * (908,1693,1048,1833), select (403,1863,515,1900), start (565,1863,677,1900).
	 */
	void updateRectForPortrait(int width, int height,
		    int dpad_size, int button_margin_size, int button_size){
		int dpad_width = (int) (dpad_size * mDensity);
		int button_margin_width = (int) (button_margin_size * mDensity);
		int button_width = (int) (button_size * mDensity);
		int side_margin_width = (int) (VPAD_SIDE_MARGIN * mDensity);
		int start_bottom_margin_width = (int) (VPAD_START_BOTTOM_MARGIN * mDensity);
		int start_top_margin_width = (int) (VPAD_START_TOP_MARGIN * mDensity);
		int start_space = (int) (VPAD_STASEL_SPACE_PORTRAIT * mDensity);
		// Start and select are 80% of a button wide and a third of that tall; integer division
		// truncates, e.g. 112 / 3 = 37.
		int start_width = button_width * 8 / 10;
		int start_height = start_width / 3;
		// Vertical space reserved under the d-pad and buttons for the start/select strip,
		// including margins above and below it.
		int start_margin = start_bottom_margin_width + start_height + start_top_margin_width;

		// dpad
		int x1 = side_margin_width;
		int y1 = height - start_margin - dpad_width;
		mDpad.setDestRect(new Rect(x1, y1, x1 + dpad_width, y1 + dpad_width));

		// buttons
		x1 = width - side_margin_width - button_width;
		// y1 is the top of the A+B gap; A lies above it and B below it, so A, gap and B together
		// span button*2 + margin, which equals the d-pad height for the normal size (140+40+140 =
		// 320).
		y1 = height - start_margin - button_margin_width - button_width;
		mButtonA.setDestRect(new Rect(x1, y1 - button_width, x1 + button_width, y1));
		mButtonAB.setDestRect(new Rect(x1, y1, x1 + button_width, y1 + button_margin_width));
		mButtonB.setDestRect(new Rect(x1, y1 + button_margin_width,
		  x1 + button_width, y1 + button_margin_width + button_width));

		// start and select
		x1 = width/2 - start_space/2 - start_width;
		y1 = height - start_margin + start_top_margin_width;
		int x2 = width/2 + start_space/2;
		int y2 = height - start_margin + start_top_margin_width;
		mButtonSelect.setDestRect(new Rect(x1, y1, x1 + start_width, y1 + start_height));
		mButtonStart.setDestRect(new Rect(x2, y2, x2 + start_width, y2 + start_height));

		// With the pad enabled the top sits one button margin above the d-pad; in the example 1920
		// - 87 - 320 - 40 = 1473.
		if(mEnable)
			mVirtualPadTop = height - start_margin - dpad_width - button_margin_width;
		else
			mVirtualPadTop = height;
	}

	/**
	 * Places the d-pad and A/A+B/B like portrait, but stacks select above start in the top-left
	 * corner and reports the pad top as the full height, so it claims no vertical space.
	 */
	void updateRectForLandscape(int width, int height,
		    int dpad_size, int button_margin_size, int button_size){
		int dpad_width = (int) (dpad_size * mDensity);
		int button_margin_width = (int) (button_margin_size * mDensity);
		int button_width = (int) (button_size * mDensity);
		int side_margin_width = (int) (VPAD_SIDE_MARGIN * mDensity);
		int start_bottom_margin_width = (int) (VPAD_START_BOTTOM_MARGIN * mDensity);
		int start_top_margin_width = (int) (VPAD_START_TOP_MARGIN * mDensity);
		int start_space = (int) (VPAD_STASEL_SPACE_LANDSCAPE * mDensity);
		int start_width = button_width * 8 / 10;
		int start_height = start_width / 3;
		int start_margin = start_bottom_margin_width + start_height + start_top_margin_width;

		// If the space above the d-pad is smaller than the column select and start need (top
		// margin, two heights, one gap), the bottom strip is dropped and everything sits one side
		// margin from the bottom. At density 2.0 and height 720: 720-87-320 = 313 against 30+74+40
		// = 144, so the strip is kept; at height 480, 73 < 144 and start_margin becomes 32.
		if((height - start_margin - dpad_width) < (start_top_margin_width + 2*start_height + start_space)){
			start_margin = side_margin_width;
		}

		// d-pad
		int x1 = side_margin_width;
		int y1 = height - start_margin - dpad_width;
		mDpad.setDestRect(new Rect(x1, y1, x1 + dpad_width, y1 + dpad_width));

		// buttons
		x1 = width - side_margin_width - button_width;
		y1 = height - start_margin - button_margin_width - button_width;
		mButtonA.setDestRect(new Rect(x1, y1 - button_width, x1 + button_width, y1));
		mButtonAB.setDestRect(new Rect(x1, y1, x1 + button_width, y1 + button_margin_width));
		mButtonB.setDestRect(new Rect(x1, y1 + button_margin_width,
		  x1 + button_width, y1 + button_margin_width + button_width));

		// start and select
		x1 = side_margin_width;
		// Select starts at the top margin and start one height plus the landscape gap below it,
		// e.g. y = 30 and 30+37+40 = 107 at density 2.0.
		y1 = start_top_margin_width;
		int x2 = side_margin_width;
		int y2 = start_top_margin_width + start_height + start_space;
		mButtonSelect.setDestRect(new Rect(x1, y1, x1 + start_width, y1 + start_height));
		mButtonStart.setDestRect(new Rect(x2, y2, x2 + start_width, y2 + start_height));

		mVirtualPadTop = height;
	}

	/**
	 * Must run before updateRects, since it sets the density and the enable and size preferences
	 * that layout reads. It clears touch and turbo state and then decodes each control's bitmaps.
	 */
	public void init(Context context, float density){
		loadPreferences(context);
		mCurrentKeyState = 0;
		mTurboFlag = false;
		mDensity = density;
		mTouchPointCount = 0;
		mTouchPointChanged = true;
		
		mDpad.init(context);
		mButtonA.init(context);
		mButtonB.init(context);
		mButtonAB.init(context);
		mButtonStart.init(context);
		mButtonSelect.init(context);
	}

	/**
	 * Recycles every control's bitmaps; afterwards onDraw draws nothing until init runs again.
	 */
	public void uninit(){
		mDpad.uninit();
		mButtonA.uninit();
		mButtonB.uninit();
		mButtonAB.uninit();
		mButtonStart.uninit();
		mButtonSelect.uninit();
	}

	/**
	 * Clears key, touch and turbo state but keeps bitmaps, layout and preferences.
	 */
	public void reset(){
		mCurrentKeyState = 0;
		mTurboFlag = false;
		mTouchPointCount = 0;
		mTouchPointChanged = true;
	}

	/**
	 * Synchronized with updateKeyState, so a key update never reads a half-written set of touch
	 * points. Always returns true, so the event counts as consumed even when the pad is disabled.
	 */
	public synchronized boolean onTouchEvent(int width, int height, MotionEvent event){
		if(mEnable == false)
			return true;
		// Each event replaces the whole touch set with the pointers it carries, so lifting every
		// finger empties it.
		mTouchPointCount = 0;
		mTouchPointChanged = true;
		int pointerCount = event.getPointerCount();
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		
		// On ACTION_UP or ACTION_CANCEL the count has already been cleared to zero, so returning
		// here releases every key at the next updateKeyState.
		if((pointerCount == 0) ||( action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL))
			return true;
		
		// skip the pointer that is being released
		int actionPointerUp = -1;
		if( action == MotionEvent.ACTION_UP){
			// pointer count must be 1
			actionPointerUp = 0;
		}else if( action == MotionEvent.ACTION_POINTER_UP){
			// For ACTION_POINTER_UP the lifting pointer is still in the event; skipping its index
			// releases that finger's key right away.
			actionPointerUp = event.getActionIndex();
		}
			
		for(int i=0; i<pointerCount; i++){
			if(i == actionPointerUp){
				continue;
			}
			// Coordinates are truncated to ints before hit-testing.
			mTouchPoint[mTouchPointCount].x = (int) event.getX(i);
			mTouchPoint[mTouchPointCount].y = (int) event.getY(i);
			mTouchPointCount++;
			// Stops once all MAX_TOUCHPOINT slots are filled; any remaining pointers are dropped.
			if(mTouchPointCount>=mTouchPoint.length)
				return true;
		}
		
		return true;
	}

	/**
	 * Rebuilds mCurrentKeyState from scratch by ORing the bits of every control under every stored
	 * point; if no touch has arrived since the last rebuild it keeps the previous state.
	 */
	private synchronized void updateKeyState(){
		if(mEnable == false)
			return;
		if(mTouchPointChanged == false)
			return;
		
		int oldState = mCurrentKeyState;
		mCurrentKeyState = 0;
		
		for(int i=0; i<mTouchPointCount; i++){
			mCurrentKeyState |= mDpad.getKeyState(mTouchPoint[i].x, mTouchPoint[i].y);
			mCurrentKeyState |= mButtonB.getKeyState(mTouchPoint[i].x, mTouchPoint[i].y);
			mCurrentKeyState |= mButtonA.getKeyState(mTouchPoint[i].x, mTouchPoint[i].y);
			// With mEnableAB off, touches in the gap between A and B press nothing.
			if(mEnableAB){
				mCurrentKeyState |= mButtonAB.getKeyState(mTouchPoint[i].x, mTouchPoint[i].y);
			}
			mCurrentKeyState |= mButtonStart.getKeyState(mTouchPoint[i].x, mTouchPoint[i].y);
			mCurrentKeyState |= mButtonSelect.getKeyState(mTouchPoint[i].x, mTouchPoint[i].y);
		}

		// XOR gives the bits that flipped either way; e.g. old 0x01 and new 0x03 give 0x02, and
		// 0x03 AND 0x02 is non-zero, so it vibrates. The reverse change, 0x03 to 0x01, also gives
		// 0x02, but 0x01 AND 0x02 is zero, so it stays silent.
		int changedState = oldState ^ mCurrentKeyState;
		if(changedState != 0){
			redrawButtons(changedState);
		}

		// Vibrate only when a key is newly pressed.
		if(mVibrate && mVibrator != null && (mCurrentKeyState & changedState) != 0){
			mVibrator.vibrate(VIBRATE_MILLIS);
		}

		mTouchPointChanged = false;
	}

	/**
	 * Invalidates only the controls whose bits flipped; the A+B zone draws nothing and so has no
	 * branch, while its bits still redraw A and B.
	 */
	private void redrawButtons(int changedState){
		// d-pad directions
		if((changedState & 0xf0) != 0){
			// postInvalidate allows the redraw to be requested from a thread other than the UI
			// thread.
			mDpad.postInvalidate();
		}
		// A
		if((changedState & 1) != 0){
			mButtonA.postInvalidate();
		}
		// B
		if((changedState & 2) != 0){
			mButtonB.postInvalidate();
		}
		// start
		if((changedState & 8) != 0){
			mButtonStart.postInvalidate();
		}
		// select
		if((changedState & 4) != 0){
			mButtonSelect.postInvalidate();
		}
	}

	/**
	 * Returns the key mask for one poll. With turbo on for A or B and that key held, its bit
	 * follows mTurboFlag, which flips on every call; right after init a held turbo A reads 0, 1,
	 * 0, 1 on successive calls. mCurrentKeyState itself is left unmasked, so the button stays
	 * drawn as pressed.
	 */
	public int getKeyState(){
		updateKeyState();
		int curr_key = mCurrentKeyState;
		int ret_key = mCurrentKeyState;

		// check turbo
		if( mTurboA == true && (curr_key & 1) != 0){
			if(mTurboFlag)
				ret_key |= 1;
			else
				ret_key &= ~1;
		}
		if( mTurboB == true && (curr_key & 2) != 0){
			if(mTurboFlag)
				ret_key |= 2;
			else
				ret_key &= ~2;
		}
		mTurboFlag = !mTurboFlag;
		return ret_key;
	}

    /**
     * Reads each setting through EmuPreferences, passing the matching DEF_ value as the fallback.
     */
    public void loadPreferences(Context context) {
    	mEnable = EmuPreferences.getBoolean(context, PREF_VPAD_ENABLE, DEF_VPAD_ENABLE);
    	mVibrate = EmuPreferences.getBoolean(context, PREF_VPAD_VIBRATE, DEF_VPAD_VIBRATE);
    	mEnableAB = EmuPreferences.getBoolean(context, PREF_VPAD_ENABLE_AB, DEF_VPAD_ENABLE_AB);
    	mPadSizeLandscape = EmuPreferences.getInt(context, PREF_VPAD_SIZE_LANDSCAPE, DEF_VPAD_SIZE_LANDSCAPE);
    	mPadSizePortrait = EmuPreferences.getInt(context, PREF_VPAD_SIZE_PORTRAIT, DEF_VPAD_SIZE_PORTRAIT);
    }

    /**
     * Passes each preference key and its default value to EmuPreferences; the constructor calls
     * this before any control is built.
     */
    public void setDefaultPreferences(Context context) {
    	EmuPreferences.setDefBoolean(context, PREF_VPAD_ENABLE, DEF_VPAD_ENABLE);
    	EmuPreferences.setDefBoolean(context, PREF_VPAD_VIBRATE, DEF_VPAD_VIBRATE);
    	EmuPreferences.setDefBoolean(context, PREF_VPAD_ENABLE_AB, DEF_VPAD_ENABLE_AB);
    	EmuPreferences.setDefInt(context, PREF_VPAD_SIZE_LANDSCAPE, DEF_VPAD_SIZE_LANDSCAPE);
    	EmuPreferences.setDefInt(context, PREF_VPAD_SIZE_PORTRAIT, DEF_VPAD_SIZE_PORTRAIT);
    }

	/**
	 * Takes effect on the next getKeyState call.
	 */
	public void setTurbo(boolean turboA, boolean turboB) {
		mTurboA = turboA;
		mTurboB = turboB;
	}
	public boolean isEnabled(){
		return mEnable;
	}
	
	public int getVirtualPadTop(){
		return mVirtualPadTop;
	}

	/**
	 * One pad control drawn from a normal and a pressed bitmap and hit-tested against its
	 * rectangle in frame coordinates; mKeyCode holds the bits it contributes.
	 */
	class Button extends View{
		protected Bitmap mBitmap = null;
		protected Bitmap mBitmap2 = null;
		protected int mKeyCode = 0;
		protected Rect mRectSrc = null;
		protected Rect mRectDst = null;
		/**
		 * mRectDst is where the view sits in the frame and is used for hit-testing; mDrawDst is
		 * the same size but at origin 0,0, the view's own drawing space.
		 */
		protected Rect mDrawDst = null;
		protected int mResId1 = 0, mResId2 = 0;

		public Button(Context context, int resId1, int resId2, int keyCode) {
			super(context);
			mResId1 = resId1;
			mResId2 = resId2;
			mKeyCode = keyCode;
			// Starts with an empty rectangle, so a control reports no keys until updateRects
			// places it.
			setDestRect(null);
		}

		public void init(Context context){
			if(mResId1 != 0){
				Resources res = context.getResources();
				mBitmap = BitmapFactory.decodeResource(res, mResId1);
				// The source rectangle covers the whole normal bitmap; the pressed bitmap is drawn
				// with the same source rectangle.
				mRectSrc = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
				if(mResId2 != 0){
					mBitmap2 = BitmapFactory.decodeResource(res, mResId2);
				}
			}
		}
		
		/**
		 * Nulling the bitmaps after recycling lets onDraw's null check skip drawing.
		 */
		public void uninit(){
			if(mBitmap != null){
				mBitmap.recycle();
				mBitmap = null;
			}
			if(mBitmap2 != null){
				mBitmap2.recycle();
				mBitmap2 = null;
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if(mBitmap != null && mDrawDst != null){
				Bitmap bmp = mBitmap;
				// The pressed image is used when any of this control's bits is set in the shared
				// key state.
				if((mCurrentKeyState & mKeyCode) != 0){
					bmp = mBitmap2;
				}
				canvas.drawBitmap(bmp, mRectSrc, mDrawDst, mPaint);
			}
		}

		/**
		 * Re-adds the view with new layout parameters; removeView first prevents a second addView
		 * of the same view. A null rectangle or a disabled pad gives a zero-sized view at 0,0 and
		 * an empty hit rectangle, so getKeyState returns 0 for every point.
		 */
		public void setDestRect(Rect rect) {
			mParentFrame.removeView(this);
			mRectDst = null;
			mDrawDst = null;
			FrameLayout.LayoutParams params = null; 
			if(rect != null && mEnable){
				mRectDst = rect;
				mDrawDst = new Rect(0, 0, rect.width(), rect.height());
				params = new FrameLayout.LayoutParams(rect.width(), rect.height());
				params.gravity = Gravity.LEFT | Gravity.TOP;
				params.leftMargin = rect.left;
				params.topMargin = rect.top;
			}else{
				mRectDst = new Rect(0, 0, 0, 0);
				mDrawDst = new Rect(0, 0, 0, 0);
				params = new FrameLayout.LayoutParams(0, 0);
				params.gravity = Gravity.LEFT | Gravity.TOP;
				params.leftMargin = 0;
				params.topMargin = 0;
			}
			mParentFrame.addView(this, params);
		}
		
		/**
		 * The hit test is half-open: left and top edges are inside, right and bottom edges are
		 * not.
		 */
		public int getKeyState(int x, int y){
			if(mRectDst == null ||
			  x < mRectDst.left || x >= mRectDst.right ||
			  y < mRectDst.top || y >= mRectDst.bottom){
				return 0;
			}
			return mKeyCode;
		}
	}

	/**
	 * D-pad control: a 3x3 grid for hit-testing and five bitmap pieces for drawing, each lit from
	 * its own direction bit rather than from mKeyCode, which is 0.
	 */
	class Dpad extends Button{
		protected Rect mRectTempSrc = new Rect(0, 0, 0, 0);
		protected Rect mRectTempDst = new Rect(0, 0, 0, 0);
		
		// rows top to bottom, columns left to right;
		// 0x10 = up, 0x20 = down, 0x40 = left, 0x80 = right
		private final int[][] KEY_CODES = {
				{0x40|0x10,
				 0x10,
				 0x80|0x10},
				{0x40,
				 0,
				 0x80},
				{0x40|0x20,
				 0x20,
				 0x80|0x20}};
		
		/**
		 * Key code 0 means the inherited Button.onDraw test would never match, so drawing is fully
		 * overridden below.
		 */
		public Dpad(Context context) {
			super(context, R.drawable.dpad, R.drawable.dpad2, 0);
		}
		
		@Override
		public int getKeyState(int x, int y){
			if(mRectDst == null ){
				return 0;
			}
			// Splits the control into thirds; with the example d-pad (32,1513,352,1833), each cell
			// is 320/3 = 106 px, and a touch at (50,1530) lands in row 0, column 0, giving 0x50
			// (up and left). Because 3*106 = 318, points in the last 2 pixel columns and rows fall
			// in no cell and return 0.
			int part_width = mRectDst.width()/3;
			int part_height = mRectDst.width()/3;

			for(int row=0; row<3; row++){
				for(int col=0; col<3; col++){
					if(x >= mRectDst.left + part_width * col &&
					  x < mRectDst.left + part_width * (col+1) &&
					  y >= mRectDst.top + part_height * row &&
					  y < mRectDst.top + part_height * (row+1)){
						return KEY_CODES[row][col];
					}
				}
			}
			return 0;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			Bitmap bmp = null;
			if(mBitmap != null && mDrawDst != null){
				bmp = mBitmap;
				// Pieces are 30% of each side, not a third; for a 320 px view each strip is 96 px
				// and the center is (96,96,224,224).
				int src_part_width = mRectSrc.width()*3/10;
				int src_part_height = mRectSrc.width()*3/10;
				int dst_part_width = mDrawDst.width()*3/10;
				int dst_part_height = mDrawDst.width()*3/10;
				
				// center
				mRectTempSrc.left = mRectSrc.left + src_part_width;
				mRectTempSrc.right = mRectSrc.right - src_part_width;
				mRectTempSrc.top = mRectSrc.top + src_part_height;
				mRectTempSrc.bottom = mRectSrc.bottom - src_part_height;
				mRectTempDst.left = mDrawDst.left + dst_part_width;
				mRectTempDst.right = mDrawDst.right - dst_part_width;
				mRectTempDst.top = mDrawDst.top + dst_part_height;
				mRectTempDst.bottom = mDrawDst.bottom - dst_part_height;
				// The center piece is always drawn from the normal bitmap, because the middle cell
				// has no key.
				canvas.drawBitmap(bmp, mRectTempSrc, mRectTempDst, mPaint);

				// left
				mRectTempSrc.left = mRectSrc.left;
				mRectTempSrc.right = mRectSrc.left + src_part_width;
				mRectTempSrc.top = mRectSrc.top;
				mRectTempSrc.bottom = mRectSrc.bottom;
				mRectTempDst.left = mDrawDst.left;
				mRectTempDst.right = mDrawDst.left + dst_part_width;
				mRectTempDst.top = mDrawDst.top;
				mRectTempDst.bottom = mDrawDst.bottom;
				// The left and right strips run the full height, and the top and bottom strips
				// drawn after them run the full width, so each corner is painted by a side strip
				// and then by the top or bottom strip.
				if((mCurrentKeyState & 0x40) != 0){
					canvas.drawBitmap(mBitmap2, mRectTempSrc, mRectTempDst, mPaint);
				}else{
					canvas.drawBitmap(mBitmap, mRectTempSrc, mRectTempDst, mPaint);
				}

				// right
				mRectTempSrc.left = mRectSrc.right - src_part_width;
				mRectTempSrc.right = mRectSrc.right;
				mRectTempSrc.top = mRectSrc.top;
				mRectTempSrc.bottom = mRectSrc.bottom;
				mRectTempDst.left = mDrawDst.right - dst_part_width;
				mRectTempDst.right = mDrawDst.right;
				mRectTempDst.top = mDrawDst.top;
				mRectTempDst.bottom = mDrawDst.bottom;
				if((mCurrentKeyState & 0x80) != 0){
					canvas.drawBitmap(mBitmap2, mRectTempSrc, mRectTempDst, mPaint);
				}else{
					canvas.drawBitmap(mBitmap, mRectTempSrc, mRectTempDst, mPaint);
				}

				// top
				mRectTempSrc.left = mRectSrc.left;
				mRectTempSrc.right = mRectSrc.right;
				mRectTempSrc.top = mRectSrc.top;
				mRectTempSrc.bottom = mRectSrc.top + src_part_height;
				mRectTempDst.left = mDrawDst.left;
				mRectTempDst.right = mDrawDst.right;
				mRectTempDst.top = mDrawDst.top;
				mRectTempDst.bottom = mDrawDst.top + dst_part_height;
				if((mCurrentKeyState & 0x10) != 0){
					canvas.drawBitmap(mBitmap2, mRectTempSrc, mRectTempDst, mPaint);
				}else{
					canvas.drawBitmap(mBitmap, mRectTempSrc, mRectTempDst, mPaint);
				}

				// bottom
				mRectTempSrc.left = mRectSrc.left;
				mRectTempSrc.right = mRectSrc.right;
				mRectTempSrc.top = mRectSrc.bottom - src_part_height;
				mRectTempSrc.bottom = mRectSrc.bottom;
				mRectTempDst.left = mDrawDst.left;
				mRectTempDst.right = mDrawDst.right;
				mRectTempDst.top = mDrawDst.bottom - dst_part_height;
				mRectTempDst.bottom = mDrawDst.bottom;
				if((mCurrentKeyState & 0x20) != 0){
					canvas.drawBitmap(mBitmap2, mRectTempSrc, mRectTempDst, mPaint);
				}else{
					canvas.drawBitmap(mBitmap, mRectTempSrc, mRectTempDst, mPaint);
				}
			}
		}
	}

}
