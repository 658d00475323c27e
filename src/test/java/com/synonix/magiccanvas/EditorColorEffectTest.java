/*
 * Drives EditorColorEffect and ColorEffectPreview under Robolectric with native graphics, on a
 * 40×30 picture of one colour placed in the application's bmpImageOrig. A gallery tap starts the
 * preview for a result. The helpers build that preview, press its buttons and hand its result code
 * back to the editor. The preview's OK folds its effect into the shared cmTmp matrix, and Cancel
 * leaves it out. Expected colours come from apply, which runs a ColorMatrix on a single pixel, so
 * the assertions check matrices rather than renderings. Mode 0 changes the picture, while modes 1
 * and 2 leave it and write cmMainImage or cmMainBrush.
 */
package com.synonix.magiccanvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorColorEffectTest {
	MagicCanvas mc;
	Bitmap picture;
	EditorColorEffect editor;
	Intent previewIntent;

	@Before
	public void setUp() {
		// AsyncTasks run inline on the calling thread, so any background work the editor starts is
		// done before the call that started it returns.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		mc = (MagicCanvas) RuntimeEnvironment.getApplication();
		picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(200, 100, 50));
		// Tests later read pixels of this same object to see whether the editor changed it in
		// place.
		mc.bmpImageOrig = picture;
	}

	EditorColorEffect start(int mode) {
		// The "Mode" extra decides where the result goes: 0 changes the picture, 1 and 2 set
		// cmMainImage and cmMainBrush, as the tests below check. setup() runs create, start and
		// resume.
		editor = Robolectric.buildActivity(EditorColorEffect.class, new Intent().putExtra("Mode", mode)).setup().get();
		return editor;
	}

	/** A tap on a gallery effect opens its preview. */
	ColorEffectPreview preview(int effect) {
		((Gallery) editor.findViewById(R.id.gEffect)).performItemClick(null, effect, effect);
		// The tap must have started an activity for a result. Its intent builds the preview and,
		// in accept, is the request handed back with the result.
		previewIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(effect, previewIntent.getIntExtra("ColorMatrix", -1));
		return Robolectric.buildActivity(ColorEffectPreview.class, previewIntent).setup().get();
	}

	/** Preview OK, its result handed back to the editor. */
	void accept(int effect) {
		ColorEffectPreview preview = preview(effect);
		preview.findViewById(R.id.butOk).performClick();
		// Data is null, so the editor learns only the result code; the matrix was already changed
		// by the preview's OK.
		shadowOf(editor).receiveResult(previewIntent, shadowOf(preview).getResultCode(), null);
	}

	/**
	 * Applies a 4×5 colour matrix to one ARGB colour as ColorMatrix defines it. Each output
	 * channel is the row's four weights times R, G, B, A, plus the row's fifth entry as an offset,
	 * rounded and clamped to 0..255. The tests expect the negative of (200, 100, 50) to be (55,
	 * 155, 205), that is 255 minus each channel.
	 */
	static int apply(ColorMatrix matrix, int color) {
		float[] m = matrix.getArray();
		int[] in = {Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color)};
		int[] out = new int[4];
		for (int row = 0; row < 4; row++) {
			float v = m[row * 5 + 4];
			for (int c = 0; c < 4; c++) v += m[row * 5 + c] * in[c];
			out[row] = Math.max(0, Math.min(255, Math.round(v)));
		}
		// Rows are in R, G, B, A order, so alpha is out[3].
		return Color.argb(out[3], out[0], out[1], out[2]);
	}

	@Test
	public void galleryShowsTenEffectsOverTheAccumulatedMatrix() {
		// cmTmp lives on the application and outlives each activity, so every test resets it
		// first.
		mc.cmTmp.reset();
		mc.concatColorMatrix(MagicCanvas.CM_NEGATIVE);
		start(0);
		Gallery gallery = editor.findViewById(R.id.gEffect);
		assertEquals(10, gallery.getAdapter().getCount());
		View item = gallery.getAdapter().getView(MagicCanvas.CM_NEGATIVE, null, gallery);
		assertEquals("Negative", ((TextView) item.findViewById(R.id.tvText)).getText().toString());
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) item.findViewById(R.id.ivImage)).getDrawable()).getBitmap();
		// The Negative thumbnail is drawn over the accumulated negative, so it shows the picture
		// unchanged: 255 − (255 − 200) = 200.
		assertEquals(Color.rgb(200, 100, 50), thumbnail.getPixel(1, 1));
	}

	@Test
	public void previewSliderValueIsFoldedInOnOk() {
		mc.cmTmp.reset();
		start(0);
		ColorEffectPreview preview = preview(MagicCanvas.CM_BRIGHTNESS);
		assertEquals(View.VISIBLE, preview.findViewById(R.id.llSeekBar).getVisibility());
		SeekBar slider = preview.findViewById(R.id.sbSeekBar);
		assertEquals(255, slider.getMax());
		// The brightness slider spans 0..255 and starts at 127, so the offset it adds is the
		// progress minus 127.
		assertEquals(127, slider.getProgress());
		slider.setProgress(177);
		// Lets the preview handle the progress change on the main looper before OK is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		preview.findViewById(R.id.butOk).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		// 177 − 127 = 50 is added to each channel: (200+50, 100+50, 50+50) = (250, 150, 100).
		assertEquals(Color.rgb(250, 150, 100), apply(mc.cmTmp, Color.rgb(200, 100, 50)));
	}

	@Test
	public void previewCancelDropsTheEffect() {
		mc.cmTmp.reset();
		start(0);
		ColorEffectPreview preview = preview(MagicCanvas.CM_SEPIA);
		// Sepia has no slider, so its slider row is gone.
		assertEquals(View.GONE, preview.findViewById(R.id.llSeekBar).getVisibility());
		preview.findViewById(R.id.butCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
		// Cancel leaves cmTmp equal to the identity matrix.
		assertArrayEquals(new ColorMatrix().getArray(), mc.cmTmp.getArray(), 0f);
	}

	@Test
	public void applyInMode0BakesTheMatrixIntoThePicture() {
		mc.cmTmp.reset();
		start(0);
		// In mode 0 the panel starts hidden.
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.llPanel).getVisibility());
		accept(MagicCanvas.CM_NEGATIVE);
		// Menu item 1 applies the accumulated matrix, turning the picture's pixels negative in
		// place.
		shadowOf(editor).clickMenuItem(1);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals(Color.rgb(55, 155, 205), picture.getPixel(5, 5));
	}

	@Test
	public void backAfterAnAcceptedEffectAsksAndCancelLeaves() {
		mc.cmTmp.reset();
		start(0);
		// With no effect accepted, back leaves at once without asking.
		editor.onBackPressed();
		assertTrue(editor.isFinishing());

		start(0);
		accept(MagicCanvas.CM_GRAYSCALE);
		editor.onBackPressed();
		// After an accepted effect, back asks instead of leaving. The neutral button then leaves,
		// and the picture keeps its colour.
		assertFalse(editor.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(editor.isFinishing());
		assertEquals(Color.rgb(200, 100, 50), picture.getPixel(5, 5));

		start(0);
		// Menu item 2 leaves with RESULT_CANCELED.
		shadowOf(editor).clickMenuItem(2);
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
	}

	@Test
	public void modes1And2SetTheMaskEditorMatricesFromThePanel() {
		mc.cmTmp.reset();
		mc.cmMainImage.reset();
		start(1);
		// Mode 1 hides menu item 1, so the OK button is the way out.
		assertFalse(shadowOf(editor).getOptionsMenu().findItem(1).isVisible());
		accept(MagicCanvas.CM_NEGATIVE);
		editor.findViewById(R.id.butOk).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals(Color.rgb(55, 155, 205), apply(mc.cmMainImage, Color.rgb(200, 100, 50)));
		// In mode 1 the picture stays as it was; only cmMainImage changes.
		assertEquals(Color.rgb(200, 100, 50), picture.getPixel(5, 5));

		mc.cmTmp.reset();
		// In mode 2, with no effect accepted, OK still writes whatever cmTmp already holds into
		// cmMainBrush, here the negative.
		mc.concatColorMatrix(MagicCanvas.CM_NEGATIVE);
		start(2);
		editor.findViewById(R.id.butOk).performClick();
		assertEquals(Color.rgb(55, 155, 205), apply(mc.cmMainBrush, Color.rgb(200, 100, 50)));
	}

	@Test
	public void tapOnThePictureShowsThePanelThatThenHides() {
		start(1);
		View panel = editor.findViewById(R.id.llPanel);
		// Waits long enough that the panel, whatever it did at start, is hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals(View.INVISIBLE, panel.getVisibility());
		editor.findViewById(R.id.rlMain).performClick();
		// A tap on rlMain brings the panel up within half a second, and seven seconds later it is
		// hidden again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, panel.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals(View.INVISIBLE, panel.getVisibility());
	}
}
