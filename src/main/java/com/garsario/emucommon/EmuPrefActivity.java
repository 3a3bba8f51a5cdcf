package com.garsario.emucommon;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.garsario.nesemu.R;

/**
 * Edits the preferences that EmuPreferences reads. Key mapping and About are opened by the
 * intents in preferences.xml.
 */
public class EmuPrefActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
