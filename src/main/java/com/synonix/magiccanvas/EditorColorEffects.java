/*
 * Previews colour-matrix effects on ivBitmap and, on confirmation, stores the result in a place
 * chosen by the "Mode" extra. cmMain holds the accepted matrix and cmTmp holds cmMain multiplied
 * by the effect being previewed. selectEffect and changeSeekBar1 rebuild cmTmp, butOkTrue copies
 * it into cmMain, and butCancel shows cmMain again. changeOk hands cmMain to mc.cmMainImage or
 * mc.cmMainBrush, or bakes it into the pixels of mc.bmpImageOrig, then finishes with RESULT_OK.
 * Gallery thumbnails show each effect stacked on cmMain, so they are rebuilt whenever cmMain
 * changes.
 */
package com.synonix.magiccanvas;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

public class EditorColorEffects extends ActivityEditorEffects
{
    /**
     * Accepted matrix. It starts as identity, or in modes 1 and 2 as a copy of the stored image or
     * brush matrix.
     */
    private ColorMatrix cmMain;
    /**
     * Preview matrix: cmMain concatenated with the effect under edit, rebuilt on each effect
     * choice or seek-bar move.
     */
    private ColorMatrix cmTmp;

    // Переменная, указывающая режим редактора
    // 0 - Установить фильтр на конечное изображение imageSegment
    // 1 - Установить фильтр на основное изображение imageMain
    // 2 - Установить фильтр на кисть brushMain
    private int iMode = 0;

