/*
 * Base screen for an image effect editor: it shows the image, a gallery of effects, and a settings
 * form with up to three sliders. Picking a gallery item calls the selectEffect hook and then
 * redraws the form from stateSB. stateSB.iElementsOnForm chooses which panels and sliders are
 * shown, and -1 returns to the gallery. The ok, cancel, back and menu actions lead into empty
 * public hooks (butOkTrue, butOkFalse, butCancel, changeOk, changeCancel, changeSeekBar1,
 * changeSeekBarUser, viewGallery) that a subclass can override. Slider moves by the user write
 * back into stateSB.
 */
package com.synonix.magiccanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.IntBuffer;

public class ActivityEditorEffects extends Activity {

	/**
	 * Shared editor state. selectElementsOnForm reads it to build the form, and the slider
	 * listener and the ok and cancel handlers write to it.
	 */
	public EditorEffects stateSB = new EditorEffects();

	public LinearLayout llPanelText;
	public LinearLayout llPanelGallery;
	public LinearLayout llPanelSettings;
	public TextView tvTitle;
	public ImageView ivBitmap;

    public IntBuffer bufferCount;
    public IntBuffer bufferImage;

	public Gallery gGallery;
	public ImageAdapter iaMain;

    public String[] arrayName;
    public String[] arrayNameCaption;
    public int[] arraySeekBar;

    /**
     * Number of gallery thumbnails returned by the adapter's getCount. It is static, so all
     * instances share it, and at its default of 0 the gallery is empty.
     */
    public static int GALLERY_COUNT;
    public static int MATRIX_COUNT;
    
	public TextView tvCaption1;
	public TextView tvCaption2;
	public TextView tvCaption3;
	public SeekBar  sbSeekBar1;
	public SeekBar  sbSeekBar2;
	public SeekBar  sbSeekBar3;
	
	private Button  butOk;
	private Button  butCancel;

	public MagicCanvas mc;
	public SeekBarListener sblMain;
	
	/**
	 * Chooses both the ok button label (ok or rendering) and which branch the ok click takes.
	 */
	public boolean bButtonOk = true;
	/**
	 * Set only when ok is accepted while bButtonOk is true. onBackPressed then shows the
	 * unsaved-changes dialog instead of finishing.
	 */
	public boolean bChanged = false;

    /**
     * Empty hook for a gallery pick. The form is redrawn from stateSB right after it returns, so
     * whatever it puts in stateSB (mode, title, slider settings) shows at once.
     */
    public void selectEffect(int position)
    {
    }

	// Click on a gallery element
	private AdapterView.OnItemClickListener oiclClickGallery = new AdapterView.OnItemClickListener()
    {
	    @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	    {
	    	// selectEffect must run first so that the redraw below sees the state it set.
	    	selectEffect(position);
	    	selectElementsOnForm(stateSB.iElementsOnForm);
	    }
    };

