/*
 * Checks the emucommon rules the user-facing jobs depend on: key pad bit mapping and turbo, key
 * map editing, virtual pad hit areas, automatic frame skip, view destination rectangles, ROM
 * search filtering, and auto-state saving around nested menus. Most tests build a component with
 * the Robolectric application context, set preferences through Ui.prefs(), and read private fields
 * through Ui.field. Components read preferences in init, so the tests call init again after
 * changing them. Ui.idle runs pending main-looper work before results that are posted rather than
 * applied at once.
 */
package com.garsario.emucommon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.garsario.nes.EmuEngine;
import com.garsario.nes.MainActivity;
import com.garsario.nes.Ui;
import com.garsario.nesemu.R;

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
import java.nio.file.Files;
import java.util.Map;

/** The rules and branches the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Each test gets a fresh directory that is removed afterwards, so ROM files and symbolic links
	 * never leak between tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * One application context serves the pads, views and preference helpers, so they all share the
	 * same default preferences.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void keyPadMapsDefaultKeysAndAlternatesTurbo() {
		EmuKeyPad pad = new EmuKeyPad(context);
		pad.init(context);
		// Each default key is paired with the bit it sets: X 0x01, Z 0x02, A 0x04, S 0x08, then
		// up, down, left and right from 0x10 to 0x80.
		int[][] keys = { { KeyEvent.KEYCODE_X, 0x01 }, { KeyEvent.KEYCODE_Z, 0x02 }, { KeyEvent.KEYCODE_A, 0x04 },
				{ KeyEvent.KEYCODE_S, 0x08 }, { KeyEvent.KEYCODE_DPAD_UP, 0x10 }, { KeyEvent.KEYCODE_DPAD_DOWN, 0x20 },
				{ KeyEvent.KEYCODE_DPAD_LEFT, 0x40 }, { KeyEvent.KEYCODE_DPAD_RIGHT, 0x80 } };
		// Each key is pressed and released on its own, so the state must return to 0 before the
		// next key's bit is checked.
		for (int[] key : keys) {
			assertTrue(pad.onKeyDown(key[0], null));
			assertEquals(key[1], pad.getKeyState());
			assertTrue(pad.onKeyUp(key[0], null));
			assertEquals(0, pad.getKeyState());
		}
		// An unmapped key is not consumed; false lets the event fall through to the activity.
		assertFalse(pad.onKeyDown(KeyEvent.KEYCODE_Q, null));

		// After setTurbo(true, false), holding X and Z makes X's 0x01 bit alternate on successive
		// reads while Z's 0x02 stays steady.
		pad.setTurbo(true, false);
		pad.reset();
		pad.onKeyDown(KeyEvent.KEYCODE_X, null);
		pad.onKeyDown(KeyEvent.KEYCODE_Z, null);
		// The first read after reset has the turbo bit clear, then 0x03 and 0x02 follow, so every
		// call to getKeyState advances the phase.
		assertEquals(0x02, pad.getKeyState());
		assertEquals(0x03, pad.getKeyState());
		assertEquals(0x02, pad.getKeyState());
	}

	@Test
	public void keymapRefusesSystemKeysClearsDuplicatesAndClears() {
		// setup() runs the key map screen through create, start and resume, so the list is filled
		// from the stored mapping.
		ActivityController<KeymapActivity> keymap = Robolectric.buildActivity(KeymapActivity.class).setup();
		ListView list = keymap.get().findViewById(R.id.listView_keymap);
		shadowOf(list).performItemClick(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Menu, Power and Home are refused as mappings: row 0 keeps its default "X" after each
		// one.
		for (int code : new int[] { KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_HOME }) {
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			assertEquals("X", ((Map<?, ?>) list.getItemAtPosition(0)).get("KeyName"));
		}
		// Mapping Z to row 0 takes Z away from row 1, which previously held it, so one key never
		// drives two buttons.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
		assertEquals("Z", ((Map<?, ?>) list.getItemAtPosition(0)).get("KeyName"));
		assertEquals("None", ((Map<?, ?>) list.getItemAtPosition(1)).get("KeyName"));

		// The dialog's negative button clears row 2's mapping, which the list shows as "None".
		shadowOf(list).performItemClick(2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The cleared row is updated through the main looper, so it is run before the row is read.
		Ui.idle();
		assertEquals("None", ((Map<?, ?>) list.getItemAtPosition(2)).get("KeyName"));

		// After the screen is destroyed the stored mapping reads back as edited: 0x01 is Z, 0x02
		// and 0x04 are unmapped (0), and 0x08 keeps S.
		keymap.pause().stop().destroy();
		assertEquals(KeyEvent.KEYCODE_Z, KeymapActivity.getKeyCode(context, 0x01));
		assertEquals(0, KeymapActivity.getKeyCode(context, 0x02));
		assertEquals(0, KeymapActivity.getKeyCode(context, 0x04));
		assertEquals(KeyEvent.KEYCODE_S, KeymapActivity.getKeyCode(context, 0x08));
	}

	/**
	 * Sends a single ACTION_DOWN at (x, y) and returns the resulting button mask.
	 */
	private static int touch(EmuVirtualPad pad, int width, int height, int x, int y) {
		pad.onTouchEvent(width, height, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		return pad.getKeyState();
	}

	@Test
	public void virtualPadGridButtonsAndLayouts() {
		EmuVirtualPad pad = new EmuVirtualPad(context, new FrameLayout(context));
		// Scale 1.0 makes the coordinates in the comment below exact pixels.
		pad.init(context, 1.0f);
		// Portrait 320x480: the d-pad is (16,277)-(176,437) in 53 px cells, A (234,277)-(304,347),
		// the A+B gap below it to 367, B to 437, Select and Start on the bottom strip.
		pad.updateRects(320, 480);
		// The pad's top edge is 257, 20 px above the d-pad's top at 277.
		assertEquals(257, pad.getVirtualPadTop());
		// The grid runs row by row over the 3x3 d-pad cells, and the corner cells combine two
		// bits: up-left 0x50 is up 0x10 | left 0x40, and down-right 0xA0 is down 0x20 | right
		// 0x80. The centre cell gives 0.
		int[] grid = { 0x50, 0x10, 0x90, 0x40, 0, 0x80, 0x60, 0x20, 0xA0 };
		for (int i = 0; i < 9; i++) {
			// Touches each cell's centre; for i = 5 that is (42 + 106, 303 + 53) = (148, 356), the
			// middle row's right cell, expecting 0x80.
			assertEquals(grid[i], touch(pad, 320, 480, 42 + 53 * (i % 3), 303 + 53 * (i / 3)));
		}
		// x = 175 is 16 + 3 × 53, just past the third column, so no direction is set.
		assertEquals(0, touch(pad, 320, 480, 175, 303));
		assertEquals(0x01, touch(pad, 320, 480, 260, 300));
		// With A+B off, the gap between A (ending at 347) and B (starting at 367) gives nothing.
		assertEquals(0, touch(pad, 320, 480, 260, 357));
		assertEquals(0x02, touch(pad, 320, 480, 260, 400));
		assertEquals(0x04, touch(pad, 320, 480, 100, 460));
		assertEquals(0x08, touch(pad, 320, 480, 200, 460));

		// Turning on A+B and choosing portrait size "2" takes effect only after the following
		// init.
		Ui.prefs().edit().putBoolean("pref_key_input_vpad_enable_ab", true)
				.putString("pref_key_input_vpad_size_portrait", "2").commit();
		pad.init(context, 1.0f);
		pad.updateRects(320, 640);
		// At the larger size on a 640 px screen the top is 398.
		assertEquals(640 - 46 - 186 - 10, pad.getVirtualPadTop());
		pad.updateRects(320, 480);
		// The former gap at (270, 350) now presses A and B together: 0x01 | 0x02 = 0x03.
		assertEquals(0x03, touch(pad, 320, 480, 270, 350));

		// Landscape: Select and Start stack at the top left; no strip is kept below the picture.
		pad.updateRects(480, 320);
		// In landscape the top equals the full height of 320, so no area is reserved below the
		// picture.
		assertEquals(320, pad.getVirtualPadTop());
		assertEquals(0x04, touch(pad, 480, 320, 30, 20));
		assertEquals(0x08, touch(pad, 480, 320, 30, 60));
		assertEquals(0x80, touch(pad, 480, 320, 150, 190));
	}

	/**
	 * Sleeping between the start and end notifications makes each frame take about millis, which
	 * the helper measures.
	 */
	private static void frames(FrameSkipHelper helper, int count, long millis) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			helper.notifyStartFrame();
			Thread.sleep(millis);
			helper.notifyEndFrame();
		}
	}

	@Test
	public void autoFrameSkipRisesAndFallsWithinZeroToThreeAndFastForwardDropsEveryOther() throws Exception {
		// Graphic settings are fixed before the helper is created, since its frame timing checks
		// depend on them.
		EmuEngine.setGraphicSettings(false);
		FrameSkipHelper helper = new FrameSkipHelper();
		// Frame skip -1 selects the automatic mode; a silent EmuAudio is passed in.
		helper.init(-1, new EmuAudio(context, false));
		// One 25 ms frame raises the skip from 0 to 1.
		frames(helper, 1, 25);
		assertEquals(1, (int) Ui.<Integer>field(helper, "mCurrentFrameSkip"));
		// Thirteen more slow frames, grouped to match the steps the skip climbs through, leave it
		// at 3, so it never rises above that ceiling.
		frames(helper, 2 + 3 + 4 + 4, 25);
		assertEquals(3, (int) Ui.<Integer>field(helper, "mCurrentFrameSkip"));
		// Four frames that take no time lower the skip from 3 to 2.
		frames(helper, 4, 0);
		assertEquals(2, (int) Ui.<Integer>field(helper, "mCurrentFrameSkip"));
		// Seven more fast frames, grouped by step, bring it down to 0, the floor.
		frames(helper, 3 + 2 + 1 + 1, 0);
		assertEquals(0, (int) Ui.<Integer>field(helper, "mCurrentFrameSkip"));

		// A fixed skip of 0 with fast forward on draws, and writes audio for, exactly one frame in
		// two: 3 of 6.
		helper.init(0, new EmuAudio(context, false));
		helper.setFastForward(true);
		int drawn = 0, audio = 0;
		for (int i = 0; i < 6; i++) {
			helper.notifyStartFrame();
			drawn += helper.shouldDrawFrame() ? 1 : 0;
			audio += helper.shouldWriteAudio() ? 1 : 0;
			helper.notifyEndFrame();
		}
		assertEquals(3, drawn);
		assertEquals(3, audio);
	}

	/**
	 * Stores the frame size and smoothing preferences, builds an EmuView that reads them in init,
	 * lays it out at width by height, and returns the destination rectangle that updateRect
	 * computed.
	 */
	private Rect rect(String frameSize, boolean smoothing, int width, int height) {
		Ui.prefs().edit().putString("pref_key_graphics_frame_size", frameSize)
				.putBoolean("pref_key_graphics_smoothing", smoothing).commit();
		EmuView view = new EmuView(context, new FrameLayout(context), new Handler(Looper.getMainLooper()));
		view.init(context, 1.0f);
		view.layout(0, 0, width, height);
		view.updateRect();
		return Ui.field(view, "mRectDst");
	}

	@Test
	public void viewRectanglesFollowFrameSizeAndSmoothing() {
		// Portrait 320x640 keeps the pad from y 417 down.
		assertEquals(new Rect(0, 58, 320, 358), rect("-1.0", false, 320, 640));
		// In landscape, "-1.0" spans the full 320 px height, 341 px wide, starting 149 px from the
		// left.
		assertEquals(new Rect(149, 0, 490, 320), rect("-1.0", false, 640, 320));
		// "-2.0" stretches over the whole view.
		assertEquals(new Rect(0, 0, 320, 640), rect("-2.0", false, 320, 640));
		// "1.0" keeps a 256x240 picture centred horizontally: (320 - 256) / 2 = 32.
		assertEquals(new Rect(32, 88, 288, 328), rect("1.0", false, 320, 640));
		// Smoothing draws into a surface about the picture's size: 256x512 here, 160x320 at x2.
		assertEquals(new Rect(0, 46, 256, 286), rect("-1.0", true, 320, 640));
		assertEquals(new Rect(0, 0, 256, 512), rect("-2.0", true, 320, 640));
		// At x2 the picture is 256 wide in a 160-wide surface, so it starts at (160 - 256) / 2 =
		// -48.
		assertEquals(new Rect(-48, 0, 208, 240), rect("2.0", true, 320, 640));
	}

	@Test
	public void romSearchSkipsSystemFoldersAndLinksAndReplacesTheStoredList() throws Exception {
		RomListActivity list = Robolectric.buildActivity(RomListActivity.class).get();
		// The search runnable is an inner class, so it needs an activity instance; this one is
		// never set up and only serves to test isSystemDir.
		RomListActivity.SearchRomRunnable search = list.new SearchRomRunnable();
		// Matching ignores case and compares whole path names: "/SYSTEM" counts as a system
		// folder, "/systems" does not.
		assertTrue(search.isSystemDir(new File("/proc")));
		assertTrue(search.isSystemDir(new File("/SYSTEM")));
		assertFalse(search.isSystemDir(new File("/systems")));

		File root = tmp.newFolder("root");
		Ui.rom(root, "real/a.nes", 1, false);
		Ui.rom(root, "real/b.nes", 2, false);
		Ui.rom(tmp.getRoot(), "other/c.nes", 3, false);
		// One link loops back into root and another leads outside it to c.nes. Since two files are
		// found, neither link is followed.
		Files.createSymbolicLink(new File(root, "link").toPath(), new File(root, "real").toPath());
		Files.createSymbolicLink(new File(root, "real/inner").toPath(), new File(tmp.getRoot(), "other").toPath());
		RomListActivity.mRomRootDir = root.getPath();
		ListView view = Ui.romList(Robolectric.setupActivity(RomListActivity.class));
		assertEquals(2, view.getCount());

		// A new screen still shows two entries after b.nes is deleted, so the stored list is shown
		// without searching again.
		new File(root, "real/b.nes").delete();
		list = Robolectric.setupActivity(RomListActivity.class);
		assertEquals(2, ((ListView) list.findViewById(R.id.listView_rom)).getCount());
		// A folder handed back in "ResultPath" starts a new search of that folder. The new list
		// has only a.nes, and the stored second entry key is removed rather than left behind.
		list.onActivityResult(0, RomListActivity.RESULT_OK, new android.content.Intent().putExtra("ResultPath", root.getPath()));
		view = Ui.romList(list);
		assertEquals(1, view.getCount());
		assertFalse(Ui.prefs().contains("RomList_Path1"));
	}

	/**
	 * The auto-state file is deleted while the menu is open. A second prepare and a focus loss
	 * while still nested write nothing. Only after both menus close does the next focus loss write
	 * the file again.
	 */
	@Test
	public void nestedPausesSaveTheAutoStateOnce() throws Exception {
		File roms = tmp.newFolder("roms");
		Ui.rom(roms, "nest.nes", 1, false);
		ActivityController<MainActivity> main = Ui.start();
		MainActivity m = main.get();
		Ui.open(m, roms, "nest.nes");
		File auto = new File(roms, "nest.jna");
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(m);
		m.onPrepareOptionsMenu(menu);
		assertTrue(auto.delete());
		m.onPrepareOptionsMenu(menu);
		m.onWindowFocusChanged(false);
		assertFalse(auto.exists());
		m.onWindowFocusChanged(true);
		m.onOptionsMenuClosed(menu);
		m.onOptionsMenuClosed(menu);
		m.onWindowFocusChanged(false);
		assertTrue(auto.exists());
		main.pause().stop().destroy();
	}
}
