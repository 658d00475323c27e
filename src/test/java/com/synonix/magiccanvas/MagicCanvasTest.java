/*
 * Checks the colour-matrix helpers on the application object and the static pixel routines that
 * work on an ARGB int array registered with Init. Matrix tests compare whole float arrays exactly.
 * Pixel tests use tiny pictures whose expected output can be worked out by hand. Init has to come
 * before any Draw call, and the int[1] count passed to each effect holds 100 once the call
 * returns.
 */
package com.synonix.magiccanvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.ColorMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MagicCanvasTest {
	/**
	 * The application object is the MagicCanvas instance, so matrix state such as cmTmp lives on
	 * it and carries over between calls.
	 */
	MagicCanvas mc = (MagicCanvas) RuntimeEnvironment.getApplication();

	@Test
	public void getColorMatrixGivesEachModeItsBuilderAndDefault() {
		// Index i holds the matrix expected for mode i with its default argument, so the array
		// order must follow the mode numbers; mode 0 is the identity.
		ColorMatrix[] expected = {new ColorMatrix(), mc.getCMGrayscale(), mc.getCMBW(1200), mc.getCMNegative(),
			mc.getCMSepia(), mc.getCMPolaroid(), mc.getCMContrast(1.5f), mc.getCMBrightness(125),
			mc.getCMSaturation(1.2f), mc.getCMHue(180)};
		for (int mode = 0; mode < expected.length; mode++)
			assertArrayEquals("mode " + mode, expected[mode].getArray(), mc.getColorMatrix(mode).getArray(), 0f);
		// An unknown mode, here 42, falls back to the identity and ignores its argument, while an
		// explicit argument replaces the default, as -20 does for brightness below.
		assertArrayEquals(new ColorMatrix().getArray(), mc.getColorMatrix(42, 3f).getArray(), 0f);
		assertArrayEquals(mc.getCMBrightness(-20).getArray(), mc.getColorMatrix(MagicCanvas.CM_BRIGHTNESS, -20).getArray(), 0f);
	}

	@Test
	public void concatColorMatrixFoldsEffectsAndNoneClears() {
		// cmTmp accumulates, so it is cleared first; the two brightness steps add their offsets,
		// giving 10 + 20 = 30 in the red offset slot at index 4.
		mc.cmTmp.reset();
		mc.concatColorMatrix(MagicCanvas.CM_BRIGHTNESS, 10);
		mc.concatColorMatrix(MagicCanvas.CM_BRIGHTNESS, 20);
		assertEquals(30f, mc.cmTmp.getArray()[4], 1e-4);
		// After the negative the red scale is -1 and the offset is 285, which is 255 plus the 30
		// already held.
		mc.concatColorMatrix(MagicCanvas.CM_NEGATIVE);
		assertEquals(-1f, mc.cmTmp.getArray()[0], 1e-4);
		assertEquals(285f, mc.cmTmp.getArray()[4], 1e-4);
		// CM_NONE clears the accumulated matrix back to the identity, whatever its argument.
		mc.concatColorMatrix(MagicCanvas.CM_NONE, 5);
		assertArrayEquals(new ColorMatrix().getArray(), mc.cmTmp.getArray(), 0f);
	}

	/**
	 * Opaque alpha, OR-ed into each test colour.
	 */
	static final int A = 0xFF000000;

	@Test
	public void blurKeepsUniformPictureAndCountsToHundred() {
		int[] pixels = new int[6 * 5];
		java.util.Arrays.fill(pixels, A | 0x336699);
		// Init returns 0 when the array holds width x height pixels, here 30 for 6 x 5.
		assertEquals(0, MagicCanvas.Init(pixels, 6, 5));
		int[] count = new int[1];
		MagicCanvas.DrawBlur(pixels, count, 2);
		for (int pixel : pixels) assertEquals(A | 0x336699, pixel);
		assertEquals(100, count[0]);
	}

	@Test
	public void blurTakesTheMeanOfTheSquare() {
		// Blue is 0 or 255 across the 2 x 2 picture; the expected 0x80 shows that the mean of
		// 127.5 rounds up to 128.
		int[] pixels = {A, A | 0x0000FF, A, A | 0x0000FF};
		MagicCanvas.Init(pixels, 2, 2);
		MagicCanvas.DrawBlur(pixels, new int[1], 1);
		for (int pixel : pixels) assertEquals(A | 0x000080, pixel);
	}

	@Test
	public void pixelizeGivesEachBlockItsMeanAndKeepsAlpha() {
		// With 2-pixel blocks the left block holds blues 0x10, 0x30, 0x50 and 0x70, whose mean is
		// 0x40; each pixel keeps its own alpha, 0x7F included, and the right column forms a block
		// one pixel wide that stays green.
		int[] pixels = {A | 0x000010, 0x7F000030, A | 0x00FF00,
		                A | 0x000050, A | 0x000070, A | 0x00FF00};
		MagicCanvas.Init(pixels, 3, 2);
		int[] count = new int[1];
		MagicCanvas.DrawPixelize(pixels, count, 2);
		assertArrayEquals(new int[] {A | 0x000040, 0x7F000040, A | 0x00FF00,
		                             A | 0x000040, A | 0x000040, A | 0x00FF00}, pixels);
		assertEquals(100, count[0]);
	}

	@Test
	public void oilTakesTheMeanColourOfTheMostFrequentLevel() {
		// Taking each window as the pixel and its direct neighbours in two levels, pixel 1 sees
		// two dark pixels and one light one, so dark wins with the mean of 0x10 and 0x20, 0x18;
		// pixel 2 likewise gets the mean of 0xF0 and 0xE0, 0xE8.
		int[] pixels = {A | 0x101010, A | 0x202020, A | 0xF0F0F0, A | 0xE0E0E0};
		MagicCanvas.Init(pixels, 4, 1);
		int[] count = new int[1];
		MagicCanvas.DrawOil(pixels, count, 1, 2);
		assertArrayEquals(new int[] {A | 0x181818, A | 0x181818, A | 0xE8E8E8, A | 0xE8E8E8}, pixels);
		assertEquals(100, count[0]);
	}

	@Test
	public void drawDropsAnUnconfirmedEffectApplyKeepsItResetGoesBack() {
		int[] original = {A, A | 0xFFFFFF};
		int[] pixels = original.clone();
		MagicCanvas.Init(pixels, 2, 1);
		// An effect that is not applied is dropped by Draw. After Apply the blur stays,
		// DrawOriginal only shows the original, and Reset discards the applied effect.
		MagicCanvas.DrawBlur(pixels, new int[1], 1);
		MagicCanvas.Draw(pixels);
		assertArrayEquals(original, pixels);
		MagicCanvas.DrawBlur(pixels, new int[1], 1);
		MagicCanvas.Apply(pixels);
		int[] blurred = pixels.clone();
		MagicCanvas.DrawOriginal(pixels);
		assertArrayEquals(original, pixels);
		MagicCanvas.Draw(pixels);
		assertArrayEquals(blurred, pixels);
		MagicCanvas.Reset(pixels);
		assertArrayEquals(original, pixels);
		MagicCanvas.Draw(pixels);
		assertArrayEquals(original, pixels);
	}

	@Test
	public void initRefusesAnArrayShorterThanThePicture() {
		// Three ints cannot hold a 2 x 2 picture, so Init returns 1.
		assertEquals(1, MagicCanvas.Init(new int[3], 2, 2));
	}
}
