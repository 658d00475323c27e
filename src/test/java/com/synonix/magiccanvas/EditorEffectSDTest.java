/*
 * Tests EditorEffectSD, which shows the picture in grayscale and lets strokes uncover the original
 * colours. It also holds static helpers that the other mask-editor tests share. picture() starts
 * Main and places a 100×80 picture in the application. start() gives an editor window focus and
 * idles so it loads. stroke() turns bitmap coordinates into screen touches through the editor's
 * fValuesMatrix. Results are read from the bitmap in ivImage and compared per channel with a small
 * tolerance. The editor starts in move mode, so most tests press butMove before drawing. Menu
 * items 1 to 6 apply, cancel, invert, open colour effects for the image or the brush, and open
 * Settings.
 */
package com.synonix.magiccanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ZoomControls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorEffectSDTest {
	/**
	 * GRAY is what the load is expected to show for PICTURE at every pixel.
	 */
	static final int PICTURE = Color.rgb(200, 100, 50), GRAY = Color.rgb(119, 119, 119);
	EditorEffectSD editor;
	Bitmap picture;

	static void idle() {
		// Runs the tasks now due on the main looper, where clicks, dialogs and loading finish.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Main starts first, as in the app (it sets the display density), then the picture. */
	static Bitmap picture() {
		// AsyncTasks run inline, so background loading started by Main or an editor completes
		// before the starting call returns.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Bitmap picture = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		picture.eraseColor(PICTURE);
		// main.mc is the application object, so every editor started next reads this picture.
		main.mc.bmpImageOrig = picture;
		return picture;
	}

	/** A mask editor started by intent; it loads once its window has focus. */
	static <T extends Activity> T start(Class<T> editor) {
		ActivityController<T> controller = Robolectric.buildActivity(editor).setup();
		// The editor loads only once its window has focus, and the idle after this lets that load
		// finish before the test touches it.
		controller.windowFocusChanged(true);
		idle();
		return controller.get();
	}

	static Bitmap result(Activity editor) {
		// The editor's current result is the bitmap drawn into ivImage.
		return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.ivImage)).getDrawable()).getBitmap();
	}

	@Before
	public void setUp() {
		picture = picture();
	}

	void start() {
		editor = start(EditorEffectSD.class);
	}

	Bitmap result() {
		return result(editor);
	}

	static void assertColor(int expected, int actual) {
		// Shifts 0, 8, 16 and 24 pick blue, green, red and alpha. Each channel may differ by up to
		// 2, which allows for rounding in the grayscale and blending.
		for (int shift = 0; shift < 32; shift += 8)
			assertEquals(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
				(expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 2);
	}

	void touch(int action, long down, long time, float x, float y) {
		// Calls the editor's touch listener directly with the given view coordinates, skipping
		// view dispatch.
		editor.onTouch(editor.findViewById(R.id.ivImage), MotionEvent.obtain(down, time, action, x, y, 0));
	}

	/** A finger through bitmap points (x, y pairs), given on the screen through the view's matrix. */
	static void stroke(TouchImage editor, float... xy) {
		View image = editor.findViewById(R.id.ivImage);
		// fValuesMatrix holds the view's 3×3 matrix as nine floats. Entries [0] and [4] are the x
		// and y scale, and [2] and [5] the x and y translation, so screen = bitmap × scale +
		// translation.
		float[] v = editor.fValuesMatrix;
		long t = SystemClock.uptimeMillis(), time = t;
		// Index of the last x in the pairs; with four values it is 2.
		int last = xy.length - 2;
		editor.onTouch(image, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0] * v[0] + v[2], xy[1] * v[4] + v[5], 0));
		// Each point, the first included, is sent as a move 50 ms after the one before, so the
		// stroke starts where the finger went down.
		for (int i = 0; i <= last; i += 2)
			editor.onTouch(image, MotionEvent.obtain(t, time += 50, MotionEvent.ACTION_MOVE, xy[i] * v[0] + v[2], xy[i + 1] * v[4] + v[5], 0));
		// The up comes at the last point, a second after the down.
		editor.onTouch(image, MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, xy[last] * v[0] + v[2], xy[last + 1] * v[4] + v[5], 0));
	}

	void stroke(float x1, float y1, float x2, float y2) {
		stroke(editor, x1, y1, x2, y2);
	}

	void click(int id) {
		editor.findViewById(id).performClick();
		idle();
	}

	@Test
	public void loadShowsGrayscaleThenStrokesPaintAndErase() {
		start();
		// Right after loading, every pixel shows gray.
		assertColor(GRAY, result().getPixel(50, 40));
		click(R.id.butMove);
		// butMove leaves move mode, so this stroke uncovers the original colour between x 20 and
		// 40 and leaves x 70 gray.
		stroke(20, 40, 40, 40);
		assertColor(PICTURE, result().getPixel(30, 40));
		assertColor(GRAY, result().getPixel(70, 40));
		click(R.id.butPaint);
		// After butPaint, the same stroke puts the gray back.
		stroke(20, 40, 40, 40);
		assertColor(GRAY, result().getPixel(30, 40));
	}

	@Test
	public void moveModePansInsteadOfPainting() {
		start();
		float x = editor.fValuesMatrix[2];
		long t = SystemClock.uptimeMillis();
		// Without butMove, a 40-pixel drag to the right shifts the view matrix by 40 and paints
		// nothing.
		touch(MotionEvent.ACTION_DOWN, t, t, 100, 100);
		touch(MotionEvent.ACTION_MOVE, t, t + 100, 140, 100);
		touch(MotionEvent.ACTION_UP, t, t + 1000, 140, 100);
		assertEquals(x + 40, editor.fValuesMatrix[2], 1e-3);
		assertColor(GRAY, result().getPixel(50, 40));
	}

	@Test
	public void strokeMapsThroughTheViewMatrixAfterZoomAndQuickPan() {
		start();
		ZoomControls zoom = editor.findViewById(R.id.zcZoom);
		// A zoom button changes the scale, and the quick drag below then pans, so the matrix no
		// longer matches the one at load.
		zoom.getChildAt(1).performClick();
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, t, 100, 100);
		touch(MotionEvent.ACTION_MOVE, t, t + 50, 60, 80);
		touch(MotionEvent.ACTION_UP, t, t + 100, 60, 80);
		click(R.id.butMove);
		float[] v = new float[9];
		((ImageView) editor.findViewById(R.id.ivImage)).getImageMatrix().getValues(v);
		long t2 = t + 2000;
		touch(MotionEvent.ACTION_DOWN, t2, t2, 60 * v[0] + v[2], 30 * v[4] + v[5]);
		// No up is sent, so the paint must already appear during the moves: bitmap x 60 to 64 at y
		// 30 is uncovered while y 50 stays gray.
		touch(MotionEvent.ACTION_MOVE, t2, t2 + 50, 60 * v[0] + v[2], 30 * v[4] + v[5]);
		touch(MotionEvent.ACTION_MOVE, t2, t2 + 100, 64 * v[0] + v[2], 30 * v[4] + v[5]);
		assertColor(PICTURE, result().getPixel(62, 30));
		assertColor(GRAY, result().getPixel(62, 50));
	}

	@Test
	public void tintShowsPaintedPartsInTheLpColorChannel() {
		// The editor reads lpColor when it starts, so the value is set before start().
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("lpColor", "2").commit();
		start();
		click(R.id.butMove);
		stroke(20, 40, 40, 40);
		click(R.id.butColor);
		// With lpColor "2" the painted part shows in the blue channel only, and the button takes
		// the other icon. A second click brings both back.
		assertColor(Color.rgb(0, 0, 113), result().getPixel(30, 40));
		assertEquals(R.drawable.ic_button_colorb, shadowOf(((ImageButton) editor.findViewById(R.id.butColor)).getDrawable()).getCreatedFromResId());
		click(R.id.butColor);
		assertColor(PICTURE, result().getPixel(30, 40));
		assertEquals(R.drawable.ic_button_color, shadowOf(((ImageButton) editor.findViewById(R.id.butColor)).getDrawable()).getCreatedFromResId());
	}

	SeekBar brushSize() {
		click(R.id.butBrush);
		// Dialog 1 is the brush dialog, and its sbSize slider holds the brush size.
		return shadowOf(editor).getDialogById(1).findViewById(R.id.sbSize);
	}

	static void button(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	@Test
	public void brushDialogChangesBrushOnlyOnOkAndHelpOpens() {
		start();
		brushSize().setProgress(10);
		button(DialogInterface.BUTTON_POSITIVE);
		brushSize().setProgress(50);
		button(DialogInterface.BUTTON_NEGATIVE);
		// Cancelling after a change to 50 keeps the 10 set with OK, which reopening shows.
		assertEquals(10, brushSize().getProgress());
		button(DialogInterface.BUTTON_NEGATIVE);

		click(R.id.ivHelpButton);
		// Dialog 2 is the help dialog opened by ivHelpButton, and its positive button closes it.
		AlertDialog help = (AlertDialog) shadowOf(editor).getDialogById(2);
		assertTrue(help.isShowing());
		button(DialogInterface.BUTTON_POSITIVE);
		assertFalse(help.isShowing());
	}

	@Test
	public void undoGoesBackFiveStrokesAtMost() {
		start();
		click(R.id.butMove);
		// Six strokes, at x 10, 25, 40, 55, 70 and 85.
		for (int x = 10; x <= 85; x += 15) stroke(x, 20, x, 30);
		for (int i = 0; i < 6; i++) click(R.id.butBack);
		// Six undos remove only the last five strokes: the one at x 10 stays, and x 25 to 85 are
		// gray again.
		assertColor(PICTURE, result().getPixel(10, 25));
		assertColor(GRAY, result().getPixel(25, 25));
		assertColor(GRAY, result().getPixel(85, 25));
	}

	@Test
	public void invertSwapsPaintedAndUnpaintedParts() {
		start();
		click(R.id.butMove);
		stroke(20, 40, 40, 40);
		// Menu item 3 swaps the mask, so the stroke turns gray and the rest shows the picture.
		shadowOf(editor).clickMenuItem(3);
		idle();
		assertColor(GRAY, result().getPixel(30, 40));
		assertColor(PICTURE, result().getPixel(70, 40));
	}

	@Test
	public void imageEffectsComeBackThroughEditorColorEffect() {
		start();
		shadowOf(editor).clickMenuItem(4);
		Intent effects = shadowOf(editor).getNextStartedActivityForResult().intent;
		// Menu item 4 opens EditorColorEffect in mode 1, for the image matrix.
		assertEquals(1, effects.getIntExtra("Mode", -1));
		EditorColorEffect colors = Robolectric.buildActivity(EditorColorEffect.class, effects).setup().get();
		Gallery gallery = colors.findViewById(R.id.gEffect);
		gallery.performItemClick(null, MagicCanvas.CM_NEGATIVE, MagicCanvas.CM_NEGATIVE);
		Intent negative = shadowOf(colors).getNextStartedActivityForResult().intent;
		ColorEffectPreview preview = Robolectric.buildActivity(ColorEffectPreview.class, negative).setup().get();
		preview.findViewById(R.id.butOk).performClick();
		// The preview's OK goes back to the colour editor, whose own OK then goes back to this
		// editor.
		shadowOf(colors).receiveResult(negative, shadowOf(preview).getResultCode(), null);
		colors.findViewById(R.id.butOk).performClick();
		shadowOf(editor).receiveResult(effects, shadowOf(colors).getResultCode(), null);
		// The unpainted gray is now negated: 255 − 119 = 136.
		assertColor(Color.rgb(136, 136, 136), result().getPixel(50, 40));

		shadowOf(editor).clickMenuItem(5);
		// Menu item 5 opens the same colour editor in mode 2, for the brush, and item 6 opens
		// Settings without asking for a result.
		assertEquals(2, shadowOf(editor).getNextStartedActivityForResult().intent.getIntExtra("Mode", -1));
		shadowOf(editor).clickMenuItem(6);
		assertEquals(Settings.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void applyDrawsResultOntoPicture() {
		start();
		click(R.id.butMove);
		stroke(20, 40, 40, 40);
		shadowOf(editor).clickMenuItem(1);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertTrue(editor.isFinishing());
		// Menu item 1 draws the result onto the original picture: uncovered parts keep their
		// colour and the rest turns gray.
		assertColor(PICTURE, picture.getPixel(30, 40));
		assertColor(GRAY, picture.getPixel(70, 40));
	}

	@Test
	public void cancelAndBackAnsweredNoLeaveThePicture() {
		start();
		shadowOf(editor).clickMenuItem(2);
		assertTrue(editor.isFinishing());
		// Menu item 2 leaves with RESULT_CANCELED and no question.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());

		start();
		click(R.id.butMove);
		stroke(20, 40, 40, 40);
		editor.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.dialog_changes_text), shadowOf(ask).getMessage());
		// The negative button keeps the editor open. A second back followed by the neutral button
		// leaves, with the picture unchanged.
		button(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(editor.isFinishing());
		editor.onBackPressed();
		button(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(editor.isFinishing());
		assertColor(PICTURE, picture.getPixel(70, 40));
	}
}
