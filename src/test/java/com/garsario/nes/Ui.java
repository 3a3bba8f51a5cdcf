package com.garsario.nes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import com.garsario.emucommon.RomListActivity;
import com.garsario.nesemu.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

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
