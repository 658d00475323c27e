/*
 * Runs blur, pixelize and oil effects over the whole image while a dialog shows progress.
 * LoadAsyncTask allocates bufferImage with one int per pixel and the one-int counter bufferCount,
 * copies the bitmap in and calls MagicCanvas.Init, finishing the activity on failure. Choosing an
 * effect only sets up its seek bars and clears bButtonOk. butOkFalse then starts EffectAsyncTask,
 * which launches RunAsyncTask to run the effect and copy the buffer back into mc.bmpImageOrig,
 * while EffectAsyncTask itself polls bufferCount once a second for the percentage. bButtonOk thus
 * tracks whether the shown bitmap matches the current effect settings.
 */
package com.synonix.magiccanvas;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.IntBuffer;

/**
 * Pixel-effect editor: the image is copied into bufferImage and processed by static MagicCanvas
 * calls, with results copied back into mc.bmpImageOrig.
 */
public class EditorImageEffects extends ActivityEditorEffects
{

    /**
     * Each seek bar reads a block of MATRIX_COUNT = 4 ints from arraySeekBar: blur uses block 0,
     * pixelize block 1, and oil blocks 2 and 3, so the array needs at least 16 entries.
     * GALLERY_COUNT 4 matches positions 0 to 3 handled in viewGallery.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Установить число матриц в списке
    	MATRIX_COUNT=4;
    	GALLERY_COUNT=4;

    	
    	// Прочесть значения параметров
    	arrayName = super.getResources().getStringArray(R.array.listImageEffects);
    	arrayNameCaption = super.getResources().getStringArray(R.array.listImageEffectsCaption);
    	arraySeekBar = super.getResources().getIntArray(R.array.listImageEffectsSeekBar);
    	
        // Вызвать конструктор базового класса
        super.onCreate(savedInstanceState);
        
        // Buffers and effect state are prepared off the UI thread; other handlers use bufferImage,
        // so they rely on this load having finished.
        new LoadAsyncTask().execute();   
    }

    @Override
	protected void onDestroy()
	{
		// Перед закрытием освободить ресурсы
		super.onDestroy();
		// Releases the image state set up by MagicCanvas.Init.
		MagicCanvas.Destroy();
	}
    
    /**
     * Sets up the form for the chosen effect. bButtonOk is cleared because the effect has not yet
     * been run with these settings.
     */
    @Override
    public void selectEffect(int position)
    {
    	stateSB.iNumberEffect=position;
        bButtonOk=false;
        
        switch(position)
        {
        case 1: // ImageBlur
        	{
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
        
        case 2: // ImagePixelize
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
		    
        case 3: // ImageOil
        	{
	        	int ipos=MATRIX_COUNT*2;
	        	stateSB.sb1.scale=arraySeekBar[ipos+0];
	        	stateSB.sb1.defscale=arraySeekBar[ipos+1];
	        	stateSB.sb1.offsetscale=arraySeekBar[ipos+2];
	        	stateSB.sb1.coefscale=arraySeekBar[ipos+3];
	        	stateSB.sb1.caption=arrayNameCaption[0];
	        	
	        	// Oil's second bar takes block 3, arraySeekBar[12..15], and the second caption.
	        	ipos=MATRIX_COUNT*3;
	        	stateSB.sb2.scale=arraySeekBar[ipos+0];
	        	stateSB.sb2.defscale=arraySeekBar[ipos+1];
	        	stateSB.sb2.offsetscale=arraySeekBar[ipos+2];
	        	stateSB.sb2.coefscale=arraySeekBar[ipos+3];
	        	stateSB.sb2.caption=arrayNameCaption[1];
	        	
	        	stateSB.title=arrayName[stateSB.iNumberEffect];
	        	stateSB.iElementsOnForm=2;
        	}
        	break;
        	
        // Position 0 or any unknown position has nothing to run: MagicCanvas.DrawOriginal fills
        // the buffer, which is shown at once, so bButtonOk is set.
        default:
        	stateSB.title=arrayName[0];
        	stateSB.iElementsOnForm=0;
        	stateSB.iNumberEffect=0;
        	bButtonOk=true;
        	MagicCanvas.DrawOriginal(bufferImage.array());
        	// Bitmap copyPixelsToBuffer and copyPixelsFromBuffer advance the buffer position, so
        	// the buffer is rewound to 0 before each copy back; a buffer left at its end would not
        	// hold enough remaining pixels and the copy would fail.
        	bufferImage.rewind();
        	mc.bmpImageOrig.copyPixelsFromBuffer(bufferImage);
        }
    }

    /**
     * Confirms the effect through MagicCanvas.Apply on the buffer. No copy to the bitmap is made
     * here.
     */
    @Override
    public void butOkTrue()
    {
    	MagicCanvas.Apply(bufferImage.array());
    }
    
    /**
     * Casts both seek-bar values to int, dropping any fractional part, and passes them with the
     * effect number to EffectAsyncTask.
     */
    @Override
    public void butOkFalse()
    {
        bButtonOk=true;
        
	    // Ok pressed before the effect was applied: run the effect with the current
	    // seek-bar values; Ok becomes a confirm afterwards.
	    new EffectAsyncTask(stateSB.iNumberEffect,(int)convertDataSeekBar1(),(int)convertDataSeekBar2()).execute();
    }

    /**
     * Fills the buffer through MagicCanvas.Draw and copies it into the bitmap, replacing what the
     * last run wrote there.
     */
    @Override
    public void butCancel() 
    {
    	MagicCanvas.Draw(bufferImage.array());
    	bufferImage.rewind();
    	mc.bmpImageOrig.copyPixelsFromBuffer(bufferImage);
    }

    /**
     * Only reports RESULT_OK; no pixel work is done here.
     */
    @Override
    public void changeOk()
    {
    	super.setResult(RESULT_OK);
    	finish();
    }


    @Override
    public void changeCancel()
    {
    	// Leaving without confirming resets the MagicCanvas image, so bmpImageOrig is restored before
    	// the activity finishes.
    	MagicCanvas.Reset(bufferImage.array());
    	bufferImage.rewind();
    	mc.bmpImageOrig.copyPixelsFromBuffer(bufferImage);
    	finish();
    }

    /**
     * The first user move of a slider after a run clears bButtonOk and reapplies the same form
     * layout. Later moves do nothing here until bButtonOk is set again.
     */
    @Override
    public void changeSeekBarUser()
    {
        if(bButtonOk)
        {
            bButtonOk=false;
        	selectElementsOnForm(stateSB.iElementsOnForm);
        }
    }

    /**
     * Builds one gallery item from a fixed icon per position (1 blur, 2 pixelize, 3 oil, anything
     * else the generic icon). It decodes the resource on every call and reuses a recycled view's
     * holder when there is one.
     */
    @Override
    public View viewGallery(Context context, int position, View convertView, ViewGroup parent, int itemBackground, ImageAdapter.ViewHolder newholder)
    {
    	Bitmap bmpMain;
    	
		View v = convertView;
		ImageAdapter.ViewHolder holder;
		
		switch(position)
		{
		case 1:
			bmpMain = BitmapFactory.decodeResource(getResources(), R.drawable.ic_effect_blur);
			break;
		case 2:
			bmpMain = BitmapFactory.decodeResource(getResources(), R.drawable.ic_effect_pixalize);
			break;
		case 3:
			bmpMain = BitmapFactory.decodeResource(getResources(), R.drawable.ic_effect_oil);
			break;
		default:
			bmpMain = BitmapFactory.decodeResource(getResources(), R.drawable.ic_effect);
		}
    	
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
     	
	    // If the icon cannot be decoded, the view is returned without a size, picture or title.
	    if(bmpMain!=null)
	    {
			// Найти размер элемента галереи по размеру экрана
	    	int newx = ((WindowManager)super.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	    	int newy = ((WindowManager)super.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
	    	
	    	// The item side is a third of the screen height in landscape and a quarter in
	    	// portrait.
	    	if(newx>newy)
	    		v.setLayoutParams(new Gallery.LayoutParams((int)(newy/3f), (int)(newy/3f)));
	    	else
	    		v.setLayoutParams(new Gallery.LayoutParams((int)(newy/4f), (int)(newy/4f)));
	    	
	        holder.image.setImageBitmap(bmpMain);
	        holder.image.setBackgroundResource(itemBackground);
	    	holder.title.setText(arrayName[position]);
	    	holder.title.setTextColor(Color.WHITE);
	    }
    	
		return v;
    }
    
	/**
	 * Prepares the buffers and MagicCanvas state behind a loading dialog.
	 */
	private class LoadAsyncTask extends AsyncTask<Void,Integer,Void>
	{
		private ProgressDialog pdDialog;
		
		@Override
		protected Void doInBackground(Void... params)
		{
			// On OutOfMemoryError the task cancels itself, finishes the activity and returns
			// before Init is ever called.
			try
			{
				// Создать буфер
				bufferImage = IntBuffer.allocate(mc.bmpImageOrig.getWidth() * mc.bmpImageOrig.getHeight());
				
				// Создать счетчик
				bufferCount = IntBuffer.allocate(1);
			}
			catch (OutOfMemoryError e)
			{
				this.cancel(true);
				finish();
				return null;
			}
		    // Leaves bufferImage's position at its end, which is why every later copy back rewinds
		    // first.
		    mc.bmpImageOrig.copyPixelsToBuffer(bufferImage);
		    // Any nonzero return from Init counts as failure and closes the editor the same way.
		    if(MagicCanvas.Init(bufferImage.array(),mc.bmpImageOrig.getWidth(),mc.bmpImageOrig.getHeight()) != 0) // ошибка инициализации
			{
				this.cancel(true);
				finish();
			}
		    
			return null;
		}

	    protected void onPreExecute()
	    {
	        pdDialog = new ProgressDialog(EditorImageEffects.this);
	        pdDialog.setMessage(getString(R.string.message_loading));
	        pdDialog.show();
	    }

	    // A cancelled load never reaches onPostExecute, so its dialog is dismissed here.
	    protected void onCancelled()
	    {
	        pdDialog.dismiss();
	    }
		
		
	    protected void onPostExecute(Void params)
	    {

		    if(pdDialog.isShowing())
		    {
		        pdDialog.dismiss();
		    }
		    
		    if(pdDialog!=null)
		    {
		    	pdDialog=null;
		    }  
	    }
	}
    
	/**
	 * Shows the progress dialog and polls the counter while RunAsyncTask does the work.
	 */
	private class EffectAsyncTask extends AsyncTask<Void,Integer,Void>
	{
	    /**
	     * Declared volatile because RunAsyncTask.onPostExecute sets it on the UI thread while this
	     * task's loop reads it on a worker thread.
	     */
	    private volatile boolean stopRun=false;
	    private ProgressDialog pdDialog;
	    
	    private int iEffect;
	    private int iParam1;
	    private int iParam2;
	    
		public EffectAsyncTask(int effect,int param1,int param2)
		{
		    iEffect=effect;
		    iParam1=param1;
		    iParam2=param2;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
		    int i=0;
		    
			// Checks once a second and publishes only when bufferCount[0], the counter handed to
			// the effect call, has changed. The dialog therefore updates at most once a second,
			// and the loop ends within about a second of stopRun being set.
			while(!stopRun)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					
				}
							        
		        if(i!=bufferCount.get(0))
		        {
		        	i=bufferCount.get(0);
				    publishProgress(i);
		        }

		    }
			return null;
		}
		
	    protected void onProgressUpdate(Integer... progress)
	    {
	        super.onProgressUpdate(progress);
	        // Shows the dialog_progress text, a space and the percentage; for example, a counter
	        // of 42 gives "42%".
	        pdDialog.setMessage(new StringBuilder(getString(R.string.dialog_progress)).append(" ").append(Integer.toString(progress[0])).append("%").toString());
	    }
		
		
	    /**
	     * RunAsyncTask is started on THREAD_POOL_EXECUTOR because plain execute() would queue it
	     * on the serial executor behind this task, whose loop waits for RunAsyncTask to set
	     * stopRun and would never end.
	     */
	    protected void onPreExecute()
	    {
	        pdDialog = new ProgressDialog(EditorImageEffects.this);
	        pdDialog.setMessage(new StringBuilder(getString(R.string.dialog_progress)).append(" 0%").toString());
	        // Not cancelable: the effect call cannot be stopped, and its result is written
	        // straight into the shared bitmap.
	        pdDialog.setCancelable(false);
	        pdDialog.show();
	        
	        // Запустить асинхронную задачу изменения эффекта
	        new RunAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,iEffect,iParam1,iParam2);
	    }
		
		
	    protected void onPostExecute(Void params)
	    {

		    if(pdDialog.isShowing())
		    {
		        pdDialog.dismiss();
		    }
		    
		    if(pdDialog!=null)
		    {
		    	pdDialog=null;
		    }  
	    }
	    
	    /**
	     * Runs the chosen effect given in params[0], with params[1] and params[2] as its seek-bar
	     * values, then copies the buffer into mc.bmpImageOrig from the worker thread.
	     */
	    private class RunAsyncTask extends AsyncTask<Integer,Void,Void>
	    {
		    @Override
		    protected void onPreExecute()
		    {

			}
			@Override
		    protected Void doInBackground(Integer... params)
		    {
			    switch(params[0])
			    {
			    case 1: // ImageBlur
			    	MagicCanvas.DrawBlur(bufferImage.array(),bufferCount.array(),params[1]);
			    	break;
			    	
			    case 2: // ImagePixelize
			    	MagicCanvas.DrawPixelize(bufferImage.array(),bufferCount.array(),params[1]);
				    break;
				    
			    case 3: // ImageOil
			    	MagicCanvas.DrawOil(bufferImage.array(),bufferCount.array(),params[1],params[2]);	        	
			    	break;

				default:
					// Any other effect number resets the buffer through MagicCanvas.Reset instead.
					MagicCanvas.Reset(bufferImage.array());
			    }
			    
			    bufferImage.rewind();
	    		mc.bmpImageOrig.copyPixelsFromBuffer(bufferImage);
		    	return null;
		    }

		    @Override
		    protected void onPostExecute(Void params)
		    {
		    	// Убрать диалог

		    	pdDialog.setMessage(new StringBuilder(getString(R.string.dialog_progress)).append(" 100%").toString());
			    // The dialog is dismissed here and again in EffectAsyncTask.onPostExecute; the
			    // isShowing checks keep the later call from dismissing it twice.
			    if(pdDialog.isShowing())
			    {
			        pdDialog.dismiss();
			    }
		    	
		        // Ends the polling loop in EffectAsyncTask, which then runs its own onPostExecute.
		        stopRun=true;
		        
		    	// Puts the processed bitmap into ivBitmap so the view shows the result.
		    	ivBitmap.setImageBitmap(mc.bmpImageOrig);	        
		    }
	    }
	}    
}
