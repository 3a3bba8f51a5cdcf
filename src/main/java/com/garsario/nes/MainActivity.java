/*
 * Runs an emulator session on Android: the user picks a ROM, the native engine opens it, and a
 * background thread emulates frames into the view's bitmap and the audio buffer. Lifecycle
 * callbacks, the options menu and dialogs share a pause counter, mPause, which the emulation
 * thread reads to decide whether to sleep or run a frame. The first pause flushes save RAM and
 * writes the auto-state. Results from the ROM list, preferences and state list activities return
 * through onActivityResult and lead to opening a ROM, restarting emulation, or loading or saving a
 * state. The synchronized methods all lock the activity, so frame emulation, reset, state I/O,
 * fast-forward toggling and screenshots never overlap.
 */
package com.garsario.nes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.garsario.emucommon.EmuAudio;
import com.garsario.emucommon.EmuEnvironment;
import com.garsario.emucommon.EmuKeyPad;
import com.garsario.emucommon.EmuPrefActivity;
import com.garsario.emucommon.EmuPreferences;
import com.garsario.emucommon.EmuView;
import com.garsario.emucommon.FrameSkipHelper;
import com.garsario.emucommon.RomListActivity;
import com.garsario.emucommon.StateListActivity;
import com.garsario.nesemu.R;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivity extends Activity {

	/**
	 * Request codes for startActivityForResult; onActivityResult routes on them, and the load and
	 * save codes share one handler that tells them apart.
	 */
	private static final int REQ_CODE_ROMLIST = 0;
	private static final int REQ_CODE_PREFERENCES = 1;
	private static final int REQ_CODE_STATE_LOAD = 2;
	private static final int REQ_CODE_STATE_SAVE = 3;

	/**
	 * Message codes for mHandler, which runs on the UI thread; EmuThread.postError sends the error
	 * code, and mHandler is handed to EmuView in onCreate.
	 */
	public static final int HANDLER_THREAD_ERROR_STOP = 1;
	public static final int HANDLER_NEED_UPDATE_SIZE = 2;

	/**
	 * Passed to FrameSkipHelper.sleep on each loop pass while paused, so the thread idles instead
	 * of spinning.
	 */
	private static final int THREAD_PAUSE_INTERVAL = 10;

	private static final String SCREENSHOTDIR = "/screenshot";

	public static final int STATE_MAX = 10;
	public static final String STATE_EXT_PREFIX = ".jn";
	/**
	 * Auto-state file suffix; the full path is ROM path + ROM name + ".jna", written by
	 * saveAutoState and read after a ROM opens when auto-load is on.
	 */
	public static final String AUTO_STATE_EXT = STATE_EXT_PREFIX + 'a';
	
    public static String AD_PAGE_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Static copy of the current activity, set in onCreate; the static ad methods depend on it
     * being set first.
     */
    static Activity activity; 
    static  InterstitialAd _interstitialAd = null;
  
	
	public static final String STATE_EXT_TEMP = ".tmp";

	public static final int FRAME_SKIP_AUTO = -1;

	/**
	 * These values match the Android orientation constants unspecified (-1), landscape (0) and
	 * portrait (1) and are passed straight to setRequestedOrientation.
	 */
	public static final int ORIENTATION_AUTO = -1;
	public static final int ORIENTATION_LANDSCAPE = 0;
	public static final int ORIENTATION_PORTRAIT = 1;

	/**
	 * Preference keys are string resource ids; setDefaultPreferences seeds them and
	 * loadPreferences reads them into the fields below.
	 */
	public static final int PREF_FRAMESKIP = R.string.pref_key_graphics_frame_skip;
	public static final int PREF_MAIN_PAL = R.string.pref_key_other_pal;
	public static final int PREF_MAIN_FULLSCREEN = R.string.pref_key_other_fullscreen;
	public static final int PREF_ORIENTATION = R.string.pref_key_other_orientation;
	public static final int PREF_AUTO_LOAD_STATE = R.string.pref_key_other_auto_load_state;

	public static final int DEF_FRAMESKIP = FRAME_SKIP_AUTO;
	public static final boolean DEF_MAIN_PAL = false;
	public static final boolean DEF_MAIN_FULLSCREEN = true;
	public static final int DEF_ORIENTATION = ORIENTATION_AUTO;
	public static final boolean DEF_AUTO_LOAD_STATE = true;

	private FrameLayout mFrame = null;
	private EmuView mView = null;
	private EmuAudio mAudio = null;
	private EmuKeyPad mKeyPad = null;
	private EmuThread mThread = null;
	private FrameSkipHelper mFrameSkipHelper = null;
	/**
	 * Nesting counter: each pauseEmulation adds one and each resumeEmulation removes one, and
	 * frames run only while it is zero.
	 */
	private int mPause = 0;
	/**
	 * Set while the options menu is open so that repeated onPrepareOptionsMenu calls pause only
	 * once; onOptionsMenuClosed clears it and resumes.
	 */
	boolean mShowMenu = false;

	private boolean mTurboA = false;
	private boolean mTurboB = false;

	/**
	 * Refilled by getMetrics before every view init so that the current screen density is passed
	 * to EmuView.
	 */
	DisplayMetrics mDisplayMetrics = new DisplayMetrics();
	private boolean mPal = DEF_MAIN_PAL;
	private boolean mFullscreen = DEF_MAIN_FULLSCREEN;
	private int mOrientation = DEF_ORIENTATION;
	private int mFrameSkip = DEF_FRAMESKIP;
	private boolean mAutoLoadState = DEF_AUTO_LOAD_STATE;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hide title bar on phone.
		if ( !EmuEnvironment.isTablet(this) ) {
			// The Android framework requires window features to be requested before
			// setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// Defaults are seeded before the first loadPreferences so that reads find a value.
		setDefaultPreferences();
		setContentView(R.layout.main);

		// Initialize emulation objects.
		mFrame = (FrameLayout)findViewById(R.id.FrameLayout_main);
		mView = new EmuView(this, mFrame, mHandler);
		mAudio = new EmuAudio(this, false);
		mKeyPad = new EmuKeyPad(this);
		// The thread wrapper starts idle; no thread runs until startEmulation.
		mThread = new EmuThread();
		mFrameSkipHelper = new FrameSkipHelper();

		// Initialize emulation engine.
		EmuEngine.initEngine();

		// Load preferences.
		loadPreferences();
		
		// The orientation comes from the preferences loaded just above.
		setRequestedOrientation(mOrientation);

		// The ROM list opens at once; cancelling it with no ROM open finishes the activity.
		showRomListActivity();
		
		// Must be set before createInterstitial, which builds the ad from this static field.
		activity = this;
		
		createInterstitial();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// stopEmulation joins the thread and writes the auto-state while the engine is still
		// initialized; uninitEngine comes after.
		stopEmulation();
		EmuEngine.uninitEngine();

		mView = null;
		mAudio = null;
		mKeyPad = null;
		mThread = null;
		mFrameSkipHelper = null;

		System.gc();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Paired with resumeEmulation in onResume, so the pause counter stays balanced across the
		// lifecycle.
		pauseEmulation();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		resumeEmulation();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if ( !mShowMenu ) {
			pauseEmulation();
		}
		mShowMenu = true;
		menu.clear();
		getMenuInflater().inflate(R.menu.main, menu);
		// The item shows the speed it switches to: "x1" while fast-forward is on and "x2" while it
		// is off.
		MenuItem item = menu.findItem(R.id.menu_main_fastforward);
		item.setTitle(
				getString(mFrameSkipHelper.getFastForward() ?
						R.string.menu_x1_speed :
						R.string.menu_x2_speed));
		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		mShowMenu = false;
		resumeEmulation();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The home button and the Open item both lead to the ROM list.
		case android.R.id.home:
		case R.id.menu_main_open:
			showRomListActivity();
			break;
		case R.id.menu_main_load_state:
			showStateListActivity(REQ_CODE_STATE_LOAD);
			break;
		case R.id.menu_main_save_state:
			showStateListActivity(REQ_CODE_STATE_SAVE);
			break;
		case R.id.menu_main_preferences:
			showPreferencesActivity();
			break;
		case R.id.menu_main_exit:
			showExitDlg();
			break;
		case R.id.menu_main_reset:
			resetEmulation();
			break;
		case R.id.menu_main_turbo:
			showTurboDlg();
			break;
		case R.id.menu_main_screenshot:
			saveScreenshot();
			break;
		case R.id.menu_main_fastforward:
			setFastForward();
			break;
		default:
			break;
		}
		// Every item counts as handled, including ids this switch does not list.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key pad event.
		if ( mKeyPad.onKeyDown(keyCode, event) ) {
			return true;
		}
		else if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			// Back is not passed to the superclass, so the activity does not finish here; the exit
			// dialog decides.
			showExitDlg();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key pad event.
		if ( mKeyPad.onKeyUp(keyCode, event) ) {
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus resets the view and keypad before resuming, and losing focus pauses, so
		// each focus change moves the counter by one.
		if ( hasFocus ) {
			mView.reset();
			mKeyPad.reset();
			resumeEmulation();
		}
		else {
			pauseEmulation();
		}
	}

	private void showRomListActivity() {
		Intent intent = new Intent(this, RomListActivity.class);
		startActivityForResult(intent, REQ_CODE_ROMLIST);
	}

	private void showPreferencesActivity() {
		Intent intent = new Intent(this, EmuPrefActivity.class);
		startActivityForResult(intent, REQ_CODE_PREFERENCES);
	}

	/**
	 * Does nothing when no ROM is open; the request code chooses the save flag, and any other code
	 * leaves it false.
	 */
	private void showStateListActivity(int requestCode) {
		if (EmuEngine.isOpened()) {
			boolean save = false;
			switch (requestCode) {
			case REQ_CODE_STATE_LOAD:
				save = false;
				break;
			case REQ_CODE_STATE_SAVE:
				save = true;
				break;
			}
			Intent intent = new Intent(this, StateListActivity.class);
			intent.putExtra(StateListActivity.INTENT_SAVE, save);
			intent.putExtra(StateListActivity.INTENT_ROMNAME, EmuEngine.getROMName());
			intent.putExtra(StateListActivity.INTENT_ROMPATH, EmuEngine.getROMPath());
			startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * With no ROM open the activity just finishes; otherwise emulation pauses, and cancel or back
	 * resumes it to balance that pause.
	 */
	private void showExitDlg() {
		if ( !EmuEngine.isOpened() ) {
			finish();
		}
		else {
			pauseEmulation();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.msg_exit);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					resumeEmulation();
				}
			});
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// stopEmulation saves the auto-state and closes the ROM before the activity
					// finishes and the splash screen starts.
					stopEmulation();
					finish();
					Intent mainIntent = new Intent(MainActivity.this, SplashActivity.class);
	                MainActivity.this.startActivity(mainIntent);					
				}
			});
			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					resumeEmulation();
				}
			});
			builder.show();
		}
	}

	private void showTurboDlg() {
		if (EmuEngine.isOpened()) {
			pauseEmulation();
			// The check boxes start from the current turbo flags: index 0 is A and index 1 is B.
			boolean[] items = new boolean[] {mTurboA, mTurboB};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_turbo);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					resumeEmulation();
				}
			});
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					resumeEmulation();
				}
			});
			builder.setMultiChoiceItems(R.array.title_array_turbo, items, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					switch (which) {
					case 0:
						mTurboA = isChecked;
						break;
					case 1:
						mTurboB = isChecked;
						break;
					}
					// Each toggle applies at once, so OK only needs to resume.
					setTurbo(mTurboA, mTurboB);
				}
			});
			builder.show();
		}
	}

	/**
	 * Synchronized so that reading the bitmap never overlaps doFrame writing into it.
	 */
	private synchronized void saveScreenshot() {
		if (EmuEngine.isOpened()) {
			String dirName = Environment.getExternalStorageDirectory()
					+ SCREENSHOTDIR;
			// Create directory.
			File file = new File(dirName);
			// mkdir creates only the last path segment, which is enough because external storage
			// already exists when mounted.
			if (file.exists() || file.mkdir()) {
				// Check exists file.
				for (int i = 1;; i++) {
					String fileName = EmuEngine.getROMName() + "-" + i + ".png";
					file = new File(dirName + '/' + fileName);
					if (!file.exists()) {
						FileOutputStream out = null;
						try {
							// Save screenshot.
							out = new FileOutputStream(dirName + '/'
									+ fileName);
							if (mView.getBitmap() != null) {
								mView.getBitmap().compress(
										Bitmap.CompressFormat.PNG, 100, out);
							}
							Toast.makeText(
									this,
									String.format(
											getString(R.string.msg_format_save_screenshot),
											fileName), Toast.LENGTH_SHORT)
									.show();
						}
						catch (Exception e) {
							Toast.makeText(this,
									getString(R.string.msg_error_screenshot),
									Toast.LENGTH_SHORT).show();
						}
						// Close file.
						if (out != null) {
							try {
								out.close();
							}
							catch (Exception e) {
							}
						}
						break;
					}
				}
			}
			else {
				Toast.makeText(this, getString(R.string.msg_error_screenshot),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void showNotification() {
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification n =
				new Notification(R.drawable.icon,
						EmuEngine.getROMName() + " " + getString(R.string.msg_notify_started),
						System.currentTimeMillis());

		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);

		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
		// The ongoing and no-clear flags keep the notification up while a ROM runs; tapping it
		// starts MainActivity with the main action.
		n.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		n.setLatestEventInfo(this, getTitle(), EmuEngine.getROMName() + " "
		+ getString(R.string.msg_notify_running), pi);

		// Id 0 is used; deleteNotification removes it with cancelAll.
		nm.notify(0, n);
	}

	private void deleteNotification() {
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CODE_ROMLIST:
			onRomListActivityResult(resultCode, data);
			break;
		case REQ_CODE_PREFERENCES:
			onPreferencesActivityResult(resultCode, data);
			break;
		case REQ_CODE_STATE_LOAD:
		case REQ_CODE_STATE_SAVE:
			onStateListActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * A cancelled list finishes the activity when nothing is open, or else restarts the current
	 * ROM, whose pause came from leaving the screen.
	 */
	private void onRomListActivityResult(int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			if ( !EmuEngine.isOpened() ) {
				finish();
			}
			else {
				restartEmulation();
			}
		}
		else {
			String path = data.getStringExtra(RomListActivity.INTENT_RESULT_PATH);
			// openRom first stops any running ROM, which saves that ROM's auto-state before the
			// new one opens.
			if ( openRom(path) ) {
				if ( startEmulation() ) {
					// The auto-state is loaded only after the thread has started; loadState and
					// doFrame lock the same monitor, so they do not interleave.
					if (mAutoLoadState) {
						loadState(EmuEngine.getROMPath()+EmuEngine.getROMName() + AUTO_STATE_EXT);
					}
				}
			}
			else {
				// A failed open returns to the list so the user can pick again.
				showRomListActivity();
			}
		}
	}

	private void onPreferencesActivityResult(int resultCode, Intent data) {
		// Always restarts so that changed preferences take effect; restartEmulation does nothing
		// when no ROM is open.
		restartEmulation();
	}

	private void onStateListActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}

		if (EmuEngine.isOpened()) {
			String msg = null;
			// The state file name is relative to the ROM directory, and the display name is used
			// only in the toast.
			String stateName = data.getStringExtra(StateListActivity.INTENT_STATENAME);
			String stateFile = data.getStringExtra(StateListActivity.INTENT_STATEFILE);
			switch (requestCode) {
			case REQ_CODE_STATE_LOAD:
				if (loadState(EmuEngine.getROMPath()+stateFile)) {
					msg = String.format(getString(R.string.msg_format_state_load), stateName);
				}
				else {
					msg = String.format(getString(R.string.msg_format_state_load_error), stateName);
				}
				break;
			case REQ_CODE_STATE_SAVE:
				if (saveState(EmuEngine.getROMPath()+stateFile)) {
					msg = String.format(getString(R.string.msg_format_state_save), stateName);
				}
				else {
					msg = String.format(getString(R.string.msg_format_state_save_error), stateName);
				}
				break;
			default:
				return;
			}
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	private boolean openRom(String path) {
		boolean isOpen = false;
		stopEmulation();
		// An empty path opens nothing and returns false, but emulation has already been stopped.
		if (path.length() != 0) {
			if (!EmuEngine.openROM(path)) {
				Toast.makeText(this, R.string.msg_error_open_file, Toast.LENGTH_SHORT).show();
			}
			else { 
				// Turbo is cleared for each newly opened ROM.
				mTurboA = false;
				mTurboB = false;
				setTurbo(mTurboA, mTurboB);
				isOpen = true;
			}

		}
		return isOpen;
	}

	private boolean startEmulation() {
		// Shows the interstitial only if it has finished loading.
		showAdvertisment();
		
		// Preferences are re-read and the view, audio, keypad and frame-skip helper are all
		// initialized before the thread starts, because the thread uses each of them on its first
		// frame.
		loadPreferences();
		EmuEngine.setGraphicSettings(mPal);
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		mView.init(this, mDisplayMetrics.density);
		mAudio.init(this);
		mKeyPad.init(this);
		mFrameSkipHelper.init(mFrameSkip, mAudio);
		mThread.start();
		showNotification();
		setFullscreen(true);
		mView.requestFocus();
		// Always returns true; the caller's check cannot fail.
		return true;
	}

	private void restartEmulation() {
		if (EmuEngine.isOpened()) {
			// The thread is joined before the components are uninitialized so that no frame runs
			// against a torn-down view or audio. The ROM stays open and the notification is kept.
			mThread.stop();
			mView.uninit();
			mAudio.uninit();
			mKeyPad.uninit();

			mFrameSkipHelper.uninit();

			setFullscreen(false);
			loadPreferences();
			setRequestedOrientation(mOrientation);
			EmuEngine.setGraphicSettings(mPal);
			getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
			mView.init(this, mDisplayMetrics.density);
			mAudio.init(this);
			mKeyPad.init(this);
			mFrameSkipHelper.init(mFrameSkip, mAudio);
			mThread.start();
			setFullscreen(true);
		}
	}

	private void pauseEmulation() {
		mPause++;
		// Only the change from 0 to 1 pauses audio and saves; opening the menu (1) and then losing
		// focus (2) saves once.
		if (mPause == 1) {
			mAudio.pause();
			flushSaveRAM();
			saveAutoState();
		}
	}

	private void resumeEmulation() {
		mPause--;
		// Clamped at zero so that an unmatched resume cannot leave the counter negative; audio
		// resumes only when the count returns to 0, for example from 2 to 1 to 0.
		if (mPause < 0) {
			mPause = 0;
		}
		if (mPause == 0) {
			mAudio.resume();
		}

	}

	private void stopEmulation() {
		if (EmuEngine.isOpened()) {
			// Joining first means no frame runs while the state is saved and the ROM is closed.
			mThread.stop();
			saveAutoState();
			EmuEngine.closeROM();
			mView.uninit();
			mAudio.uninit();
			mKeyPad.uninit();
			mFrameSkipHelper.uninit();
			deleteNotification();
			setFullscreen(false);
		}
	}

	/**
	 * Synchronized with doFrame so that a reset never lands in the middle of a frame.
	 */
	private synchronized void resetEmulation() {
		mView.reset();
		mAudio.reset();
		mKeyPad.reset();
		EmuEngine.reset();
	}

	private synchronized boolean loadState(String path) {
		 return EmuEngine.loadState(path);
	}

	private synchronized boolean saveState(String path) {
		return EmuEngine.saveState(path);
	}

	private void saveAutoState() {
		saveState(EmuEngine.getROMPath()+EmuEngine.getROMName() + AUTO_STATE_EXT);
	}

	/**
	 * Runs on the emulation thread; while paused it sleeps and returns true so the loop keeps
	 * polling rather than stopping.
	 */
	private boolean emulateFrame() {
		boolean result = true;

		if (mPause > 0) {
			mFrameSkipHelper.sleep(THREAD_PAUSE_INTERVAL);
		}
		else {
			mFrameSkipHelper.notifyStartFrame();
			result = doFrame();
			mFrameSkipHelper.notifyEndFrame();
		}

		return result;
	}

	/**
	 * The engine gets the OR of the touch and keypad key bits. It returns false on failure, which
	 * makes the thread post an error and exit.
	 */
	private synchronized boolean doFrame() {
		boolean bDraw = mFrameSkipHelper.shouldDrawFrame();

		if (mAudio.isEnabled()) {
			// When the frame is skipped, the engine gets no bitmap to draw into.
			if ( !EmuEngine.doFrame(
					(mView.getKeyState() | mKeyPad.getKeyState()),
					(bDraw ? mView.getBitmap() : null),
							mAudio.getBuffer(), mAudio.getBufferLen()) ) {
				return false;
			}
			// The helper may drop audio writes, for example when frames are skipped.
			if (mFrameSkipHelper.shouldWriteAudio()) {
				mAudio.write();
			}
		}
		else {
			// With audio disabled, the engine gets no buffer and a length of zero.
			if ( !EmuEngine.doFrame(
					(mView.getKeyState() | mKeyPad.getKeyState()),
					(bDraw ? mView.getBitmap() : null),
							null, 0) ) {
				return false;
			}
		}

		if (bDraw) {
			mView.drawFrame();
		}

		return true;
	}

	/**
	 * Created with the activity, so its messages run on the UI thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_THREAD_ERROR_STOP:
				Toast.makeText(MainActivity.this,
						R.string.msg_error_emulation,
						Toast.LENGTH_SHORT).show();
				// The thread has already left its loop after posting, so stopEmulation's join
				// returns, and the user is sent back to the ROM list.
				stopEmulation();
				showRomListActivity();
				break;
			case HANDLER_NEED_UPDATE_SIZE:
				mView.updateRect();
				break;
			}
		}
	};

	/**
	 * Both fields are non-null exactly while a thread is running; start does nothing while one
	 * runs and stop does nothing while none runs, so repeated calls are harmless.
	 */
	class EmuThread {

		private Thread mThread = null;
		private Runnable mRunnable = null;
		/**
		 * Volatile so that the flag set on the UI thread is seen by the loop in emulation().
		 */
		private volatile boolean mStop = false;

		public void start() {
			if ((mThread == null) && (mRunnable == null)) {
				mRunnable = new Runnable() {
					@Override
					public void run() {
						emulation();
					}
				};
				mThread = new Thread(mRunnable);
				mStop = false;
				mThread.start();
			}
		}

		public void stop() {
			if ((mThread != null) && (mRunnable != null)) {
				mStop = true;
				try {
					// Blocks the caller until the current frame finishes and the loop sees mStop;
					// an interrupt is ignored.
					mThread.join();
				}
				catch (Exception e) {
				}
				mThread = null;
				mRunnable = null;
			}
		}

		private void emulation() {
			// Runs until stop is requested or a frame fails, yielding between frames.
			while ( !mStop ) {
				if ( !emulateFrame() ) {
					postError();
					break;
				}
				Thread.yield();
			}
		}

		private void postError() {
			mHandler.sendEmptyMessage(HANDLER_THREAD_ERROR_STOP);
		}
	};

	/**
	 * Tablets are never changed. true adds fullscreen only if the preference allows it, and false
	 * always clears it.
	 */
	private void setFullscreen(boolean bChange) {
		if ( !EmuEnvironment.isTablet(this) ) {
			if (bChange) {
				if (mFullscreen) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
			else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	public void setTurbo(boolean turboA, boolean turboB) {
		mKeyPad.setTurbo(turboA, turboB);
		mView.setTurbo(turboA, turboB);
	}

	public synchronized void setFastForward() {
		// Toggles fast-forward under the activity lock, so a frame in progress finishes first.
		mFrameSkipHelper.setFastForward( !mFrameSkipHelper.getFastForward() );
	}

	public synchronized void flushSaveRAM() {
		// Skipped when no ROM is open, since there is no save RAM to flush.
		if (EmuEngine.isOpened()) {
			EmuEngine.flushSaveRAM();
		}
	}

	private void loadPreferences() {
		mFrameSkip = EmuPreferences.getInt(this, PREF_FRAMESKIP, DEF_FRAMESKIP);
		mPal = EmuPreferences.getBoolean(this, PREF_MAIN_PAL, DEF_MAIN_PAL);
		mFullscreen = EmuPreferences.getBoolean(this, PREF_MAIN_FULLSCREEN, DEF_MAIN_FULLSCREEN);
		mOrientation = EmuPreferences.getInt(this, PREF_ORIENTATION, DEF_ORIENTATION);
		mAutoLoadState = EmuPreferences.getBoolean(this, PREF_AUTO_LOAD_STATE, DEF_AUTO_LOAD_STATE);
	}

	private void setDefaultPreferences() {
		EmuPreferences.setDefInt(this, PREF_FRAMESKIP, DEF_FRAMESKIP);
		EmuPreferences.setDefBoolean(this, PREF_MAIN_PAL, DEF_MAIN_PAL);
		EmuPreferences.setDefBoolean(this, PREF_MAIN_FULLSCREEN, DEF_MAIN_FULLSCREEN);
		EmuPreferences.setDefInt(this, PREF_ORIENTATION, DEF_ORIENTATION);
		EmuPreferences.setDefBoolean(this, PREF_AUTO_LOAD_STATE, DEF_AUTO_LOAD_STATE);
	}

	/**
	 * Uses the static activity, so it must run after onCreate has set it; loading is asynchronous,
	 * and showAdvertisment checks isLoaded.
	 */
	public static void createInterstitial() {
        // Create an interstitial.
        _interstitialAd = new InterstitialAd(activity);
        _interstitialAd.setAdUnitId(AD_PAGE_ID);

        AdRequest adRequest = new AdRequest.Builder().build();

        _interstitialAd.setAdListener(new MyAdListener(activity));

        // Begin loading your interstitial.
        _interstitialAd.loadAd(adRequest);

	}
	
	public static void showAdvertisment() {
		// runOnUiThread is used because showing the ad must happen on the UI thread.
		activity.runOnUiThread(new Runnable() {              // UI thread.

				@Override
				public void run() {
				    if (_interstitialAd.isLoaded()) {
		            _interstitialAd.show();
					}
				}
		});
	}

}
