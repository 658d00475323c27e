/*
 * Holds the app-wide image-effect state and helpers: storage folders for sessions, a factory that
 * turns an effect mode and an optional float into an Android ColorMatrix, and an accumulator that
 * chains those matrices. Each ColorMatrix is 4 rows by 5 columns, so an output channel is a·R +
 * b·G + c·B + d·A + e, with results clamped to 0..255 when applied. getColorMatrix(mode) supplies
 * a default parameter and delegates to getColorMatrix(mode, fExtra), which dispatches to one
 * getCM* builder. concatColorMatrix folds each result into cmTmp, and CM_NONE clears it.
 */
package com.synonix.magiccanvas;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

public class MagicCanvas extends Application
{
	/**
	 * Mode ids shared by getColorMatrix, concatColorMatrix and CMtype; a value outside 0..9 is
	 * treated like CM_NONE by getColorMatrix(mode, fExtra).
	 */
	public final static int CM_NONE = 0;
	public final static int CM_GRAYSCALE = 1;
	public final static int CM_BW = 2;
	public final static int CM_NEGATIVE = 3;
	public final static int CM_SEPIA = 4;
	public final static int CM_POLAROID = 5;
	public final static int CM_CONTRAST = 6;
	public final static int CM_BRIGHTNESS = 7;
	public final static int CM_SATURATION = 8;
	public final static int CM_HUE = 9;
	/**
	 * Running product built by concatColorMatrix; it starts as identity and returns to identity on
	 * CM_NONE.
	 */
	public ColorMatrix cmTmp = new ColorMatrix();
	/**
	 * Starts as the grayscale matrix; the initializer calls an instance method, which works
	 * because getCMGrayscale reads no fields.
	 */
	public ColorMatrix cmMainImage = getCMGrayscale();
	public ColorMatrix cmMainBrush = new ColorMatrix();
	/**
	 * Filled from the display metrics by Main.onCreate and forced to 1 when the reported value is
	 * not positive.
	 */
	public float fScaledDensity;
	public long lCurrentSession;
	public Bitmap bmpImageOrig;

