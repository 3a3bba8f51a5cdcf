package com.garsario.nes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import com.garsario.emucommon.EmuView;
import com.garsario.emucommon.RomListActivity;
import com.garsario.nesemu.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Drives the app as a user does: the launcher, list taps, menu items, results handed back. */
public class Ui {

	/** Writes an iNES file: header, one 16 KiB PRG bank filled with seed, one 8 KiB CHR bank. */
	public static File rom(File dir, String name, int seed, boolean battery) throws IOException {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		byte[] data = new byte[16 + 16384 + 8192];
		data[0] = 'N'; data[1] = 'E'; data[2] = 'S'; data[3] = 0x1A;
		data[4] = 1; data[5] = 1; data[6] = (byte) (battery ? 0x02 : 0);
		java.util.Arrays.fill(data, 16, 16 + 16384, (byte) seed);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** The splash's Start button, then MainActivity as it starts. */
	public static ActivityController<MainActivity> start() {
		Activity splash = Robolectric.setupActivity(SplashActivity.class);
		splash.findViewById(R.id.button_start).performClick();
		return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
	}

	/** The activity that from started for a result, set up, with the request's intent. */
	public static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		if (!intent.getComponent().getClassName().equals(type.getName())) throw new AssertionError(intent);
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Hands the finished activity's result back to the one that started it. */
	public static void finish(Activity from, ActivityController<? extends Activity> child) {
		Activity a = child.get();
		shadowOf(from).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		child.pause().stop().destroy();
	}

	/** Waits for the ROM list's search to end. */
	public static ListView romList(RomListActivity list) {
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return !(d instanceof ProgressDialog) || !d.isShowing();
		});
		return list.findViewById(R.id.listView_rom);
	}

	/** MainActivity's ROM list, searched from dir, with the row named name tapped. */
	public static void open(MainActivity main, File dir, String name) {
		RomListActivity.mRomRootDir = dir.getPath();
		ActivityController<RomListActivity> list = started(main, RomListActivity.class);
		ListView view = romList(list.get());
		for (int i = 0; i < view.getCount(); i++) {
			if (view.getItemAtPosition(i).toString().contains("Name=" + name)) {
				shadowOf(view).performItemClick(i);
				finish(main, list);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	public static EmuView view(MainActivity main) {
		android.view.ViewGroup frame = main.findViewById(R.id.FrameLayout_main);
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof EmuView) return (EmuView) frame.getChildAt(i);
		}
		throw new AssertionError("no EmuView");
	}

	/** Waits until the emulated picture shows color at (x, y). */
	public static void pixel(MainActivity main, int x, int y, int color) {
		waitFor(() -> {
			Bitmap b = view(main).getBitmap();
			return b != null && b.getPixel(x, y) == color;
		});
	}

	public static boolean key(Activity activity, int code, boolean down) {
		KeyEvent event = new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code);
		return down ? activity.onKeyDown(code, event) : activity.onKeyUp(code, event);
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the options menu, picks the item and closes the menu. */
	public static MenuItem menu(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		activity.onOptionsItemSelected(item);
		activity.onOptionsMenuClosed(menu);
		return item;
	}
}
