package com.synonix.magiccanvas;

import static com.synonix.magiccanvas.EditorEffectSDTest.assertColor;
import static com.synonix.magiccanvas.EditorEffectSDTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorSDEffectTest {
	static final int PICTURE = Color.rgb(200, 100, 50), GRAY = Color.rgb(119, 119, 119);
	EditorSDEffect editor;
	Bitmap picture;

	/** Main first, as in the app, then the mask editor, started by intent once laid out. */
	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		picture = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		picture.eraseColor(PICTURE);
		main.mc.bmpImageOrig = picture;
		ActivityController<EditorSDEffect> controller = Robolectric.buildActivity(EditorSDEffect.class).setup();
		editor = controller.get();
		controller.windowFocusChanged(true);
		idle();
	}

	Bitmap result() {
		return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.ivImage)).getDrawable()).getBitmap();
	}

	/** A finger drawn through bitmap points, given on the screen through the view's matrix. */
	void stroke(float y, float... xs) {
		float[] v = editor.fValuesMatrix;
		long t = SystemClock.uptimeMillis();
		editor.onTouch(editor.findViewById(R.id.ivImage), MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0] * v[0] + v[2], y * v[4] + v[5], 0));
		for (float x : xs)
			editor.onTouch(editor.findViewById(R.id.ivImage), MotionEvent.obtain(t, t += 50, MotionEvent.ACTION_MOVE, x * v[0] + v[2], y * v[4] + v[5], 0));
		editor.onTouch(editor.findViewById(R.id.ivImage), MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, xs[xs.length - 1] * v[0] + v[2], y * v[4] + v[5], 0));
	}

	@Test
	public void roundBrushCapsTheEndsAndPointsAreABrushWidthApart() {
		assertColor(GRAY, result().getPixel(50, 40));
		stroke(20, 20, 25);
		assertColor(GRAY, result().getPixel(22, 20));
		stroke(40, 20, 40);
		assertColor(PICTURE, result().getPixel(30, 40));
		assertColor(PICTURE, result().getPixel(42, 40));
	}

	@Test
	public void squareBrushFromTheBrushDialogLeavesTheEndsOpen() {
		editor.findViewById(R.id.butBrush).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) shadowOf(editor).getDialogById(1);
		dialog.findViewById(R.id.butSelectBrush2).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		stroke(40, 20, 40);
		assertColor(PICTURE, result().getPixel(30, 40));
		assertColor(GRAY, result().getPixel(42, 40));
		shadowOf(editor).clickMenuItem(1);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertColor(PICTURE, picture.getPixel(30, 40));
		assertColor(GRAY, picture.getPixel(50, 60));
	}

	@Test
	public void effectsSubmenuGoesThroughEditorColorEffects() {
		shadowOf(editor).clickMenuItem(4);
		Intent effects = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(EditorColorEffects.class.getName(), effects.getComponent().getClassName());
		assertEquals(1, effects.getIntExtra("Mode", -1));
		EditorColorEffects colors = Robolectric.buildActivity(EditorColorEffects.class, effects).setup().get();
		((Gallery) colors.findViewById(R.id.gGallery)).performItemClick(null, MagicCanvas.CM_NEGATIVE, MagicCanvas.CM_NEGATIVE);
		colors.findViewById(R.id.butOk).performClick();
		shadowOf(colors).clickMenuItem(1);
		shadowOf(editor).receiveResult(effects, shadowOf(colors).getResultCode(), null);
		assertColor(Color.rgb(136, 136, 136), result().getPixel(50, 40));

		shadowOf(editor).clickMenuItem(5);
		assertEquals(2, shadowOf(editor).getNextStartedActivityForResult().intent.getIntExtra("Mode", -1));
	}
}
