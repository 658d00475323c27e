/*
 * Tests EditorImageEffects, which renders effects such as blur on background tasks and writes the
 * result into the picture itself. Its AsyncTasks run on a real thread pool, and settle() waits for
 * them and for what they post to the main thread. The 20×10 picture is red on the left half and
 * blue on the right, so an effect's spread shows at the border pixels x 9 and 10. The first OK
 * renders the chosen effect and a second OK keeps it, while Cancel drops a render that was not
 * kept. Menu items 1 and 2 leave with or without the kept changes.
 */
package com.synonix.magiccanvas;

import static com.synonix.magiccanvas.EditorEffectSDTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorImageEffectsTest {
	static final int RED = Color.rgb(255, 0, 0), BLUE = Color.rgb(0, 0, 255);
	/** Each task on a thread of its own: the effect runs while its progress task polls it. */
	ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
	Bitmap picture;
	EditorImageEffects editor;

	@Before
	public void setUp() throws Exception {
		// Every AsyncTask goes to this pool, whose counts settle() compares.
		ShadowPausedAsyncTask.overrideExecutor(pool);
		picture = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		picture.eraseColor(RED);
		// The right half, x 10 to 19, is blue.
		for (int x = 10; x < 20; x++)
			for (int y = 0; y < 10; y++) picture.setPixel(x, y, BLUE);
		((MagicCanvas) RuntimeEnvironment.getApplication()).bmpImageOrig = picture;
		// The editor starts work as soon as it is set up, so the test settles before its first
		// assertion.
		editor = Robolectric.buildActivity(EditorImageEffects.class).setup().get();
		settle();
	}

	/** Lets the tasks finish, running what they hand to the main thread. */
	void settle() throws InterruptedException {
		do {
			idle();
			// Gives the pool threads time to work between main-looper passes. The loop ends once
			// every submitted task has completed.
			Thread.sleep(20);
		} while (pool.getCompletedTaskCount() < pool.getTaskCount());
		// One last pass runs what the final task posted.
		idle();
	}

	void choose(int effect) {
		((Gallery) editor.findViewById(R.id.gGallery)).performItemClick(null, effect, effect);
	}

	void click(int id) throws InterruptedException {
		editor.findViewById(id).performClick();
		settle();
	}

	@Test
	public void blurRendersOnFirstOkAndIsKeptOnSecond() throws Exception {
		Gallery gallery = editor.findViewById(R.id.gGallery);
		// There are four effects; index 3 is Oil painting and has a thumbnail.
		assertEquals(4, gallery.getAdapter().getCount());
		View oil = gallery.getAdapter().getView(3, null, gallery);
		assertEquals("Oil painting", ((TextView) oil.findViewById(R.id.tvText)).getText().toString());
		assertNotNull(((ImageView) oil.findViewById(R.id.ivImage)).getDrawable());

		choose(1);
		// Effect 1 shows a size of 3, and before rendering the OK button reads as the render
		// button.
		assertEquals("Size [3]", ((TextView) editor.findViewById(R.id.tvCaption1)).getText().toString());
		Button ok = editor.findViewById(R.id.butOk);
		assertEquals(editor.getString(R.string.button_rendering), ok.getText().toString());
		click(R.id.butOk);
		// The blur mixes blue into x 9 next to the border, while x 0, far from it, stays pure red.
		assertEquals(Color.rgb(146, 0, 109), picture.getPixel(9, 5));
		assertEquals(RED, picture.getPixel(0, 5));
		assertEquals(editor.getString(R.string.button_ok), ok.getText().toString());
		// After rendering, the view shows the picture object itself and the button reads OK again.
		assertEquals(picture, ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.ivImage)).getDrawable()).getBitmap());
		click(R.id.butOk);
		// The second OK keeps the effect and collapses the settings panel to height 0.
		assertEquals(0, editor.findViewById(R.id.llPanelSettings).getLayoutParams().height);

		choose(2);
		click(R.id.butOk);
		click(R.id.butCancel);
		// Effect 2, rendered and then cancelled, leaves the picture as it was after the kept blur.
		assertEquals(Color.rgb(146, 0, 109), picture.getPixel(9, 5));
		shadowOf(editor).clickMenuItem(1);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// Menu item 1 leaves with RESULT_OK and the kept effect still in the picture.
		assertEquals(Color.rgb(146, 0, 109), picture.getPixel(9, 5));
	}

	@Test
	public void cancelResetsThePictureToTheOriginal() throws Exception {
		choose(3);
		// Effect 3 shows a Levels value of 20 in the second caption.
		assertEquals("Levels [20]", ((TextView) editor.findViewById(R.id.tvCaption2)).getText().toString());
		click(R.id.butOk);
		click(R.id.butOk);
		shadowOf(editor).clickMenuItem(2);
		assertTrue(editor.isFinishing());
		// Menu item 2 restores the original red and blue pixels before it finishes.
		assertEquals(RED, picture.getPixel(9, 5));
		assertEquals(BLUE, picture.getPixel(10, 5));
	}

	@Test
	public void backOnGalleryAfterConfirmedEffectAsks() throws Exception {
		editor.onBackPressed();
		// With no effect kept, back leaves at once.
		assertTrue(editor.isFinishing());
		editor = Robolectric.buildActivity(EditorImageEffects.class).setup().get();
		settle();
		choose(2);
		click(R.id.butOk);
		click(R.id.butOk);
		editor.onBackPressed();
		assertFalse(editor.isFinishing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// After a kept effect, back asks instead of leaving. Its positive button reads Yes and
		// leaves with RESULT_OK.
		assertEquals(editor.getString(R.string.button_yes), ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
	}
}