	// Click on the button ok
	private View.OnClickListener oclButtonOk = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {  
        	// The same button acts in two ways, depending on bButtonOk.
        	if(bButtonOk)
        	{
        		butOkTrue();
        		// Mode -1 falls to the default case of selectElementsOnForm, which shows only the
        		// gallery.
        		stateSB.iElementsOnForm = -1;
        		selectElementsOnForm(stateSB.iElementsOnForm);
        		bChanged = true;
        	}
        	else
        	{
        		// The mode is kept, so the form stays open and only its labels and sliders are
        		// refreshed.
        		butOkFalse();
        		selectElementsOnForm(stateSB.iElementsOnForm);
        	}
        }
    };

	public void butOkTrue()
    {
    }

	public void butOkFalse()
    {
    }

    public void butCancel()
    {
    }

	// Click on the button cancel
	private View.OnClickListener oclButtonCancel = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {  
        	// Cancel returns to the gallery but, unlike ok, leaves bChanged untouched.
        	butCancel();
    		stateSB.iElementsOnForm = -1;
    		selectElementsOnForm(stateSB.iElementsOnForm);
        }
    };

	/**
	 * The adapter's getView delegates here with a fresh holder and the styled background resource.
	 * This base version just hands back convertView.
	 */
	public View viewGallery(Context context, int position, View convertView, ViewGroup parent, int itemBackground, ImageAdapter.ViewHolder newholder)
    {
        return convertView;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		 super.onCreate(savedInstanceState);
		 
		// Get items state
		 mc = (MagicCanvas)getApplication();
		
		// Load GUI
		 setContentView(R.layout.editoreffects);		 

		// Init seek bar listener and gallery adapter
		 sblMain = new SeekBarListener();
		 // Must exist before initControls, which attaches it to the gallery.
		 iaMain  = new ImageAdapter(this);

	 	// Init items GUI
		 initControls();
	}

	/**
	 * Re-inflating the layout replaces every view, so initControls rebinds all fields. stateSB
	 * lives on in the activity, so the same form is shown again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	  	super.onConfigurationChanged(newConfig);

		// Load GUI
	 	setContentView(R.layout.editoreffects);
		 
	 	// Init items GUI
		initControls();
	}

	@Override
    public void onBackPressed() 
	{
		// While a form is open, back behaves like an ok click. The null view is fine because
		// onClick never reads it.
		if(stateSB.iElementsOnForm != -1)
		{
    		oclButtonOk.onClick(null);
		}
		else
		{
			// With the gallery showing, leaving asks about unsaved changes only if some ok was
			// accepted.
			if(bChanged == true)
			{
				showSaveSessionMessage();
			}
			else
			{
        		finish();
			}
		}
    }

 	// Create menu
	private static final int MENU_APPLY      = Menu.FIRST;
	private static final int MENU_CANCEL     = Menu.FIRST + 1;

	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(0, MENU_APPLY, 0,      getString(R.string.menu_apply)) 	.setIcon(R.drawable.ic_menu_apply);
		menu.add(0, MENU_CANCEL, 0,     getString(R.string.menu_cancel)) 	.setIcon(R.drawable.ic_menu_cancel);  
		return super.onCreateOptionsMenu(menu);
    }

	// Select menu item
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			// Both items only call hooks. The event still goes on to the superclass.
			case MENU_APPLY:      changeOk(); break;
			case MENU_CANCEL:     changeCancel(); break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Unsaved-changes dialog. Yes (positive) calls changeOk, no (neutral) calls changeCancel, and
	 * cancel (negative) only dismisses it, so the activity stays open.
	 */
	private void showSaveSessionMessage() 
	{
		// Create dialog about unsaved changes
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();  
		alertDialog.setTitle(getString(R.string.dialog_changes));
		alertDialog.setMessage(getString(R.string.dialog_changes_text));
		alertDialog.setButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				changeOk();
			}});  
		alertDialog.setButton3(getString(R.string.button_no), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				changeCancel();
			}});  
		alertDialog.setButton2(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
			}});
		alertDialog.show();  
	}	
	
	public void changeOk()
    {
    }

	public void changeCancel()
    {
    }

	public void changeSeekBar1()
    {
    }

	public void changeSeekBarUser()
    {
    }

	/**
	 * Needs setContentView to have run first, since every findViewById here reads the current
	 * layout.
	 */
	private void initControls() 
	{
	 	// Init main panels
		llPanelText     	= (LinearLayout)findViewById(R.id.llPanelText);
		llPanelGallery     	= (LinearLayout)findViewById(R.id.llPanelGallery);
		llPanelSettings     = (LinearLayout)findViewById(R.id.llPanelSettings);
		
		// Bind items GUI
		tvTitle  			= (TextView)findViewById(R.id.tvTitle);

		ivBitmap  			= (ImageView)findViewById(R.id.ivImage);
		gGallery  			= (Gallery)findViewById(R.id.gGallery);
		tvCaption1			= (TextView)findViewById(R.id.tvCaption1);
		tvCaption2			= (TextView)findViewById(R.id.tvCaption2);
		tvCaption3			= (TextView)findViewById(R.id.tvCaption3);
		sbSeekBar1			= (SeekBar)findViewById(R.id.sbSeekBar1);
		sbSeekBar2			= (SeekBar)findViewById(R.id.sbSeekBar2);
		sbSeekBar3			= (SeekBar)findViewById(R.id.sbSeekBar3);		
		butOk				= (Button)findViewById(R.id.butOk);
		butCancel			= (Button)findViewById(R.id.butCancel);
		
		// Begin settings
		ivBitmap.setImageBitmap(mc.bmpImageOrig);
		
		gGallery.setAdapter(iaMain);
		gGallery.setOnItemClickListener(oiclClickGallery);
		sbSeekBar1.setOnSeekBarChangeListener(sblMain);
		sbSeekBar2.setOnSeekBarChangeListener(sblMain);
		sbSeekBar3.setOnSeekBarChangeListener(sblMain);
		
		butOk.setOnClickListener(oclButtonOk);
		butCancel.setOnClickListener(oclButtonCancel);
		
		// Draw
		ivBitmap.setImageBitmap(mc.bmpImageOrig);
        // Restores whatever mode stateSB already holds, which matters after a configuration
        // change.
        selectElementsOnForm(stateSB.iElementsOnForm);
	}

	/**
	 * Hides a view by setting its height to zero rather than changing its visibility. Showing it
	 * again always uses WRAP_CONTENT, whatever height it had before. The view must already have
	 * layout params from its parent layout.
	 */
	private void setVisibleElement(View v, boolean b)
	{
		ViewGroup.LayoutParams lp = v.getLayoutParams();		
		if(b)
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		else
			lp.height = 0;		
		v.setLayoutParams(lp);			
	}
	
	public void selectElementsOnForm(int i)
	{
		// Programmatic setProgress reaches the listener with fromUser false, so none of these
		// calls overwrite stateSB.
		sbSeekBar1.setProgress(0);
		sbSeekBar2.setProgress(0);
		sbSeekBar3.setProgress(0);

		// The caption shows defscale plus offsetscale. For example, defscale 30 with offsetscale
		// -10 shows "[20]".
		tvCaption1.setText(stateSB.sb1.caption +  " [" + String.valueOf(stateSB.sb1.defscale+stateSB.sb1.offsetscale) + "]");
		sbSeekBar1.setMax(stateSB.sb1.scale);
		// SeekBar clamps the progress to the max set just above.
		sbSeekBar1.setProgress(stateSB.sb1.defscale);
		
		tvCaption2.setText(stateSB.sb2.caption +  " [" + String.valueOf(stateSB.sb2.defscale+stateSB.sb2.offsetscale) + "]");
		sbSeekBar2.setMax(stateSB.sb2.scale);
		sbSeekBar2.setProgress(stateSB.sb2.defscale);

		tvCaption3.setText(stateSB.sb3.caption +  " [" + String.valueOf(stateSB.sb3.defscale+stateSB.sb3.offsetscale) + "]");
		sbSeekBar3.setMax(stateSB.sb3.scale);
		sbSeekBar3.setProgress(stateSB.sb3.defscale);		

        tvTitle.setText(stateSB.title);
		if(bButtonOk)
			butOk.setText(getString(R.string.button_ok));
		else
			butOk.setText(getString(R.string.button_rendering));		
 
		// Check element on form
        setVisibleElement(llPanelText, false);
		setVisibleElement(llPanelGallery, false);
		setVisibleElement(llPanelSettings, false);
		setVisibleElement(tvCaption1, false);
		setVisibleElement(tvCaption2, false);
		setVisibleElement(tvCaption3, false);
		setVisibleElement(sbSeekBar1, false);
		setVisibleElement(sbSeekBar2, false);
		setVisibleElement(sbSeekBar3, false);
		
		// 0 shows the text and settings panels with no slider, 1 to 3 also show that many sliders,
		// and any other value, including -1, shows only the gallery.
		switch(i)
		{
			case 0:
				setVisibleElement(llPanelText, true);
				setVisibleElement(llPanelSettings, true);
			    break;
			case 1:
		    	setVisibleElement(llPanelText, true);
		    	setVisibleElement(llPanelSettings, true);
				setVisibleElement(tvCaption1, true);
				setVisibleElement(sbSeekBar1, true);
			    break;
			case 2:
		    	setVisibleElement(llPanelText, true);
		    	setVisibleElement(llPanelSettings, true);
				setVisibleElement(tvCaption1, true);
				setVisibleElement(tvCaption2, true);
				setVisibleElement(sbSeekBar1, true);
				setVisibleElement(sbSeekBar2, true);
			    break;
			case 3:
		    	setVisibleElement(llPanelText, true);
		    	setVisibleElement(llPanelSettings, true);
				setVisibleElement(tvCaption1, true);
				setVisibleElement(tvCaption2, true);
				setVisibleElement(tvCaption3, true);
				setVisibleElement(sbSeekBar1, true);
				setVisibleElement(sbSeekBar2, true);
				setVisibleElement(sbSeekBar3, true);
			    break;
			default:
		    	setVisibleElement(llPanelGallery, true);
			    break;
		}
	}

    // adapter for image gallery	
	public class ImageAdapter extends BaseAdapter 
	{

		private Context context;
		private int itemBackground;

		/**
		 * obtainStyledAttributes here is the outer activity's method. If the attribute is missing,
		 * itemBackground becomes 1. Recycling the TypedArray frees it for reuse.
		 */
		public ImageAdapter(Context c) 
		{
			context = c;
			// background resource for the gallery items
			TypedArray ta = obtainStyledAttributes(R.styleable.GalleryA);
			itemBackground = ta.getResourceId(0, 1);
			ta.recycle();
		}

		@Override  
		public int getCount() 
		{
			// Every position 0..GALLERY_COUNT-1 is both the item and its id.
			return GALLERY_COUNT;
		}

		@Override  
		public Object getItem(int position) 
		{
			return position;
		}

		@Override  
		public long getItemId(int position) 
		{
			return position;
		}

		// Views of a thumbnail
		class ViewHolder 
		{
		    ImageView image;
		    TextView title;
		}
		
		@Override  
		public View getView(int position, View convertView, ViewGroup parent)  
		{
	        // A new holder is made on every call and is not kept on the view as a tag.
	        ViewHolder holder = new ViewHolder();
	        return viewGallery(context,  position, convertView, parent, itemBackground, holder);
		}
	}

	private class SeekBarListener implements SeekBar.OnSeekBarChangeListener 
	{

	    @Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	    {
	    	// Only user drags change state. Moves from selectElementsOnForm arrive with fromUser
	    	// false and are skipped.
	    	if(seekBar == sbSeekBar1 && fromUser == true)
	    	{
				stateSB.sb1.defscale = progress;
	            tvCaption1.setText(stateSB.sb1.caption + " [" + String.valueOf(stateSB.sb1.defscale+stateSB.sb1.offsetscale) + "]");
	            // Only slider 1 has its own change hook.
	            changeSeekBar1();
	    	}
	    	if(seekBar == sbSeekBar2 && fromUser == true)
	    	{
				stateSB.sb2.defscale = progress;
	            tvCaption2.setText(stateSB.sb2.caption + " [" + String.valueOf(stateSB.sb2.defscale+stateSB.sb2.offsetscale) + "]");
	    	}
	    	if(seekBar == sbSeekBar3 && fromUser == true)
	    	{
				stateSB.sb3.defscale = progress;
	            tvCaption3.setText(stateSB.sb3.caption + " [" + String.valueOf(stateSB.sb3.defscale+stateSB.sb3.offsetscale) + "]");
	    	}
	    	// Runs once per user change on any slider, after stateSB and the caption are updated.
	    	if(fromUser == true)
	    		changeSeekBarUser();
	    }

	    @Override
		public void onStartTrackingTouch(SeekBar seekBar) 
	    {
	    }

	    @Override
		public void onStopTrackingTouch(SeekBar seekBar) 
	    {
	    }
	};	

	public class EditorEffects
	{
		/**
		 * Settings for one slider. scale is the slider max and defscale its current progress.
		 * offsetscale is added for both display and conversion, and coefscale is the divisor,
		 * counted in tenths.
		 */
		public class SeekBarSettings
		{
			public int scale;
			public int defscale;
			public int coefscale;
			public int offsetscale;
			public String caption;
		}

		/**
		 * -1 means the gallery is shown and no form is open.
		 */
		public int iElementsOnForm = -1;
		public int iNumberEffect;
		public String title;
		public SeekBarSettings sb1 = new SeekBarSettings();
		public SeekBarSettings sb2 = new SeekBarSettings();
		public SeekBarSettings sb3 = new SeekBarSettings();

		EditorEffects()
		{
		}
	}
	
	/**
	 * Returns (defscale + offsetscale) / (coefscale / 10). For example, defscale 25, offsetscale 5
	 * and coefscale 20 give 30 / 2.0 = 15.0. A coefscale of 10 returns the displayed value
	 * unchanged. The arithmetic is in float, so a coefscale of 0 gives Infinity or NaN rather than
	 * an exception.
	 */
	public float convertDataSeekBar1()
	{
	  return ((float)(stateSB.sb1.defscale+stateSB.sb1.offsetscale))/((float)stateSB.sb1.coefscale/10.0F);
    }
	
	/**
	 * Same conversion as convertDataSeekBar1, applied to slider 2's settings.
	 */
	public float convertDataSeekBar2()
	{
	  return ((float)(stateSB.sb2.defscale+stateSB.sb2.offsetscale))/((float)stateSB.sb2.coefscale/10.0F);
    }

	public float convertDataSeekBar3()
	{
	  // Same conversion as convertDataSeekBar1, applied to slider 3's settings.
	  return ((float)(stateSB.sb3.defscale+stateSB.sb3.offsetscale))/((float)stateSB.sb3.coefscale/10.0F);
    }
}
