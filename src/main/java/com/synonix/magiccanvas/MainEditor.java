/*
 * Runs the picture editor screen, either starting a new session from a camera photo or gallery
 * image, or reopening a saved session from its raw pixel files. For a new image, onActivityResult
 * records the source file and resizeImage measures it. The context menu then offers target sizes,
 * and LoadImageAsyncTask decodes and scales the picture into mc.bmpImageOrig and shows it in
 * ivImage. The options menu saves, shares, sets wallpaper or opens effect activities. Backing out
 * of a modified session offers SaveSessionAsyncTask, which writes a thumbnail, a raw pixel dump
 * and a text header that LoadImageAsyncTask reads back. Several boolean fields sequence these
 * asynchronous steps so that the size menu and loads happen once and in order.
 */
package com.synonix.magiccanvas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Extends TouchImage, overriding its touch hooks and ChangeMatrix so that the shared matrixMain is
 * applied to both image views.
 */
public class MainEditor extends TouchImage {
	private static final int MENU_SAVE = Menu.FIRST;
	private static final int MENU_SHARE = Menu.FIRST + 1;
	private static final int MENU_EFFECTS = Menu.FIRST + 2;
	private static final int MENU_SETWALLPAPER = Menu.FIRST + 3;
	private static final int MENU_SETTINGS = Menu.FIRST + 4;
	private static final int MENU_ABOUT = Menu.FIRST + 5;
	/**
	 * Context menu ids reuse the same numeric values as the options menu ids; they stay apart
	 * because each menu has its own selection callback.
	 */
	private static final int CMENU_QVGA = Menu.FIRST;
	private static final int CMENU_HVGA = Menu.FIRST + 1;
	private static final int CMENU_VGA = Menu.FIRST + 2;
	private static final int CMENU_MAXIMUM = Menu.FIRST + 3;
	/**
	 * Dialog ids for showDialog/onCreateDialog; request codes below are a separate namespace for
	 * startActivityForResult, so equal values do not clash.
	 */
	private static final int DIALOG_SAVE = 1;
	private static final int DIALOG_SELECTEFFECT = 2;
	private static final int SELECT_PHOTO = 1;
	private static final int SELECT_GALLERY = 2;
	private static final int SELECT_EFFECTSD = 3;
	private static final int SELECT_COLOREFFECT = 4;
	private ImageView ivImage;
	private ImageView ivImageTop;
	/**
	 * True for a new session and after an effect activity returns RESULT_OK; onBackPressed only
	 * offers to save the session when it is set.
	 */
	private boolean bModified = false;
	private String sSessionName;
	/**
	 * For a new session fImage is the chosen source picture; for a reopened session it is the raw
	 * pixel dump main.img, with fSessionDAT the main.mc header beside it.
	 */
	private File fImage = null, fSessionDAT = null;
	/**
	 * bFileDelete marks a camera photo that is deleted after loading or when no size is chosen;
	 * bFileSession selects the raw-dump load path.
	 */
	private boolean bFileDelete = false, bFileSession = false;
	/**
	 * The size menu needs both an image (bOpenMenuReady) and a shown window (bMainWindowsShow);
	 * whichever arrives last opens it, and bOpenMenuShow keeps it to one opening. bLoadImage stops
	 * repeat session loads.
	 */
	private boolean bLoadImage = false, bOpenMenuShow = false, bOpenMenuReady = false, bMainWindowsShow = false;
	/**
	 * bRunHistorySave is true while SaveSessionAsyncTask runs; bOpenEffectDialog records an
	 * effects request made meanwhile, so the dialog opens when the save finishes.
	 */
	private boolean bRunHistorySave = false, bOpenEffectDialog = false;
	private ProgressDialog dMyDialog;
	/**
	 * Sample size found by resizeImage's bounds pass and reused by LoadImageAsyncTask for the real
	 * decode.
	 */
	private int iSampleSize;
	/**
	 * Chosen output size; it stays 0x0 until a size is picked, and onContextMenuClosed treats zero
	 * as a cancelled choice.
	 */
	private Point pImageSize;
	/**
	 * Largest size offered, capped by resizeImage at 1024*768 pixels; resizeImageXY and the size
	 * menu both derive from it.
	 */
	private PointF pImageSizeMax;
	/**
	 * From the lpFileFormat preference: 0 means PNG, any other value is used as the JPEG quality;
	 * it preselects the save dialog's format.
	 */
	private int iCompression;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views are bound before super.onCreate runs, so ivImage and zcZoom are already assigned
		// when the parent's setup executes.
		setContentView(R.layout.maineditor);
		initControls();
		super.onCreate(savedInstanceState);
		pImageSize = new Point(0, 0);
		pImageSizeMax = new PointF(0, 0);
		// The session extra is the id of a saved session, a millisecond timestamp that also names
		// its folder; no extra means a new session.
		String sSession = getIntent().getExtras().getString("session");
		mc.bmpImageOrig = null;
		if (sSession == null) {
			// The current time becomes the new session id, later passed to
			// mc.FolderSessionMagicCanvas when the session is saved.
			mc.lCurrentSession = System.currentTimeMillis();
			bModified = true;
			showSelectImageDialog();
		} else {
			File folder = mc.FolderSessionMagicCanvas();
			bModified = false;
			// Only the paths are set here; the actual load starts in onWindowFocusChanged once the
			// window is shown.
			mc.lCurrentSession = Long.valueOf(sSession);
			fImage = new File(folder.toString() + "/" + sSession + "/main.img");
			fSessionDAT = new File(folder.toString() + "/" + sSession + "/main.mc");
			bFileSession = true;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		bMainWindowsShow = true;
		if (bOpenMenuReady && !bOpenMenuShow) {
			ivImage.showContextMenu();
			bOpenMenuShow = true;
		}
		// Starting the load here rather than in onCreate means the layout has been measured, so
		// ivImage.getWidth/getHeight give real sizes to InitImagePosition in onPostExecute.
		if (bFileSession && !bLoadImage) new LoadImageAsyncTask().execute();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The layout is re-inflated for the new configuration, so controls, zoom visibility,
		// matrix, touch listener and bitmap all have to be reapplied to the fresh views.
		setContentView(R.layout.maineditor);
		initControls();
		super.onConfigurationChanged(newConfig);
		loadPreferences();
		ChangeMatrix();
		ivImage.setOnTouchListener(this);
		ivImage.setImageBitmap(mc.bmpImageOrig);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloading on every start picks up changes made in the Settings activity when the user
		// returns.
		loadPreferences();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		AlertDialog dialog = null;
		switch (id) {
			case DIALOG_SAVE:
				dialog = SaveDialog();
				break;
			case DIALOG_SELECTEFFECT:
				dialog = SelectEffectDialog();
				break;
		}
		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Camera result: the photo path comes back in the Image extra; a missing extra makes
			// the File constructor throw, which ends the editor.
			if (requestCode == SELECT_PHOTO) {
				try {
					fImage = new File(data.getStringExtra("Image"));
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), getString(R.string.toast_error), Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				sSessionName = "Camera";
				// The camera photo is a temporary file and is deleted once the picture is loaded
				// or the size menu is dismissed.
				bFileDelete = true;
				// resizeImage must run before the context menu opens, because the menu reads
				// pImageSizeMax.
				resizeImage();
				bOpenMenuReady = true;
				// If the window is already shown, the size menu opens now; otherwise
				// onWindowFocusChanged opens it later.
				if (bMainWindowsShow && !bOpenMenuShow) {
					ivImage.showContextMenu();
					bOpenMenuShow = true;
				}
			}
			if (requestCode == SELECT_GALLERY) {
				Uri selectedImageUri = data.getData();
				try {
					// getPath resolves the gallery URI through MediaStore; a null path throws in
					// the File constructor and ends the editor with a not-found message.
					fImage = new File(getPath(selectedImageUri));
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), getString(R.string.toast_notfound), Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				sSessionName = fImage.getName();
				// Strips the extension for the session name, e.g. "IMG_01.jpg" becomes "IMG_01";
				// index > 0 leaves a name such as ".hidden" whole.
				int index = sSessionName.lastIndexOf('.');
				if (index > 0) {
					sSessionName = sSessionName.substring(0, index);
				}
				resizeImage();
				bOpenMenuReady = true;
				if (bMainWindowsShow && !bOpenMenuShow) {
					ivImage.showContextMenu();
					bOpenMenuShow = true;
				}
			}
			// Only a RESULT_OK return from an effect activity marks the session as changed.
			if (requestCode == SELECT_EFFECTSD || requestCode == SELECT_COLOREFFECT) {
				bModified = true;
			}
		} else {
			// Cancelling the camera or gallery leaves no image to edit, so the editor closes.
			if (requestCode == SELECT_PHOTO || requestCode == SELECT_GALLERY) finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (bModified) {
			showSaveSessionMessage();
		} else {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SAVE, 0, getString(R.string.menu_saveimage)).setIcon(R.drawable.ic_menu_save);
		menu.add(0, MENU_SHARE, 0, getString(R.string.menu_saveandshare)).setIcon(R.drawable.ic_menu_share);
		menu.add(0, MENU_EFFECTS, 0, getString(R.string.menu_effects)).setIcon(R.drawable.ic_menu_wizard);
		menu.add(0, MENU_SETWALLPAPER, 0, getString(R.string.menu_setwallpaper)).setIcon(R.drawable.ic_menu_wallpaper);
		menu.add(0, MENU_SETTINGS, 0, getString(R.string.menu_settings)).setIcon(R.drawable.ic_menu_settings);
		menu.add(0, MENU_ABOUT, 0, getString(R.string.menu_about)).setIcon(R.drawable.ic_menu_about);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SAVE:
				showDialog(DIALOG_SAVE);
				break;
			case MENU_SHARE:
				// Share writes a JPEG at quality 90 under a fixed cache folder, then
				// SaveImageAsyncTask opens a send chooser for it.
				new SaveImageAsyncTask(true, "Android/data/com.synonix.magiccanvas/cache", "share.jpg", 90).execute();
				break;
			case MENU_EFFECTS:
				// While a session save is running, the effect dialog waits behind a progress
				// dialog that SaveSessionAsyncTask.onPostExecute dismisses before showing the
				// effect dialog.
				if (!bRunHistorySave) {
					showDialog(DIALOG_SELECTEFFECT);
				} else {
					bOpenEffectDialog = true;
					dMyDialog = new ProgressDialog(this);
					dMyDialog.setMessage(getString(R.string.message_loading));
					dMyDialog.show();
				}
				break;
			case MENU_SETWALLPAPER:
				new WallpaperAsyncTask().execute();
				break;
			case MENU_SETTINGS:
				Intent intent = new Intent();
				intent.setClass(this, Settings.class);
				startActivity(intent);
				break;
			case MENU_ABOUT:
				intent = new Intent();
				intent.setClass(this, About.class);
				startActivity(intent);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Sorting the two sides into min and max makes the size thresholds work for both landscape
		// and portrait images.
		int min, max;
		if (pImageSizeMax.x < pImageSizeMax.y) {
			min = (int) pImageSizeMax.x;
			max = (int) pImageSizeMax.y;
		} else {
			max = (int) pImageSizeMax.x;
			min = (int) pImageSizeMax.y;
		}
		Point pQVGA = resizeImageXY(320, 240);
		Point pHVGA = resizeImageXY(480, 320);
		Point pVGA = resizeImageXY(640, 480);
		menu.setHeaderTitle(getString(R.string.menu_resize));
		// Each preset appears only when the image reaches it; an image within 320x240 either way,
		// e.g. 300x200, skips the menu and loads at full size directly.
		if (max > 320 || min > 240) {
			menu.add(0, CMENU_QVGA, 0,
				getString(R.string.menu_qvga) + " (" + pQVGA.x + "x" + pQVGA.y + ")");
			if (max >= 480 || min >= 320) {
				menu.add(0, CMENU_HVGA, 0,
					getString(R.string.menu_hvga) + " (" + pHVGA.x + "x" + pHVGA.y + ")");
			}
			if (max >= 640 || min >= 480) {
				menu.add(0, CMENU_VGA, 0,
					getString(R.string.menu_vga) + " (" + pVGA.x + "x" + pVGA.y + ")");
			}
			// Hides Maximum when it would equal a listed preset: for 640x480, max!=640 and min>480
			// are both false, so the entry is dropped; 800x600 passes every clause and shows it.
			if ((max > 320 || min > 240) && (max != 640 || min > 480) && (max > 640 || min != 480)
				&& (max != 480 || min > 320) && (max > 480 || min != 320)
			) menu.add(0, CMENU_MAXIMUM, 0,
					getString(R.string.menu_maximum) + " (" + (int) pImageSizeMax.x + "x" + (int) pImageSizeMax.y + ")");
		} else {
			pImageSize.set((int) pImageSizeMax.x, (int) pImageSizeMax.y);
			new LoadImageAsyncTask().execute();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any item other than the three presets, i.e. Maximum, uses the full pImageSizeMax size.
		switch (item.getItemId()) {
			case CMENU_QVGA:
				pImageSize = resizeImageXY(320, 240);
				break;
			case CMENU_HVGA:
				pImageSize = resizeImageXY(480, 320);
				break;
			case CMENU_VGA:
				pImageSize = resizeImageXY(640, 480);
				break;
			default:
				pImageSize.set((int) pImageSizeMax.x, (int) pImageSizeMax.y);
				break;
		}
		new LoadImageAsyncTask().execute();
		return true;
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		// A size still at zero means none was chosen, so the temporary camera file is removed and
		// the editor closes.
		if (pImageSize.x == 0 || pImageSize.y == 0) {
			if (bFileDelete) fImage.delete();
			finish();
		}
	}

	@Override
	public void TouchActionDown() {
	}

	@Override
	public void TouchActionUp() {
	}

	@Override
	public boolean TouchActionMove(float x, float y) {
		return false;
	}

	@Override
	public void ChangeMatrix() {
		// Both views get the same matrix, keeping the top view in register with the base image.
		ivImage.setImageMatrix(matrixMain);
		ivImageTop.setImageMatrix(matrixMain);
	}

	/**
	 * Builds the Save As dialog: the file name starts as the session name, the folder list puts
	 * MagicCanvas first and then every top-level directory on external storage, and the formats
	 * come from paired resource arrays. Returns null if listing storage fails.
	 */
	private AlertDialog SaveDialog() {
		LayoutInflater liInflater = LayoutInflater.from(this);
		View vLayout = liInflater.inflate(R.layout.dlgsave, null);
		final EditText etFileName = (EditText) vLayout.findViewById(R.id.etFileName);
		final Spinner spinFolder = (Spinner) vLayout.findViewById(R.id.spinFolder);
		final Spinner spinFileFormat = (Spinner) vLayout.findViewById(R.id.spinFileFormat);
		etFileName.setText(sSessionName);
		final ArrayAdapter<SpinnerClass> adapterFolder =
			new ArrayAdapter<SpinnerClass>(this, android.R.layout.simple_spinner_item);
		adapterFolder.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinFolder.setAdapter(adapterFolder);
		final ArrayAdapter<SpinnerClass> adapterFileFormat =
			new ArrayAdapter<SpinnerClass>(this, android.R.layout.simple_spinner_item);
		adapterFileFormat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinFileFormat.setAdapter(adapterFileFormat);
		try {
			adapterFolder.add(new SpinnerClass("MagicCanvas", "MagicCanvas"));
			File file = new File(Environment.getExternalStorageDirectory().toString());
			File[] fList = file.listFiles();
			for (int i = 0; fList.length > i; i++) {
				// MagicCanvas is skipped because it is already the first entry; only directories
				// are offered.
				if (!(fList[i].getName().equals("MagicCanvas")) & fList[i].isDirectory()) {
					adapterFolder.add(new SpinnerClass(fList[i].getName(), fList[i].getName()));
				}
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.toast_error), Toast.LENGTH_LONG).show();
			return null;
		}
		String[] stringFileFormat = getResources().getStringArray(R.array.listFileFormat);
		String[] stringFileFormatValues = getResources().getStringArray(R.array.listFileFormatValues);
		for (int i = 0; stringFileFormat.length > i; i++) {
			adapterFileFormat.add(new SpinnerClass(stringFileFormat[i], stringFileFormatValues[i]));
			// Preselects the format whose value matches the iCompression preference.
			if (stringFileFormatValues[i].equals(String.valueOf(iCompression))) {
				spinFileFormat.setSelection(i);
			}
		}
		// Rewrites the extension to match the chosen format: value "0" gives .png and anything
		// else .jpg, so "photo.jpg" becomes "photo.png" when PNG is picked.
		AdapterView.OnItemSelectedListener avoisl = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String fileName = etFileName.getText().toString();
				int index = fileName.lastIndexOf('.');
				if (index > 0) fileName = fileName.substring(0, index);
				if (adapterFileFormat.getItem(position).getValue().equals("0")) {
					fileName += ".png";
				} else {
					fileName += ".jpg";
				}
				etFileName.setText(fileName);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		DialogInterface.OnClickListener oclOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String strFolder;
				strFolder = adapterFolder.getItem(spinFolder.getSelectedItemPosition()).getValue();
				String strFile = etFileName.getText().toString();
				File file = new File(Environment.getExternalStorageDirectory().toString() + "/" + strFolder + "/" +
					strFile);
				// The format value doubles as the quality passed to savePicture, where 0 selects
				// PNG.
				int iQuality = Integer.parseInt(adapterFileFormat.getItem(spinFileFormat.getSelectedItemPosition()).getValue());
				// An existing file prompts before overwriting; otherwise the save starts and the
				// dialog is removed.
				if (file.exists()) {
					showSaveImageMessage(strFolder, strFile, iQuality);
				} else {
					new SaveImageAsyncTask(false, strFolder, strFile, iQuality).execute();
					removeDialog(DIALOG_SAVE);
				}
			}
		};
		DialogInterface.OnClickListener oclCancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// removeDialog rather than dismiss makes the next showDialog rebuild the dialog,
				// re-reading the folders and session name.
				removeDialog(DIALOG_SAVE);
			}
		};
		spinFileFormat.setOnItemSelectedListener(avoisl);
		AlertDialog.Builder adbDialog = new AlertDialog.Builder(this);
		adbDialog.setIcon(R.drawable.ic_menu_save);
		adbDialog.setTitle(getString(R.string.dialog_saveas));
		adbDialog.setView(vLayout);
		adbDialog.setPositiveButton(getString(R.string.button_ok), oclOk);
		adbDialog.setNegativeButton(getString(R.string.button_cancel), oclCancel);
		return adbDialog.create();
	}

	/**
	 * Both effect entries launch their activities for a result, so onActivityResult can mark the
	 * session modified; each closes this dialog.
	 */
	private AlertDialog SelectEffectDialog() {
		LayoutInflater liInflater = LayoutInflater.from(this);
		View vLayout = liInflater.inflate(R.layout.dlgselect, null);
		LinearLayout llEffect1 = (LinearLayout) vLayout.findViewById(R.id.llEffect1);
		LinearLayout llEffect2 = (LinearLayout) vLayout.findViewById(R.id.llEffect2);
		DialogInterface.OnClickListener oclOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				removeDialog(DIALOG_SELECTEFFECT);
			}
		};
		llEffect1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(MainEditor.this, EditorEffectSD.class);
				startActivityForResult(intent, SELECT_EFFECTSD);
				removeDialog(DIALOG_SELECTEFFECT);
			}
		});
		llEffect2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mc.cmTmp.reset();
				Intent intent = new Intent();
				intent.setClass(MainEditor.this, EditorColorEffect.class);
				intent.putExtra("Mode", 0);
				startActivityForResult(intent, SELECT_COLOREFFECT);
				removeDialog(DIALOG_SELECTEFFECT);
			}
		});
		AlertDialog.Builder adbDialog = new AlertDialog.Builder(this);
		adbDialog.setTitle(getString(R.string.dialog_selecteffect));
		adbDialog.setView(vLayout);
		adbDialog.setPositiveButton(getString(R.string.button_ok), oclOk);
		return adbDialog.create();
	}

	/**
	 * New-session chooser: the camera and gallery buttons return through onActivityResult;
	 * cancelling closes the editor, since there is no image to edit.
	 */
	private void showSelectImageDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.dialog_newsession));
		alertDialog.setMessage(getString(R.string.dialog_newsession_text));
		alertDialog.setButton(getString(R.string.button_takephoto), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setClass(MainEditor.this, FotoCamera.class);
				startActivityForResult(intent, SELECT_PHOTO);
			}
		});
		alertDialog.setButton2(getString(R.string.button_loadimage), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, null), SELECT_GALLERY);
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		alertDialog.show();
	}

	/**
	 * Overwrite prompt. Save repeats the same parameters, Rename re-shows the still-existing save
	 * dialog with the typed values, and Cancel discards it.
	 */
	private void showSaveImageMessage(final String strFolder, final String strFile, final int iQuality) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.dialog_saveimage));
		alertDialog.setMessage(getString(R.string.dialog_saveimage_text));
		alertDialog.setButton(getString(R.string.button_save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new SaveImageAsyncTask(false, strFolder, strFile, iQuality).execute();
				removeDialog(DIALOG_SAVE);
			}
		});
		alertDialog.setButton3(getString(R.string.button_rename), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showDialog(DIALOG_SAVE);
			}
		});
		alertDialog.setButton2(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				removeDialog(DIALOG_SAVE);
			}
		});
		alertDialog.show();
	}

	private void showSaveSessionMessage() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.dialog_savesession));
		alertDialog.setMessage(getString(R.string.dialog_savesession_text));
		// Save finishes the activity after writing, because the task is built with close set to
		// true; No closes without saving; Cancel stays.
		alertDialog.setButton(getString(R.string.button_save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new SaveSessionAsyncTask(true).execute();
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

	/**
	 * Must run after every setContentView, because the views are replaced; the registration lets
	 * ivImage.showContextMenu open the size menu.
	 */
	private void initControls() {
		ivImage = (ImageView) findViewById(R.id.ivImage);
		ivImageTop = (ImageView) findViewById(R.id.ivImageTop);
		zcZoom = (ZoomControls) findViewById(R.id.zcZoom);
		registerForContextMenu(ivImage);
	}

	/**
	 * Writes a JPEG thumbnail whose longer side is a quarter of the display's longer side. For
	 * example, a 1024x768 image on an 800x480 display gives k = 1024 / 200 = 5.12, so the
	 * thumbnail is 200x150. Returns false if writing fails.
	 */
	private boolean savePictureSession(File fileImage) {
		int minXY, maxXY;
		if (mc.bmpImageOrig.getWidth() > mc.bmpImageOrig.getHeight()) {
			maxXY = mc.bmpImageOrig.getWidth();
			minXY = mc.bmpImageOrig.getHeight();
		} else {
			minXY = mc.bmpImageOrig.getWidth();
			maxXY = mc.bmpImageOrig.getHeight();
		}
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int disXY, disX = display.getWidth(), disY = display.getHeight();
		if (disX > disY) {
			disXY = disX;
		} else {
			disXY = disY;
		}
		float k = (float) maxXY / (disXY / 4);
		int width = (int) (mc.bmpImageOrig.getWidth() / k), height = (int) (mc.bmpImageOrig.getHeight() / k);
		Bitmap bmp = Bitmap.createScaledBitmap(mc.bmpImageOrig, width, height, true);
		boolean save = false;
		try {
			FileOutputStream out = new FileOutputStream(fileImage.toString());
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			save = true;
		} catch (Exception e) {
		}
		return save;
	}

	/**
	 * Writes the full bitmap to storage/strFolder/strName, creating the folder if needed; quality
	 * 0 writes PNG, otherwise JPEG. Returns the file path, or "" when there is no storage or
	 * writing fails.
	 */
	private String savePicture(String strFolder, String strName, int iQuality) {
		File folderSD = mc.FolderSDCard();
		String result = "";
		try {
			if (folderSD != null) {
				File fDir = new File(folderSD.toString(), strFolder);
				if (!fDir.exists()) fDir.mkdirs();
				File fFile = new File(fDir.toString(), strName);
				FileOutputStream out = new FileOutputStream(fFile);
				if (iQuality == 0) {
					mc.bmpImageOrig.compress(Bitmap.CompressFormat.PNG, iQuality, out);
				} else {
					mc.bmpImageOrig.compress(Bitmap.CompressFormat.JPEG, iQuality, out);
				}
				out.close();
				// The media-mounted broadcast asks the system to rescan storage so that galleries
				// see the new file.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + mc.FolderSDCard())));
				result = fFile.toString();
			}
		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	/**
	 * Fits pImageSizeMax into a box that follows the image's orientation (maxX by maxY for
	 * landscape, maxY by maxX for portrait) by dividing both sides by the larger ratio. For
	 * example, 800x450 into 320x240 gives ratios 2.5 and 1.875, so 800/2.5 = 320 and 450/2.5 =
	 * 180.
	 */
	private Point resizeImageXY(int maxX, int maxY) {
		Point pNew = new Point();
		float _x = pImageSizeMax.x, _y = pImageSizeMax.y;
		float iWidth, iHeight;
		if (_x > _y) {
			if (_x / maxX > _y / maxY) {
				iWidth = (_x / (_x / maxX));
				iHeight = (_y / (_x / maxX));
			} else {
				iWidth = (_x / (_y / maxY));
				iHeight = (_y / (_y / maxY));
			}
		} else {
			// Portrait case, e.g. 768x1024 into a 480x320 preset: 768/320 = 2.4 beats 1024/480, so
			// the result is 320x426.
			if (_x / maxY > _y / maxX) {
				iWidth = (_x / (_x / maxY));
				iHeight = (_y / (_x / maxY));
			} else {
				iWidth = (_x / (_y / maxX));
				iHeight = (_y / (_y / maxX));
			}
		}
		pNew.set((int) iWidth, (int) iHeight);
		return pNew;
	}

	/**
	 * Measures fImage without decoding pixels. It raises inSampleSize by one until the sampled
	 * pixel count is at most 2560000, keeps the sample-1 size and the sample size found, and then
	 * caps pImageSizeMax. Any failure shows a toast and ends the editor.
	 */
	void resizeImage() {
		int dstWidthOrig = 0, dstHeightOrig = 0;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = 0;
		try {
			do {
				options.inSampleSize++;
	        		BitmapFactory.decodeFile(fImage.toString(), options);
				// Only the first pass, at sample size 1, reports the unsampled dimensions.
				if (options.inSampleSize == 1) {
					dstWidthOrig = options.outWidth;
					dstHeightOrig = options.outHeight;
				}
			} while (options.outWidth * options.outHeight > 2560000);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.toast_error), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		iSampleSize = options.inSampleSize;
		pImageSizeMax.x = options.outWidth;
		pImageSizeMax.y = options.outHeight;
		// Keeps the aspect ratio while reducing the pixel count to 1024*768. For example,
		// 1600x1200 gives dL = sqrt(1200*786432/1600) = 768, so the size becomes 1024x768.
		if (options.outWidth * options.outHeight > 1024 * 768) {
			double dL = Math.sqrt(options.outHeight * 1024.0 * 768 / options.outWidth);
			pImageSizeMax.y = (float) dL;
			pImageSizeMax.x = (float) (1024.0 * 768.0 / dL);
		}
		if (dstWidthOrig * dstHeightOrig < pImageSizeMax.x * pImageSizeMax.y) {
			pImageSizeMax.x = dstWidthOrig;
			pImageSizeMax.y = dstHeightOrig;
		}
	}

	/**
	 * Looks up the file path in the MediaStore DATA column for the URI's first row; returns null
	 * when the query yields no cursor.
	 */
	public String getPath(Uri uri) {
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} else return null;
	}

	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The stored preference is a string and is parsed to int, defaulting to 90; cbpZoom
		// defaults to showing the zoom controls, and INVISIBLE keeps their space in the layout.
		iCompression = Integer.valueOf(prefs.getString("lpFileFormat", "90"));
		if (prefs.getBoolean("cbpZoom", true)) {
			zcZoom.setVisibility(View.VISIBLE);
		} else {
			zcZoom.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The progress dialog opens on the UI thread, savePicture runs in the background, and the
	 * result is either shared through a chooser or shown as a path toast.
	 */
	private class SaveImageAsyncTask extends AsyncTask<Void, Void, Void> {
		private String strFolder;
		private String strName;
		private String strFullImagePath;
		private int iQuality;
		private boolean bShare;
		private ProgressDialog dDialog;

		public SaveImageAsyncTask(boolean bShare, String strFolder, String strName, int iQuality) {
			this.bShare = bShare;
			this.strFolder = strFolder;
			this.strName = strName;
			this.iQuality = iQuality;
		}

		@Override
		protected Void doInBackground(Void ... params) {
			strFullImagePath = savePicture(strFolder, strName, iQuality);
			return null;
		}

		@Override
		protected void onPreExecute() {
			dDialog = new ProgressDialog(MainEditor.this);
			dDialog.setMessage(getString(R.string.message_saving));
			dDialog.show();
		}

		@Override
		protected void onPostExecute(final Void params) {
			if (dDialog.isShowing()) dDialog.dismiss();
			if (dDialog != null) dDialog = null;
			if (bShare) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(strFullImagePath)));
				startActivity(Intent.createChooser(intent, null));
			} else {
				Toast.makeText(getApplicationContext(), strFullImagePath, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Writes the session folder: main.jpg thumbnail, main.img raw pixel copy, and main.mc with
	 * name, width, height and byte count on separate lines, the layout LoadImageAsyncTask reads.
	 * For example, a 640x480 RGB_565 bitmap has 1280 row bytes, giving 614400 bytes.
	 */
	private class SaveSessionAsyncTask extends AsyncTask<Void, Void, Void> {
		boolean bClose;

		public SaveSessionAsyncTask(boolean close) {
			bClose = close;
		}

		@Override
		protected Void doInBackground(Void ... params) {
			try {
				ByteBuffer buffer = ByteBuffer.allocate(mc.bmpImageOrig.getRowBytes() * mc.bmpImageOrig.getHeight());
				mc.bmpImageOrig.copyPixelsToBuffer(buffer);
				File file = mc.FolderSessionMagicCanvas(mc.lCurrentSession);
				savePictureSession(new File(file.toString() + "/main.jpg"));
				File f = new File(file.toString() + "/main.img");
				f.createNewFile();
				FileOutputStream fo = new FileOutputStream(f);
				fo.write(buffer.array());
				fo.close();
				File fdat = new File(file.toString() + "/main.mc");
				fdat.createNewFile();			
				OutputStreamWriter outputwriter = new OutputStreamWriter(new FileOutputStream(fdat));
				outputwriter.write(sSessionName);
				outputwriter.write("\n");
				outputwriter.write(String.valueOf(mc.bmpImageOrig.getWidth()));
				outputwriter.write("\n");
				outputwriter.write(String.valueOf(mc.bmpImageOrig.getHeight()));
				outputwriter.write("\n");
				outputwriter.write(String.valueOf(mc.bmpImageOrig.getRowBytes() * mc.bmpImageOrig.getHeight()));
				outputwriter.close();
			} catch (IOException e) {
				// After cancel(true) onPostExecute does not run; the activity is closed on an I/O
				// error or when memory runs out.
				cancel(true);
				finish();
			} catch (OutOfMemoryError e) {
				cancel(true);
				finish();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			bRunHistorySave = true;
		}

		@Override
		protected void onPostExecute(final Void params) {
			bRunHistorySave = false;
			// Opens the effect dialog that onOptionsItemSelected deferred while this save ran.
			if (bOpenEffectDialog) {
				bOpenEffectDialog = false;
				if (dMyDialog.isShowing()) dMyDialog.dismiss();
				if (dMyDialog != null) dMyDialog = null;
				showDialog(DIALOG_SELECTEFFECT);
			}
			if (bClose) finish();
		}
	}

	/**
	 * Loads the working bitmap. A reopened session rebuilds an RGB_565 or ARGB_8888 bitmap from the
	 * header and raw dump. A new image is decoded with iSampleSize and then scaled to exactly
	 * pImageSize. A temporary camera file is deleted afterwards.
	 */
	private class LoadImageAsyncTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dDialog;

		@Override
		protected Void doInBackground(Void ... params) {
			// Cleared first so that any failed path leaves null, which onPostExecute reports as an
			// error.
			mc.bmpImageOrig = null;
			if (bFileSession) {
				try {
					InputStreamReader inputreader = new InputStreamReader(new FileInputStream(fSessionDAT));
					BufferedReader buffreader = new BufferedReader(inputreader);
					sSessionName = buffreader.readLine();
					String sW = buffreader.readLine();
					String sH = buffreader.readLine();
					String sL = buffreader.readLine();
					buffreader.close();
					// A header with fewer than four lines cannot describe the bitmap, so the load
					// is abandoned.
					if (sW == null || sH == null || sL == null) {
						cancel(true);
						finish();
						return null;
					}
					int iW = Integer.valueOf(sW);
					int iH = Integer.valueOf(sH);
					int iL = Integer.valueOf(sL);
					// Four bytes a pixel is how an ARGB_8888 picture, such as a decoded PNG, was stored.
					mc.bmpImageOrig = Bitmap.createBitmap(iW, iH, iL == iW * iH * 4 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
					// The buffer is sized from the stored byte count, which must match the
					// bitmap's own rowBytes * height for copyPixelsFromBuffer to fill it.
					ByteBuffer buffer = ByteBuffer.allocate(iL);
					FileInputStream fi = new FileInputStream(fImage);
					fi.read(buffer.array());
					((Buffer) buffer).rewind();
					mc.bmpImageOrig.copyPixelsFromBuffer(buffer);
					fi.close();
					((Buffer) buffer).clear();
				} catch (FileNotFoundException e) {
					finish();
					return null;
				} catch (IOException e) {
					finish();
					return null;
				}
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inSampleSize = iSampleSize;
				// A mutable decode makes createScaledBitmap copy it even at the same size, so the
				// recycle below never frees the picture shown, and the effects can draw on it.
				options.inMutable = true;
				try {
					mc.bmpImageOrig = BitmapFactory.decodeFile(fImage.toString(), options);
					if (mc.bmpImageOrig == null) {
						cancel(true);
						finish();
						return null;
					}
					// Scales to the exact chosen size, for example a sampled 2000x1500 decode down
					// to 640x480, then frees the larger decode.
					Bitmap bmpImageTmp = Bitmap.createScaledBitmap(mc.bmpImageOrig, pImageSize.x, pImageSize.y, true);
					mc.bmpImageOrig.recycle();
					mc.bmpImageOrig = bmpImageTmp;
				} catch (OutOfMemoryError e) {
					cancel(true);
					finish();
					return null;
				}
			}
			if (bFileDelete) fImage.delete();
			return null;
		}

		@Override
		protected void onPreExecute() {
			// A new image needs a chosen non-zero size, and both paths need fImage set.
			if ((!bFileSession && (pImageSize.x == 0 || pImageSize.y == 0)) || fImage == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.toast_error), Toast.LENGTH_LONG).show();
				cancel(true);
				finish();
			}
			mc.bmpImageOrig = null;
			dDialog = new ProgressDialog(MainEditor.this);
			dDialog.setMessage(getString(R.string.message_loading));
			dDialog.show();
			// Set before the background work so that later focus changes do not start a second
			// session load.
			bLoadImage = true;
		}

		// A cancelled load never reaches onPostExecute, so its dialog is dismissed here.
		@Override
		protected void onCancelled() {
			dDialog.dismiss();
		}

		@Override
		protected void onPostExecute(final Void params) {
			if (dDialog.isShowing()) dDialog.dismiss();
			if (dDialog != null) dDialog = null;
			if (mc.bmpImageOrig == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.toast_error), Toast.LENGTH_LONG).show();
			} else {
				ivImage.setImageBitmap(mc.bmpImageOrig);
				ivImage.setOnTouchListener(MainEditor.this);
				// Positions the image from the view and bitmap sizes, then ChangeMatrix applies
				// the result to both views.
				InitImagePosition(ivImage.getWidth(), ivImage.getHeight(),
					mc.bmpImageOrig.getWidth(), mc.bmpImageOrig.getHeight());
				ChangeMatrix();
				Toast.makeText(getApplicationContext(), mc.bmpImageOrig.getWidth() + " x " +
					mc.bmpImageOrig.getHeight(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Calls setWallpaper with the current bitmap in the background behind a progress dialog, then
	 * redraws ivImage.
	 */
	private class WallpaperAsyncTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dDialog;

		@Override
		protected Void doInBackground(Void ... params) {
			try {
				setWallpaper(mc.bmpImageOrig);
			} catch (Exception e) {
				// This worker thread has no looper, so the toast is shown from the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), getString(R.string.toast_error), Toast.LENGTH_LONG).show();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			dDialog = new ProgressDialog(MainEditor.this);
			dDialog.setMessage(getString(R.string.message_wallpaper));
			dDialog.show();
		}

		@Override
		protected void onPostExecute(final Void params) {
			if (dDialog.isShowing()) dDialog.dismiss();
			if (dDialog != null) dDialog = null;
			ivImage.invalidate();
		}
	}

	/**
	 * Pairs the text a spinner shows with the value the code reads back; ArrayAdapter renders each
	 * row through toString, so the label is what appears.
	 */
	class SpinnerClass {
		public String spinnerText;
		public String value;

		public SpinnerClass(String spinnerText, String value) {
			this.spinnerText = spinnerText;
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
