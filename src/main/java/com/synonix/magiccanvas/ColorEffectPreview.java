/*
 * Previews one color effect on the original image, choosing it by the index passed in the
 * "ColorMatrix" extra and layering it on top of the shared matrix mc.cmTmp. Only the ImageView's
 * color filter changes; the bitmap itself is never touched. For effects with a strength slider,
 * each move becomes a float scale, and at most one SeekBarAsyncTask at a time rebuilds the matrix
 * off the UI thread. OK folds the chosen effect and scale into the shared state through
 * concatColorMatrix and returns RESULT_OK, while Cancel returns RESULT_CANCELED and changes
 * nothing.
 */
package com.synonix.magiccanvas;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorEffectPreview extends Activity {
	private MagicCanvas mc;
	private Bitmap bmpImage;
	private ImageView ivImage;
	private Button butOk, butCancel;
	private TextView tvTitle;
	private int iColorMatrix;
	private String[] nameCM;
	private SeekBar sbSeekBar;
	private LinearLayout llSeekBar;
	private float fScaleSeekBar;
	private AsyncTask<?, ?, ?> atSeekBar;
	private MagicCanvas.CMtype cmt;
	private ColorMatrix cmSeekBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mc = ((MagicCanvas)getApplication());
        bmpImage = mc.bmpImageOrig;
        Bundle extras = getIntent().getExtras(); 
        iColorMatrix = extras.getInt("ColorMatrix");

        setContentView(R.layout.coloreffectpreview);
		ivImage = (ImageView) findViewById(R.id.ivImage);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		butOk = (Button) findViewById(R.id.butOk);
		butCancel = (Button) findViewById(R.id.butCancel);
		sbSeekBar = (SeekBar) findViewById(R.id.sbSeekBar);
		llSeekBar = (LinearLayout) findViewById(R.id.llSeekBar);

		nameCM = getResources().getStringArray(R.array.listColorMatrix);
		cmt = mc.new CMtype(iColorMatrix);

		butOk.setOnClickListener(oclButtonOk);
		butCancel.setOnClickListener(oclButtonCancel);

		ColorMatrix cm = new ColorMatrix();
		tvTitle.setText(nameCM[iColorMatrix]);
		if (cmt.scroll) {
   			sbSeekBar.setMax(cmt.scale);
   			sbSeekBar.setProgress(cmt.defaultscale);
   			sbSeekBar.setOnSeekBarChangeListener(osbclSeekBar);

   			llSeekBar.setVisibility(View.VISIBLE);
   			// Maps slider progress to the effect scale as (progress - offsetscale) / coeffscale;
   			// for example, with offsetscale 100 and coeffscale 100, progress 150 gives 0.5 and
   			// progress 0 gives -1.
   			fScaleSeekBar = (float)(cmt.defaultscale - cmt.offsetscale) / cmt.coeffscale;
   			cm.setConcat(mc.cmTmp, mc.getColorMatrix(iColorMatrix, fScaleSeekBar));
		} else {
	        // For index 0 without a slider, cm stays the identity matrix.
	        if (iColorMatrix > 0) cm.setConcat(mc.cmTmp, mc.getColorMatrix(iColorMatrix));
		};
        ivImage.setColorFilter(new ColorMatrixColorFilter(cm));
        ivImage.setImageBitmap(bmpImage);
        // Every background task writes into this one matrix; the atSeekBar guard keeps two tasks
        // from writing it at the same time.
        cmSeekBar = new ColorMatrix();
    }

    private View.OnClickListener oclButtonOk = new View.OnClickListener() {
    	public void onClick(View v) {
    		// For effects without a slider, fScaleSeekBar was never assigned, so 0 is passed.
    		mc.concatColorMatrix(iColorMatrix, fScaleSeekBar);
    		setResult(RESULT_OK);
    		finish();	
		}
	};

    private View.OnClickListener oclButtonCancel = new View.OnClickListener() {
    	public void onClick(View v) {
    		setResult(RESULT_CANCELED);
    		finish();	
		}
	};

    private SeekBar.OnSeekBarChangeListener osbclSeekBar = new SeekBar.OnSeekBarChangeListener (){

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

    		// The latest value is stored before the guard, so a task already running can see that
    		// it changed.
    		fScaleSeekBar = (float)(progress - cmt.offsetscale) / cmt.coeffscale;

			// a running task picks up the latest value when it finishes
			if (atSeekBar != null) return;

    		atSeekBar = new SeekBarAsyncTask().execute();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
	};

    private class SeekBarAsyncTask extends AsyncTask<Void, Void, Void> {
    	
    	/**
    	 * Snapshot of the scale taken on the UI thread in onPreExecute, so doInBackground works
    	 * with a value that cannot change under it.
    	 */
    	private float fScaleSeekBarOld;

		protected Void doInBackground(Void... params) {
	        cmSeekBar.setConcat(mc.cmTmp, mc.getColorMatrix(iColorMatrix, fScaleSeekBarOld));
			return null;
		}
		
		protected void onPreExecute() {
    		fScaleSeekBarOld = fScaleSeekBar;
		}
		
		protected void onPostExecute(Void m) {
			ivImage.setColorFilter(new ColorMatrixColorFilter(cmSeekBar));
            // Cleared before the check below so that a follow-up task is allowed to start.
            atSeekBar = null;

			// If the slider moved while this task ran, it starts another task with the newer
			// value; otherwise it only redraws.
			if (fScaleSeekBarOld != fScaleSeekBar && 
	    		atSeekBar == null)
	    		atSeekBar = new SeekBarAsyncTask().execute();
			else
				ivImage.invalidate();
		}
	};
}