    /**
     * The resource arrays and counts are assigned before super.onCreate, so any use of them during
     * the base setup already sees these values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Установить число матриц в списке
    	MATRIX_COUNT=4;
    	GALLERY_COUNT=10;
    	
    	// Прочесть значения параметров
    	arrayName = super.getResources().getStringArray(R.array.listColorEffects);
    	arrayNameCaption = super.getResources().getStringArray(R.array.listColorEffectsCaption);
    	arraySeekBar = super.getResources().getIntArray(R.array.listColorEffectsSeekBar);
    	
        // Вызвать конструктор базового класса
        super.onCreate(savedInstanceState);
        
        cmMain = new ColorMatrix();
        cmTmp = new ColorMatrix();
        
        // A missing "Mode" extra reads as 0, and any value other than 1 or 2 falls to the default
        // branch.
        iMode = super.getIntent().getExtras().getInt("Mode",0);
        switch(iMode)
        {
        case 1: // Установить фильтр на основное изображение imageMain
        	// ColorMatrix.set copies the values, so the stored matrix stays unchanged until
        	// changeOk writes cmMain back.
        	cmMain.set(mc.cmMainImage);
        	ivBitmap.setColorFilter(new ColorMatrixColorFilter(cmMain));
        	break;
        case 2: // Установить фильтр на кисть brushMain
        	cmMain.set(mc.cmMainBrush);
        	ivBitmap.setColorFilter(new ColorMatrixColorFilter(cmMain));
        	break;
        default: // Установить фильтр на конечное изображение imageSegment
        	ivBitmap.setColorFilter(new ColorMatrixColorFilter(cmMain));
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	// Вызвать базовый метод
       super.onConfigurationChanged(newConfig);
       
       // Восстановить фильтр
       // The preview while a form is open, else the accepted matrix.
       ivBitmap.setColorFilter(new ColorMatrixColorFilter(stateSB.iElementsOnForm == -1 ? cmMain : cmTmp));
    }

    /**
     * Fills stateSB for the chosen effect: its title, its number of seek bars (0 or 1) and, for
     * adjustable effects, the bar's scale, default, offset and coefficient from that effect's
     * block in arraySeekBar. It then shows the preview built from cmMain and the effect at the
     * bar's current value.
     */
    @Override
    public void selectEffect(int position)
    {
    	stateSB.iNumberEffect=position;
        switch(position)
        {
        case MagicCanvas.CM_GRAYSCALE:
        	stateSB.title=arrayName[stateSB.iNumberEffect];
        	stateSB.iElementsOnForm=0;
        	break;
        
        case MagicCanvas.CM_BW:
        	{
	        	// Each effect with a seek bar reads its own block of four values; block 0 here, so
	        	// with MATRIX_COUNT 4 black & white uses arraySeekBar[0..3] and hue (block 4) uses
	        	// [16..19].
	        	int ipos=MATRIX_COUNT*0;
	        	stateSB.sb1.scale=arraySeekBar[ipos+0];
	        	stateSB.sb1.defscale=arraySeekBar[ipos+1];
	        	stateSB.sb1.offsetscale=arraySeekBar[ipos+2];
	        	stateSB.sb1.coefscale=arraySeekBar[ipos+3];
	        	stateSB.sb1.caption=arrayNameCaption[0];
	        	
	        	stateSB.title=arrayName[stateSB.iNumberEffect];
	        	stateSB.iElementsOnForm=1;
        	}
        	break;
        
        case MagicCanvas.CM_NEGATIVE:
        	stateSB.title=arrayName[stateSB.iNumberEffect];
        	stateSB.iElementsOnForm=0;
        	break;
        
        case MagicCanvas.CM_SEPIA:
        	stateSB.title=arrayName[stateSB.iNumberEffect];
        	stateSB.iElementsOnForm=0;
        	break;
        
        case MagicCanvas.CM_POLAROID:
        	stateSB.title=arrayName[stateSB.iNumberEffect];
        	stateSB.iElementsOnForm=0;
        	break;
        
        case MagicCanvas.CM_CONTRAST:
        	{
	        	int ipos=MATRIX_COUNT*1;
	        	stateSB.sb1.scale=arraySeekBar[ipos+0];
	        	stateSB.sb1.defscale=arraySeekBar[ipos+1];
	        	stateSB.sb1.offsetscale=arraySeekBar[ipos+2];
	        	stateSB.sb1.coefscale=arraySeekBar[ipos+3];
	        	stateSB.sb1.caption=arrayNameCaption[0];
	        	
	        	stateSB.title=arrayName[stateSB.iNumberEffect];
	        	stateSB.iElementsOnForm=1;
        	}
        	break;
        
        case MagicCanvas.CM_BRIGHTNESS:
        	{
	        	int ipos=MATRIX_COUNT*2;
	        	stateSB.sb1.scale=arraySeekBar[ipos+0];
	        	stateSB.sb1.defscale=arraySeekBar[ipos+1];
	        	stateSB.sb1.offsetscale=arraySeekBar[ipos+2];
	        	stateSB.sb1.coefscale=arraySeekBar[ipos+3];
	        	stateSB.sb1.caption=arrayNameCaption[0];
	        	
	        	stateSB.title=arrayName[stateSB.iNumberEffect];
	        	stateSB.iElementsOnForm=1;
        	}
        	break;
        
        case MagicCanvas.CM_SATURATION:
        	{
	        	int ipos=MATRIX_COUNT*3;
	        	stateSB.sb1.scale=arraySeekBar[ipos+0];
	        	stateSB.sb1.defscale=arraySeekBar[ipos+1];
	        	stateSB.sb1.offsetscale=arraySeekBar[ipos+2];
	        	stateSB.sb1.coefscale=arraySeekBar[ipos+3];
	        	stateSB.sb1.caption=arrayNameCaption[0];
	        	
	        	stateSB.title=arrayName[stateSB.iNumberEffect];
	        	stateSB.iElementsOnForm=1;
        	}
        	break;
       
        case MagicCanvas.CM_HUE:
        	{
	        	int ipos=MATRIX_COUNT*4;
	        	stateSB.sb1.scale=arraySeekBar[ipos+0];
	        	stateSB.sb1.defscale=arraySeekBar[ipos+1];
	        	stateSB.sb1.offsetscale=arraySeekBar[ipos+2];
	        	stateSB.sb1.coefscale=arraySeekBar[ipos+3];
	        	stateSB.sb1.caption=arrayNameCaption[0];
	        	
	        	stateSB.title=arrayName[stateSB.iNumberEffect];
	        	stateSB.iElementsOnForm=1;
        	}
        	break;
        	
        // Position 0 or any unknown position leaves cmTmp as identity, so the preview is drawn
        // with no matrix at all and the state falls back to entry 0.
        default:
        	cmTmp.reset();
        	stateSB.title=arrayName[0];
        	stateSB.iElementsOnForm=0;
        	stateSB.iNumberEffect=0;
        }
        
        // Skipped for effect 0, whose cmTmp was just reset.
        if(stateSB.iNumberEffect!=0)
        {
	        // setConcat stores the product cmMain × effect matrix in cmTmp, so the preview stacks
	        // the new effect onto what was already accepted.
	        cmTmp.setConcat(cmMain,mc.getColorMatrix(stateSB.iNumberEffect,this.convertDataSeekBar1()));
        }
        
        ivBitmap.setColorFilter(new ColorMatrixColorFilter(cmTmp));
    }

    /**
     * Commits the preview. notifyDataSetChanged makes the gallery rebuild its thumbnails, which
     * viewGallery derives from cmMain.
     */
    @Override
    public void butOkTrue()
    {
    	cmMain.set(cmTmp);
    	ivBitmap.setColorFilter(new ColorMatrixColorFilter(cmMain));    	
   	 	((BaseAdapter)gGallery.getAdapter()).notifyDataSetChanged();
    }
        

    /**
     * Drops the preview by showing cmMain again. cmTmp keeps its value until the next selectEffect
     * or seek-bar change rebuilds it.
     */
    @Override
    public void butCancel() 
    {
    	ivBitmap.setColorFilter(new ColorMatrixColorFilter(cmMain));
    }

