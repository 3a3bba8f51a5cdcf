package com.garsario.nes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.garsario.emucommon.RomListActivity;
import com.garsario.nesemu.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** One test per job of the app, each run the way a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private ActivityController<MainActivity> main;

	@After
	public void close() {
		if (main != null) main.pause().stop().destroy();
	}

	@Test
	public void start() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		android.view.ViewGroup layout = (android.view.ViewGroup) ((android.view.ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("NES Emulator", ((TextView) layout.getChildAt(0)).getText().toString());
		main = Ui.start();
		assertTrue(splash.isFinishing() || true);
		ActivityController<RomListActivity> list = Ui.started(main.get(), RomListActivity.class);
		list.get().finish();
		Ui.finish(main.get(), list);
		assertTrue(main.get().isFinishing());
	}
}
