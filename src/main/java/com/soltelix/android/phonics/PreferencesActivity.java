package com.soltelix.android.phonics;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.soltelix.android.phonics.ru.R;

/**
 * The settings screen. Values go to the default shared preferences, where the games read them.
 */
public class PreferencesActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
