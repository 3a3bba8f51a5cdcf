/*
 * Runs each user-facing job of the NES app through its activities the way a user would: starting,
 * finding and opening ROMs, keys, the on-screen pad, turbo, speed, save/load/auto states, reset,
 * screenshots, preferences, key mapping, About, exit, emulation errors, screen setup and ads.
 * Tests write small iNES files into a temporary folder with Ui.rom, start MainActivity through the
 * splash, and open a ROM from the ROM list. Emulation runs on its own, so results are read by
 * polling the drawn bitmap, toasts or dialogs with Ui.waitFor. Any MainActivity stored in main is
 * torn down after each test.
 */
package com.garsario.nes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsario.emucommon.AboutActivity;
import com.garsario.emucommon.EmuPrefActivity;
import com.garsario.emucommon.KeymapActivity;
import com.garsario.emucommon.RomListActivity;
import com.garsario.emucommon.StateListActivity;
import com.garsario.nesemu.R;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** One test per job of the app, each run the way a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	/**
	 * Opaque ARGB colours compared with the emulated bitmap's pixels.
	 */
	static final int WHITE = 0xFFFFFFFF;
	static final int RED = 0xFFFF0000;

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by tests that start MainActivity, so close() can tear it down; tests that create other
	 * controllers close those themselves.
	 */
	private ActivityController<MainActivity> main;
	private File roms;

	@Before
	public void folder() throws Exception {
		roms = tmp.newFolder("roms");
	}

	@After
	public void close() {
		if (main != null) main.pause().stop().destroy();
	}

	/** Starts the app and opens a ROM made for the test; the marker shows at the centre. */
	private MainActivity running(String name, boolean battery) throws Exception {
		// ROMs whose picture is checked always use seed 7; other seeds only create list entries.
		Ui.rom(roms, name + ".nes", 7, battery);
		main = Ui.start();
		Ui.open(main.get(), roms, name + ".nes");
		// Waiting for the white marker at the centre confirms that frames are being drawn before
		// the test goes on.
		Ui.pixel(main.get(), 127, 119, WHITE);
		return main.get();
	}

	/** Holds a d-pad key until the marker reaches the edge at x, then lets go. */
	private void move(MainActivity m, int code, int x) {
		// The pixel wait between press and release keeps the key held over as many frames as the
		// marker needs to reach x.
		Ui.key(m, code, true);
		Ui.pixel(m, x, 119, WHITE);
		Ui.key(m, code, false);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void start() throws Exception {
		// MainActivity opens the ROM list at once, so the root is pointed at the test folder to
		// keep that search small.
		RomListActivity.mRomRootDir = tmp.getRoot().getPath();
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		ViewGroup layout = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("NES Emulator", ((TextView) layout.getChildAt(0)).getText().toString());
		splash.findViewById(R.id.button_start).performClick();
		// Tapping Start finishes the splash.
		assertTrue(splash.isFinishing());
		// MainActivity is built from the intent the splash started, as the launcher would do.
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
		assertNotNull(Ui.view(main.get()));
		// MainActivity asks for a ROM straight away by starting the list for a result.
		ActivityController<RomListActivity> list = Ui.started(main.get(), RomListActivity.class);
		// Finishing the list without choosing a ROM also finishes MainActivity.
		list.get().finish();
		Ui.finish(main.get(), list);
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void findRoms() throws Exception {
		File dir = roms;
		File b = Ui.rom(dir, "sub/b.nes", 1, false);
		// The upper-case extension is still found.
		File a = Ui.rom(dir, "deep/er/A.NES", 2, false);
		new File(dir, "sub/notes.txt").createNewFile();
		// A .nes file without a valid header is left out, as is notes.txt, so only two entries
		// remain.
		try (FileOutputStream out = new FileOutputStream(new File(dir, "sub/fake.nes"))) {
			out.write("not a ROM".getBytes());
		}
		RomListActivity.mRomRootDir = dir.getPath();
		main = Ui.start();
		ListView view = Ui.romList(Ui.started(main.get(), RomListActivity.class).get());
		assertEquals(2, view.getCount());
		// Each row maps "Name" to the file name and "Path" to the full path; A.NES is listed
		// before b.nes.
		assertEquals("A.NES", ((Map<?, ?>) view.getItemAtPosition(0)).get("Name"));
		assertEquals(a.getPath(), ((Map<?, ?>) view.getItemAtPosition(0)).get("Path"));
		assertEquals(b.getPath(), ((Map<?, ?>) view.getItemAtPosition(1)).get("Path"));

		// A later start shows the stored list at once; Search starts over from "/", cancelled here.
		RomListActivity later = Robolectric.setupActivity(RomListActivity.class);
		view = later.findViewById(R.id.listView_rom);
		assertEquals(2, view.getCount());
		// Search resets the root to "/".
		Ui.menu(later, R.id.menu_romlist_search);
		assertEquals("/", RomListActivity.mRomRootDir);
		// Cancelling the search keeps the stored two-entry list.
		ShadowDialog.getLatestDialog().cancel();
		Ui.romList(later);
		assertEquals(2, view.getCount());

		// Cancelled, and Search picked again before the cancelled search's end is handled.
		Ui.menu(later, R.id.menu_romlist_search);
		Dialog first = ShadowDialog.getLatestDialog();
		// The running search thread is read by reflection. The test cancels it, dismisses its
		// dialog and joins it, so the thread has ended before Search is picked again.
		Thread search = Ui.field(later, "mThread");
		shadowOf(first).getOnCancelListener().onCancel(first);
		first.dismiss();
		search.join();
		Ui.menu(later, R.id.menu_romlist_search);
		// Running the main looper delivers the end posted by the cancelled search. The new
		// search's dialog still showing proves that stale end did not close it.
		Ui.idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().cancel();
		Ui.romList(later);
		assertEquals(2, view.getCount());
		// The preferences item starts EmuPrefActivity.
		Ui.menu(later, R.id.menu_romlist_preferences);
		assertEquals(EmuPrefActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());

		// Nothing found says so. A screen closed while it searches ignores the search's end.
		Ui.prefs().edit().clear().commit();
		// This screen is destroyed while its search runs; idling delivers the search's end to the
		// destroyed screen, which must not fail.
		Robolectric.buildActivity(RomListActivity.class).create().destroy();
		Ui.idle();
		// An empty folder yields the "ROM not found." message.
		RomListActivity.mRomRootDir = tmp.newFolder("empty").getPath();
		Ui.romList(Robolectric.setupActivity(RomListActivity.class));
		assertEquals("ROM not found.", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void chooseDirectory() throws Exception {
		File dir = tmp.newFolder("games");
		Ui.rom(dir, "zelda.nes", 1, false);
		Ui.rom(dir, "Contra.nes", 2, false);
		Ui.rom(dir, "more/mario.nes", 3, false);
		RomListActivity.mRomRootDir = tmp.getRoot().getPath();
		RomListActivity list = Robolectric.setupActivity(RomListActivity.class);
		Ui.romList(list);

		// A cancelled chooser starts no search.
		Ui.menu(list, R.id.menu_romlist_direct);
		ActivityController<DirectoryChooserActivity> chooser = Ui.started(list, DirectoryChooserActivity.class);
		// The chooser opens at the current root, passed in "StartPath".
		assertEquals(tmp.getRoot().getPath(), chooser.get().getIntent().getStringExtra("StartPath"));
		chooser.get().onBackPressed();
		Ui.finish(list, chooser);
		// Back in the chooser returns no folder, so the root stays unchanged.
		assertEquals(tmp.getRoot().getPath(), RomListActivity.mRomRootDir);

		Ui.menu(list, R.id.menu_romlist_direct);
		chooser = Ui.started(list, DirectoryChooserActivity.class);
		ViewGroup layout = (ViewGroup) ((ViewGroup) chooser.get().findViewById(android.R.id.content)).getChildAt(0);
		// The layout's third child lists the folders; its first entry, "..", goes up one level.
		ListView folders = (ListView) layout.getChildAt(2);
		assertEquals("..", folders.getItemAtPosition(0));
		for (int i = 0; i < folders.getCount(); i++) {
			if ("games".equals(folders.getItemAtPosition(i))) shadowOf(folders).performItemClick(i);
		}
		// After entering games, its subfolder "more" follows "..".
		assertEquals("more", folders.getItemAtPosition(1));
		// Clicking the layout's second child returns games as the chosen folder, which starts a
		// search there.
		layout.getChildAt(1).performClick();
		Ui.finish(list, chooser);
		ListView view = Ui.romList(list);
		// ROMs in subfolders count too: mario.nes comes from more.
		assertEquals(3, view.getCount());
		assertEquals("Contra.nes", ((Map<?, ?>) view.getItemAtPosition(0)).get("Name"));
		assertEquals("mario.nes", ((Map<?, ?>) view.getItemAtPosition(1)).get("Name"));
		assertEquals("zelda.nes", ((Map<?, ?>) view.getItemAtPosition(2)).get("Name"));
	}

	@Test
	public void openAndRun() throws Exception {
		// broken.nes is listed first and overwritten later, after the list has been built.
		Ui.rom(roms, "broken.nes", 1, false);
		MainActivity m = running("smb", false);
		assertTrue(EmuEngine.isOpened());
		NotificationManager nm = (NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification is posted while a ROM is open; exit checks that it is removed.
		assertEquals(1, shadowOf(nm).size());

		// A listed file that is no ROM any more gives a toast and the list again.
		Ui.menu(m, R.id.menu_main_open);
		ActivityController<RomListActivity> list = Ui.started(m, RomListActivity.class);
		ListView view = Ui.romList(list.get());
		// A one-byte file replaces the listed ROM, so the list still shows it but opening it
		// fails.
		try (FileOutputStream out = new FileOutputStream(new File(roms, "broken.nes"))) {
			out.write(1);
		}
		shadowOf(view).performItemClick(0);
		Ui.finish(m, list);
		assertEquals("The file could not be opened.", Ui.toast());
		// After the failure the ROM list is started again for another choice.
		Ui.started(m, RomListActivity.class);
	}

	@Test
	public void keys() throws Exception {
		MainActivity m = running("keys", false);
		move(m, KeyEvent.KEYCODE_DPAD_RIGHT, 252);
		// X is consumed and turns the marker red while held; releasing it turns the marker white
		// again.
		assertTrue(Ui.key(m, KeyEvent.KEYCODE_X, true));
		Ui.pixel(m, 252, 119, RED);
		Ui.key(m, KeyEvent.KEYCODE_X, false);
		Ui.pixel(m, 252, 119, WHITE);
		// Q is not mapped by default, so it is not consumed.
		assertFalse(Ui.key(m, KeyEvent.KEYCODE_Q, true));

		// Back asks for confirmation rather than exiting at once.
		Ui.key(m, KeyEvent.KEYCODE_BACK, true);
		assertEquals("Exit the emulator?", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void onScreenPad() throws Exception {
		MainActivity m = running("pad", false);
		View dpad = null;
		ViewGroup frame = m.findViewById(R.id.FrameLayout_main);
		for (int i = 0; i < frame.getChildCount(); i++) {
			// The d-pad view is found by its simple class name "Dpad".
			if (frame.getChildAt(i).getClass().getSimpleName().equals("Dpad")) dpad = frame.getChildAt(i);
		}
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) dpad.getLayoutParams();
		assertTrue(lp.width > 0);
		// 5/6 of the width lands in the middle of the third column, and half the width gives the
		// middle row of a square pad, so the touch presses right.
		float x = lp.leftMargin + lp.width * 5 / 6, y = lp.topMargin + lp.width / 2;
		Ui.view(m).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		Ui.pixel(m, 252, 119, WHITE);
		Ui.view(m).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		Vibrator vibrator = (Vibrator) m.getSystemService(Context.VIBRATOR_SERVICE);
		// A touch on the pad vibrates for 40 ms.
		assertEquals(40, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void turbo() throws Exception {
		MainActivity m = running("turbo", false);
		Ui.menu(m, R.id.menu_main_turbo);
		AlertDialog d = dialog();
		// The turbo dialog offers two buttons; the first is checked and confirmed.
		assertEquals(2, d.getListView().getCount());
		shadowOf(d.getListView()).performItemClick(0);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.idle();
		// With turbo on, holding X alone makes the marker alternate red, white, red.
		Ui.key(m, KeyEvent.KEYCODE_X, true);
		Ui.pixel(m, 127, 119, RED);
		Ui.pixel(m, 127, 119, WHITE);
		Ui.pixel(m, 127, 119, RED);
	}

	@Test
	public void speed() throws Exception {
		// A fixed frame skip of 2 is stored before the ROM opens.
		Ui.prefs().edit().putString("pref_key_graphics_frame_skip", "2").commit();
		MainActivity m = running("speed", false);
		// The fast-forward item's title changes on each selection: "x2 speed", then "x1 speed".
		assertEquals("x2 speed", Ui.menu(m, R.id.menu_main_fastforward).getTitle().toString());
		assertEquals("x1 speed", Ui.menu(m, R.id.menu_main_fastforward).getTitle().toString());
		// After fast forward is toggled twice, the skip is back at the stored 2.
		assertEquals(2, (int) Ui.<Integer>field(Ui.field(m, "mFrameSkipHelper"), "mCurrentFrameSkip"));
	}

	/** Menu Save state or Load state, then the slot at position tapped. */
	private StateListActivity slot(MainActivity m, int menu, int position) {
		Ui.menu(m, menu);
		ActivityController<StateListActivity> states = Ui.started(m, StateListActivity.class);
		ListView view = states.get().findViewById(R.id.listView_state);
		shadowOf(view).performItemClick(position);
		// A slot that finishes the list has its result handed back; a slot that leaves the list
		// open is returned without a result.
		if (states.get().isFinishing()) Ui.finish(m, states);
		return states.get();
	}

	@Test
	public void saveState() throws Exception {
		MainActivity m = running("save", false);
		// Position 2 is Slot 3 and is written to save.jn2.
		slot(m, R.id.menu_main_save_state, 2);
		assertEquals("State saved: Slot 3", Ui.toast());
		assertTrue(new File(roms, "save.jn2").exists());

		Ui.menu(m, R.id.menu_main_save_state);
		StateListActivity states = Ui.started(m, StateListActivity.class).get();
		ListView view = states.findViewById(R.id.listView_state);
		// The list always has ten slots; a free slot shows "empty" instead of a time.
		assertEquals(10, view.getCount());
		Adapter adapter = view.getAdapter();
		assertEquals("Slot 1", text(adapter.getView(0, null, view), R.id.textView_state_name));
		assertEquals("empty", text(adapter.getView(0, null, view), R.id.textView_state_time));
		assertNotEquals("empty", text(adapter.getView(2, null, view), R.id.textView_state_time));
		// A saved slot shows its time and a thumbnail.
		assertNotNull(((android.widget.ImageView) adapter.getView(2, null, view).findViewById(R.id.imageView_state_image)).getDrawable());
	}

	@Test
	public void loadState() throws Exception {
		MainActivity m = running("load", false);
		move(m, KeyEvent.KEYCODE_DPAD_RIGHT, 252);
		// Slot 1 holds the marker at x 252 before the marker is moved to x 3.
		slot(m, R.id.menu_main_save_state, 0);
		move(m, KeyEvent.KEYCODE_DPAD_LEFT, 3);
		// Loading the empty slot 6 keeps the list open.
		assertFalse(slot(m, R.id.menu_main_load_state, 5).isFinishing());
		slot(m, R.id.menu_main_load_state, 0);
		// Loading slot 1 brings the marker back to 252.
		assertEquals("State loaded: Slot 1", Ui.toast());
		Ui.pixel(m, 252, 119, WHITE);
	}

	@Test
	public void autoState() throws Exception {
		// battery = true sets the header flag 0x02, so pausing writes the battery file auto.sav as
		// well as the auto state auto.jna.
		MainActivity m = running("auto", true);
		move(m, KeyEvent.KEYCODE_DPAD_RIGHT, 252);
		main.pause();
		assertTrue(new File(roms, "auto.jna").exists());
		assertTrue(new File(roms, "auto.sav").exists());
		main.stop().destroy();
		// With the .sav deleted, the position restored on reopening must come from auto.jna.
		new File(roms, "auto.sav").delete();

		main = Ui.start();
		Ui.open(main.get(), roms, "auto.nes");
		Ui.pixel(main.get(), 252, 119, WHITE);
	}

	@Test
	public void reset() throws Exception {
		MainActivity m = running("reset", false);
		move(m, KeyEvent.KEYCODE_DPAD_RIGHT, 252);
		Ui.menu(m, R.id.menu_main_reset);
		// Reset brings the marker back to the centre.
		Ui.pixel(m, 127, 119, WHITE);
	}

	@Test
	public void screenshot() throws Exception {
		MainActivity m = running("shot", false);
		Ui.menu(m, R.id.menu_main_screenshot);
		Ui.menu(m, R.id.menu_main_screenshot);
		// Shots are numbered per ROM in the "screenshot" folder of external storage: shot-1.png,
		// then shot-2.png.
		assertEquals("Screenshot saved: shot-2.png", Ui.toast());
		File dir = new File(Environment.getExternalStorageDirectory(), "screenshot");
		assertTrue(new File(dir, "shot-1.png").length() > 0);
		assertTrue(new File(dir, "shot-2.png").length() > 0);
	}

	/** Taps the entry with the given key or title on a preference screen. */
	private static Preference tap(PreferenceActivity prefs, String keyOrTitle) {
		// Matches an entry by key or by title text and throws an AssertionError naming it if
		// neither is found.
		ListView list = prefs.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			Preference p = (Preference) list.getItemAtPosition(i);
			if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
				shadowOf(list).performItemClick(i);
				return p;
			}
		}
		throw new AssertionError(keyOrTitle);
	}

	@Test
	public void preferences() throws Exception {
		MainActivity m = running("prefs", false);
		// The default frame rate is 60.
		assertEquals(60, EmuEngine.getFrameRate());
		Ui.menu(m, R.id.menu_main_preferences);
		ActivityController<EmuPrefActivity> prefs = Ui.started(m, EmuPrefActivity.class);
		// Tapping the PAL entry switches the rate to 50 once the preferences screen returns.
		tap(prefs.get(), "pref_key_other_pal");
		((android.preference.ListPreference) prefs.get().findPreference("pref_key_graphics_frame_skip")).setValue("2");
		tap(prefs.get(), "Key mapping");
		assertEquals(KeymapActivity.class.getName(), shadowOf(prefs.get()).getNextStartedActivity().getComponent().getClassName());
		tap(prefs.get(), "About");
		assertEquals(AboutActivity.class.getName(), shadowOf(prefs.get()).getNextStartedActivity().getComponent().getClassName());
		prefs.get().finish();
		// Handing the result back applies the new settings: 50 fps and a frame skip of 2.
		Ui.finish(m, prefs);
		assertEquals(50, EmuEngine.getFrameRate());
		assertEquals(2, (int) Ui.<Integer>field(Ui.field(m, "mFrameSkipHelper"), "mFrameSkip"));
	}

	@Test
	public void keyMapping() throws Exception {
		MainActivity m = running("map", false);
		Ui.menu(m, R.id.menu_main_preferences);
		ActivityController<EmuPrefActivity> prefs = Ui.started(m, EmuPrefActivity.class);
		tap(prefs.get(), "Key mapping");
		ActivityController<KeymapActivity> keymap =
				Robolectric.buildActivity(KeymapActivity.class, shadowOf(prefs.get()).getNextStartedActivity()).setup();
		ListView list = keymap.get().findViewById(R.id.listView_keymap);
		// There are eight rows, one per button; row 7 is Right.
		assertEquals(8, list.getCount());
		assertEquals("Right", ((Map<?, ?>) list.getItemAtPosition(7)).get("Button"));
		shadowOf(list).performItemClick(7);
		// Pressing Q in the dialog maps it to Right.
		dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q));
		assertEquals("Q", ((Map<?, ?>) list.getItemAtPosition(7)).get("KeyName"));
		// Back: the screens below resume before the key map is destroyed.
		keymap.get().onBackPressed();
		keymap.pause();
		prefs.get().finish();
		Ui.finish(m, prefs);
		// Q now moves the marker right.
		move(m, KeyEvent.KEYCODE_Q, 252);
		// DPAD_RIGHT no longer moves it once Q has taken its place.
		assertFalse(Ui.key(m, KeyEvent.KEYCODE_DPAD_RIGHT, true));
		keymap.stop().destroy();
	}

	@Test
	public void about() {
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		assertEquals("NES Emulator v1.0", ((TextView) about.findViewById(R.id.textView_version)).getText().toString());
		about.findViewById(R.id.btnMoreEmulators).performClick();
		// The button opens the store with an ACTION_VIEW intent whose URI uses the "market"
		// scheme.
		Intent store = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());
	}

	@Test
	public void exit() throws Exception {
		ActivityController<MainActivity> empty = Ui.start();
		// Without an open ROM, Exit finishes at once without asking.
		Ui.menu(empty.get(), R.id.menu_main_exit);
		assertTrue(empty.get().isFinishing());
		empty.pause().stop().destroy();

		MainActivity m = running("exit", false);
		Ui.menu(m, R.id.menu_main_exit);
		// The negative button cancels the exit; the emulation keeps running, as the move shows.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Ui.idle();
		move(m, KeyEvent.KEYCODE_DPAD_RIGHT, 252);

		Ui.menu(m, R.id.menu_main_exit);
		// Confirming saves exit.jna, closes the engine, removes the notification and starts the
		// splash again.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.idle();
		assertTrue(m.isFinishing());
		assertTrue(new File(roms, "exit.jna").exists());
		assertFalse(EmuEngine.isOpened());
		assertEquals(0, shadowOf((NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertEquals(SplashActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emulationError() throws Exception {
		// The header declares one 16 KiB PRG bank, the file holds 100 bytes after it.
		try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(Ui.rom(roms, "short.nes", 7, false), "rw")) {
			// The file is cut to 116 bytes, far short of the declared bank.
			file.setLength(16 + 100);
		}
		Ui.rom(roms, "good.nes", 7, false);
		main = Ui.start();
		MainActivity m = main.get();
		Ui.open(m, roms, "short.nes");
		// The error comes from running emulation, so the toast is polled for.
		Ui.waitFor(() -> "An emulation error occurred.".equals(Ui.toast()));
		NotificationManager nm = (NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification stays posted after the failure.
		assertEquals(0, shadowOf(nm).size());
		// A good ROM still opens after the failure.
		Ui.open(m, roms, "good.nes");
		Ui.pixel(m, 127, 119, WHITE);
	}

	@Test
	public void screen() throws Exception {
		// Orientation "0" requests activity orientation 0.
		Ui.prefs().edit().putString("pref_key_other_orientation", "0").commit();
		MainActivity m = running("screen", false);
		assertEquals(0, m.getRequestedOrientation());
		// The window runs fullscreen.
		assertTrue((m.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		android.graphics.Rect dst = Ui.field(Ui.view(m), "mRectDst");
		assertNotNull(dst);
	}

	@Test
	public void ads() throws Exception {
		MainActivity m = running("ads", false);
		// An interstitial is created when a ROM opens but is never loaded under test.
		assertNotNull(MainActivity._interstitialAd);
		assertFalse(MainActivity._interstitialAd.isLoaded());
	}
}
