/*
 * Pans and zooms a bitmap inside a canvas area by editing one shared Matrix, driven by one-finger
 * drags, two-finger pinches and a ZoomControls widget, with the scale held between fZoomMin and
 * fZoomMax. InitImagePosition sets the canvas size, the smallest zoom and the centred start
 * position. Each gesture rebuilds matrixMain from the snapshot taken when it began, and
 * fValuesMatrix is refreshed afterwards, its element 0 serving as the current scale for every
 * limit check. Empty hook methods are called at fixed points of a touch, and ChangeMatrix runs
 * after each change so a subclass can redraw.
 */
package com.synonix.magiccanvas;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomControls;

public class TouchImage extends Activity implements View.OnTouchListener{

	private static final int TOUCH_NONE	 = 1;
	private static final int TOUCH_DRAG	= 2;
	private static final int TOUCH_ZOOM  = 3;

	//Единтственный обьект Приложения
	public MagicCanvas mc;
	
	//Ориентация канвы
	private int iOrientation;
	/**
	 * Event time of the last ACTION_DOWN, used on ACTION_UP to tell a tap under 500 ms from a
	 * drag.
	 */
	private long iTime;
	
	//Режим касания: перемещение или масштабирование двумя пальцами
	private int iModeTouch=TOUCH_NONE;
	
	public Matrix matrixMain=new Matrix();
	/**
	 * Snapshot taken when a gesture begins, so each move applies the total offset or scale from
	 * that start instead of piling up per-event steps.
	 */
	private Matrix matrixSaved=new Matrix();
	
	/**
	 * Index 0 is Matrix.MSCALE_X, read as the zoom; between a matrix change and the following
	 * getValues it still holds the old scale.
	 */
	public float[] fValuesMatrix=new float[9];
	
	/**
	 * Replaced by the fit scale in InitImagePosition.
	 */
	private float fZoomMin=1.0f;
	private float fZoomMax=6.0f;
	
	private float fDistOld=1.0f;

	private PointF pointfStart=new PointF();
	private PointF pointfMid=new PointF();

	/**
	 * Canvas width and height in pixels; its centre is the pivot for button zoom, and the two
	 * values swap on rotation.
	 */
	private Point pointCanvas=new Point();

	private float fScaleOld;
	
	//Кнопки управления увеличением
	public ZoomControls zcZoom;

	/**
	 * True once a pinch has found the scale strictly inside the limits and enabled both buttons,
	 * so they are not re-enabled on every move.
	 */
	private boolean bZoomControlEnable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		//Инициализация объекта приложение
		mc =(MagicCanvas)getApplication();
		
		if(zcZoom==null)zcZoom=new ZoomControls(this);
		zcZoom.setOnZoomInClickListener(oclZoomIn);
		zcZoom.setOnZoomOutClickListener(oclZoomOut);
		// Zoom-out starts off because InitImagePosition places the image at fZoomMin.
		zcZoom.setIsZoomOutEnabled(false);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
    	//Инициализация кнопок увеличения
		if(zcZoom==null)zcZoom=new ZoomControls(this);
		zcZoom.setOnZoomInClickListener(oclZoomIn);
		zcZoom.setOnZoomOutClickListener(oclZoomOut);
		zcZoom.setIsZoomInEnabled(true);
		zcZoom.setIsZoomOutEnabled(true);
		
		if(fValuesMatrix[0]>=fZoomMax)zcZoom.setIsZoomInEnabled(false);
		if(fValuesMatrix[0]<=fZoomMin)zcZoom.setIsZoomOutEnabled(false);

    	
		//Переворачивание канвы
		boolean bRotated=newConfig.orientation!=iOrientation;
		// A square canvas keeps its shape when turned, so no shift or swap is needed.
		boolean bNotSquare=!(iOrientation==Configuration.ORIENTATION_SQUARE);
		
