/*
 * Tests FotoCamera with Robolectric's camera and surface shadows. setUp declares one back-facing
 * camera, mounts external storage and runs AsyncTasks inline. Each test creates the preview
 * surface, presses the shutter button or a key, and completes autofocus, and the Device shadow
 * then delivers a small JPEG to the picture callback. A successful capture writes that JPEG to a
 * cache file and returns its path. Removed storage or an unwritable folder gives a toast and
 * RESULT_CANCELED. Once capture has begun, keys no longer leave the activity.
 */
package com.synonix.magiccanvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FotoCameraTest.Device.class)
public class FotoCameraTest {
	/** The device's part: Robolectric's camera hands no picture bytes, this one hands a JPEG. */
	@Implements(Camera.class)
	public static class Device extends ShadowCamera {
		/**
		 * The bytes takePicture hands on. setUp sets them again for every test, so a null left by
		 * one test does not carry over.
		 */
		static byte[] jpeg;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback picture) {
			// With null nothing is delivered, as if the picture were still coming.
			if (jpeg != null) picture.onPictureTaken(jpeg, null);
		}
	}

	FotoCamera camera;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// Camera id 0 is back-facing.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 4×3 JPEG at quality 90, whose exact bytes must reach the file.
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		Device.jpeg = out.toByteArray();
		camera = Robolectric.buildActivity(FotoCamera.class).setup().get();
	}

	/** The host's part: the preview surface is created and sized. */
	Camera preview() {
		SurfaceView view = camera.findViewById(R.id.svCamera);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			// Each callback is called by hand with a 320×240 surface, after which the activity is
			// expected to be previewing.
			callback.surfaceChanged(holder, 0, 320, 240);
		}
		// cCamera is private, so it is read by reflection.
		Camera device = ReflectionHelpers.getField(camera, "cCamera");
		assertTrue(shadowOf(device).isPreviewing());
		return device;
	}

	/** Autofocus, then the picture. */
	void focus(Camera device) {
		assertTrue(shadowOf(device).hasRequestedAutoFocus());
		// Success is reported, and idling runs on the main looper what the capture posts.
		shadowOf(device).invokeAutoFocusCallback(true, device);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void shutterWritesCameraJpegAndReturnsItsPath() throws Exception {
		Camera device = preview();
		camera.findViewById(R.id.butPhoto).performClick();
		focus(device);
		// The expected file sits in the app's cache folder under external storage.
		File file = new File(Environment.getExternalStorageDirectory(), "Android/data/com.synonix.magiccanvas/cache/camera.jpg");
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		// The file's path comes back in the "Image" extra.
		assertEquals(file.getPath(), shadowOf(camera).getResultIntent().getStringExtra("Image"));
		assertArrayEquals(Device.jpeg, Files.readAllBytes(file.toPath()));
		assertTrue(camera.isFinishing());
	}

	@Test
	public void withoutStorageToastAndCanceled() {
		Camera device = preview();
		camera.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		// Storage goes away after the key press but before focus completes, so the check happens
		// when the picture is saved.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		focus(device);
		assertEquals(camera.getString(R.string.toast_sdcardnotfound), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
		assertTrue(camera.isFinishing());
	}

	@Test
	public void unwritableDataFolderToastsAndCanceled() throws Exception {
		// A file stands where the data folder should be, so the JPEG cannot be written.
		File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.synonix.magiccanvas/cache");
		folder.getParentFile().mkdirs();
		// createNewFile succeeds only if nothing was there, so a plain file now occupies the
		// folder's path.
		assertTrue(folder.createNewFile());
		Camera device = preview();
		camera.findViewById(R.id.butPhoto).performClick();
		focus(device);
		assertEquals(camera.getString(R.string.toast_sdcardnotfound), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
		assertTrue(camera.isFinishing());
	}

	void press(int code) {
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		// Down and up are dispatched like a real key press, and the main looper then runs what
		// they post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backLeavesBeforeCapture() {
		preview();
		// Before any capture, back finishes the activity.
		press(KeyEvent.KEYCODE_BACK);
		assertTrue(camera.isFinishing());
	}

	@Test
	public void keysAreSwallowedOnceCaptureBegins() {
		Camera device = preview();
		// The picture is still on its way from the device.
		Device.jpeg = null;
		// DPAD_CENTER starts a capture just as the shutter button does.
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		focus(device);
		press(KeyEvent.KEYCODE_BACK);
		// Back pressed while the capture is still under way is ignored.
		assertFalse(camera.isFinishing());
	}
}