	/* Card of the SD memory
	   return the folder Root or null */
	public File FolderSDCard()
	{
		// Stays null when storage is not mounted or any step throws, so every caller must test for
		// null.
		File fRoot = null;

		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			File externalStorageDirectory = Environment.getExternalStorageDirectory();
			String sSDCardPath = externalStorageDirectory.toString();
			try
			{
				fRoot = new File(sSDCardPath);
				if (!fRoot.exists())
					fRoot.mkdirs();
			}
			catch (Exception e)
			{
				fRoot = null;
			}
		}
		return fRoot;
	}

	/* Folder Android data
	   return the folder Android data or null */
	public File FolderAndroidData()
	{
		File fData = null;
		File fRoot = FolderSDCard();

		if (null != fRoot)
		{
			try
			{
				// Every Folder* method calls FolderSDCard again, so a card removed later makes the
				// next call return null.
				fData = new File(fRoot.toString() + "/Android/data/com.synonix.magiccanvas/cache");
				if (!fData.exists())
					fData.mkdirs();
			}
			catch (Exception e)
			{
				fData = null;
			}
		}
		return fData;
	}

	/* Folder MagicCanvas
	   return the folder MagicCanvas or null */
	public File FolderMagicCanvas()
	{
		File fMagicCanvas = null;
		File fRoot = FolderSDCard();

		if (null != fRoot)
		{
			try
			{
				fMagicCanvas = new File(fRoot.toString() + "/MagicCanvas");
				if (!fMagicCanvas.exists())
					fMagicCanvas.mkdirs();
			}
			catch (Exception e)
			{
				fMagicCanvas = null;
			}
		}
		return fMagicCanvas;
	}

	/* Folder Session
	   return the folder Session or null */
	public File FolderSessionMagicCanvas()
	{
		File fSessionMagicCanvas = null;
		File fRoot = FolderSDCard();

		if (null != fRoot)
		{
			try
			{
				// Layout is <root>/MagicCanvas/.session, and each session is a subfolder named by
				// a number.
				fSessionMagicCanvas = new File(fRoot.toString() + "/MagicCanvas" + "/.session");
				if (!fSessionMagicCanvas.exists())
					fSessionMagicCanvas.mkdirs();
			}
			catch (Exception e)
			{
				fSessionMagicCanvas = null;
			}
		}
		return fSessionMagicCanvas;
	}

	/* Folder that requested in the Folder Session
	   return the folder [requested folder] or null */
	public File FolderSessionMagicCanvas(long lSession)
	{
		File fSessionMagicCanvas = null;
		File fRoot = FolderSDCard();

		if (null != fRoot)
		{
			try
			{
				// Calling this also creates the session folder, so merely asking for a path for a
				// new id leaves an empty folder behind.
				fSessionMagicCanvas = new File(fRoot.toString() + "/MagicCanvas" + "/.session" + "/" + lSession);
				if (!fSessionMagicCanvas.exists())
					fSessionMagicCanvas.mkdirs();
			}
			catch (Exception e)
			{
				fSessionMagicCanvas = null;
			}
		}
		return fSessionMagicCanvas;
	}

	/*
	 * Image effects of EditorImageEffects. A pixel is an int of four 8-bit channels: the three low
	 * bytes are colour channels, treated alike, and the high byte is alpha, which every effect
	 * keeps. Init keeps the original and the current picture; an effect is computed from the
	 * current picture into the caller's array, and only Apply makes that array the current one.
	 * count[0] gives the percentage of rows done, which EditorImageEffects polls.
	 */
	private static int iImageWidth, iImageHeight;
	private static int[] iImageOriginal, iImageCurrent;

	/* return 0, or 1 when the array does not hold width * height pixels */
	public static int Init(int[] pixels, int width, int height)
	{
		if (width <= 0 || height <= 0 || pixels.length < width * height)
			return 1;
		iImageWidth = width;
		iImageHeight = height;
		iImageOriginal = pixels.clone();
		iImageCurrent = pixels.clone();
		return 0;
	}

	public static void Destroy()
	{
		iImageOriginal = null;
		iImageCurrent = null;
	}

	public static void DrawOriginal(int[] pixels)
	{
		System.arraycopy(iImageOriginal, 0, pixels, 0, iImageOriginal.length);
	}

	public static void Draw(int[] pixels)
	{
		System.arraycopy(iImageCurrent, 0, pixels, 0, iImageCurrent.length);
	}

	public static void Apply(int[] pixels)
	{
		System.arraycopy(pixels, 0, iImageCurrent, 0, iImageCurrent.length);
	}

	public static void Reset(int[] pixels)
	{
		System.arraycopy(iImageOriginal, 0, iImageCurrent, 0, iImageOriginal.length);
		Draw(pixels);
	}

	/* each pixel takes the mean colour of the square of that radius around it */
	public static void DrawBlur(int[] pixels, int[] count, int radius)
	{
		count[0] = 0;
		for (int y = 0; y < iImageHeight; y++)
		{
			for (int x = 0; x < iImageWidth; x++)
			{
				int i = y * iImageWidth + x;
				pixels[i] = (iImageCurrent[i] & 0xFF000000) | MeanColor(x - radius, y - radius, x + radius + 1, y + radius + 1);
			}
			count[0] = 100 * (y + 1) / iImageHeight;
		}
	}

	/* each size x size block takes its mean colour */
	public static void DrawPixelize(int[] pixels, int[] count, int size)
	{
		count[0] = 0;
		for (int y0 = 0; y0 < iImageHeight; y0 += size)
		{
			for (int x0 = 0; x0 < iImageWidth; x0 += size)
			{
				int color = MeanColor(x0, y0, x0 + size, y0 + size);
				for (int y = y0; y < Math.min(y0 + size, iImageHeight); y++)
					for (int x = x0; x < Math.min(x0 + size, iImageWidth); x++)
						pixels[y * iImageWidth + x] = (iImageCurrent[y * iImageWidth + x] & 0xFF000000) | color;
			}
			count[0] = 100 * Math.min(y0 + size, iImageHeight) / iImageHeight;
		}
	}

	/* in the square of that radius, the most frequent of `levels` brightness levels gives its
	   mean colour */
	public static void DrawOil(int[] pixels, int[] count, int radius, int levels)
	{
		count[0] = 0;
		int[] frequency = new int[levels];
		long[][] sum = new long[levels][3];
		for (int y = 0; y < iImageHeight; y++)
		{
			for (int x = 0; x < iImageWidth; x++)
			{
				Arrays.fill(frequency, 0);
				for (long[] levelSum : sum)
					Arrays.fill(levelSum, 0);
				for (int yy = Math.max(y - radius, 0); yy <= Math.min(y + radius, iImageHeight - 1); yy++)
				{
					for (int xx = Math.max(x - radius, 0); xx <= Math.min(x + radius, iImageWidth - 1); xx++)
					{
						int pixel = iImageCurrent[yy * iImageWidth + xx];
						int level = (((pixel & 0xFF) + ((pixel >> 8) & 0xFF) + ((pixel >> 16) & 0xFF)) * levels) / (3 * 256);
						frequency[level]++;
						for (int c = 0; c < 3; c++)
							sum[level][c] += (pixel >> (8 * c)) & 0xFF;
					}
				}
				int level = 0;
				for (int l = 1; l < levels; l++)
					if (frequency[l] > frequency[level])
						level = l;
				int i = y * iImageWidth + x;
				pixels[i] = (iImageCurrent[i] & 0xFF000000) | PackMean(sum[level], frequency[level]);
			}
			count[0] = 100 * (y + 1) / iImageHeight;
		}
	}

	/* mean colour of the current picture in [x0, x1) x [y0, y1), clipped to the picture */
	private static int MeanColor(int x0, int y0, int x1, int y1)
	{
		long[] sum = new long[3];
		int n = 0;
		for (int y = Math.max(y0, 0); y < Math.min(y1, iImageHeight); y++)
		{
			for (int x = Math.max(x0, 0); x < Math.min(x1, iImageWidth); x++)
			{
				int pixel = iImageCurrent[y * iImageWidth + x];
				for (int c = 0; c < 3; c++)
					sum[c] += (pixel >> (8 * c)) & 0xFF;
				n++;
			}
		}
		return PackMean(sum, n);
	}

	/* the three channel sums of n pixels as one colour of their rounded means */
	private static int PackMean(long[] sum, int n)
	{
		int color = 0;
		for (int c = 0; c < 3; c++)
			color |= (int)((sum[c] + n / 2) / n) << (8 * c);
		return color;
	}

	public ColorMatrix getCMGrayscale()
	{
		return new ColorMatrix(
			new float[]
			{
				.2225f, .7169f, .0606f, 0, 0,
				.2225f, .7169f, .0606f, 0, 0,
				.2225f, .7169f, .0606f, 0, 0,
				0, 0, 0, 1, 0,
			});
	}
	
	public ColorMatrix getCMBW(float fBW)
	{
		// Each row adds to 11 × a weighted sum, then subtracts fBW, so a mid value of 128 in every
		// channel gives 1408 − 1200 = 208 at the default threshold; small inputs go to 0 and large
		// ones saturate at 255.
		return new ColorMatrix(
			new float[]
			{
				3.5f, 6.5f, 1.0f, 0, -fBW,
				3.5f, 6.5f, 1.0f, 0, -fBW,
				3.5f, 6.5f, 1.0f, 0, -fBW,
				0, 0, 0, 1, 0,
			});
	}

	public ColorMatrix getCMNegative()
	{
		// Each channel becomes 255 minus itself, so 0 maps to 255 and 200 maps to 55; alpha is
		// unchanged.
		return new ColorMatrix(
			new float[]
			{
				-1, 0, 0, 0, 255,
				0, -1, 0, 0, 255,
				0, 0, -1, 0, 255,
				0, 0, 0, 1, 0,
			});
	}

	public ColorMatrix getCMSepia()
	{
		return new ColorMatrix(
			new float[]
			{
				.393f, .769f, .189f, 0, 0,
				.349f, .686f, .168f, 0, 0,
				.272f, .534f, .131f, 0, 0,
				0, 0, 0, 1, 0,
			});
	}

	public ColorMatrix getCMPolaroid()
	{
		return new ColorMatrix(
			new float[]
			{
				1.438f, -.062f, -.062f, 0, 0,
				-.122f, 1.378f, -.122f, 0, 0,
				-.016f, -.016f, 1.483f, 0, 0,
				0, 0, 0, 1, 0,
			});
	}

	public ColorMatrix getCMContrast(float fContrast)
	{
		// The offset keeps the middle value fixed: at fContrast 1.5 the translate is −63.75, and
		// 127.5 × 1.5 − 63.75 = 127.5, while values farther from the middle spread out.
		float translate = (-.5f * fContrast + .5f) * 0xFF;
		return new ColorMatrix(
			new float[]
			{
				fContrast, 0, 0, 0, translate,
				0, fContrast, 0, 0, translate,
				0, 0, fContrast, 0, translate,
				0, 0, 0, 1, 0,
			});
	}

	public ColorMatrix getCMBrightness(float fBrightness)
	{
		// The same offset is added to R, G and B, so at the default of 125 a channel of 100
		// becomes 225 and one of 200 saturates.
		return new ColorMatrix(
			new float[]
			{
				1, 0, 0, 0, fBrightness,
				0, 1, 0, 0, fBrightness,
				0, 0, 1, 0, fBrightness,
				0, 0, 0, 1, 0,
			});
	}
  
	public ColorMatrix getCMSaturation(float fSaturation)
	{
		// fSaturation 1 makes s zero, so the matrix is identity; fSaturation 0 makes all three
		// rows equal, giving a gray image; values above 1, such as the default 1.2, push colours
		// away from gray.
		float s = 1.0f - fSaturation;
		float r = .2125f * s;
		float g = .7154f * s;
		float b = .0721f * s;
		return new ColorMatrix(
			new float[]
			{
				r + fSaturation, g, b, 0, 0,
				r, g + fSaturation, b, 0, 0,
				r, g, b + fSaturation, 0, 0,
				0, 0, 0, 1, 0,
			});
	}

	public ColorMatrix getCMHue(float fHue)
	{
		// angle in radians, kept as float
		float fRad = (float)(fHue*(Math.PI/180));
		// At 0 degrees cos is 1 and sin is 0, so each diagonal term reduces to 1 and the others to
		// 0, giving identity; 180 degrees flips the cosine terms.
		float cosVal = (float)Math.cos(fRad);
		float sinVal = (float)Math.sin(fRad);
		float lumR = 0.213f;
		float lumG = 0.715f;
		float lumB = 0.072f;
		return new ColorMatrix(
			new float[]
			{
				lumR+cosVal*(1-lumR)+sinVal*(-lumR), lumG+cosVal*(-lumG)+sinVal*(-lumG), lumB+cosVal*(-lumB)+sinVal*(1-lumB), 0, 0,
				lumR+cosVal*(-lumR)+sinVal*(0.143f), lumG+cosVal*(1-lumG)+sinVal*(0.140f), lumB+cosVal*(-lumB)+sinVal*(-0.283f), 0, 0,
				lumR+cosVal*(-lumR)+sinVal*(-(1-lumR)), lumG+cosVal*(-lumG)+sinVal*(lumG), lumB+cosVal*(1-lumB)+sinVal*(lumB), 0, 0,
				0, 0, 0, 1, 0,
			});
	}

	/**
	 * Only parameterised modes get a non-zero default; fixed modes pass 0, which their builders
	 * ignore.
	 */
	public ColorMatrix getColorMatrix(int mode)
	{
		float fDefault = 0;
		switch (mode)
		{
			default:
				fDefault = 0;
				break;
			case CM_BW:
				fDefault = 1200F;
				break;
			case CM_CONTRAST:
				fDefault = 1.5f;
				break;
			case CM_BRIGHTNESS:
				fDefault = 125F;
				break;
			case CM_SATURATION:
				fDefault = 1.2f;
				break;
			case CM_HUE:
				fDefault = 180f;
				break;
		}
		return getColorMatrix(mode, fDefault);
	}

	public ColorMatrix getColorMatrix(int mode, float fExtra)
	{
		// The default label shares the CM_NONE branch, so an unknown mode yields a fresh identity
		// matrix rather than null.
		ColorMatrix cmResult = null;
		switch (mode)
		{
			default:
			case CM_NONE:
				cmResult = new ColorMatrix();
				break;
			case CM_GRAYSCALE:
				cmResult = getCMGrayscale();
				break;
			case CM_BW:
				cmResult = getCMBW(fExtra);
				break;
			case CM_NEGATIVE:
				cmResult = getCMNegative();
				break;
			case CM_SEPIA:
				cmResult = getCMSepia();
				break;
			case CM_POLAROID:
				cmResult = getCMPolaroid();
				break;
			case CM_CONTRAST:
				cmResult = getCMContrast(fExtra);
				break;
			case CM_BRIGHTNESS:
				cmResult = getCMBrightness(fExtra);
				break;
			case CM_SATURATION:
				cmResult = getCMSaturation(fExtra);
				break;
			case CM_HUE:
				cmResult = getCMHue(fExtra);
				break;
		}
		return cmResult;
	}

	public void concatColorMatrix(int mode)
	{
		if (mode == CM_NONE)
			cmTmp.reset();
		else
			cmTmp.setConcat(cmTmp, getColorMatrix(mode));
	}

	public void concatColorMatrix(int mode, float fExtra)
	{
		if (mode == CM_NONE)
			cmTmp.reset();
		else
			cmTmp.setConcat(cmTmp, getColorMatrix(mode, fExtra));
	}


  /**
   * Per-mode slider settings; as a non-static inner class it needs a MagicCanvas instance to be
   * created.
   */
  public class CMtype
  {
    public boolean scroll  = false;
    public int scale       = 0;
    public int offsetscale = 0;
    public int coeffscale  = 0;
    public int defaultscale  = 0;

    /**
     * Modes outside the five cases keep every field at 0 and scroll false.
     */
    CMtype(int mode)
    {
      switch (mode)
      {
        case (CM_BW):
        scale        = 2000;
        offsetscale  = 0;
        coeffscale   = 1;
        defaultscale = 1000;
        scroll       = true;
        break;

        case (CM_CONTRAST):
        scale        = 255;
        offsetscale  = 0;
        coeffscale   = 100;
        defaultscale = 127;
        scroll       = true;
        break;

        case (CM_BRIGHTNESS):
        scale        = 255;
        offsetscale  = 127;
        coeffscale   = 1;
        defaultscale = 127;
        scroll       = true;
        break;

        case (CM_SATURATION):
        scale        = 200;
        offsetscale  = 0;
        coeffscale   = 100;
        defaultscale = 100;
        scroll       = true;
        break;

        case (CM_HUE):
        scale        = 360;
        offsetscale  = 180;
        coeffscale   = 1;
        defaultscale = 180;
        scroll       = true;
        break;

      }
    }

 }

}
