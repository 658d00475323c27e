/*
 * Settings screen: edits cbpZoom, lpColor and lpFileFormat in the default shared preferences,
 * which MainEditor and the mask editors read when they start.
 */
package com.synonix.magiccanvas;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Settings extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
