/*
 * Lets the user paint a mask over a grayscale copy of the shared image, so that masked areas show
 * in colour or in one tinted channel. LoadAsyncTask allocates the ARGB composite, the ALPHA_8 mask
 * and up to five undo snapshots. After that, TouchActionDown snapshots the mask before each
 * stroke, and TouchActionMove feeds point pairs to paintBrush, which paints the mask and
 * recomposites only the touched rectangle. setModeColor rebuilds the whole composite whenever the
 * mask or colour mode changes at once (undo, invert, colour toggle, settings). Apply copies the
 * composite onto mc.bmpImageOrig and returns RESULT_OK.
 */
package com.synonix.magiccanvas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class EditorSDEffect extends TouchImage {

	// constants
	// dialogs
	private static final int DIALOG_BRUSH = 1;
	private static final int DIALOG_HELP = 2;
	// menu
	private static final int MENU_APPLY = Menu.FIRST;
	private static final int MENU_CANCEL = Menu.FIRST + 1;
	private static final int MENU_INVERT = Menu.FIRST + 2;
	private static final int MENU_EFFECTSIMAGE = Menu.FIRST + 3;
	private static final int MENU_EFFECTSBRUSH = Menu.FIRST + 4;
	private static final int MENU_SETTINGS = Menu.FIRST + 5;
	// mode brush
	private static final int BRUSH_ROUND = 1;
	private static final int BRUSH_SQUARE = 2;

	// widgets
	private ImageButton butMove, butColor, butPaint, butBrush, butBack;
	private ImageView ivImage, ivImageTop, ivHelpButton;

	// member variables
	private boolean bModePaint = true; // true - draw, false - erase
	/**
	 * When false, masked areas are drawn through ColorMatrixBrush(iBrushColor), a single-channel
	 * tint, instead of mc.cmMainBrush.
	 */
	private boolean bModeColor = true; // true - color, false - grayscale
	private boolean bModeMove = false; // true - move, false - draw
	private int iBrushType = BRUSH_ROUND; // brush shape
	private int iBrushSize = 25; // brush size
	private int iBrushAlpha = 255; // brush transparency
	/**
	 * Set when a stroke's first point is recorded; with the square brush, paintBrush uses it to
	 * skip the start circle on the stroke's first segment.
	 */
	private boolean bBrushFirstPaint = false;
	private boolean bContextMenu = true; // for show context menu at start
	// Undo
	private ArrayList<Bitmap> alBitmapImageMask;
	private ArrayList<Canvas> alCanvasImageMask;
	/**
	 * Highest valid index into the snapshot lists, set once loading ends; -1 means no snapshot
	 * could be allocated, which turns off both snapshotting and undo.
	 */
	private int iBackStep;
	/**
	 * How many snapshots can be undone, from 0 up to iBackStep + 1.
	 */
	private int iBackStepCounter = 0;
	/**
	 * Set by the first painted segment; decides whether Back asks to save.
	 */
	private boolean bChanged = false;

	// bitmaps
	private Bitmap bmpImage, bmpImageMask, bmpImageEdited;
	private Canvas cImageMask, cImageEdited;

	/**
	 * Pending stroke points in screen coordinates; paintBrush consumes the first of two, so the
	 * list holds at most two while drawing.
	 */
	private ArrayList<PointTouch> alTouch;

	private class PointTouch {
		public float x, y;

		public PointTouch(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Channel for tint mode, read from the lpColor preference: 1 is green, 2 is blue, anything
	 * else is red.
	 */
	private int iBrushColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.editoreffectsd);

		initControls();
		butMove.setImageResource(R.drawable.ic_button_draw);
		
		super.onCreate(savedInstanceState);

		// The untouched part of the picture is shown through the grayscale matrix, and
		// mc.cmMainBrush is reset to identity so masked areas start in the photo's own colours.
		mc.cmMainImage.set(mc.getCMGrayscale());
		mc.cmMainBrush.reset();
		// Undo
		alBitmapImageMask = new ArrayList<Bitmap>();
		alCanvasImageMask = new ArrayList<Canvas>();
		//
		alTouch = new ArrayList<PointTouch>();
		registerForContextMenu(ivImage);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The layout is inflated again for the new configuration, so every view reference is
		// rebound and the button icons are set again from the kept mode flags; the bitmaps survive
		// as fields and are reattached.
		setContentView(R.layout.editoreffectsd);

		initControls();

		super.onConfigurationChanged(newConfig);
		
		loadPreferences();
    	if (!bModeMove) butMove.setImageResource(R.drawable.ic_button_draw);		
    	if (!bModeColor) setColorButton();
    	if (!bModePaint) butPaint.setImageResource(R.drawable.ic_button_erase);
    	
    	ChangeMatrix();
		ivImage.setOnTouchListener(this);
		ivImage.setImageBitmap(bmpImageEdited);
		
	}

	// Load settings
	@Override
	protected void onStart() {
		super.onStart();
		// Preferences are re-read on every start, so channel and zoom-control changes made in
		// Settings apply on return.
		loadPreferences();
	}

	// Show context menu at start
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// One-shot: the context menu on ivImage opens the first time the window gains focus, after
		// the view is laid out.
		if (bContextMenu == true) {
			bContextMenu = false;
			ivImage.showContextMenu();
			// The load starts here, once the view is laid out, so InitImagePosition gets its real
			// size. Allocation happens in LoadAsyncTask; the touch listener is attached only in
			// its onPostExecute, once the bitmaps exist.
			new LoadAsyncTask().execute();
		}
	}

	@Override
	public void onBackPressed() {
		if (bChanged) {
			showSaveSessionMessage();
		}
		else
			finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		AlertDialog dialog;
		switch (id) {
		case DIALOG_BRUSH:
			dialog = BrushDialog();
			break;
		case DIALOG_HELP:
			dialog = HelpDialog();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Any OK result from the effects screen rebuilds the whole composite from mc's current
	 * matrices; other results leave it alone.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			setModeColor();
		}
	}

	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu
				.add(0, MENU_APPLY, 0, getString(R.string.menu_apply))
				.setIcon(R.drawable.ic_menu_apply);
		menu
				.add(0, MENU_CANCEL, 0, getString(R.string.menu_cancel))
				.setIcon(R.drawable.ic_menu_cancel);
		menu
				.add(0, MENU_INVERT, 0, getString(R.string.menu_invert))
				.setIcon(R.drawable.ic_menu_invert);
		SubMenu sm = menu
				.addSubMenu(getString(R.string.menu_effects)).setIcon(
						R.drawable.ic_menu_effects);
		sm.add(0, MENU_EFFECTSIMAGE, 0, getString(R.string.menu_effectsimage));
		sm.add(0, MENU_EFFECTSBRUSH, 0, getString(R.string.menu_effectsbrush));
		menu.add(0, MENU_SETTINGS, 0, getString(R.string.menu_settings))
				.setIcon(R.drawable.ic_menu_settings);
		return super.onCreateOptionsMenu(menu);
	}

	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_APPLY:
			okApplyChanges();
			break;
		case MENU_CANCEL:
			finish();
			break;
		// Inversion touches every mask byte, so it runs in a background task behind a progress
		// dialog.
		case MENU_INVERT: {
			new InvertMaskAsyncTask().execute();
			break;
		}
		case MENU_EFFECTSIMAGE: {
			Intent intent = new Intent();
			intent.setClass(this, EditorColorEffects.class);
			// Both effect items open the same screen and differ only in the Mode extra, 1 for the
			// image item and 2 for the brush item; the result returns through onActivityResult.
			intent.putExtra("Mode", 1);
			startActivityForResult(intent, 0);
			break;
		}
		case MENU_EFFECTSBRUSH: {
			Intent intent = new Intent();
			intent.setClass(this, EditorColorEffects.class);
			intent.putExtra("Mode", 2);
			startActivityForResult(intent, 0);
			break;
		}
		case MENU_SETTINGS: {
			Intent intent = new Intent();
			intent.setClass(this, Settings.class);
			startActivity(intent);
			break;
		}
		}
		return (super.onOptionsItemSelected(item));
	}

	@Override
	public void TouchActionDown() {
		// A new stroke starts with no pending points, so the first move only records an anchor.
		alTouch.clear();
		// Before each drawing stroke, the oldest snapshot slot (index iBackStep) is recycled:
		// entries shift up one slot, and the recycled pair goes to slot 0 and receives a copy of
		// the current mask. With iBackStep 4, slots [A,B,C,D,E] become [E,A,B,C,D] and E is
		// overwritten. The counter stops at iBackStep + 1 because older states are gone.
		if (bModeMove == false & iBackStep > -1) {
			Paint paint = new Paint();
			if (iBackStepCounter <= iBackStep)
				iBackStepCounter++;
			Bitmap bmpTmp = alBitmapImageMask.get(iBackStep);
			Canvas cTmp = alCanvasImageMask.get(iBackStep);
			for (int i = iBackStep; i > 0; i--) {
				alBitmapImageMask.set(i, alBitmapImageMask.get(i - 1));
				alCanvasImageMask.set(i, alCanvasImageMask.get(i - 1));
			}
			alBitmapImageMask.set(0, bmpTmp);
			alCanvasImageMask.set(0, cTmp);
			// Erasing first matters: the ALPHA_8 copy is drawn with a default paint, which blends
			// over whatever the reused buffer still held.
			alBitmapImageMask.get(0).eraseColor(Color.TRANSPARENT);
			alCanvasImageMask.get(0).drawBitmap(bmpImageMask, 0, 0, paint);
		}
	}

	@Override
	public void TouchActionUp() {

	}

	@Override
	public boolean TouchActionMove(float x, float y) {
		if (bModeMove == false) {
			if (alTouch.size() == 0) {
				alTouch.add(new PointTouch(x, y));
				bBrushFirstPaint = true;
			} else {
				// A new point is kept only once the finger is at least iBrushSize screen pixels
				// from the anchor, so segments are about one brush width long. With size 25 and
				// anchor (100,100), a move to (110,110) at about 14.1 is ignored, and (120,120) at
				// about 28.3 is added.
				if (Math.sqrt((alTouch.get(0).x - x)
						* (alTouch.get(0).x - x)
						+ (alTouch.get(0).y - y)
						* (alTouch.get(0).y - y)) >= iBrushSize) {
					alTouch.add(new PointTouch(x, y));
				}
			}

			if (alTouch.size() > 1) {
				paintBrush();
			}
		}
		// The result mirrors the mode: true when the move was used for painting, false in move
		// mode.
		return(!bModeMove);
	}
	
	@Override
	public void ChangeMatrix() {
		// Both views share matrixMain, so the fading original in ivImageTop stays aligned with the
		// composite during zoom and pan.
		ivImage.setImageMatrix(matrixMain);
		ivImageTop.setImageMatrix(matrixMain);
	}

	/**
	 * The sliders and shape buttons change the live fields at once and redraw the preview; the
	 * starting values are copied first so Cancel can put them back. Returns null after a toast if
	 * the preview bitmap cannot be allocated.
	 */
	private AlertDialog BrushDialog() {
		final int iBrushTypeTmp = iBrushType;
		final int iBrushSizeTmp = iBrushSize;
		final int iBrushAlphaTmp = iBrushAlpha;
		LayoutInflater liInflater = LayoutInflater.from(this);
		View vLayout = liInflater.inflate(R.layout.dlgbrush, null);
		AlertDialog.Builder builder;
		ImageView ivImage = (ImageView) vLayout.findViewById(R.id.ivImage);

		ImageButton butSelectBrush1 = (ImageButton) vLayout
				.findViewById(R.id.butSelectBrush1);
		ImageButton butSelectBrush2 = (ImageButton) vLayout
				.findViewById(R.id.butSelectBrush2);

		Bitmap bmpPreview;
		Canvas cPreview;

		try {
			// The preview square is 86 scaled pixels, matching the 43-unit centre that
			// setModeBrush draws around.
			bmpPreview = Bitmap.createBitmap((int) (86 * mc.fScaledDensity),
					(int) (86 * mc.fScaledDensity), Bitmap.Config.RGB_565);
			cPreview = new Canvas(bmpPreview);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.toast_error), Toast.LENGTH_LONG).show();
			return (null);
		}
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);

		// create brush image preview
		setModeBrush(bmpPreview, cPreview, paint);

		// on click select brush
		View.OnClickListener oclSelectBrush1 = new View.OnClickListener() {
			public void onClick(View v) {
				iBrushType = BRUSH_ROUND;
				setModeBrush(bmpPreview, cPreview, paint);
				ivImage.invalidate();
			}
		};

		View.OnClickListener oclSelectBrush2 = new View.OnClickListener() {
			public void onClick(View v) {
				iBrushType = BRUSH_SQUARE;
				setModeBrush(bmpPreview, cPreview, paint);
				ivImage.invalidate();
			}

		};

		// change size
		SeekBar.OnSeekBarChangeListener osbclSize = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The slider starts at 0, but the brush is never smaller than 2: progress 23 gives
				// size 25, and setProgress below subtracts the same 2.
				iBrushSize = progress + 2;
				setModeBrush(bmpPreview, cPreview, paint);
				ivImage.invalidate();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};

		// change transparency
		SeekBar.OnSeekBarChangeListener osbclTransparency = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				iBrushAlpha = progress;
				setModeBrush(bmpPreview, cPreview, paint);
				ivImage.invalidate();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

		};

		// click ok
		DialogInterface.OnClickListener oclOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Removing the dialog rather than dismissing it makes showDialog build a fresh one
				// next time, so the sliders start from the current fields.
				removeDialog(DIALOG_BRUSH);
			}
		};

		// click cancel
		DialogInterface.OnClickListener oclCancel = new DialogInterface.OnClickListener() {
			// Cancel undoes the live changes by restoring the three values captured when the
			// dialog was built.
			public void onClick(DialogInterface dialog, int whichButton) {
				iBrushType = iBrushTypeTmp;
				iBrushSize = iBrushSizeTmp;
				iBrushAlpha = iBrushAlphaTmp;
				removeDialog(DIALOG_BRUSH);
			}
		};

		builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_button_brush);
		builder.setTitle(getString(R.string.dialog_brush));

		ivImage.setImageBitmap(bmpPreview);
		butSelectBrush1.setOnClickListener(oclSelectBrush1);
		butSelectBrush2.setOnClickListener(oclSelectBrush2);

		SeekBar sbSize = (SeekBar) vLayout.findViewById(R.id.sbSize);
		sbSize.setProgress(iBrushSize - 2);
		sbSize.setOnSeekBarChangeListener(osbclSize);
		sbSize.refreshDrawableState();
		SeekBar sbTransparency = (SeekBar) vLayout
				.findViewById(R.id.sbTransparency);
		sbTransparency.setProgress(iBrushAlpha);
		sbTransparency.setOnSeekBarChangeListener(osbclTransparency);
		sbTransparency.refreshDrawableState();

		builder.setView(vLayout);
		builder.setPositiveButton(getString(R.string.button_ok), oclOk);
		builder.setNegativeButton(getString(R.string.button_cancel), oclCancel);

		return (builder.create());
	}

	/**
	 * The help dialog has a single OK button; removing it on OK means it is rebuilt on each
	 * showDialog.
	 */
	private AlertDialog HelpDialog() {
		LayoutInflater liInflater = LayoutInflater.from(this);
		View vLayout = liInflater.inflate(R.layout.dlghelp, null);
		AlertDialog.Builder builder;

		// click ok
		DialogInterface.OnClickListener oclOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				removeDialog(DIALOG_HELP);
			}
		};

		builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_help));
		builder.setView(vLayout);
		builder.setPositiveButton(getString(R.string.button_ok), oclOk);

		return (builder.create());
	}

	// /// Private method's //////

	// Built-in mode brush
	private void setModeBrush(Bitmap bmpPreview, Canvas cPreview, Paint paint) {
		// Draws a gray square with light gray top-left and bottom-right quarters, so the brush
		// alpha is visible. The brush is then drawn in black at the current alpha, centred,
		// iBrushSize scaled pixels across: a circle for BRUSH_ROUND, a square otherwise.
		bmpPreview.eraseColor(Color.GRAY);
		paint.setColor(Color.LTGRAY);
		cPreview.drawRect(0, 0, 43 * mc.fScaledDensity, 43 * mc.fScaledDensity,
				paint);
		cPreview.drawRect(43 * mc.fScaledDensity, 43 * mc.fScaledDensity, 86
				* mc.fScaledDensity, 86 * mc.fScaledDensity, paint);
		paint.setColor(Color.argb(iBrushAlpha, 0, 0, 0));
		float fRadius = iBrushSize * mc.fScaledDensity / 2f;
		if (iBrushType == BRUSH_ROUND) {
			cPreview.drawCircle(43 * mc.fScaledDensity, 43 * mc.fScaledDensity,
					fRadius, paint);
		} else {
			cPreview.drawRect(
					(43 * mc.fScaledDensity - fRadius),
					43 * mc.fScaledDensity - fRadius,
					43 * mc.fScaledDensity + fRadius,
					43 * mc.fScaledDensity + fRadius, paint);
		}
	}

	// Button to change button images
	private View.OnClickListener oclButtonMove = new View.OnClickListener() {
		public void onClick(View v) {
			// Only the flag and icon change; TouchActionDown and TouchActionMove read bModeMove on
			// every event.
			if (bModeMove == true) {
				bModeMove = false;
				butMove.setImageResource(R.drawable.ic_button_draw);
			} else {
				bModeMove = true;
				butMove.setImageResource(R.drawable.ic_button_move);
			}
		}
	};

	private View.OnClickListener oclButtonColor = new View.OnClickListener() {
		public void onClick(View v) {
			// Switching to tint mode shows the button for the current channel; either way the
			// whole composite is rebuilt, because every masked pixel changes colour.
			if (bModeColor == true) {
				bModeColor = false;
				setColorButton();
			} else {
				bModeColor = true;
				butColor.setImageResource(R.drawable.ic_button_color);
			}
			setModeColor();
			ivImage.invalidate();
		}
	};

	private View.OnClickListener oclButtonPaint = new View.OnClickListener() {
		public void onClick(View v) {
			// Erase mode makes paintBrush clear mask alpha instead of setting it.
			if (bModePaint == true) {
				bModePaint = false;
				butPaint.setImageResource(R.drawable.ic_button_erase);
			} else {
				bModePaint = true;
				butPaint.setImageResource(R.drawable.ic_button_paint);
			}
		}
	};

	private View.OnClickListener oclButtonBrush = new View.OnClickListener() {
		public void onClick(View v) {
			showDialog(DIALOG_BRUSH);

		}
	};

	private View.OnClickListener oclButtonBack = new View.OnClickListener() {
		public void onClick(View v) {
			Paint paint = new Paint();
			if (iBackStep >= 0 & iBackStepCounter > 0) {
				// Undo restores the mask from slot 0, the newest snapshot, then rotates the ring
				// the other way so the next-older snapshot becomes newest. With [E,A,B,C,D], E is
				// copied into the mask and the ring becomes [A,B,C,D,E].
				iBackStepCounter--;
				Bitmap bmpTmp = alBitmapImageMask.get(0);
				Canvas cTmp = alCanvasImageMask.get(0);
				// The mask is cleared first, because drawing an ALPHA_8 bitmap blends with the
				// alpha already there rather than replacing it.
				bmpImageMask.eraseColor(Color.TRANSPARENT);
				cImageMask.drawBitmap(alBitmapImageMask.get(0), 0, 0, paint);
				for (int i = 0; i < iBackStep; i++) {
					alBitmapImageMask.set(i, alBitmapImageMask.get(i + 1));
					alCanvasImageMask.set(i, alCanvasImageMask.get(i + 1));
				}
				alBitmapImageMask.set(iBackStep, bmpTmp);
				alCanvasImageMask.set(iBackStep, cTmp);
				// The restored mask can differ anywhere, so the full composite is rebuilt instead
				// of one rectangle.
				setModeColor();
				ivImage.invalidate();
			}
		}
	};

	private View.OnClickListener oclButtonHelp = new View.OnClickListener() {
		public void onClick(View v) {
			showDialog(DIALOG_HELP);
		}
	};

	// Change colormatrix for brush color changes
	private ColorMatrix ColorMatrixBrush(int iColorBrush) {
		// Builds a matrix that writes the pixel's weighted luminance, 0.2 R + 0.7 G + 0.06 B, into
		// one channel only and zero into the other two, keeping alpha. For red, a pixel (100, 200,
		// 50) gives 20 + 140 + 3 = 163, so the result is (163, 0, 0).
		int r = 0;
		int g = 0;
		int b = 0;
		switch (iColorBrush) {
		case 1: {
			g = 1;
			break;
		}
		case 2: {
			b = 1;
			break;
		}
		default: {
			r = 1;
		}
		}

		ColorMatrix cmBrush = new ColorMatrix(new float[] { r * 0.2f,
				r * 0.7f, r * 0.06f, 0, 0, g * 0.2f, g * 0.7f, g * 0.06f, 0, 0,
				b * 0.2f, b * 0.7f, b * 0.06f, 0, 0, 0, 0, 0, 1, 0 });
		return (cmBrush);
	}

	// Paint elipse
	private void paintBrush() {
		// Paints one stroke segment between the two pending points into the mask as a rotated bar
		// with end circles. It then recomposites only the segment's bounding rectangle and drops
		// the first point, so the second anchors the next segment.
		PointF pfPointMid = new PointF();

		bChanged = true;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Matrix mMatrix = new Matrix();
		Rect rectBrush;

		// Maps screen to bitmap coordinates by subtracting the translation (indices 2 and 5) and
		// dividing by the scale (indices 0 and 4). With scale 2 and translation 40, screen x 140
		// maps to bitmap x 50.
		float fRealX = (alTouch.get(0).x - fValuesMatrix[2]) / fValuesMatrix[0];
		float fRealY = (alTouch.get(0).y - fValuesMatrix[5]) / fValuesMatrix[4];
		float fRealX2 = (alTouch.get(1).x - fValuesMatrix[2])
				/ fValuesMatrix[0];
		float fRealY2 = (alTouch.get(1).y - fValuesMatrix[5])
				/ fValuesMatrix[4];

		float fStartX = fRealX;
		float fStartY = fRealY;

		// Half the brush width in bitmap pixels: size 25 at zoom 2 and density 1.5 gives 25 / 2 /
		// 2 * 1.5 = 9.375.
		float fRealBrush = iBrushSize / fValuesMatrix[0] / 2f
				* mc.fScaledDensity;
		MidPoint(pfPointMid, new PointF(fRealX, fRealY),
				new PointF(fRealX2, fRealY2));
		float fSpacing = Spacing(new PointF(fRealX, fRealY), new PointF(fRealX2,
				fRealY2));

		float fTmpX, fTmpY;
		// Orders the points so the first is the upper one (smaller y); both the rotation sign and
		// the bounding rectangle below rely on this.
		if (fRealY2 < fRealY) {
			fTmpX = fRealX;
			fTmpY = fRealY;
			fRealX = fRealX2;
			fRealY = fRealY2;
			fRealX2 = fTmpX;
			fRealY2 = fTmpY;
		}

		// Horizontal offset divided by segment length is the sine of the segment's angle from
		// vertical. From (0,0) to (10,10): 10 / 14.14 = 0.707, which is 45 degrees. Since the
		// upper point is on the left, the bar is rotated by -45, turning its lower end toward the
		// lower right.
		float sinA = Spacing(new PointF(fRealX, fRealY), new PointF(fRealX2,
				fRealY))
				/ Spacing(new PointF(fRealX, fRealY), new PointF(fRealX2,
						fRealY2));
		float gradus = (float) Math.toDegrees(Math.asin(sinA));
		
		if (fRealX > fRealX2) {
			mMatrix.setRotate(gradus, pfPointMid.x, pfPointMid.y);
		} else {
			mMatrix.setRotate(-gradus, pfPointMid.x, pfPointMid.y);
		}

		// An upright bar two half-widths wide and fSpacing tall, centred on the midpoint; rotating
		// it about the midpoint makes it join the two points.
		RectF rf = new RectF(pfPointMid.x - fRealBrush, pfPointMid.y
				- (fSpacing / 2f), pfPointMid.x + fRealBrush,
				pfPointMid.y + (fSpacing / 2f));

		// DST_ATOP takes the source alpha, so painting sets the mask to the brush alpha inside the
		// shape instead of piling up where segments overlap. Erasing with a transparent colour
		// under DST_IN multiplies the mask alpha by zero.
		if (bModePaint == true) {
			paint.setColor(Color.argb(iBrushAlpha, 0, 0, 0));
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
		} else {
			paint.setColor(Color.TRANSPARENT);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		}

		// draw to mask image

		if (iBrushType == BRUSH_ROUND) {
			cImageMask.drawCircle(fRealX, fRealY, fRealBrush, paint);
			cImageMask.drawCircle(fRealX2, fRealY2, fRealBrush, paint);
		} else {
			if (bBrushFirstPaint == true) {
				bBrushFirstPaint = false;
			} else
				cImageMask.drawCircle(fStartX, fStartY, fRealBrush, paint);
		}
		// The rotation applies only to the bar; save and restore keep the circles and later
		// strokes in plain bitmap coordinates.
		cImageMask.save();
		cImageMask.concat(mMatrix);
		cImageMask.drawRect(rf, paint);
		cImageMask.restore();

		// draw to edited image

		float fRealBrushZ = fRealBrush + 2;
		if (fRealX > fRealX2)
			rectBrush = new Rect((int) (fRealX2 - fRealBrushZ),
					(int) (fRealY - fRealBrushZ), (int) (fRealX + fRealBrushZ),
					(int) (fRealY2 + fRealBrushZ));
		else
			rectBrush = new Rect((int) (fRealX - fRealBrushZ),
					(int) (fRealY - fRealBrushZ), (int) (fRealX2 + fRealBrushZ),
					(int) (fRealY2 + fRealBrushZ));

		// On API level 7 and below, the rectangle is clamped to the bitmap before serving as
		// source and destination region.
		if (Build.VERSION.SDK_INT <= 7) { // Crop rect
			if (rectBrush.left < 0)
				rectBrush.left = 0;
			if (rectBrush.top < 0)
				rectBrush.top = 0;
			if (rectBrush.right >= bmpImageEdited.getWidth())
				rectBrush.right = bmpImageEdited.getWidth();
			if (rectBrush.bottom >= bmpImageEdited.getHeight())
				rectBrush.bottom = bmpImageEdited.getHeight();
		}

		// The region is rebuilt in passes. CLEAR empties it, and the mask is drawn so its alpha
		// becomes the region's alpha. SRC_IN then draws the photo through the brush matrix only
		// where that alpha exists, and DST_ATOP fills the rest with the photo through
		// mc.cmMainImage. A pixel with mask alpha 128 ends up about half coloured and half base.
		paint.reset();
		paint.setAntiAlias(true);
		ColorMatrix cmModeColor;
		// Colour mode shows masked pixels through mc.cmMainBrush; tint mode builds the
		// single-channel matrix on each call.
		if (bModeColor == true) {
			cmModeColor = mc.cmMainBrush;
		} else
			cmModeColor = ColorMatrixBrush(iBrushColor);

		// Dissolve old canvas
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		paint.setColor(Color.BLACK);
		cImageEdited.drawRect(rectBrush, paint);
		
		// Draw selection from the maska
		paint.setXfermode(null);
		cImageEdited.drawBitmap(bmpImageMask, rectBrush, rectBrush, paint);

		// Draw the selection color
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		paint.setColorFilter(new ColorMatrixColorFilter(cmModeColor));
		cImageEdited.drawBitmap(bmpImage, rectBrush, rectBrush, paint);
		// Draw the base image
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
		paint.setColorFilter(new ColorMatrixColorFilter(mc.cmMainImage));
		cImageEdited.drawBitmap(bmpImage, rectBrush, rectBrush, paint);
		paint.setColorFilter(null);
		paint.setXfermode(null);


		// Dropping the anchor leaves the second point as the start of the next segment.
		alTouch.remove(0);
		ivImage.invalidate();
	}

	// Built-in mode color
	private void setModeColor() {
		// Rebuilds the whole composite with the same passes as paintBrush, but over the full
		// bitmap; it does nothing until both bitmaps exist.
		if (bmpImage != null & bmpImageEdited != null) {
			int maskX = bmpImage.getWidth();
			int maskY = bmpImage.getHeight();

			Rect rect = new Rect(0, 0, maskX, maskY);
			Paint paint = new Paint();
			if (bModeColor == true) {
				// Draw in the grayscale
				bmpImageEdited.eraseColor(Color.TRANSPARENT);
				cImageEdited.drawBitmap(bmpImageMask, rect, rect, paint);
				// Draw selection from the maska
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				paint.setColorFilter(new ColorMatrixColorFilter(
						mc.cmMainBrush));
				cImageEdited.drawBitmap(bmpImage, rect, rect, paint);
				// Draw the base image
				paint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.DST_ATOP));
				paint.setColorFilter(new ColorMatrixColorFilter(
						mc.cmMainImage));
				cImageEdited.drawBitmap(bmpImage, 0, 0, paint);
				paint.setColorFilter(null);
				paint.setXfermode(null);
			} else {
				// Draw in the conversion
				bmpImageEdited.eraseColor(Color.TRANSPARENT);
				cImageEdited.drawBitmap(bmpImageMask, rect, rect, paint);
				// Draw selection from the maska
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				paint.setColorFilter(new ColorMatrixColorFilter(
						ColorMatrixBrush(iBrushColor)));
				cImageEdited.drawBitmap(bmpImage, rect, rect, paint);
				paint.setColorFilter(null);
				// Draw the base image
				paint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.DST_ATOP));
				paint.setColorFilter(new ColorMatrixColorFilter(
						mc.cmMainImage));
				cImageEdited.drawBitmap(bmpImage, 0, 0, paint);
				paint.setColorFilter(null);
				paint.setXfermode(null);
			}

		}
	}

	/**
	 * Changes the icon only in tint mode, using the same 1 green, 2 blue, otherwise red mapping as
	 * ColorMatrixBrush.
	 */
	private void setColorButton() {
		if (bModeColor != true) {
			switch (iBrushColor) {
			case 1: {
				butColor.setImageResource(R.drawable.ic_button_colorg);
				break;
			}
			case 2: {
				butColor.setImageResource(R.drawable.ic_button_colorb);
				break;
			}
			default: {
				butColor.setImageResource(R.drawable.ic_button_colorr);
			}
			}
		}
	}

	/**
	 * OK applies and leaves, No leaves without applying, and Cancel does nothing, so editing
	 * continues.
	 */
	private void showSaveSessionMessage() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.dialog_changes));
		alertDialog.setMessage(getString(R.string.dialog_changes_text));
		alertDialog.setButton(getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						okApplyChanges();
					}
				});
		alertDialog.setButton3(getString(R.string.button_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		alertDialog.setButton2(getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		alertDialog.show();
	}

	private void okApplyChanges() {
		// A tint is never kept on apply: tint mode is switched to colour mode and the composite
		// rebuilt before it is copied.
		if (bModeColor != true) {
			bModeColor = true;
			setModeColor();
		}
		// The composite is drawn over mc.bmpImageOrig in place, so the shared bitmap itself
		// carries the result.
		Canvas cImage = new Canvas(mc.bmpImageOrig);
		cImage.drawBitmap(bmpImageEdited, 0, 0, null);
		setResult(RESULT_OK);
		finish();
	}

	private void initControls() {
		butMove = (ImageButton) findViewById(R.id.butMove);
		butColor = (ImageButton) findViewById(R.id.butColor);
		butPaint = (ImageButton) findViewById(R.id.butPaint);
		butBrush = (ImageButton) findViewById(R.id.butBrush);
		butBack = (ImageButton) findViewById(R.id.butBack);

		ivImage = (ImageView) findViewById(R.id.ivImage);
		ivImageTop = (ImageView) findViewById(R.id.ivImageTop);
		ivHelpButton = (ImageView) findViewById(R.id.ivHelpButton);

		zcZoom = (ZoomControls) findViewById(R.id.zcZoom);

		butMove.setOnClickListener(oclButtonMove);
		butColor.setOnClickListener(oclButtonColor);
		butPaint.setOnClickListener(oclButtonPaint);
		butBrush.setOnClickListener(oclButtonBrush);
		butBack.setOnClickListener(oclButtonBack);

		ivHelpButton.setOnClickListener(oclButtonHelp);
	}

	/**
	 * Load settings
	 */
	private void loadPreferences() {
		int iBrushColorOld = iBrushColor;

		// Get preference values
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		// Assign values
		iBrushColor = Integer.valueOf(prefs.getString("lpColor", "0"));
		setColorButton();

		// Show zoom control
		boolean bZoom = prefs.getBoolean("cbpZoom", true);
		// When the cbpZoom preference is off, the zoom controls are hidden but keep their layout
		// space.
		if (bZoom)
			zcZoom.setVisibility(View.VISIBLE);
		else
			zcZoom.setVisibility(View.INVISIBLE);

		// Set new mode color
		if (!bModeColor & iBrushColorOld != iBrushColor)
			setModeColor();
	}

	/**
	 * Background loading files and set mode color
	 * 
	 */
	private class LoadAsyncTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dDialog;

		@Override
		protected Void doInBackground(Void... params) {
			Paint paint = new Paint();

			bmpImageMask = null;
			try {
				bmpImageEdited = Bitmap.createBitmap(bmpImage.getWidth(),
						bmpImage.getHeight(), Bitmap.Config.ARGB_8888);
				bmpImageMask = Bitmap.createBitmap(bmpImage.getWidth(),
						bmpImage.getHeight(), Bitmap.Config.ALPHA_8);

				bmpImageMask.eraseColor(Color.TRANSPARENT);
			} catch (OutOfMemoryError e) {
				bmpImageMask = null;
				this.cancel(true);
				finish();
				return (null);
			}
			// init colormatrix
			paint.setColorFilter(new ColorMatrixColorFilter(mc.cmMainImage));
			cImageMask = new Canvas(bmpImageMask);
			cImageEdited = new Canvas(bmpImageEdited);
			// The composite starts as the whole photo drawn through mc.cmMainImage, which matches
			// an empty mask.
			cImageEdited.drawBitmap(bmpImage, 0, 0, paint);

			InitImagePosition(ivImage.getWidth(), ivImage.getHeight(),
					bmpImage.getWidth(), bmpImage.getHeight());

			// Undo
			try {
				// Allocates up to five snapshot buffers, leaving iBackStep at the last index,
				// normally 4. If an allocation throws, the loop stops early: a failure on the
				// third bitmap leaves indices 0 and 1 with iBackStep 1, and a failure on the first
				// leaves -1.
				iBackStep = 0;
				while (iBackStep < 5) {
					alBitmapImageMask.add(Bitmap.createBitmap(
							bmpImage.getWidth(), bmpImage.getHeight(),
							Bitmap.Config.ALPHA_8));
					alCanvasImageMask.add(new Canvas(
							alBitmapImageMask.get(iBackStep)));
					iBackStep++;
				}
				iBackStep--;
			} catch (OutOfMemoryError e) {
				iBackStep--;
			}
			return (null);

		}

		protected void onPreExecute() {
			// The source is read on the UI thread before the background allocation uses its size.
			bmpImage = mc.bmpImageOrig;
			if (bmpImage == null) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.toast_error), Toast.LENGTH_LONG)
						.show();
				this.cancel(true);
				finish();
			}

			dDialog = new ProgressDialog(EditorSDEffect.this);
			dDialog.setMessage(getString(R.string.message_loading));
			dDialog.show();
		}

		// A cancelled load never reaches onPostExecute: its dialog is dismissed here, and a failed
		// allocation, which has no toast yet, is reported.
		protected void onCancelled() {
			dDialog.dismiss();
			if (bmpImage != null)
				Toast.makeText(getApplicationContext(),
						getString(R.string.toast_error), Toast.LENGTH_LONG)
						.show();
		}

		protected void onPostExecute(Void v) {
			if (dDialog.isShowing()) {
				dDialog.dismiss();
			}

			if (dDialog != null) {
				dDialog = null;
			}

			// Any missing bitmap ends in an error toast, and no touch listener is attached.
			if (bmpImage == null | bmpImageEdited == null
					| bmpImageMask == null)
				Toast.makeText(getApplicationContext(),
						getString(R.string.toast_error), Toast.LENGTH_LONG)
						.show();
			else {
				ivImage.setImageBitmap(bmpImageEdited);
				ivImage.setOnTouchListener(EditorSDEffect.this);

				ivImageTop.setImageBitmap(bmpImage);
				// The original photo sits in ivImageTop above the grayscale composite and fades
				// from opaque to transparent over 1.5 seconds; fill-after keeps it transparent
				// afterwards.
				Animation animation = new AlphaAnimation(1, 0);
				animation.setDuration(1500);
				animation.setFillAfter(true);
				ivImageTop.startAnimation(animation);

				ChangeMatrix();

				mc.bmpImageOrig = bmpImage;
			}
		}
	}

	/**
	 * Invert selection
	 * 
	 */
	private class InvertMaskAsyncTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dDialog;

		@Override
		protected Void doInBackground(Void... params) {
			// Copies the raw ALPHA_8 bytes (one per pixel plus any row padding) and flips each
			// with XOR 0xff, so alpha a becomes 255 - a: 0 becomes 255 and 200 becomes 55. The
			// bytes are then copied back.
			ByteBuffer buffer = ByteBuffer.allocate(bmpImageMask.getRowBytes()
					* bmpImageMask.getHeight());
			bmpImageMask.copyPixelsToBuffer(buffer);
			// for ALPHA_8:
			for (int x = 0; x < buffer.array().length; x++) {
				buffer.array()[x] ^= 0xff;
			}
			// copyPixelsToBuffer advances the buffer position; rewinding lets copyPixelsFromBuffer
			// read from the start.
			buffer.rewind();
			bmpImageMask.copyPixelsFromBuffer(buffer);
			// The composite is rebuilt here, before onPostExecute invalidates the view.
			setModeColor();

			return (null);
		}

		protected void onPreExecute() {
			dDialog = new ProgressDialog(EditorSDEffect.this);
			dDialog.setMessage(getString(R.string.message_pleasewait));
			dDialog.show();
		}

		protected void onPostExecute(Void v) {
			if (dDialog.isShowing()) {
				dDialog.dismiss();
			}

			if (dDialog != null) {
				dDialog = null;
			}
			ivImage.invalidate();
		}

	}

	/**
	 * Pairs a display label with a stored value; toString returns the label, which is what
	 * adapters such as ArrayAdapter display.
	 */
	class SpinnerClass {
		public String spinnerText;

		public String value;

		public SpinnerClass(String name, String value) {
			this.spinnerText = name;
			this.value = value;
		}

		public String getSpinnerText() {
			return spinnerText;
		}

		public String getValue() {
			return value;
		}

		public String toString() {
			return spinnerText;
		}
	}
}
