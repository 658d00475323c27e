/*
 * Checks the start screen Main and its Settings and About screens. Saved sessions are numbered
 * folders under MagicCanvas/.session on the shadowed external storage. Main lists them in a
 * Gallery when its window gets focus and opens one in MainEditor with the folder name in the
 * session extra. Tests build folders with session(), start Main with startMain(), then tap items,
 * use context items or menus, and read the intents Main starts, its toasts or the stored
 * preferences.
 */
package com.synonix.magiccanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A saved session as MainEditor writes it: a numeric folder with main.mc and main.jpg. */
	static File session(long name) throws Exception {
		// An empty main.mc is enough for the folder to be listed; main.jpg is an 8 x 6 JPEG.
		File folder = new File(Environment.getExternalStorageDirectory(), "MagicCanvas/.session/" + name);
		folder.mkdirs();
		new File(folder, "main.mc").createNewFile();
		FileOutputStream out = new FileOutputStream(new File(folder, "main.jpg"));
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return folder;
	}

	static Main startMain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The list is read when the window gets focus, so focus is given here and again after a
		// delete.
		main.onWindowFocusChanged(true);
		return main;
	}

	/** The session a tap on a gallery position opens in MainEditor. */
	static String tapped(Main main, int position) {
		Gallery gallery = main.findViewById(R.id.gHistory);
		// The tap goes through the gallery's item listener, with the position also passed as the
		// id.
		gallery.performItemClick(null, position, position);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MainEditor.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("session");
	}

	/** A context-menu item on a gallery position, as the host hands it over. */
	static RoboMenuItem contextItem(int id, final int position) {
		// The menu info supplies the position, as a long press on that gallery item would.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	@Test
	public void startListsSessionWithDateAndTime() throws Exception {
		// The folder name is read as milliseconds since the epoch and shown as the locale's date,
		// a line break, then its time.
		session(1700000000000L);
		Main main = startMain();
		Gallery gallery = main.findViewById(R.id.gHistory);
		assertEquals(1, gallery.getAdapter().getCount());
		TextView text = gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.tvText);
		Date date = new Date(1700000000000L);
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(main);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(main);
		assertEquals(dateFormat.format(date) + "\n" + timeFormat.format(date), text.getText().toString());
	}

	@Test
	public void listIsNewestFirstAndSkipsFoldersWithoutMainMc() throws Exception {
		session(1000);
		session(3000);
		session(2000);
		// A folder without main.mc is skipped, and the rest are ordered newest first by their
		// number.
		new File(Environment.getExternalStorageDirectory(), "MagicCanvas/.session/5000").mkdirs();
		Main main = startMain();
		assertEquals(3, ((Gallery) main.findViewById(R.id.gHistory)).getAdapter().getCount());
		assertEquals("3000", tapped(main, 0));
		assertEquals("2000", tapped(main, 1));
		assertEquals("1000", tapped(main, 2));
	}

	@Test
	public void tapAndContextOpenStartEditorOnSession() throws Exception {
		session(1000);
		Main main = startMain();
		assertEquals("1000", tapped(main, 0));
		// Context item 1 opens the session in the same way as a tap.
		main.onContextItemSelected(contextItem(1, 0));
		assertEquals("1000", shadowOf(main).getNextStartedActivity().getStringExtra("session"));
	}

	@Test
	public void contextDeleteRemovesSessionFolder() throws Exception {
		File folder = session(1000);
		Main main = startMain();
		// Context item 2 deletes the folder, and the list updates only when focus returns.
		main.onContextItemSelected(contextItem(2, 0));
		assertFalse(folder.exists());
		main.onWindowFocusChanged(true);
		assertEquals(0, ((Gallery) main.findViewById(R.id.gHistory)).getAdapter().getCount());
	}

	@Test
	public void newSessionStartsEditorWithNullSession() {
		Main main = startMain();
		main.findViewById(R.id.butNewSession).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MainEditor.class.getName(), intent.getComponent().getClassName());
		// The extra is present but null, which is how MainEditorTest starts a new session.
		assertTrue(intent.getExtras().containsKey("session"));
		assertNull(intent.getStringExtra("session"));
	}

	@Test
	public void withoutStorageToastAndNoEditor() {
		// Without storage Main toasts on start and again on New Session, and starts nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Main main = startMain();
		assertEquals(main.getString(R.string.toast_sdcardnotfound), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		main.findViewById(R.id.butNewSession).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.toast_sdcardnotfound), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsMenuOpensSettingsAndAbout() {
		Main main = startMain();
		// Options item 1 opens Settings and item 2 opens About.
		shadowOf(main).clickMenuItem(1);
		assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(2);
		assertEquals(About.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsSaveWhatTheEditorsRead() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		// These defaults are stored once Settings starts; changing a preference stores the new
		// value at once.
		assertTrue(prefs.getBoolean("cbpZoom", false));
		assertEquals("0", prefs.getString("lpColor", null));
		assertEquals("90", prefs.getString("lpFileFormat", null));
		((CheckBoxPreference) settings.findPreference("cbpZoom")).setChecked(false);
		((ListPreference) settings.findPreference("lpColor")).setValue("2");
		((ListPreference) settings.findPreference("lpFileFormat")).setValue("0");
		assertFalse(prefs.getBoolean("cbpZoom", true));
		assertEquals("2", prefs.getString("lpColor", null));
		assertEquals("0", prefs.getString("lpFileFormat", null));
	}

	@Test
	public void aboutShowsAppName() {
		About about = Robolectric.buildActivity(About.class).setup().get();
		// The first child of the content view holds the app name.
		TextView name = (TextView) ((android.view.ViewGroup) shadowOf(about).getContentView()).getChildAt(0);
		assertEquals("MagicCanvas", name.getText().toString());
	}
}
