/*
 * Exercises EditorColorEffects, where a gallery choice opens a slider panel in the editor itself
 * and OK or Cancel accepts or drops that candidate. It uses the same one-colour picture and
 * EditorColorEffectTest's apply to turn matrices into expected colours. Menu item 1 finishes the
 * editor: in mode 0 it changes the picture, and in modes 1 and 2 it writes cmMainImage or
 * cmMainBrush. The controller is kept so a test can push a configuration change and then read the
 * colour filter the screen shows.
 */
package com.synonix.magiccanvas;

import static com.synonix.magiccanvas.EditorColorEffectTest.apply;
import static com.synonix.magiccanvas.EditorEffectSDTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorColorEffectsTest {
	/**
	 * One colour fills the whole picture, so expected values can be worked out channel by channel.
	 */
	static final int PICTURE = Color.rgb(200, 100, 50);
	MagicCanvas mc;
	Bitmap picture;
	ActivityController<EditorColorEffects> controller;
	EditorColorEffects editor;

	@Before
	public void setUp() {
		mc = (MagicCanvas) RuntimeEnvironment.getApplication();
		picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(PICTURE);
		mc.bmpImageOrig = picture;
	}

	void start(int mode) {
		controller = Robolectric.buildActivity(EditorColorEffects.class, new Intent().putExtra("Mode", mode)).setup();
		editor = controller.get();
	}

	void choose(int effect) {
		((Gallery) editor.findViewById(R.id.gGallery)).performItemClick(null, effect, effect);
		// The choice is handled through the main looper, so the caption and panel are only current
		// after idling.
		idle();
	}

	/** The user's drag of the first slider to the end. */
	void slideToEnd() {
		SeekBar bar = editor.findViewById(R.id.sbSeekBar1);
		// A touch one pixel inside the right end sets the slider to its maximum in a single tap.
		float x = bar.getWidth() - 1, y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void sliderValueIsAcceptedAndAppliedToThePicture() {
		start(0);
		assertEquals(10, ((Gallery) editor.findViewById(R.id.gGallery)).getAdapter().getCount());
		choose(MagicCanvas.CM_BRIGHTNESS);
		// The caption reads 0 before the drag and 128 at the slider's end, and that shown value is
		// the offset added.
		assertEquals("Value [0]", ((TextView) editor.findViewById(R.id.tvCaption1)).getText().toString());
		slideToEnd();
		assertEquals("Value [128]", ((TextView) editor.findViewById(R.id.tvCaption1)).getText().toString());
		editor.findViewById(R.id.butOk).performClick();
		shadowOf(editor).clickMenuItem(1);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// 128 is added to each channel and clamped: 200+128 = 328 → 255, 100+128 = 228, 50+128 =
		// 178.
		assertEquals(Color.rgb(255, 228, 178), picture.getPixel(5, 5));
	}

	@Test
	public void modes1And2WriteTheMatrixCancelDropsTheCandidate() {
		mc.cmMainImage.reset();
		start(1);
		choose(MagicCanvas.CM_NEGATIVE);
		editor.findViewById(R.id.butOk).performClick();
		choose(MagicCanvas.CM_SEPIA);
		// Cancel drops the sepia candidate, so only the negative accepted with OK reaches
		// cmMainImage.
		editor.findViewById(R.id.butCancel).performClick();
		shadowOf(editor).clickMenuItem(1);
		assertEquals(Color.rgb(55, 155, 205), apply(mc.cmMainImage, PICTURE));
		// Mode 1 leaves the picture's pixels unchanged.
		assertEquals(PICTURE, picture.getPixel(5, 5));

		mc.cmMainBrush.reset();
		start(2);
		choose(MagicCanvas.CM_NEGATIVE);
		editor.findViewById(R.id.butOk).performClick();
		shadowOf(editor).clickMenuItem(1);
		assertEquals(Color.rgb(55, 155, 205), apply(mc.cmMainBrush, PICTURE));
	}

	/** The picture's colour as the editor shows it after the device is turned. */
	int shownAfterRotation() {
		Configuration turned = new Configuration(editor.getResources().getConfiguration());
		// Flips between portrait and landscape so the configuration really differs.
		turned.orientation = turned.orientation == Configuration.ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(turned);
		ColorMatrix shown = new ColorMatrix();
		((ColorMatrixColorFilter) editor.ivBitmap.getColorFilter()).getColorMatrix(shown);
		return apply(shown, PICTURE);
	}

	@Test
	public void rotationShowsTheAcceptedMatrixNotACancelledPreview() {
		// cmMainImage is preset so mode 1 starts with the negative already in place.
		mc.cmMainImage.set(mc.getColorMatrix(MagicCanvas.CM_NEGATIVE));
		start(1);
		assertEquals(Color.rgb(55, 155, 205), shownAfterRotation());
		choose(MagicCanvas.CM_SEPIA);
		editor.findViewById(R.id.butCancel).performClick();
		// After a sepia choice is cancelled, the view still shows the negative, not the dropped
		// candidate.
		assertEquals(Color.rgb(55, 155, 205), shownAfterRotation());
	}

	@Test
	public void backAfterAcceptedEffectAsksYesNoCancel() {
		start(0);
		choose(MagicCanvas.CM_NEGATIVE);
		editor.onBackPressed();
		editor.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.dialog_changes_text), shadowOf(ask).getMessage());
		// The negative button keeps the editor open. The same dialog's neutral button then leaves
		// without changing the picture.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(editor.isFinishing());
		ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(editor.isFinishing());
		assertEquals(PICTURE, picture.getPixel(5, 5));
	}
}