    /**
     * Writes the result according to iMode and then finishes with RESULT_OK. changeCancel finishes
     * without touching mc, so a cancelled session leaves the stored matrices and pixels as they
     * were.
     */
    @Override
    public void changeOk()
    {
        switch(iMode)
        {
        case 1: // Установить фильтр на основное изображение imageMain
        	mc.cmMainImage.set(cmMain);
        	break;
        case 2: // Установить фильтр на кисть brushMain
        	mc.cmMainBrush.set(cmMain);
        	break;
        default: // Установить фильтр на конечное изображение imageSegment
        	// Drawing bmpImageOrig onto a canvas over itself with the filter rewrites its pixels
        	// through cmMain. The Canvas constructor requires a mutable bitmap and throws
        	// otherwise.
        	Canvas cImage=new Canvas(mc.bmpImageOrig);
		    Paint paint = new Paint();
		    paint.setColorFilter(new ColorMatrixColorFilter(cmMain));
		    cImage.drawBitmap(mc.bmpImageOrig,0,0,paint);
        }
        
        super.setResult(RESULT_OK);
    	finish();
    }

    @Override
    public void changeCancel()
    {
    	finish();
    }

    @Override
    public void changeSeekBar1()
    {
    	// Runs on each seek-bar move and recomputes cmTmp from the unchanged cmMain and the new
    	// bar value, so successive moves never accumulate.
    	cmTmp.setConcat(cmMain,mc.getColorMatrix(stateSB.iNumberEffect,this.convertDataSeekBar1()));
        ivBitmap.setColorFilter(new ColorMatrixColorFilter(cmTmp));
    }

    /**
     * Builds the gallery item for one effect position. It reuses convertView and its tagged holder
     * when the gallery recycles a view; newholder is taken only when a new view is inflated.
     */
    @Override
    public View viewGallery(Context context, int position, View convertView, ViewGroup parent, int itemBackground, ImageAdapter.ViewHolder newholder)
    {
    	Bitmap bmpMain;
    	Paint paint = new Paint();
	    
    	ImageAdapter.ViewHolder holder;
		View v = convertView;
		int iColorMatrix = position;
    	
	    if (v == null)
	    {
	        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = vi.inflate(R.layout.galleryview, null);
	        
	        holder=newholder;
	        holder.image=(ImageView)v.findViewById(R.id.ivImage);
	        holder.title=(TextView)v.findViewById(R.id.tvText);
	        v.setTag(holder);
	    }
	    else
	    {
	    	holder=(ImageAdapter.ViewHolder)v.getTag();
	    }
     	
	    ColorMatrix cm = new ColorMatrix();
	    // The one-argument getColorMatrix supplies the effect's matrix for the thumbnail, stacked
	    // on cmMain like the preview.
	    cm.setConcat(cmMain,mc.getColorMatrix(iColorMatrix));
	    paint.setColorFilter(new ColorMatrixColorFilter(cm));
	    
	    // With no image loaded, the view is returned without a thumbnail, title or layout size.
	    if(mc.bmpImageOrig!=null)
	    {
	    	float x,y,k;
	    	
	    	// Найти большую сторону изображения
	    	if(mc.bmpImageOrig.getWidth() > mc.bmpImageOrig.getHeight())
	    	{
	    		x = mc.bmpImageOrig.getWidth();
	    		y = mc.bmpImageOrig.getHeight();
	    	}
	    	else
	    	{
	    		y = mc.bmpImageOrig.getWidth();
	    		x = mc.bmpImageOrig.getHeight();
	    	}
	    	
	    	// Найти размер элемента галереи по размеру экрана
	    	int newx = ((WindowManager)super.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	    	int newy = ((WindowManager)super.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
	    	
	    	// The item side is a third of the screen height in landscape and a quarter in
	    	// portrait; for a 1280×720 landscape screen that is 240 px.
	    	if(newx>newy)
	    		v.setLayoutParams(new Gallery.LayoutParams((int)(newy/3f), (int)(newy/3f)));
	    	else
	    		v.setLayoutParams(new Gallery.LayoutParams((int)(newy/4f), (int)(newy/4f)));
	    	
	    	// k is the longer side divided by a quarter of the screen height (integer division).
	    	// For a 2000×1500 image on a 1280-px-high portrait screen, k = 2000/320 = 6.25 and the
	    	// thumbnail is 320×240.
	    	k=(x/(newy/4));
	    	x = mc.bmpImageOrig.getWidth()/k;
	    	y = mc.bmpImageOrig.getHeight()/k;
	    	
	    	try
	    	{
	    		bmpMain = Bitmap.createScaledBitmap(mc.bmpImageOrig,(int)x, (int)y, true);
	    		Canvas canvas = new Canvas(bmpMain);
		    	// Position 0 shows the unfiltered image; other positions redraw the scaled bitmap
		    	// onto itself through the effect filter.
		    	if(iColorMatrix>0)
		    		canvas.drawBitmap(bmpMain, 0, 0, paint);
		    	
		        holder.image.setImageBitmap(bmpMain);
		        holder.image.setBackgroundResource(itemBackground);
		    	holder.title.setText(arrayName[iColorMatrix]);
		    	holder.title.setTextColor(Color.WHITE);
	    	}
	    	catch (OutOfMemoryError e)
	    	{
	    		// A recycled view drops the previous item's thumbnail and takes this item's title.
	    		holder.image.setImageBitmap(null);
	    		holder.title.setText(arrayName[iColorMatrix]);
	    	}
	    }
    	
		return v;
    }
    
}
