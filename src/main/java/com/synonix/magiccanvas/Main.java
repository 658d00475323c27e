/*
 * Shows saved editing sessions in a Gallery and starts the editor for a chosen, new or picked
 * image. Each time the window gains focus it rescans the session folder, keeps subfolders holding
 * main.mc, and sorts their names as numbers, largest first, into nameSession. ImageAdapter reads
 * nameSession to draw each folder's main.jpg with the name shown as a date and time. Tapping or
 * the Open context item passes the folder name to MainEditor under "session", New Session passes
 * null there, and Delete removes the folder's files and then the folder. fSession comes from the
 * shared MagicCanvas and is null without mounted storage.
 */
package com.synonix.magiccanvas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Main extends Activity
{
	/**
	 * Only SELECT_IMAGE is handled in onActivityResult.
	 */
	private static final int SELECT_IMAGE = 2;
	private static final int SELECT_CAMERA = 1;
	/**
	 * Option and context ids both start at Menu.FIRST; they never clash because they belong to
	 * different menus.
	 */
	private static final int MENU_SETTINGS = Menu.FIRST,
							 MENU_ABOUT = MENU_SETTINGS + 1;
	private static final int CMENU_OPEN = Menu.FIRST,
							 CMENU_DELETE = CMENU_OPEN + 1;
	private Gallery gallery;
	private Button butNewSession;
	File fSession;
	MagicCanvas mc;
	/**
	 * Session folder names in display order; each must parse as a long, since both getView and the
	 * sort in onWindowFocusChanged convert them with Long.valueOf and throw otherwise. A list
	 * position is used directly as the index into this list.
	 */
	private	ArrayList<String> nameSession;


	public class ImageAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			// The count follows nameSession, so any change to it needs notifyDataSetChanged before
			// the gallery shows it.
			return nameSession.size();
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

		class ViewHolder
		{
			ImageView image;
			TextView title;
		}

		private Context context;
		private int itemBackground;

		public ImageAdapter(Context c)
		{
			context = c;

			// Фон элемента галереи
			TypedArray a =  obtainStyledAttributes(R.styleable.Gallery);
			// Reads the first attribute of the Gallery styleable, falling back to 1 when it is
			// unset; the TypedArray must be recycled right after reading.
			itemBackground = a.getResourceId(0, 1);
			a.recycle();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			Date dDate;
			long iDate;

			//create a new view
			if (convertView == null)
			{
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.galleryview, (LinearLayout)findViewById(R.id.llPanel), false);
				holder = new ViewHolder();
				holder.image = (ImageView)convertView.findViewById(R.id.ivImage);
				holder.title = (TextView)convertView.findViewById(R.id.tvText);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}


			// decodeFile returns null when main.jpg is missing or unreadable, which leaves the
			// cell without an image rather than failing.
			Bitmap bmp = BitmapFactory.decodeFile(fSession.toString()+"/"+nameSession.get(position)+"/main.jpg", null);
			// The folder name is read as milliseconds since the epoch and shown as the locale's
			// date and time on two lines.
			iDate = Long.valueOf(nameSession.get(position)).longValue();
			dDate = new Date(iDate);
			holder.image.setImageBitmap(bmp);
			holder.image.setBackgroundResource(itemBackground);
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
			holder.title.setText(dateFormat.format(dDate)+"\n"+timeFormat.format(dDate));
			holder.title.setTextColor(0xFFFFFFFF);
			int width = ((WindowManager)Main.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
			int height = ((WindowManager)Main.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
			// Cells are square: in landscape the side is height / 2.5, for example 480 → 192 px,
			// and in portrait it is height / 3, for example 800 → 266 px.
			if (width > height)
				convertView.setLayoutParams(new Gallery.LayoutParams((int)(height / 2.5f), (int)(height / 2.5f)));
			else
				convertView.setLayoutParams(new Gallery.LayoutParams((int)(height / 3f), (int)(height / 3f)));

			return convertView;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		DisplayMetrics dm = new DisplayMetrics();

		// The cast requires the application object to be a MagicCanvas.
		mc = (MagicCanvas)getApplication();

		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mc.fScaledDensity = dm.scaledDensity;
		if (mc.fScaledDensity<=0)
			mc.fScaledDensity = 1;

		// Null when storage is unavailable; onWindowFocusChanged checks for that before scanning.
		fSession = mc.FolderSessionMagicCanvas();
		nameSession = new ArrayList<String>();

		// Указываем в качестве источника изображений объект класса ImageAdapter
		gallery = (Gallery) findViewById(R.id.gHistory);
		butNewSession = (Button) findViewById(R.id.butNewSession);
		gallery.setAdapter(new ImageAdapter(this));

		// Реакция на нажатие элемента галереи
		gallery.setOnItemClickListener(oiclClickGallery);
		registerForContextMenu(gallery);

		butNewSession.setOnClickListener(oclNewSession);

		if (mc.FolderSDCard() == null)
			Toast.makeText(getApplicationContext(), getString(R.string.toast_sdcardnotfound), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Rescanning on every focus gain lets sessions saved or removed in the editor show up on
		// return.
		if ((fSession != null)&&(hasFocus))
		{
			try
			{
				File[] listSession;
				// listFiles returns null if the folder cannot be read, and the resulting
				// NullPointerException lands in the catch below and shows the error toast.
				listSession=fSession.listFiles();
				nameSession.clear();
				for (int i=0; listSession.length > i; i++)
				{
					if (listSession[i].isDirectory())
					{
						File[] listSubSession;
						listSubSession=new File(listSession[i].getAbsolutePath()).listFiles();
						// A folder counts as a session only if it directly contains a file named
						// main.mc, and it is added at most once because a name occurs only once
						// per folder.
						for (int ii=0; listSubSession.length>ii; ii++)
							if ((listSubSession[ii].isFile()) && (listSubSession[ii].getName().equals("main.mc")))
								nameSession.add(listSession[i].getName());

					}
				}

				((BaseAdapter)gallery.getAdapter()).notifyDataSetChanged();

			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.toast_errorloadsession), Toast.LENGTH_LONG).show();
			}

		}

		// Exchange sort, descending by numeric value: ["5","12","7"] becomes ["12","5","7"] after
		// x=0 and ["12","7","5"] after x=1. It also runs when the scan was skipped, reordering
		// whatever nameSession already holds.
		for (int x=0; x<nameSession.size(); x++)
		{
			for (int y=x+1; y<nameSession.size(); y++)
			{
				if (Long.valueOf(nameSession.get(x)).longValue()<Long.valueOf(nameSession.get(y)).longValue())
				{
					String tmp;

					tmp=nameSession.get(x);
					nameSession.set(x, nameSession.get(y));
					nameSession.set(y, tmp);

				}

			}

		}

	}

	// Контекстное меню
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.menu_session));
		menu.add(0, CMENU_OPEN, 0, getString(R.string.menu_open));
		menu.add(0, CMENU_DELETE, 0, getString(R.string.menu_delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// info.position is the gallery index, which matches the index in nameSession.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch(item.getItemId()) {
			case CMENU_OPEN: 
				openEditor(info.position);
				break;
			case CMENU_DELETE:
				try
				{
					File	session;
					File[]	list;

					session = new File(fSession.toString() + "/" + nameSession.get(info.position));
					list = session.listFiles();
					// Files are removed first because File.delete removes a directory only when it
					// is empty; only one level is cleared.
					for (int i=0; list.length>i; i++)
						list[i].delete();

					session.delete();

				}
				catch (Exception e)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.toast_errordeletesession), Toast.LENGTH_LONG).show();
				}

				break;
		}
		return true;
	}

	void openEditor(int position)
	{
		Bundle mBundle = new Bundle();
		// MainEditor gets the folder name, not a full path, and resolves it itself.
		mBundle.putString("session", nameSession.get(position));
		
		Intent intent = new Intent();
		intent.setClass(this, MainEditor.class);
		intent.putExtras(mBundle);

		startActivity(intent);
	}

	private View.OnClickListener oclNewSession = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mc.FolderSDCard() == null)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.toast_sdcardnotfound), Toast.LENGTH_LONG).show();
				return;
			}
			
			Bundle mBundle = new Bundle();
			// A null session tells the editor to start a new session; the SD-card check above
			// keeps it from opening without storage.
			mBundle.putString("session", null);
			
			Intent intent = new Intent();
			intent.setClass(Main.this, MainEditor.class);
			intent.putExtras(mBundle);

			startActivity(intent);
		}
	};

	private AdapterView.OnItemClickListener oiclClickGallery = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			openEditor(position);
		}

	};


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
	{   
		switch(requestCode) 
		{ 
			case SELECT_IMAGE:
	  
				if (resultCode == RESULT_OK)
				{  
					Uri selectedImageUri = imageReturnedIntent.getData();

					String strFullPath = getPath(selectedImageUri);
					
					Bundle mBundle = new Bundle();
					// The key spelling "FullPatch" must match what MainEditor reads.
					mBundle.putString("FullPatch", strFullPath);
					
					Intent intent = new Intent();
					intent.setClass(this, MainEditor.class);
					intent.putExtras(mBundle);
					startActivity(intent);
				}
				break; 
		}
	}  

	/** Create the options menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_SETTINGS, 0, getString(R.string.menu_settings)).setIcon(R.drawable.ic_menu_settings);
		menu.add(0, MENU_ABOUT, 0, getString(R.string.menu_about)).setIcon(R.drawable.ic_menu_about);

		return super.onCreateOptionsMenu(menu);
	}



	/** When a menu button is pressed */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case MENU_SETTINGS:
				intent = new Intent();
				intent.setClass(this, Settings.class);
				startActivity(intent);
				break;
			case MENU_ABOUT:
				intent = new Intent();
				intent.setClass(this, About.class);
				startActivity(intent);
				break;
		}
		// Returning the super result keeps default menu handling after the matching activity has
		// started.
		return super.onOptionsItemSelected(item);
	}

	public String getPath(Uri uri) {
	    // Resolves a content Uri to a file path through the MediaStore DATA column; managedQuery
	    // ties the cursor to this activity's lifecycle. Null comes back when the query yields no
	    // cursor.
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(uri, projection, null, null, null);
	    if(cursor != null){
	        int column_index = cursor
	        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        return cursor.getString(column_index);
	    }
	    return null;
	}
	
}
