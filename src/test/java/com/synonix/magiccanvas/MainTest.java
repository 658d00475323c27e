package com.synonix.magiccanvas;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static File session(long name) throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "MagicCanvas/.session/" + name);
		folder.mkdirs();
		new File(folder, "main.mc").createNewFile();
		FileOutputStream out = new FileOutputStream(new File(folder, "main.jpg"));
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return folder;
	}

	@Test
	public void startListsSession() throws Exception {
		session(1700000000000L);
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		main.onWindowFocusChanged(true);
		Gallery gallery = main.findViewById(R.id.gHistory);
		assertEquals(1, gallery.getAdapter().getCount());
		TextView text = gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.tvText);
		java.util.Date date = new java.util.Date(1700000000000L);
		assertEquals(android.text.format.DateFormat.getDateFormat(main).format(date) + "\n"
			+ android.text.format.DateFormat.getTimeFormat(main).format(date), text.getText().toString());
	}
}
