/*
 * Tests EditorSDEffect using the helpers of EditorEffectSDTest: the same picture and grayscale
 * start, but this editor draws straight away without butMove. It checks how the default brush and
 * the one picked with butSelectBrush2 end a stroke. It also checks applying the result to the
 * picture and the colour-effects route through EditorColorEffects.
 */
package com.synonix.magiccanvas;

import static com.synonix.magiccanvas.EditorEffectSDTest.GRAY;
import static com.synonix.magiccanvas.EditorEffectSDTest.PICTURE;
import static com.synonix.magiccanvas.EditorEffectSDTest.assertColor;
import static com.synonix.magiccanvas.EditorEffectSDTest.stroke;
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
import android.widget.Gallery;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorSDEffectTest {
	EditorSDEffect editor;
	Bitmap picture;

	@Before
	public void setUp() {
		picture = EditorEffectSDTest.picture();
		// start() gives the editor focus and idles, so it is loaded by the time setUp ends.
		editor = EditorEffectSDTest.start(EditorSDEffect.class);
	}

	Bitmap result() {
		return EditorEffectSDTest.result(editor);
	}

	@Test
	public void roundBrushCapsTheEndsAndPointsAreABrushWidthApart() {
		// butMove already shows the draw icon, and a stroke paints without pressing it.
		assertEquals(R.drawable.ic_button_draw, shadowOf(((ImageButton) editor.findViewById(R.id.butMove)).getDrawable()).getCreatedFromResId());
		assertColor(GRAY, result().getPixel(50, 40));
		stroke(editor, 20, 20, 25, 20);
		// A 5-pixel stroke from x 20 to 25 leaves x 22 gray, since the points it paints lie a
		// brush width apart.
		assertColor(GRAY, result().getPixel(22, 20));
		stroke(editor, 20, 40, 40, 40);
		assertColor(PICTURE, result().getPixel(30, 40));
		// The default brush reaches past the stroke's end at x 40, so x 42 is uncovered.
		assertColor(PICTURE, result().getPixel(42, 40));
	}

	@Test
	public void squareBrushFromTheBrushDialogLeavesTheEndsOpen() {
		editor.findViewById(R.id.butBrush).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) shadowOf(editor).getDialogById(1);
		// butSelectBrush2 picks the other brush, which the dialog's OK then confirms.
		dialog.findViewById(R.id.butSelectBrush2).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		stroke(editor, 20, 40, 40, 40);
		assertColor(PICTURE, result().getPixel(30, 40));
		// With this brush x 42, past the end, stays gray.
		assertColor(GRAY, result().getPixel(42, 40));
		shadowOf(editor).clickMenuItem(1);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertColor(PICTURE, picture.getPixel(30, 40));
		// Menu item 1 writes the result into the picture: the stroke shows the picture and (50,
		// 60) is gray.
		assertColor(GRAY, picture.getPixel(50, 60));
	}

	@Test
	public void effectsSubmenuGoesThroughEditorColorEffects() {
		shadowOf(editor).clickMenuItem(4);
		Intent effects = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(EditorColorEffects.class.getName(), effects.getComponent().getClassName());
		// Menu item 4 opens EditorColorEffects, not EditorColorEffect, in mode 1.
		assertEquals(1, effects.getIntExtra("Mode", -1));
		EditorColorEffects colors = Robolectric.buildActivity(EditorColorEffects.class, effects).setup().get();
		((Gallery) colors.findViewById(R.id.gGallery)).performItemClick(null, MagicCanvas.CM_NEGATIVE, MagicCanvas.CM_NEGATIVE);
		colors.findViewById(R.id.butOk).performClick();
		// The negative is accepted with OK, and menu item 1 finishes the colour editor; its result
		// code is then handed back.
		shadowOf(colors).clickMenuItem(1);
		shadowOf(editor).receiveResult(effects, shadowOf(colors).getResultCode(), null);
		// The unpainted gray is negated: 255 − 119 = 136.
		assertColor(Color.rgb(136, 136, 136), result().getPixel(50, 40));

		shadowOf(editor).clickMenuItem(5);
		assertEquals(2, shadowOf(editor).getNextStartedActivityForResult().intent.getIntExtra("Mode", -1));
	}
}
