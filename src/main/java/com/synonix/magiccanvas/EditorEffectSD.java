/*
 * Lets the user paint a mask over an image so masked areas are drawn through one color matrix
 * (cmMainBrush, or a one-channel tint from ColorMatrixBrush) and the rest through cmMainImage.
 * LoadAsyncTask takes bmpImageOrig and builds an ARGB result bitmap, an ALPHA_8 mask and up to
 * five undo masks. Touch moves go to paintBrush, which draws one stroke segment into the mask and
 * redraws only the touched rectangle; setModeColor redraws the whole result after mode, matrix,
 * undo or invert changes. Applying draws the result onto bmpImageOrig and finishes with RESULT_OK.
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

public class EditorEffectSD extends TouchImage {

	private ImageButton butBrush, butMove, butColor, butPaint, butBack;
	private ImageView ivHelpButton;

	/**
	 * bModePaint picks painting or erasing the mask, bModeColor picks cmMainBrush or the
	 * one-channel tint for masked areas, and bModeMove picks panning or drawing on touch.
	 */
	private boolean bModePaint = true, bModeColor = true, bModeMove = true;

	/**
	 * Brush size is a diameter in unscaled units and alpha runs 0 to 255; the Tmp copies hold the
	 * brush dialog's live values until OK commits them, so Cancel leaves the real values
	 * unchanged.
	 */
	private int 	iBrushSize = 42, iBrushSizeTmp, 	iBrushAlpha = 255, iBrushAlphaTmp, iColorBrush;

	private static final int DIALOG_BRUSH = 1, DIALOG_HELP = 2;
	private boolean bContextMenu = true, bChanged = false;
	private ImageView ivImage, ivImageTop;
	
	/**
	 * bmpImage is the unfiltered source, bmpImageMask (ALPHA_8) marks where the brush matrix
	 * applies, and bmpImageEdited is the composite shown in ivImage.
	 */
	private Bitmap bmpImage, bmpImageEdited, bmpImageMask;
	private Canvas cImageEdited, cImageMask;
	/**
	 * Undo ring of mask snapshots, with each Canvas kept at the same index as its Bitmap; slot 0
	 * is always the newest snapshot.
	 */
	private ArrayList<Bitmap> alBitmapImageMask;	
	private ArrayList<Canvas> alCanvasImageMask;
	/**
	 * iBackStep is the index of the last undo slot (4 when all five were allocated, -1 when none
	 * were), and iBackStepCounter counts how many snapshots can still be restored, capped at
	 * iBackStep + 1.
	 */
	private int iBackStep, iBackStepCounter = 0;
	
	/**
	 * Touch points of the current stroke; paintBrush draws between the first two and drops the
	 * first, so at most two are held at once.
	 */
	private ArrayList<PointTouch> alTouch;

	private static final int MENU_APPLY = Menu.FIRST, 
							 MENU_CANCEL = Menu.FIRST + 1, 
							 MENU_INVERT = Menu.FIRST + 2, 
							 MENU_EFFECTSIMAGE = Menu.FIRST + 3, 
							 MENU_EFFECTSBRUSH = Menu.FIRST + 4,
							 MENU_SETTINGS = Menu.FIRST + 5;

	/**
	 * Pairs a display text with a value; toString returns the display text so a list widget shows
	 * the text.
	 */
	class SpinnerClass{ 
		public String spinnerText;
		public String value;
	 
	    public SpinnerClass(String spinnerText, 
	        String value) {
	        this.spinnerText=spinnerText;
	        this.value=value;
	    }        
	 
	    public String getSpinnerText() {
	        return spinnerText;
	    }
	 
	    public String getValue(){
	        return value;
	    }
	 
	    @Override
	    public String toString() {
	        return spinnerText;
	    }
	}

	/**
	 * Builds a matrix that turns each pixel into a luminance value and puts it in a single output
	 * channel, zeroing the other two and keeping alpha: case 1 fills green, case 2 fills blue, any
	 * other value fills red. For example a pixel (100,100,100) gives 0.2*100 + 0.7*100 + 0.06*100
	 * = 96 in the chosen channel.
	 */
	private ColorMatrix ColorMatrixBrush(int colormix){
		float[] fColorArray = {0,0,0};		

		switch (colormix){
		case 1:
			fColorArray[1] = 1;
			break;
		case 2:
			fColorArray[2] = 1;
			break;
		default:
			fColorArray[0] = 1;
			break;
		}
		
		ColorMatrix cmBrush = new ColorMatrix(new float[]{
				fColorArray[0]*0.2f, fColorArray[0]*0.7f, fColorArray[0]*0.06f, 0, 0,
				fColorArray[1]*0.2f, fColorArray[1]*0.7f, fColorArray[1]*0.06f, 0, 0,
				fColorArray[2]*0.2f, fColorArray[2]*0.7f, fColorArray[2]*0.06f, 0, 0,
				0, 				   	 0, 				  0, 					1, 0 
			});
		return cmBrush;
	}
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // initControls runs before super.onCreate so the inherited zcZoom field is already set
        // when the superclass starts.
        setContentView(R.layout.editoreffectsd);
        
		initControls();
        
        super.onCreate(savedInstanceState);
        
        // Starts with cmTmp and cmMainBrush reset to identity and cmMainImage taken from
        // getCMGrayscale, so painted areas show the source unchanged until a brush effect is
        // chosen.
        mc.cmTmp.reset();
        mc.cmMainImage.set(mc.getCMGrayscale());
        mc.cmMainBrush.reset();
                                
        alBitmapImageMask = new ArrayList<Bitmap>();
        alCanvasImageMask = new ArrayList<Canvas>();
        alTouch = new ArrayList<PointTouch>();
        
        registerForContextMenu(ivImage);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		
		// Re-inflating the layout gives fresh views with their default icons, so the icons for
		// non-default modes are restored below from the mode flags.
		setContentView(R.layout.editoreffectsd);
		
		initControls();

		super.onConfigurationChanged(newConfig);
		
		loadPreferences();
		
		if(!bModeMove) butMove.setImageResource(R.drawable.ic_button_draw);
		if(!bModeColor) setColorButton();
		if(!bModePaint) butPaint.setImageResource(R.drawable.ic_button_erase);
	    
		// Re-applies the current view matrix and result bitmap to the new views so the edit
		// carries on where it was.
		ChangeMatrix();
		ivImage.setOnTouchListener(this);
		ivImage.setImageBitmap(bmpImageEdited);
	}

	@Override
	protected void onStart() {
		super.onStart();

		loadPreferences();
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
          super.onWindowFocusChanged(hasFocus);
          // bContextMenu starts true and is cleared here, so the context menu opens by itself only
          // on the first focus gain.
          if (bContextMenu)
          {
        	  bContextMenu = false;            	  
        	  // Open context menu
        	  ivImage.showContextMenu();
        	  // The load starts here, once the layout is measured, so InitImagePosition gets
        	  // ivImage's real size. The bitmaps are built off the UI thread; until onPostExecute
        	  // runs, ivImage has no touch listener.
        	  new LoadAsyncTask().execute();
          }
    }
    
    @Override
    public void onBackPressed() {
    	// bChanged is set only by paintBrush, so the save prompt appears only after at least one
    	// stroke.
    	if(bChanged)
    		showSaveSessionMessage();
    	else
    		finish();
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);

		Dialog dialog = null;

		switch (id) {
		case DIALOG_BRUSH:
			dialog = BrushDialog();
			break;
		case DIALOG_HELP:
			dialog = HelpDialog();
			break;
		}

		return dialog;
	}
	

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK, whatever the request code, rebuilds the whole result from the current
		// matrices.
		if(resultCode == RESULT_OK) {
			setModeColor();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mi = menu.add(0, MENU_APPLY, 0, getString(R.string.menu_apply));
		mi.setIcon(R.drawable.ic_menu_apply);

		mi = menu.add(0, MENU_CANCEL, 0, getString(R.string.menu_cancel));
		mi.setIcon(R.drawable.ic_menu_cancel);

		mi = menu.add(0, MENU_INVERT, 0, getString(R.string.menu_invert));
		mi.setIcon(R.drawable.ic_menu_invert);

		SubMenu sm = menu.addSubMenu(getString(R.string.menu_effects));	
		sm.setIcon(R.drawable.ic_menu_contrast);

		sm.add(0, MENU_EFFECTSIMAGE, 0, getString(R.string.menu_effectsimage));
		sm.add(0, MENU_EFFECTSBRUSH, 0, getString(R.string.menu_effectsbrush));

		mi = menu.add(0, MENU_SETTINGS, 0, getString(R.string.menu_settings));	
		mi.setIcon(R.drawable.ic_menu_settings);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_APPLY:
			okApplyChanges();
			break;
		case MENU_CANCEL:
			finish();
			break;
		case MENU_INVERT:
			new InvertMaskAsyncTask().execute();
			break;
		case MENU_EFFECTSIMAGE:
			// The matrix being edited is copied into cmTmp before the effect screen starts; Mode 1
			// goes with cmMainImage and Mode 2 with cmMainBrush.
			mc.cmTmp.set(mc.cmMainImage);
				
			Intent myIntent = new Intent();
			myIntent.setClass(this, EditorColorEffect.class);
			myIntent.putExtra("Mode", 1);                
			startActivityForResult(myIntent, 0);         
			break;	
		case MENU_EFFECTSBRUSH:
			mc.cmTmp.set(mc.cmMainBrush);
				
			Intent EffectBrush = new Intent();
			EffectBrush.setClass(this, EditorColorEffect.class);
			EffectBrush.putExtra("Mode", 2);                
			startActivityForResult(EffectBrush, 0);         
			break;				
		case MENU_SETTINGS:
			Intent SettingsIntent = new Intent();
			SettingsIntent.setClass(this, Settings.class);
			startActivity(SettingsIntent);
			break;
		}				
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void TouchActionDown() {
		// Each touch starts a new stroke, so points from the previous stroke are never joined to
		// this one.
		alTouch.clear();
		// With no undo slots (iBackStep of -1) or in move mode, no snapshot is taken.
		if(bModeMove | (iBackStep <= -1)) return;

		Paint paint = new Paint();

		// The counter stops at iBackStep + 1, the number of slots that can hold a snapshot.
		if(iBackStepCounter <= iBackStep) iBackStepCounter++;

		// Rotates the ring right by one: the oldest slot (index iBackStep) is reused as slot 0 and
		// the others move up one index. Slot 0 then gets a copy of the mask before the stroke
		// changes it.
		Bitmap bmpTmp = alBitmapImageMask.get(iBackStep);
		Canvas cTmp = alCanvasImageMask.get(iBackStep);

		for(int i=iBackStep; i>0; i--){
			alBitmapImageMask.set(i, alBitmapImageMask.get(i-1));
			alCanvasImageMask.set(i, alCanvasImageMask.get(i-1));
		}
		alBitmapImageMask.set(0, bmpTmp);
		alCanvasImageMask.set(0, cTmp);

		alBitmapImageMask.get(0).eraseColor(Color.TRANSPARENT);
		alCanvasImageMask.get(0).drawBitmap(bmpImageMask, 0, 0, paint);	
	}

	@Override
	public void TouchActionUp() {
	}


	@Override
	public boolean TouchActionMove(float touchx, float touchy) {
		// Only draw mode records points, and a segment is painted once two points exist.
		if(!bModeMove){
			alTouch.add(new PointTouch(touchx, touchy));			
			if(alTouch.size()>1){
				paintBrush();
			}
		}		
		
		// Returns true only in draw mode.
		return !bModeMove;
	}

	@Override
	public void ChangeMatrix() {
		// Both views take the same matrix so the fading overlay in ivImageTop stays lined up with
		// the result below it.
		ivImage.setImageMatrix(matrixMain);
		ivImageTop.setImageMatrix(matrixMain);
	}

    private class PointTouch{
        public float x;
        public float y;

        public PointTouch(float x, float y){
                this.x = x;
                this.y = y;
        }
    };

    
	private AlertDialog BrushDialog() {
		LayoutInflater liInflater = LayoutInflater.from(this);
		View vLayout = liInflater.inflate(R.layout.dlgbrush, null);

		final ImageView ivImage = (ImageView)vLayout.findViewById(R.id.ivImage);
		final Bitmap bmpPreview;
		final Canvas cPreview;

    	try{
    		// The preview is 120 density-scaled pixels square; if it can't be created the method
    		// returns null, and onCreateDialog then returns null.
    		bmpPreview = Bitmap.createBitmap((int)(120 * mc.fScaledDensity), (int)(120 * mc.fScaledDensity), Bitmap.Config.RGB_565);

    		cPreview = new Canvas(bmpPreview);
    	}
    	catch(Exception e){
    		Toast.makeText(getApplicationContext(), getString(R.string.toast_error), Toast.LENGTH_LONG).show();
    		return null;
    	}
   	
    	final Paint paint = new Paint();

    	paint.setColor(Color.BLACK);
    	paint.setAntiAlias(true);

    	// The dialog edits copies, so only oclOk writes them back to iBrushSize and iBrushAlpha.
    	iBrushSizeTmp = iBrushSize;
    	iBrushAlphaTmp = iBrushAlpha;

    	setModeBrush(bmpPreview, cPreview, paint);

    	SeekBar.OnSeekBarChangeListener osbclSize = new SeekBar.OnSeekBarChangeListener() { 
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			// The seek bar starts at 0 while the brush starts at 2, so progress 40 gives size
    			// 42; the preview is redrawn on every change.
    			iBrushSizeTmp = progress + 2;
    			setModeBrush(bmpPreview, cPreview, paint);
    			ivImage.invalidate();
    		}

    		public void onStartTrackingTouch(SeekBar seekBar) {
    		}

    		public void onStopTrackingTouch(SeekBar seekBar) {
    		}
    	};

    	SeekBar.OnSeekBarChangeListener osbclTransparency = new SeekBar.OnSeekBarChangeListener() { 
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			iBrushAlphaTmp = progress;
    			setModeBrush(bmpPreview, cPreview, paint);
    			ivImage.invalidate();
    		}

    		public void onStartTrackingTouch(SeekBar seekBar) {
    		}

    		public void onStopTrackingTouch(SeekBar seekBar) {
    		}
    	};

    	DialogInterface.OnClickListener oclOk = new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialog, int whichButton) { 
    			iBrushSize = iBrushSizeTmp;  
    			iBrushAlpha = iBrushAlphaTmp;  

    			// Removing the dialog rather than dismissing it makes the next showDialog build it
    			// again from the current values.
    			removeDialog(DIALOG_BRUSH); 
    		} 
    	};

    	DialogInterface.OnClickListener oclCancel = new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialog, int whichButton) { 
    			removeDialog(DIALOG_BRUSH); 
    		} 
    	};

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setIcon(R.drawable.ic_button_brush); 
    	builder.setTitle(getString(R.string.dialog_brush));

    	ivImage.setImageBitmap(bmpPreview);

    	SeekBar sbSize = (SeekBar)vLayout.findViewById(R.id.sbSize);
    	// Maps the size back to progress: size 42 becomes progress 40.
    	sbSize.setProgress(iBrushSize - 2);
    	sbSize.setOnSeekBarChangeListener(osbclSize);
    	sbSize.refreshDrawableState();   
    	
    	SeekBar sbTransparency = (SeekBar)vLayout.findViewById(R.id.sbTransparency);
    	sbTransparency.setProgress(iBrushAlpha);
    	sbTransparency.setOnSeekBarChangeListener(osbclTransparency);
    	sbTransparency.refreshDrawableState();   

    	builder.setView(vLayout);
    	builder.setPositiveButton(getString(R.string.button_ok), oclOk); 
    	builder.setNegativeButton(getString(R.string.button_cancel), oclCancel);

    	return builder.create();
	}

	private AlertDialog HelpDialog() {
		LayoutInflater liInflater = LayoutInflater.from(this);
		View vLayout = liInflater.inflate(R.layout.dlghelp, null);

    	DialogInterface.OnClickListener oclOk = new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialog, int whichButton) { 
    			removeDialog(DIALOG_HELP); 
    		} 
    	};

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
   
    	builder.setTitle(getString(R.string.dialog_help));

   	    builder.setView(vLayout);
    	builder.setPositiveButton(getString(R.string.button_ok), oclOk); 

    	return builder.create();    	
	}
	
	private void showSaveSessionMessage(){

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
 
        alertDialog.setTitle(getString(R.string.dialog_changes));
 
        alertDialog.setMessage(getString(R.string.dialog_changes_text));

        // OK applies and finishes, No finishes without saving, and Cancel only closes the prompt.
        alertDialog.setButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                		okApplyChanges();
                }
        });
        alertDialog.setButton3(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	finish();
            }
        });        
        alertDialog.setButton2(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });

        alertDialog.show();

	}

	private void initControls(){
		// Get button items from the layout XML
		butMove = (ImageButton)findViewById(R.id.butMove);
		butColor = (ImageButton)findViewById(R.id.butColor);
		butPaint = (ImageButton)findViewById(R.id.butPaint);
		butBrush = (ImageButton)findViewById(R.id.butBrush);
		butBack = (ImageButton)findViewById(R.id.butBack);

		ivImage = (ImageView)findViewById(R.id.ivImage); 
		ivImageTop = (ImageView)findViewById(R.id.ivImageTop);
		ivHelpButton = (ImageView)findViewById(R.id.ivHelpButton);

		zcZoom = (ZoomControls)findViewById(R.id.zcZoom);
		
		// Create onClick event handlers
		butMove.setOnClickListener(oclButtonMove);
		butColor.setOnClickListener(oclButtonColor);
		butPaint.setOnClickListener(oclButtonPaint);
		butBrush.setOnClickListener(oclButtonBrush);
		butBack.setOnClickListener(oclButtonBack);
		
		// The help icon opens DIALOG_HELP through onCreateDialog.
		ivHelpButton.setOnClickListener(oclButtonHelp);
	}

	
	private void paintBrush() {			
		PointF pfPointMid = new PointF();
				
		bChanged = true;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		Matrix mMatrix = new Matrix(); 

		// Maps touch points from view space into bitmap pixels by undoing the translate and scale
		// stored in fValuesMatrix; for example touch x 300 with translate 100 and scale 2 gives
		// (300 - 100) / 2 = 100.
		float fRealX = (alTouch.get(0).x - fValuesMatrix[2]) / fValuesMatrix[0];
		float fRealY = (alTouch.get(0).y - fValuesMatrix[5]) / fValuesMatrix[4];
		float fRealX2 = (alTouch.get(1).x - fValuesMatrix[2]) / fValuesMatrix[0];
		float fRealY2 = (alTouch.get(1).y - fValuesMatrix[5]) / fValuesMatrix[4];

        // Brush radius in bitmap pixels: half the size, divided by the view scale, times
        // fScaledDensity. Size 42 at scale 2 and density 1.5 gives 42 / 2 / 2 * 1.5 = 15.75.
        float fRealBrush = (iBrushSize / fValuesMatrix[0] / 2) * mc.fScaledDensity;
        
        MidPoint(pfPointMid, new PointF(fRealX, fRealY), new PointF(fRealX2, fRealY2));
        float fSpacing = Spacing(new PointF(fRealX, fRealY), new PointF(fRealX2, fRealY2)); 

        float gradus;
        
        // Swaps the points so the first has the smaller y; the angle, the rotation sign and the
        // dirty rectangle below all depend on this order.
        if (fRealY2 < fRealY) {                	 
       	 float fTmpX = fRealX, fTmpY = fRealY;
        	
       	 fRealX = fRealX2;
       	 fRealY = fRealY2;
       	 fRealX2 = fTmpX;
       	 fRealY2 = fTmpY;
        }
        
        // Angle of the segment from vertical: asin of horizontal distance over full length. From
        // (0,0) to (3,4) that is asin(3/5) = 36.87 degrees.
        gradus = (float)Math.toDegrees(Math.asin(Spacing(new PointF(fRealX, fRealY), new PointF(fRealX2, fRealY)) / Spacing(new PointF(fRealX, fRealY), new PointF(fRealX2, fRealY2))));
        
        // The rectangle starts upright, so the sign makes its top end turn toward the upper point:
        // positive when that point is to the right, negative when it is to the left.
        if (fRealX > fRealX2){
       	 mMatrix.setRotate(gradus, pfPointMid.x, pfPointMid.y);
        }else{
       	 mMatrix.setRotate(-gradus, pfPointMid.x, pfPointMid.y);
        }
        
        // Upright rectangle with a width of twice the radius and a height equal to the segment
        // length, centred on the midpoint; with the two end circles it covers the stroke.
        RectF rf = new RectF(pfPointMid.x - fRealBrush,
                			 pfPointMid.y - fSpacing/2,
                			 pfPointMid.x + fRealBrush, 
                			 pfPointMid.y + fSpacing/2);
        
        // On the ALPHA_8 mask, DST_ATOP sets the alpha inside the shape to the paint's alpha,
        // which paints with iBrushAlpha. DST_IN with a transparent paint multiplies the alpha by
        // zero, which erases.
        if(bModePaint) {
        	paint.setColor(Color.argb(iBrushAlpha,0,0,0));
        	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        }else{
        	paint.setColor(Color.TRANSPARENT);
        	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));        	        	        	
        }

        cImageMask.drawCircle(fRealX, fRealY, fRealBrush, paint);        
        cImageMask.drawCircle(fRealX2, fRealY2, fRealBrush, paint);        
        cImageMask.save();
        cImageMask.concat(mMatrix);	
        cImageMask.drawRect(rf, paint);
        cImageMask.restore();
        
        // Bounding box of both circles with a 2 pixel margin; because of the swap, fRealY is the
        // top and fRealY2 the bottom, and only the left and right ends need ordering.
        float fRealBrushZ = fRealBrush + 2;
        Rect rectBrush;
        
        if (fRealX > fRealX2)
       	 rectBrush = new Rect((int)(fRealX2 - fRealBrushZ), (int)(fRealY - fRealBrushZ), (int)(fRealX + fRealBrushZ), (int)(fRealY2 + fRealBrushZ));
        else
      	 rectBrush = new Rect((int)(fRealX - fRealBrushZ), (int)(fRealY - fRealBrushZ), (int)(fRealX2 + fRealBrushZ), (int)(fRealY2 + fRealBrushZ));   
        
        // On SDK 7 and lower the rectangle is clamped to the bitmap bounds before it is used as a
        // source rectangle.
        if(Build.VERSION.SDK_INT <= 7){
	        if(rectBrush.left < 0) rectBrush.left = 0;
	        if(rectBrush.top < 0) rectBrush.top = 0;
			 if(rectBrush.right>=bmpImageEdited.getWidth()) rectBrush.right = bmpImageEdited.getWidth();
			 if(rectBrush.bottom>=bmpImageEdited.getHeight()) rectBrush.bottom = bmpImageEdited.getHeight();
        }

		 paint.reset();  // antialias off
		
		 paint.setAntiAlias(true);
		 			
 		ColorMatrix cmModeColor;
		if(bModeColor)
			cmModeColor = mc.cmMainBrush;
		else
			cmModeColor = ColorMatrixBrush(iColorBrush);

		 // Redraws only the dirty rectangle: CLEAR empties it, the mask supplies its alpha, SRC_IN
		 // draws the source through the brush matrix only where the mask covers, and DST_ATOP
		 // keeps that and fills the uncovered pixels with the source through cmMainImage.
		 paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));              
		 paint.setColor(Color.BLACK);
		 cImageEdited.drawRect(rectBrush, paint);
		 paint.setXfermode(null);
		
		 cImageEdited.drawBitmap(bmpImageMask, rectBrush, rectBrush, paint);
		 paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		 paint.setColorFilter(new ColorMatrixColorFilter(cmModeColor));
		 cImageEdited.drawBitmap(bmpImage, rectBrush, rectBrush, paint);   
		            
		 paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
		 paint.setColorFilter(new ColorMatrixColorFilter(mc.cmMainImage));
		 cImageEdited.drawBitmap(bmpImage, rectBrush, rectBrush, paint);
		 
		 paint.setColorFilter(null);
		 paint.setXfermode(null);
		                            	 
		 // Dropping the first point makes the current end point the start of the next segment.
		 alTouch.remove(0);
		 		 
		ivImage.invalidate();
	}

	private void setModeColor(){
		// Does nothing until LoadAsyncTask has set both bitmaps.
		if((bmpImage == null) | (bmpImageEdited == null))
			return;
		
		int maskX = bmpImage.getWidth();
		int maskY = bmpImage.getHeight();
		Rect rect = new Rect(0, 0, maskX, maskY);
		
		 Paint paint = new Paint();
		 
		// Rebuilds the whole result with the same four steps paintBrush uses for its rectangle;
		// the two branches differ only in the brush matrix, cmMainBrush or the one-channel tint
		// for iColorBrush.
		if(bModeColor){
			bmpImageEdited.eraseColor(Color.TRANSPARENT);
            cImageEdited.drawBitmap(bmpImageMask, rect, rect, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            paint.setColorFilter(new ColorMatrixColorFilter(mc.cmMainBrush));
            cImageEdited.drawBitmap(bmpImage, rect, rect, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
            paint.setColorFilter(new ColorMatrixColorFilter(mc.cmMainImage));
            cImageEdited.drawBitmap(bmpImage, 0, 0, paint);
			
            paint.setColorFilter(null);
            paint.setXfermode(null);							
		}
		else{
			bmpImageEdited.eraseColor(Color.TRANSPARENT);
            cImageEdited.drawBitmap(bmpImageMask, rect, rect, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            paint.setColorFilter(new ColorMatrixColorFilter(ColorMatrixBrush(iColorBrush)));
            cImageEdited.drawBitmap(bmpImage, rect, rect, paint);
            paint.setColorFilter(null);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
            paint.setColorFilter(new ColorMatrixColorFilter(mc.cmMainImage));
            cImageEdited.drawBitmap(bmpImage, 0, 0, paint);
			
            paint.setColorFilter(null);
            paint.setXfermode(null);							
		}	
	}
	
	private void setModeBrush(Bitmap bmpPreview, Canvas cPreview, Paint paint) {
		// Draws a gray background with light gray squares in the top-left and bottom-right
		// quarters, then a black circle of the temporary size and alpha in the centre, so
		// transparency shows against both shades.
		bmpPreview.eraseColor(Color.GRAY);

		paint.setColor(Color.LTGRAY);
		cPreview.drawRect(0, 0,60*mc.fScaledDensity,60*mc.fScaledDensity, paint);
		cPreview.drawRect(60*mc.fScaledDensity,60*mc.fScaledDensity,120*mc.fScaledDensity,120*mc.fScaledDensity, paint);
		paint.setColor(Color.argb(iBrushAlphaTmp,0,0,0));
		cPreview.drawCircle(60*mc.fScaledDensity, 60*mc.fScaledDensity, iBrushSizeTmp*mc.fScaledDensity/2, paint);
	}

	private void setColorButton() {
		// Sets the icon only in tint mode, using the same cases as ColorMatrixBrush: 1, 2, or any
		// other value.
		if(!bModeColor)
			switch(iColorBrush){
			case 1:
				butColor.setImageResource(R.drawable.ic_button_colorg);
				break;
			case 2:
				butColor.setImageResource(R.drawable.ic_button_colorb);
				break;
			default:
				butColor.setImageResource(R.drawable.ic_button_colorr);
				break;
			}
	}

	private void okApplyChanges(){
		// Switches back to cmMainBrush before applying, so the saved result never uses the
		// one-channel tint.
		if(!bModeColor){ 
			bModeColor = true;
            setModeColor();            
		}
		
		// Draws the result onto bmpImageOrig itself rather than a copy.
		Canvas cImage = new Canvas(mc.bmpImageOrig);
		
		cImage.drawBitmap(bmpImageEdited, 0, 0, null);

		setResult(RESULT_OK);
		finish();		
	}
	
	private void loadPreferences(){
		int iColorBrushOld = iColorBrush;
				
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// lpColor is stored as a string and defaults to "0", which takes the default case of
		// ColorMatrixBrush.
		iColorBrush = Integer.valueOf(prefs.getString("lpColor", "0"));
		setColorButton();
		if(prefs.getBoolean("cbpZoom", true))
			zcZoom.setVisibility(View.VISIBLE);
		else
			zcZoom.setVisibility(View.INVISIBLE);


		// The whole image is rebuilt only when it currently shows the tint and the tint channel
		// has changed.
		if(!bModeColor & (iColorBrushOld != iColorBrush))
			setModeColor();
	}

	
	private class LoadAsyncTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog dDialog;

		@Override
		protected Void doInBackground(Void... params) {

			Paint paint = new Paint();

			bmpImageMask = null;
			try{
				// Allocation failure sets bmpImageMask to null and cancels the load, which
				// onCancelled reports as an error.
				bmpImageEdited = Bitmap.createBitmap(bmpImage.getWidth(), bmpImage.getHeight(), Bitmap.Config.ARGB_8888);
		        bmpImageMask = Bitmap.createBitmap(bmpImage.getWidth(), bmpImage.getHeight(), Bitmap.Config.ALPHA_8);
	            bmpImageMask.eraseColor(Color.TRANSPARENT);
			}
			catch(OutOfMemoryError e) {
				bmpImageMask = null;
				cancel(true);
				finish();
				return null;
			}
			// The first result shows the whole source through cmMainImage, which matches an empty
			// mask.
			paint.setColorFilter(new ColorMatrixColorFilter(mc.cmMainImage));
			cImageMask = new Canvas(bmpImageMask);
			cImageEdited = new Canvas(bmpImageEdited);
			cImageEdited.drawBitmap(bmpImage, 0, 0, paint);

			InitImagePosition(ivImage.getWidth(), ivImage.getHeight(), bmpImage.getWidth(), bmpImage.getHeight());

			try {

				// Allocates up to five undo masks. iBackStep ends as the last valid index: 4 after
				// five, or k - 1 when allocation fails after k, so it is -1 when none could be
				// made and undo is then off.
				iBackStep = 0;
				while(iBackStep < 5) {
					alBitmapImageMask.add(Bitmap.createBitmap(bmpImage.getWidth(), bmpImage.getHeight(), Bitmap.Config.ALPHA_8));
					alCanvasImageMask.add(new Canvas(alBitmapImageMask.get(iBackStep)));
					iBackStep++;
				}
				iBackStep--;
			}
			catch(OutOfMemoryError e) {
				iBackStep--;
				return null;
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground; bmpImage must be set here because the
			// background work reads its size.
			bmpImage = mc.bmpImageOrig;
			
			if(bmpImage == null){
				Toast.makeText(getApplicationContext(), getString(R.string.toast_error), Toast.LENGTH_LONG).show();
				cancel(true);
				finish();
			}
						
			dDialog = new ProgressDialog(EditorEffectSD.this);
			dDialog.setMessage(getString(R.string.message_loading));
			dDialog.show();				
		}

		// A cancelled load never reaches onPostExecute: its dialog is dismissed here, and a failed
		// allocation, which has no toast yet, is reported.
		@Override
		protected void onCancelled() {
			dDialog.dismiss();
			if(bmpImage != null)
				Toast.makeText(getApplicationContext(), getString(R.string.toast_error), Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPostExecute(Void params) {	

			if (dDialog.isShowing()) {
				dDialog.dismiss();
			}
			if(dDialog!=null)
				dDialog = null;
			
			// Any missing bitmap means loading failed, and touch is then never enabled.
			if(bmpImage == null | bmpImageEdited == null | bmpImageMask == null){
				Toast.makeText(getApplicationContext(), getString(R.string.toast_error), Toast.LENGTH_LONG).show();
			}else{

				ivImage.setImageBitmap(bmpImageEdited);
				ivImage.setOnTouchListener(EditorEffectSD.this);

				// The unfiltered source is laid over the result and faded out over 1.5 seconds;
				// fill-after keeps it invisible once the fade ends.
				ivImageTop.setImageBitmap(bmpImage);

				Animation animation = new AlphaAnimation(1.0f, 0.0f);
				animation.setDuration(1500);
				animation.setFillAfter(true);
				ivImageTop.startAnimation(animation);

				EditorEffectSD.this.ChangeMatrix();

				mc.bmpImageOrig = bmpImage;
			}
		}
	}

	private class InvertMaskAsyncTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog dDialog;

		@Override
		protected Void doInBackground(Void... params) {
			// ALPHA_8 stores one byte per pixel, so the buffer holds rowBytes times height bytes.
			ByteBuffer buffer = ByteBuffer.allocate(bmpImageMask.getRowBytes() * bmpImageMask.getHeight());

			bmpImageMask.copyPixelsToBuffer(buffer);

			byte[] array = buffer.array();
		    for(int x= 0; x < array.length; x++) { 
		        // XOR with 0xFF turns alpha a into 255 - a, so 0 becomes 255 and 200 becomes 55;
		        // painted and unpainted areas swap.
		        array[x] = (byte) ( (array[x] ^ 0xFF) & 0xFF);  // invert the mask byte
		    } 

		    // copyPixelsToBuffer leaves the position at the end, so it is rewound before the bytes
		    // are read back.
		    buffer.rewind();
		    bmpImageMask.copyPixelsFromBuffer(buffer);

			// Rebuilds the result from the inverted mask before onPostExecute redraws the view.
			setModeColor();
			
			return null;
		}

		@Override
		protected void onPreExecute() {
						
			dDialog = new ProgressDialog(EditorEffectSD.this);
			dDialog.setMessage(getString(R.string.message_pleasewait));
			dDialog.show();				
		}

		@Override
		protected void onPostExecute(Void params) {	

			if (dDialog.isShowing()) {
				dDialog.dismiss();
			}
			if(dDialog!=null)
				dDialog = null;
			
			ivImage.invalidate();
		}
	}

	private View.OnClickListener oclButtonMove = new View.OnClickListener(){
		public void onClick(View v){ 
			// Toggles between moving and drawing; TouchActionDown and TouchActionMove read the
			// flag on the next touch.
			if(bModeMove) {
				bModeMove = false;
				butMove.setImageResource(R.drawable.ic_button_draw);
			}else{
				bModeMove = true;
				butMove.setImageResource(R.drawable.ic_button_move);
			}
        }
	}; 

 	private View.OnClickListener oclButtonColor = new View.OnClickListener(){
		public void onClick(View v){ 
			// Toggles between cmMainBrush and the one-channel tint, then rebuilds the whole result
			// to match.
			if(bModeColor){
				bModeColor = false;
                setColorButton();
			}else{
				bModeColor = true;
				butColor.setImageResource(R.drawable.ic_button_color);
			}

            setModeColor();			
			ivImage.invalidate();
        }
	}; 

 	private View.OnClickListener oclButtonPaint= new View.OnClickListener(){
		public void onClick(View v){ 
			// Toggles between painting and erasing; paintBrush picks its transfer mode from this
			// flag.
			if(bModePaint) {
				bModePaint = false;
				butPaint.setImageResource(R.drawable.ic_button_erase);
			}else{
				bModePaint = true;
				butPaint.setImageResource(R.drawable.ic_button_paint);
			}
        }
	}; 

 	private View.OnClickListener oclButtonBrush = new View.OnClickListener(){
		public void onClick(View v){ 
			showDialog(DIALOG_BRUSH);
        }
	}; 


 	private View.OnClickListener oclButtonBack = new View.OnClickListener(){
		public void onClick(View v){ 
			Paint paint = new Paint();
			
			// Nothing to restore when there are no undo slots or every snapshot is used up.
			if(iBackStep<0|iBackStepCounter<=0) return;
			iBackStepCounter--;
			
			// Restores the newest snapshot (slot 0) into the mask, then rotates the ring left so
			// that slot becomes the last and the next older snapshot moves to slot 0.
			Bitmap bmpTmp = alBitmapImageMask.get(0);
			Canvas cTmp = alCanvasImageMask.get(0);

			bmpImageMask.eraseColor(Color.TRANSPARENT);
			cImageMask.drawBitmap(alBitmapImageMask.get(0), 0, 0, paint);
			
			for(int i=0; i<iBackStep; i++){
				alBitmapImageMask.set(i, alBitmapImageMask.get(i+1));
				alCanvasImageMask.set(i, alCanvasImageMask.get(i+1));
			}
			alBitmapImageMask.set(iBackStep, bmpTmp);
			alCanvasImageMask.set(iBackStep, cTmp);
			
            // The mask changed everywhere, so the whole result is rebuilt.
            setModeColor();			
			ivImage.invalidate();
        }
	}; 

 	
	private View.OnClickListener oclButtonHelp = new View.OnClickListener(){
		public void onClick(View v){ 
			showDialog(DIALOG_HELP);
        }
	}; 

}
