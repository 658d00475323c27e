/*
 * About screen: the app's name and a short text.
 */
package com.synonix.magiccanvas;

import android.app.Activity;
import android.os.Bundle;

public class About extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