		if(bRotated&bNotSquare){
			// Integer halves; for a 480x800 canvas dif is -160, the matrix moves by (+160, -160),
			// carrying the old centre (240,400) onto the new one (400,240), then the sizes swap to
			// 800x480.
			float dif=pointCanvas.x/2-pointCanvas.y/2;
			matrixMain.postTranslate(-dif, +dif);
			int iTmp=pointCanvas.x;
			pointCanvas.x=pointCanvas.y;
			pointCanvas.y=iTmp;
			iOrientation=newConfig.orientation;

		}
		matrixMain.getValues(fValuesMatrix);
		
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			matrixSaved.set(matrixMain);
			pointfStart.set(event.getX(), event.getY());
			iModeTouch=TOUCH_DRAG;
			iTime=event.getEventTime();
			TouchActionDown();
			break;
			
		  case MotionEvent.ACTION_POINTER_DOWN:
			  fDistOld = Spacing(new PointF(event.getX(0), event.getY(0)), new PointF(event.getX(1), event.getY(1)));
			  fScaleOld=fValuesMatrix[0];
			  // Fingers under 10 px apart give no pinch, which keeps later divisions by fDistOld
			  // away from tiny values.
			  if (fDistOld > 10f) {
				  matrixSaved.set(matrixMain);
		    	  MidPoint(pointfMid, new PointF(event.getX(0), event.getY(0)), new PointF(event.getX(1), event.getY(1)));
		    	  iModeTouch = TOUCH_ZOOM;
		      }
			  break;
		  case MotionEvent.ACTION_UP:
			  // A quick drag ends here too, so the cached values take its move before the strokes
			  // map through them.
			  matrixMain.getValues(fValuesMatrix);
			  //Короткое касание
			  if((event.getEventTime()-iTime)<500){
				  TouchAction();
				  break;
			  }
		  case MotionEvent.ACTION_POINTER_UP:
				TouchActionUp();
				
				matrixMain.getValues(fValuesMatrix);
				// After either finger of a pinch lifts, the mode is none, so the remaining finger
				// does not pan until a new ACTION_DOWN.
				iModeTouch = TOUCH_NONE;
			  break;

		  case MotionEvent.ACTION_MOVE:

