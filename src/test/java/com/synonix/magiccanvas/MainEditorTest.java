/*
 * Drives MainEditor through Robolectric with native graphics: starting a new session from the
 * chooser dialog, picking a gallery or camera picture and choosing a load size. It then covers
 * saving, sharing, setting the wallpaper, saving and reopening sessions, starting effect screens,
 * and zooming. A ContentProvider registered under the media authority answers the gallery query,
 * and files are written to the shadowed external storage. Most flows follow the same order: start
 * the activity with a session extra, answer its dialogs, deliver the result of the activity it
 * started, give the window focus so the load runs, then drain the main looper so posted work and
 * toasts appear.
 */
package com.synonix.magiccanvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ZoomControls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainEditorTest {
	/** The gallery's MediaStore, the host's part: one row whose DATA is the picked file. */
	public static class Media extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; each test sets it, and null
		 * leaves the cursor empty, which the editor reports as not found.
		 */
		static String path;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			// One row at most, so the editor sees either the file path or nothing.
			if (path != null) cursor.addRow(new Object[] {path});
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Any content URI on the media authority reaches the provider, which does not look at its
	 * path.
	 */
	static final Uri PICKED = Uri.parse("content://media/external/images/media/1");
	File STORAGE;
	ActivityController<MainEditor> controller;
	MainEditor editor;

	@Before
	public void setUp() {
		// Storage reads as mounted before each test; pictures and sessions go under the shadowed
		// external directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTask work runs on the calling thread, so loading and saving have finished once
		// idle() drains their posted results.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Robolectric.setupContentProvider(Media.class, "media");
		// Resets the static path so that a picture left from an earlier test is not found.
		Media.path = null;
		STORAGE = Environment.getExternalStorageDirectory();
	}

	/**
	 * Writes a solid-colour picture of the given size into storage: PNG when the name ends in
	 * .png, otherwise JPEG at quality 95.
	 */
	File picture(String name, int width, int height) throws Exception {
		File file = new File(STORAGE, name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 100, 50));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	/**
	 * Runs everything queued on the main looper, such as dialog callbacks, toasts and task
	 * results.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	MainEditor start(String session) {
		// setup() takes the activity through create, start and resume; a null session extra starts
		// a new session.
		controller = Robolectric.buildActivity(MainEditor.class, new Intent().putExtra("session", session)).setup();
		editor = controller.get();
		return editor;
	}

	/** A saved session, started and shown so that its load runs. */
	void reopen(String session) {
		start(session);
		controller.windowFocusChanged(true);
		idle();
	}

	/** New session: the chooser's button, the host's result for it, then the window's focus. */
	void newSession(int button, int resultCode, Intent data) {
		start(null);
		// The negative button of the chooser is the gallery and the positive one the camera, as
		// the camera test shows; the result is delivered for whatever intent the editor started.
		click(ShadowAlertDialog.getLatestAlertDialog(), button);
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, resultCode, data);
		controller.windowFocusChanged(true);
		idle();
	}

	/** The file name of the gallery picture, its ending giving the format. */
	String gallery = "photo.jpg";

	/** The size menu for a gallery picture of that size. */
	ShadowAlertDialog sizeMenu(int width, int height) throws Exception {
		// Takes the file name from gallery, so a test can switch to PNG before loading.
		Media.path = picture(gallery, width, height).getPath();
		newSession(DialogInterface.BUTTON_NEGATIVE, Activity.RESULT_OK, new Intent().setData(PICKED));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	static String items(ShadowAlertDialog menu) {
		// Joins the menu's item titles in order into one string for comparing.
		String[] titles = new String[menu.getAdapter().getCount()];
		for (int i = 0; i < titles.length; i++) titles[i] = menu.getAdapter().getItem(i).toString();
		return Arrays.toString(titles);
	}

	/** A 1600x1200 gallery picture loaded at VGA. */
	Bitmap loadedVga() throws Exception {
		// Item 2 is the VGA entry in the menu for 1600 x 1200.
		sizeMenu(1600, 1200).clickOnItem(2);
		idle();
		return editor.mc.bmpImageOrig;
	}

	@Test
	public void galleryPictureLoadsAtChosenSize() throws Exception {
		ShadowAlertDialog menu = sizeMenu(1600, 1200);
		// HVGA for 1600 x 1200 is 426 x 320, because 320 x 1600 / 1200 = 426.67, truncated.
		assertEquals("[QVGA (320x240), HVGA (426x320), VGA (640x480), Maximum (1024x768)]", items(menu));
		menu.clickOnItem(2);
		idle();
		Bitmap bitmap = editor.mc.bmpImageOrig;
		assertEquals(640, bitmap.getWidth());
		assertEquals(480, bitmap.getHeight());
		// JPEG is lossy, so the centre pixel is compared as a number within a tolerance rather
		// than exactly.
		assertEquals(Color.rgb(200, 100, 50), bitmap.getPixel(320, 240), 0x060606);
		assertEquals("640 x 480", ShadowToast.getTextOfLatestToast());
		// The loaded bitmap is the one the ImageView shows.
		assertEquals(bitmap, ((android.graphics.drawable.BitmapDrawable) ((ImageView) editor.findViewById(R.id.ivImage)).getDrawable()).getBitmap());
		assertFalse(editor.isFinishing());
	}

	@Test
	public void sizeMenuOffersTheSizesThePictureReaches() throws Exception {
		// A portrait picture gets the sizes turned. Sizes larger than the picture are left out, a
		// 640 x 480 picture gets no separate Maximum, and 400 x 300 gets its own size as Maximum
		// after QVGA.
		assertEquals("[QVGA (240x320), HVGA (320x426), VGA (480x640), Maximum (768x1024)]", items(sizeMenu(768, 1024)));
		assertEquals("[QVGA (320x240), HVGA (426x320), VGA (640x480)]", items(sizeMenu(640, 480)));
		assertEquals("[QVGA (320x240), Maximum (400x300)]", items(sizeMenu(400, 300)));
	}

	@Test
	public void largePictureIsSampledAndCappedAtMaximum() throws Exception {
		ShadowAlertDialog menu = sizeMenu(3000, 2000);
		// iSampleSize is read by reflection; 2 halves 3000 x 2000 while decoding.
		assertEquals(2, (int) (Integer) ReflectionHelpers.getField(editor, "iSampleSize"));
		// Maximum keeps the aspect ratio just below 1024 x 768 = 786,432 pixels: 1086 x 724 =
		// 786,264, and below 396 x 1982 = 784,872.
		assertEquals("Maximum (1086x724)", menu.getAdapter().getItem(3).toString());
		menu.clickOnItem(3);
		idle();
		assertEquals(1086, editor.mc.bmpImageOrig.getWidth());
		assertEquals(724, editor.mc.bmpImageOrig.getHeight());

		menu = sizeMenu(600, 3000);
		// For the tall picture each size fixes the height, so QVGA is 320 x 600 / 3000 = 64 wide.
		assertEquals("[QVGA (64x320), HVGA (96x480), VGA (128x640), Maximum (396x1982)]", items(menu));
		menu.clickOnItem(3);
		idle();
		assertEquals(396, editor.mc.bmpImageOrig.getWidth());
		assertEquals(1982, editor.mc.bmpImageOrig.getHeight());
	}

	@Test
	public void smallPictureLoadsAtFullSizeWithoutMenu() throws Exception {
		// 300 x 200 is smaller than every menu size, so no menu is shown and newSession alone
		// loads it.
		Media.path = picture("small.jpg", 300, 200).getPath();
		newSession(DialogInterface.BUTTON_NEGATIVE, Activity.RESULT_OK, new Intent().setData(PICKED));
		Bitmap bitmap = editor.mc.bmpImageOrig;
		assertEquals(300, bitmap.getWidth());
		assertEquals(200, bitmap.getHeight());
		assertFalse(bitmap.isRecycled());
		// The loaded bitmap must be mutable, since savedSessionReopensWithSamePixels writes into
		// it.
		assertTrue(bitmap.isMutable());
		assertEquals("300 x 200", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noSizeCancelledPickOrMissingRowEndTheEditor() throws Exception {
		// Three ways to end the editor: cancelling the size menu, cancelling the pick, and a pick
		// whose query returns no row.
		sizeMenu(1600, 1200);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertTrue(editor.isFinishing());

		newSession(DialogInterface.BUTTON_NEGATIVE, Activity.RESULT_CANCELED, null);
		assertTrue(editor.isFinishing());

		Media.path = null;
		newSession(DialogInterface.BUTTON_NEGATIVE, Activity.RESULT_OK, new Intent().setData(PICKED));
		assertEquals(editor.getString(R.string.toast_notfound), ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void cameraPictureLoadsAndItsFileIsDeleted() throws Exception {
		File photo = picture("camera.jpg", 1600, 1200);
		start(null);
		// The positive button starts FotoCamera, whose result passes the file path in the Image
		// extra.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(FotoCamera.class.getName(), camera.getComponent().getClassName());
		shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("Image", photo.getPath()));
		controller.windowFocusChanged(true);
		idle();
		// Item 0 is QVGA, so the width becomes 320, and the camera file is removed once the
		// picture is loaded.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals(320, editor.mc.bmpImageOrig.getWidth());
		assertFalse(photo.exists());
	}

	/** Save As with the preselected format: returns the dialog's file name before OK. */
	String saveAs() {
		// Options item 1 is Save As, which shows dialog 1 with the file name, folder and format
		// controls.
		shadowOf(editor).clickMenuItem(1);
		idle();
		AlertDialog dialog = (AlertDialog) shadowOf(editor).getDialogById(1);
		String name = ((EditText) dialog.findViewById(R.id.etFileName)).getText().toString();
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		return name;
	}

	@Test
	public void saveWritesPreselectedFormatIntoFolder() throws Exception {
		// An existing Pictures folder is offered after the MagicCanvas folder in the folder
		// spinner.
		new File(STORAGE, "Pictures").mkdirs();
		// File format preference 0 is PNG: it is selected in the format spinner and gives the name
		// its .png ending.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("lpFileFormat", "0").commit();
		loadedVga();
		shadowOf(editor).clickMenuItem(1);
		idle();
		Dialog dialog = shadowOf(editor).getDialogById(1);
		Spinner folders = dialog.findViewById(R.id.spinFolder);
		assertEquals("MagicCanvas", folders.getAdapter().getItem(0).toString());
		assertEquals("Pictures", folders.getAdapter().getItem(1).toString());
		assertEquals(0, ((Spinner) dialog.findViewById(R.id.spinFileFormat)).getSelectedItemPosition());
		assertEquals("photo.png", ((EditText) dialog.findViewById(R.id.etFileName)).getText().toString());
		click((AlertDialog) dialog, DialogInterface.BUTTON_POSITIVE);
		File saved = new File(STORAGE, "MagicCanvas/photo.png");
		// The toast shows the full path of the written file.
		assertEquals(saved.getPath(), ShadowToast.getTextOfLatestToast());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Only the bounds and type are decoded, which is enough to check the format and width.
		BitmapFactory.decodeFile(saved.getPath(), options);
		assertEquals("image/png", options.outMimeType);
		assertEquals(640, options.outWidth);
	}

	@Test
	public void saveOverExistingFileAsksFirst() throws Exception {
		loadedVga();
		// The first save writes photo.jpg, which is then replaced by an empty file so the second
		// save finds it present.
		assertEquals("photo.jpg", saveAs());
		File saved = new File(STORAGE, "MagicCanvas/photo.jpg");
		assertTrue(saved.exists());
		saved.delete();
		saved.createNewFile();
		saveAs();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.dialog_saveimage_text), shadowOf(ask).getMessage());
		// Nothing is written until the question is answered, so the file stays empty.
		assertEquals(0, saved.length());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertTrue(saved.length() > 0);
	}

	@Test
	public void shareWritesCacheFileAndSendsIt() throws Exception {
		loadedVga();
		// Item 2 writes share.jpg into the app's external cache and wraps an ACTION_SEND with its
		// file URI in a chooser.
		shadowOf(editor).clickMenuItem(2);
		idle();
		File share = new File(STORAGE, "Android/data/com.synonix.magiccanvas/cache/share.jpg");
		assertTrue(share.length() > 0);
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(share), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void setWallpaperHandsPictureToWallpaperManager() throws Exception {
		loadedVga();
		// Item 4 sets the wallpaper, and the shadow keeps the system bitmap for checking.
		shadowOf(editor).clickMenuItem(4);
		idle();
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(editor)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(640, wallpaper.getWidth());
	}

	/** The device's part: a wallpaper service that refuses the picture, as without permission. */
	@Implements(WallpaperManager.class)
	public static class RefusingWallpaper extends ShadowWallpaperManager {
		@Implementation
		@Override
		protected int setBitmap(Bitmap image, Rect crop, boolean backup, int which) {
			// Every call fails, so the test can see how the editor reports the error.
			throw new SecurityException("SET_WALLPAPER");
		}
	}

	@Test
	@Config(shadows = RefusingWallpaper.class)
	public void refusedWallpaperToastsTheErrorAndClosesTheDialog() throws Exception {
		loadedVga();
		// The wallpaper is set on a worker thread, as on the device.
		ExecutorService worker = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(worker);
		shadowOf(editor).clickMenuItem(4);
		// Shutting down and awaiting lets the wallpaper task finish before its posted result is
		// drained from the main looper.
		worker.shutdown();
		assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
		idle();
		assertEquals(editor.getString(R.string.toast_error), ShadowToast.getTextOfLatestToast());
		// The latest dialog is dismissed even though setting the wallpaper failed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A saved session folder as SaveSessionAsyncTask writes it. */
	File sessionFolder() {
		// Session folders are named by the number in lCurrentSession.
		return new File(STORAGE, "MagicCanvas/.session/" + editor.mc.lCurrentSession);
	}

	@Test
	public void backOnChangedSessionSavesAndCloses() throws Exception {
		Bitmap bitmap = loadedVga();
		editor.onBackPressed();
		// The negative answer to the save question keeps the editor open; the positive one saves
		// and finishes.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(editor.isFinishing());
		editor.onBackPressed();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		// main.mc lists the name, width, height and byte count. A 640-pixel ARGB_8888 row is 2560
		// bytes, so the count is 2560 x 480 = 1,228,800, which the length of main.img must match;
		// main.jpg is also written.
		BufferedReader header = new BufferedReader(new FileReader(new File(sessionFolder(), "main.mc")));
		assertEquals("photo", header.readLine());
		assertEquals("640", header.readLine());
		assertEquals("480", header.readLine());
		assertEquals(String.valueOf(bitmap.getRowBytes() * 480), header.readLine());
		assertEquals(bitmap.getRowBytes() * 480, new File(sessionFolder(), "main.img").length());
		assertTrue(new File(sessionFolder(), "main.jpg").length() > 0);
	}

	@Test
	public void backAnsweredNoClosesWithoutWriting() throws Exception {
		loadedVga();
		editor.onBackPressed();
		// Neutral is No: the editor finishes without writing main.mc.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(editor.isFinishing());
		assertFalse(new File(sessionFolder(), "main.mc").exists());
	}

	@Test
	public void savedSessionReopensWithSamePixels() throws Exception {
		gallery = "photo.png";
		Bitmap bitmap = loadedVga();
		// The gallery file has no blue pixel here, so equal pixels after reopening must come from
		// the saved session.
		bitmap.setPixel(10, 20, Color.BLUE);
		int[] pixels = new int[640 * 480];
		bitmap.getPixels(pixels, 0, 640, 0, 0, 640, 480);
		editor.onBackPressed();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		String session = String.valueOf(editor.mc.lCurrentSession);

		reopen(session);
		Bitmap reopened = editor.mc.bmpImageOrig;
		int[] reread = new int[640 * 480];
		reopened.getPixels(reread, 0, 640, 0, 0, 640, 480);
		assertArrayEquals(pixels, reread);
		// A reopened session with no changes closes on back without asking.
		editor.onBackPressed();
		assertTrue(editor.isFinishing());
	}

	@Test
	public void shortSessionHeaderEndsTheLoad() throws Exception {
		File folder = new File(STORAGE, "MagicCanvas/.session/1000");
		folder.mkdirs();
		new File(folder, "main.img").createNewFile();
		FileWriter header = new FileWriter(new File(folder, "main.mc"));
		// Only two header lines are written, so the load stops, nothing is loaded and the editor
		// finishes.
		header.write("photo\n640\n");
		header.close();
		reopen("1000");
		assertNull(editor.mc.bmpImageOrig);
		assertTrue(editor.isFinishing());
	}

	@Test
	public void effectsDialogStartsEffectScreensAndOkMarksChange() throws Exception {
		loadedVga();
		// Saving and reopening starts from an unchanged session, so back closes at once unless an
		// effect marks a change.
		editor.onBackPressed();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		reopen(String.valueOf(editor.mc.lCurrentSession));

		shadowOf(editor).clickMenuItem(3);
		idle();
		// Options item 3 shows dialog 2; its second entry starts EditorColorEffect in mode 0.
		shadowOf(editor).getDialogById(2).findViewById(R.id.llEffect2).performClick();
		Intent color = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(EditorColorEffect.class.getName(), color.getComponent().getClassName());
		assertEquals(0, color.getIntExtra("Mode", -1));
		// A cancelled effect leaves the session unchanged, so back finishes.
		shadowOf(editor).receiveResult(color, Activity.RESULT_CANCELED, null);
		editor.onBackPressed();
		assertTrue(editor.isFinishing());

		reopen(String.valueOf(editor.mc.lCurrentSession));
		shadowOf(editor).clickMenuItem(3);
		idle();
		shadowOf(editor).getDialogById(2).findViewById(R.id.llEffect1).performClick();
		Intent mask = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(EditorEffectSD.class.getName(), mask.getComponent().getClassName());
		// An OK result from EditorEffectSD marks a change, so back asks whether to save.
		shadowOf(editor).receiveResult(mask, Activity.RESULT_OK, null);
		editor.onBackPressed();
		assertFalse(editor.isFinishing());
		assertEquals(editor.getString(R.string.dialog_savesession_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void zoomButtonsAndDragMovePicture() throws Exception {
		loadedVga();
		ZoomControls zoom = editor.findViewById(R.id.zcZoom);
		// Child 0 of ZoomControls is zoom out and child 1 zoom in; fValuesMatrix[0] is the scale,
		// which starts at the fitting value with zoom out disabled.
		View zoomOut = zoom.getChildAt(0), zoomIn = zoom.getChildAt(1);
		float fit = editor.fValuesMatrix[0];
		assertFalse(zoomOut.isEnabled());
		// Each zoom in multiplies the scale by 1.6 up to 6, where zoom in is disabled; twenty zoom
		// outs bring it back to the fitting scale and disable zoom out.
		zoomIn.performClick();
		assertEquals(fit * 1.6f, editor.fValuesMatrix[0], 1e-4);
		for (int i = 0; i < 10; i++) zoomIn.performClick();
		assertEquals(6f, editor.fValuesMatrix[0], 1e-4);
		assertFalse(zoomIn.isEnabled());
		for (int i = 0; i < 20; i++) zoomOut.performClick();
		assertEquals(fit, editor.fValuesMatrix[0], 1e-4);
		assertFalse(zoomOut.isEnabled());

		// fValuesMatrix[2] is the x translation, and a 30-pixel drag to the right moves it by 30
		// both in the field and in the ImageView's matrix.
		float x = editor.fValuesMatrix[2];
		ImageView image = editor.findViewById(R.id.ivImage);
		long t = SystemClock.uptimeMillis();
		editor.onTouch(image, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		editor.onTouch(image, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 130, 110, 0));
		editor.onTouch(image, MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 130, 110, 0));
		assertEquals(x + 30, editor.fValuesMatrix[2], 1e-3);
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		assertEquals(x + 30, values[2], 1e-3);
	}

	/** A touch event with a finger at each (x, y) pair. */
	static MotionEvent fingers(long down, long time, int action, float... xy) {
		// Pointer ids run from 0 in argument order; the other obtain arguments give no meta state,
		// buttons or flags, and a precision of 1.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	void pinch(float from, float to) {
		ImageView image = editor.findViewById(R.id.ivImage);
		long t = SystemClock.uptimeMillis();
		// The pointer index goes into the action bits, so POINTER_DOWN and POINTER_UP refer to the
		// second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// Two fingers at y 200 centred on x 150 start from apart and move to apart, so the
		// distance ratio is to / from.
		editor.onTouch(image, fingers(t, t, MotionEvent.ACTION_DOWN, 150 - from / 2, 200));
		editor.onTouch(image, fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 150 - from / 2, 200, 150 + from / 2, 200));
		editor.onTouch(image, fingers(t, t + 20, MotionEvent.ACTION_MOVE, 150 - to / 2, 200, 150 + to / 2, 200));
		editor.onTouch(image, fingers(t, t + 30, MotionEvent.ACTION_POINTER_UP | second, 150 - to / 2, 200, 150 + to / 2, 200));
		editor.onTouch(image, fingers(t, t + 1000, MotionEvent.ACTION_UP, 150 - to / 2, 200));
	}

	@Test
	public void pinchZoomsWithinTheLimits() throws Exception {
		loadedVga();
		ZoomControls zoom = editor.findViewById(R.id.zcZoom);
		float fit = editor.fValuesMatrix[0];
		// 160 / 100 = 1.6. 300 / 20 = 15 would pass the limit of 6, and 20 / 300 would go below
		// the fitting scale, so both of those stop at the limits.
		pinch(100, 160);
		assertEquals(fit * 1.6f, editor.fValuesMatrix[0], 1e-4);
		pinch(20, 300);
		assertEquals(6f, editor.fValuesMatrix[0], 1e-4);
		assertFalse(zoom.getChildAt(1).isEnabled());
		pinch(300, 20);
		assertEquals(fit, editor.fValuesMatrix[0], 1e-4);
		assertFalse(zoom.getChildAt(0).isEnabled());
	}

	@Test
	public void zoomButtonsHideWithSetting() throws Exception {
		// With cbpZoom false the zoom buttons are invisible from the start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("cbpZoom", false).commit();
		start("1000");
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.zcZoom).getVisibility());
	}
}
