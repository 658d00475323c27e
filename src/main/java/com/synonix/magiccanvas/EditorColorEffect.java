/*
 * Shows the image with the accumulated color matrix mc.cmTmp and a gallery of thumbnails, each
 * previewing one more effect on top of it. Tapping a thumbnail opens ColorEffectPreview; on
 * RESULT_OK the main view is refilled from cmTmp, bChanged is set, and the thumbnails are rebuilt
 * against the new base. The "Mode" extra decides how okApplyChanges applies the result: 0 bakes
 * cmTmp into the pixels of mc.bmpImageOrig, 1 copies it into mc.cmMainImage, and 2 copies it into
 * mc.cmMainBrush. In nonzero modes the options menu is hidden, and taps on the main layout show or
 * hide the button panel through ViewAnimation.
 */
package com.synonix.magiccanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EditorColorEffect extends Activity {
	private MagicCanvas mc;
	private ImageView viewBitmap;
	private Gallery gallery;
	private RelativeLayout rlMain;
	private LinearLayout llPanel;
	private Button butOk, butCancel;
	private String[] nameCM;
	private int iMode = 0;
	private ViewAnimation va;
	
	private static final int MENU_APPLY = Menu.FIRST;
    private static final int MENU_CANCEL = MENU_APPLY + 1;
	
    public ColorMatrix cmMain = new ColorMatrix();
    private boolean bChanged = false;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mc = ((MagicCanvas)getApplication());
        Bundle extras = getIntent().getExtras(); 
        // A missing "Mode" extra falls back to 0, the mode that bakes the matrix into the bitmap.
        iMode = extras.getInt("Mode", 0);    

		setContentView(R.layout.editorcoloreffect);
		viewBitmap = (ImageView) findViewById(R.id.ivImage);
		gallery = (Gallery) findViewById(R.id.gEffect);
		butOk = (Button) findViewById(R.id.butOk);
		butCancel = (Button) findViewById(R.id.butCancel);
		rlMain = (RelativeLayout) findViewById(R.id.rlMain);
		llPanel = (LinearLayout) findViewById(R.id.llPanel);

		nameCM = getResources().getStringArray(R.array.listColorMatrix);

		viewBitmap.setImageBitmap(mc.bmpImageOrig);
		paintImage();
		
		gallery.setAdapter(new ImageAdapter(this));
		gallery.setOnItemClickListener(oiclClickGallery);
		
		butOk.setOnClickListener(oclButtonOk);
		butCancel.setOnClickListener(oclButtonCancel);
		
		// In mode 0 no tap listener is installed, so the panel stays hidden for the whole session.
		if (iMode == 0) {
			llPanel.setVisibility(View.INVISIBLE);
		} else {
			va = new ViewAnimation(llPanel);
			// The ViewAnimation callback always shows or hides the panel and the OK button
			// together.
			va.setOnRunListener(orlRun);	
			rlMain.setOnClickListener(oclClick);	
		}
 	}

    private AdapterView.OnItemClickListener oiclClickGallery = new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	Intent i = new Intent();
        	i.setClass(EditorColorEffect.this, ColorEffectPreview.class);
        	// The gallery position doubles as the effect index, which matches the order of the
        	// R.array.listColorMatrix names.
        	i.putExtra("ColorMatrix", position);
        	startActivityForResult(i, 0);
        }
    };
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
        	paintImage();
    		bChanged = true;
    		((BaseAdapter)gallery.getAdapter()).notifyDataSetChanged();
    	}
    }
    
    private ViewAnimation.OnRunListener orlRun = new ViewAnimation.OnRunListener() {
		@Override
		public void onRun(boolean show) {
			if (show) {
				llPanel.setVisibility(View.VISIBLE);
				butOk.setVisibility(View.VISIBLE);
			} else {
				llPanel.setVisibility(View.INVISIBLE);
				butOk.setVisibility(View.INVISIBLE);
			};
		}
	};

    private View.OnClickListener oclButtonOk = new View.OnClickListener() {
    	public void onClick(View v) {
    		okApplyChanges();
		}
	};

    private View.OnClickListener oclButtonCancel = new View.OnClickListener() {
    	public void onClick(View v) {
    		finish();
		}
	};

    private View.OnClickListener oclClick = new View.OnClickListener() {
	    	public void onClick(View v) {
	    		va.runShow();
    		}
	};

	@Override
	public void onBackPressed() {
		// With no accepted change, back closes at once and no result is set.
		if (bChanged) showSaveSessionMessage(); 
		else finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
        menu.add(0, MENU_APPLY, 0, getString(R.string.menu_apply)).setIcon(R.drawable.ic_menu_apply);
        menu.add(0, MENU_CANCEL, 0, getString(R.string.menu_cancel)).setIcon(R.drawable.ic_menu_cancel);
        // Hides both items in group 0 in nonzero modes, leaving the panel buttons as the only way
        // to apply or cancel.
        if (iMode != 0) menu.setGroupVisible(0, false);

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
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * OK applies and finishes, No finishes without applying, and the third button only closes the
	 * dialog, so the user stays in the editor.
	 */
	private void showSaveSessionMessage() {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	alertDialog.setTitle("Warning");
    	alertDialog.setMessage("You want to apply the changes you made?");
    	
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
       		public void onClick(DialogInterface dialog, int which) {
    		}
   	    });
    	alertDialog.show();
}
	
	public class ImageAdapter extends BaseAdapter {
        private Context context;
        private int itemBackground;

        @Override
        public int getCount() { return nameCM.length; }

        @Override
        public Object getItem(int position) { return position; }

        @Override
        public long getItemId(int position) { return position; }

        public ImageAdapter(Context c) {
            context = c;
            
            // Reads the resource at index 0 of R.styleable.Gallery, using the fallback value if it
            // is unset, and recycles the TypedArray because these arrays are pooled.
            TypedArray ta = obtainStyledAttributes(R.styleable.Gallery);
            itemBackground = ta.getResourceId(0, 1);
            ta.recycle();                             
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Paint paint = new Paint();
        	int iColorMatrix = position;
        	View v = convertView;
        	ViewHolder holder;

        	// Inflates and tags a new ViewHolder only when no recycled view is passed in; a
        	// recycled view reuses its stored child references.
        	if (v == null) {
        		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		v = vi.inflate(R.layout.galleryview, null);

        		holder = new ViewHolder();
        		holder.image = (ImageView) v.findViewById(R.id.ivImage);
        		holder.title = (TextView) v.findViewById(R.id.tvText);
           		v.setTag(holder);
        	}
        	else 
        		holder = (ViewHolder)v.getTag();

            ColorMatrix cm = new ColorMatrix();
            // Each thumbnail's filter is the accumulated cmTmp concatenated with that position's
            // effect.
            cm.setConcat(mc.cmTmp, mc.getColorMatrix(iColorMatrix));
        	paint.setColorFilter(new ColorMatrixColorFilter(cm));
            
            Bitmap bmp = null;
            // Without an original bitmap, the view comes back with neither image nor title set.
            if (mc.bmpImageOrig != null)  
            {
               	// dst is the longer side of the image
               	float dst, h;
               	if (mc.bmpImageOrig.getWidth() > mc.bmpImageOrig.getHeight()) {
               		dst = mc.bmpImageOrig.getWidth();
               		h = mc.bmpImageOrig.getHeight();
               	} else {
               		h = mc.bmpImageOrig.getWidth();
               		dst = mc.bmpImageOrig.getHeight();
               	};
               	
               	int w = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
               	int h2 = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();

               	// Makes the cell square: a third of the display height in landscape and a quarter
               	// of it in portrait.
               	if (w > h2)
               		v.setLayoutParams(new Gallery.LayoutParams((int)(h2 / 3.0f), (int)(h2 / 3.0f))); 
               	else
               		v.setLayoutParams(new Gallery.LayoutParams((int)(h2 / 4.0f), (int)(h2 / 4.0f)));
               	// Turns dst into a divisor that scales the longer side to a quarter of the display
               	// height (integer division); for a 2000x1000 image on an 800-pixel-high display,
               	// dst = 2000 / 200 = 10, giving a 200x100 thumbnail.
               	dst = dst / (h2 / 4);
               	   
        		float awidth = mc.bmpImageOrig.getWidth() / dst;
        		float aheight = mc.bmpImageOrig.getHeight() / dst;

       		 	try {
        		   	Canvas canvasBitmap;
                   	bmp = Bitmap.createScaledBitmap(mc.bmpImageOrig, (int)awidth, (int)aheight, true);
            		canvasBitmap = new Canvas(bmp);

               	 	// Draws the scaled bitmap onto itself through the filtered paint, so the
               	 	// effect is baked into the thumbnail pixels; index 0 is left as scaled.
               	 	if (iColorMatrix > 0) canvasBitmap.drawBitmap(bmp, 0, 0, paint);
        		} catch(OutOfMemoryError e) {
                    // When memory runs out, the thumbnail image is cleared, but the title is still
                    // set below.
                    bmp = null;
               	}   	
        		
           		holder.image.setImageBitmap(bmp);
        		holder.image.setBackgroundResource(itemBackground);
            	holder.title.setText(nameCM[iColorMatrix]);
            	holder.title.setTextColor(0xFFFFFFFF);
            }
        	
        	return v;
        }

        class ViewHolder {
        	ImageView image;
        	TextView title;
        }
	};
	
	private void paintImage() {
    	// The main preview only sets the view's color filter; the pixels of bmpImageOrig stay
    	// unchanged until okApplyChanges runs in mode 0.
    	viewBitmap.setColorFilter(new ColorMatrixColorFilter(mc.cmTmp));
    	viewBitmap.invalidate();	
	}
	
	void okApplyChanges() {
		switch (iMode) {
			case 1: 
	    		mc.cmMainImage.set(mc.cmTmp);
				break;
			case 2:
	    		mc.cmMainBrush.set(mc.cmTmp);
				break;
			default: {
		        // Draws the bitmap onto itself through cmTmp, permanently replacing its pixels;
		        // Canvas needs a mutable bitmap here.
		        Canvas cImage = new Canvas(mc.bmpImageOrig);
		    	Paint pTmp = new Paint();
		    	pTmp.setColorFilter(new ColorMatrixColorFilter(mc.cmTmp));
		    	cImage.drawBitmap(mc.bmpImageOrig, 0, 0, pTmp);
		    	};
				break;
		}
		// Every mode reports RESULT_OK, so the caller cannot tell from the result code which mode
		// was applied.
		setResult(RESULT_OK);
		finish();			
	}
}