				// A subclass returning true takes the move for itself and the matrix is left
				// unchanged.
				if (!TouchActionMove(event.getX(0), event.getY(0))) {
					if (iModeTouch == TOUCH_DRAG) {
						matrixMain.set(matrixSaved);
						matrixMain.postTranslate(event.getX() - pointfStart.x, event.getY() - pointfStart.y);
					}
					else if (iModeTouch == TOUCH_ZOOM ) {
						PointF pointfNew=new PointF(event.getX(0), event.getY(0));
						float fDistNew = Spacing(pointfNew, new PointF(event.getX(1), event.getY(1)));
						if (fDistNew > 10f) {
							matrixMain.set(matrixSaved);
							// With fDistOld 100, fDistNew 150 and fScaleOld 2, fScale is 1.5 and
							// fScaleNew 3, inside 1..6.
							float fScale = fDistNew / fDistOld;
							float fScaleNew = fScaleOld * fScale;
							if (((fScaleNew > fZoomMin)&(fScaleNew < fZoomMax))&!bZoomControlEnable) {
								zcZoom.setIsZoomInEnabled(true);
								zcZoom.setIsZoomOutEnabled(true);
								bZoomControlEnable=true;
							}
							if (fScaleNew < fZoomMin) {
								// With fScaleOld 2 and fScaleNew 0.8 against a minimum of 1,
								// fScale becomes 0.5 so the result lands exactly on fZoomMin.
								fScale = fZoomMin / fScaleOld;
								zcZoom.setIsZoomOutEnabled(false);
								bZoomControlEnable=false;
							}
							if (fScaleNew > fZoomMax) {
								fScale = fZoomMax / fScaleOld;
								zcZoom.setIsZoomInEnabled(false);
								bZoomControlEnable=false;
							}
							// Pivot is the midpoint fixed at the second finger's down event, not
							// the current one.
							matrixMain.postScale(fScale, fScale, pointfMid.x, pointfMid.y);
						}
					}
				}
			  break;
		}
   
		// Called after every event, including ones that left the matrix unchanged.
		ChangeMatrix();
	
		return true;
	}
	
	public void ChangeMatrix(){
	}
	
	public void TouchActionDown(){
	}

	public void TouchActionUp(){
	}

	public boolean TouchActionMove(float x, float y){
		return false;
	}

	public void TouchAction(){
	}

	public float Spacing(PointF point1, PointF point2) {
		float x = point1.x - point2.x;
		float y = point1.y - point2.y;
		return FloatMath.sqrt(x * x + y * y);
	}
 
	public void MidPoint(PointF point, PointF point1, PointF point2) {
		float x = (point1.x + point2.x) / 2;
		float y = (point1.y + point2.y) / 2;
		point.set(x, y);
	}
    
	/**
	 * Takes canvas size (xImage, yImage) and bitmap size (xBmp, yBmp); orientation comes from the
	 * canvas shape.
	 */
	public void InitImagePosition(int xImage, int yImage, int xBmp, int yBmp){
		//Позиционирование изображения
		pointCanvas.set(xImage, yImage);

		if(pointCanvas.x==pointCanvas.y)iOrientation=Configuration.ORIENTATION_SQUARE;
		else 
			if(pointCanvas.x<pointCanvas.y)iOrientation=Configuration.ORIENTATION_PORTRAIT;
			else 
				if(pointCanvas.x>pointCanvas.y)iOrientation=Configuration.ORIENTATION_LANDSCAPE;
		
		float fScaleFit;
		if((float)pointCanvas.x/(float)xBmp<(float)pointCanvas.y/(float)yBmp)fScaleFit=(float)pointCanvas.x/(float)xBmp; else fScaleFit=(float)pointCanvas.y/(float)yBmp;
		float fScaleFitRotated;
		if((float)pointCanvas.y/(float)xBmp<(float)pointCanvas.x/(float)yBmp)fScaleFitRotated=(float)pointCanvas.y/(float)xBmp; else fScaleFitRotated=(float)pointCanvas.x/(float)yBmp;
		// The minimum fits the bitmap both in the canvas and in the canvas turned; for canvas
		// 480x800 and bitmap 1000x500, fit is 0.48 and turned fit 0.8, so fZoomMin is 0.48.
		if(fScaleFit<fScaleFitRotated)fZoomMin=fScaleFit; else fZoomMin=fScaleFitRotated;

		matrixMain.postScale(fZoomMin,fZoomMin,0,0);
		// Post-applied to whatever matrixMain holds; from identity the example centres the 480x240
		// image at (0, 280).
		matrixMain.postTranslate((pointCanvas.x - xBmp * fZoomMin) / 2F,(pointCanvas.y - yBmp * fZoomMin) / 2F);
		matrixMain.getValues(fValuesMatrix);
	}

	//Обработчики кнопок увеличения
	private View.OnClickListener oclZoomIn=new View.OnClickListener(){
		public void onClick(View v) {
			zcZoom.setIsZoomOutEnabled(true);
			float fScale=1.6f;
			fScaleOld=fValuesMatrix[0];
			if((fScaleOld*fScale)>fZoomMax){
				// At scale 5 a press would reach 8, above 6, so fScale becomes 1.2.
				fScale=fZoomMax/fScaleOld;
				zcZoom.setIsZoomInEnabled(false);
				bZoomControlEnable=false;
			}
			matrixMain.postScale(fScale, fScale, pointCanvas.x / 2, pointCanvas.y / 2);
			ChangeMatrix();
			// ChangeMatrix has already run, so during it fValuesMatrix still holds the scale from
			// before the press.
			matrixMain.getValues(fValuesMatrix);
		}
	};
	
	private View.OnClickListener oclZoomOut=new View.OnClickListener(){
		public void onClick(View v) {
			zcZoom.setIsZoomInEnabled(true);
			// Each press divides the scale by 1.6 about the canvas centre, clamped so it stops at
			// fZoomMin.
			float fScale=1f/1.6f;
			fScaleOld=fValuesMatrix[0];
			if((fScaleOld*fScale)<fZoomMin){
				fScale=fZoomMin/fScaleOld;
				zcZoom.setIsZoomOutEnabled(false);
				bZoomControlEnable=false;
			}
			matrixMain.postScale(fScale, fScale, pointCanvas.x / 2, pointCanvas.y / 2);
			ChangeMatrix();
			matrixMain.getValues(fValuesMatrix);
		}
	};
	
	
}
