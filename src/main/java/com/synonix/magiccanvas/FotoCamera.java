/*
 * Camera screen that takes one photo, saves it as a JPEG, and returns its path. The camera is
 * opened when the preview surface is created, its preview starts once the surface size is known,
 * and it is released when the surface is destroyed. The shutter button, D-pad center, or camera
 * key starts autofocus; the focus callback then takes the picture, and the JPEG bytes are written
 * on a background task. The result intent carries the saved path under "Image", or the activity
 * returns RESULT_CANCELED when there is no storage or the JPEG cannot be written. Once a capture
 * starts, bTakePhoto is cleared so that all keys, including Back, are swallowed.
 */
package com.synonix.magiccanvas;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class FotoCamera extends Activity {
	private MagicCanvas mc;

	private SurfaceView svPreview;
	private SurfaceHolder shPreview;
	private ImageButton butPhoto;
	private Camera cCamera;
	
	/**
	 * Stays true until a capture begins and is never set back, so only one photo is taken per
	 * launch.
	 */
	private boolean bTakePhoto = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fotocamera);
		mc = (MagicCanvas)getApplication();
		
		svPreview = (SurfaceView) findViewById(R.id.svCamera);
		butPhoto = (ImageButton) findViewById(R.id.butPhoto);
		
		shPreview = svPreview.getHolder();

        shPreview.addCallback(new SurfaceHolderCallback());
        shPreview.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        butPhoto.setOnClickListener(oclButtonPhoto);
	}
	
    private View.OnClickListener oclButtonPhoto = new View.OnClickListener() {
    	public void onClick(View v) {
    		takePhoto();
		}
    };
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		synchronized (this) {
	    	if (bTakePhoto) {
	    		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_CAMERA) 
	    			takePhoto();
	    		// Back reaches the default handling only before a capture starts; all other keys
	    		// are always consumed by returning true.
	    		if (keyCode == KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
	    	}
	    	return true;    		
		}
	}

	private void takePhoto() {
		// The camera is null before surfaceCreated runs and after surfaceDestroyed, so taps at
		// those times do nothing.
		if (cCamera != null) { 
			try {
				cCamera.autoFocus(new FocusCallback());
        	} catch (Exception e) {}
		};
	}

	private void takePicture() {
		// Cleared before the call; if takePicture throws, the screen closes.
		bTakePhoto = false;
		
		if (cCamera != null) { 
			try {
				// Only the JPEG callback is given; the shutter and raw callbacks are null.
				cCamera.takePicture(null, null, new ImageCaptureCallback());
			} catch (Exception e) {
				finish();
			}
		};
	}

	private class FocusCallback implements Camera.AutoFocusCallback {
		public void onAutoFocus(boolean success, Camera camera) {
			// Takes the picture whether or not focusing succeeded.
			takePicture();
		}
    };
  
    private class ImageCaptureCallback implements Camera.PictureCallback {
		@Override
		public void onPictureTaken(byte[] jpegData, Camera camera) {
    		// The file write runs off the UI thread.
    		new PictureTakenAsyncTask(jpegData).execute();
		}
    };

    private class PictureTakenAsyncTask extends AsyncTask<Void, Void, Void> {
    	private byte[] jpegData;
    	private String strFullImagePath;

    	public PictureTakenAsyncTask(byte[] data) { jpegData = data; }

		protected Void doInBackground(Void... params) {
        	// A null SD-card folder or a failed write is signaled by an empty path, which
        	// onPostExecute turns into a toast and RESULT_CANCELED.
        	if (mc.FolderSDCard() != null) {
            	try {
            		File saveDir = mc.FolderAndroidData();
            		if(!saveDir.exists()) saveDir.mkdirs();
            		// The file name is fixed, so each capture overwrites the previous camera.jpg.
            		strFullImagePath = saveDir.toString()+"/camera.jpg" ; 
    	
            		FileOutputStream fos = new FileOutputStream(strFullImagePath);
            		try {
            			fos.write(jpegData);
            		} finally {
            			fos.close();
            		}
            	} catch (Exception e) {
            		strFullImagePath = "";
            	}
        	} else {
        		strFullImagePath = "";
        	}
 			return null;
		}
		
		protected void onPreExecute() {
		}
		
		protected void onPostExecute(Void m) {
	    	if (strFullImagePath == "") {
        		Toast.makeText(getApplicationContext(), getString(R.string.toast_sdcardnotfound), Toast.LENGTH_LONG).show();
	    		setResult(RESULT_CANCELED);
	    	} else {
    			Bundle mBundle = new Bundle();
    			mBundle.putString("Image", strFullImagePath);
        		Intent intent = new Intent();
        		// Sets MainEditor as the class, although the intent is used only as result data
        		// for the caller.
        		intent.setClass(FotoCamera.this, MainEditor.class);
        		intent.putExtras(mBundle);
        		setResult(RESULT_OK, intent);
	    	};
	    	finish(); 	
	    }
    };

    private class SurfaceHolderCallback implements SurfaceHolder.Callback {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			try {
				Camera.Parameters parameters = cCamera.getParameters();

            	Camera.Size previewSize = parameters.getPreviewSize();
            	ViewGroup.LayoutParams lp = svPreview.getLayoutParams();
            	// aspect is height over width, and the surface width is set so it matches the
            	// preview's ratio at the current height; for a 640x480 preview and a
            	// 600-pixel-high surface, aspect is 0.75 and the width becomes 800.
            	float aspect = (float)previewSize.height / previewSize.width;

            	int surfaceHeight = svPreview.getHeight();
           		lp.height = surfaceHeight;
           		lp.width = (int)(surfaceHeight / aspect);
           		svPreview.setLayoutParams(lp);

            	// Writes back the parameters read above, then starts the preview on the holder
            	// attached in surfaceCreated.
            	cCamera.setParameters(parameters);
            	cCamera.startPreview();
        	} catch (Exception e) {
        		// Any failure closes the screen, including a null camera left behind when opening
        		// it failed.
        		finish();
        	}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
        		// Camera.open() with no argument opens the first back-facing camera.
        		cCamera = Camera.open();
        		cCamera.setPreviewDisplay(holder);
        	} catch (Exception e) {
        		finish();
        	}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Releasing lets other apps use the camera, and nulling the field makes later capture
			// attempts do nothing.
			if (cCamera != null) {
				cCamera.stopPreview();
				cCamera.release();
				cCamera = null;
			};
		}
    };
}
