package org.callera.tim.profiler;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the default shared preferences: the tag of recorded rows and the upload server.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
