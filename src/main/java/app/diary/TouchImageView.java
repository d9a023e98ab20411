/*
 * An image view that fits a bitmap to its size and lets the user drag it with one finger and
 * pinch-zoom with two. The touch listener edits matrix, starting from savedMatrix when each
 * gesture begins. fixing then clamps or centres the translation and copies the result into
 * drawMatrix, which is what gets drawn. The zoom limits come from onSizeChanged, which does its
 * setup only once a bitmap has been set through setImage.
 */
package app.diary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class TouchImageView extends AppCompatImageView {
	Matrix matrix;
	Matrix drawMatrix;
	Context context;

	/**
	 * Gesture state: 0 is idle, 1 is a one-finger drag, and 2 is a pinch.
	 */
	int mode = 0;
	PointF startPoint = new PointF();
	PointF midPoint  = new PointF();
	float oldDist = 1f;

	private Bitmap bm;

	private int width;
	private int height;
	private float matrixValues[] = new float[9];
	private float maxZoom;
	private float minZoom;

	/**
	 * Snapshot of matrix at the start of a gesture. Each move applies to it afresh, so offsets do
	 * not pile up across move events.
	 */
	Matrix savedMatrix;

	public TouchImageView(Context context,  AttributeSet attrs) {
		super(context, attrs);
		super.setClickable(true);
		this.context = context;
		this.setOnTouchListener(new OnTouchListener() {
			@Override  
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// Stops parent containers from taking the gesture; fixing hands it back when
					// the image reaches a horizontal edge.
					getParent().requestDisallowInterceptTouchEvent(true);
					savedMatrix.set(matrix);
					startPoint.set(event.getX(), event.getY());
					mode = 1;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					// A second finger closer than 5 px to the first is ignored, which keeps
					// oldDist away from 0 in the later division.
					if (oldDist > 5f) {
						savedMatrix.set(matrix);
						midPoint(midPoint, event);
						mode = 2;
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					mode =   0;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode ==   3) {
						onTouchEvent(event);
					}
					if (mode ==   1) {
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - startPoint.x,
								event.getY() - startPoint.y);
					} else if (mode == 2) {
						float newDist = spacing(event);
						if (newDist > 5f) {
							matrix.set(savedMatrix);
							// Example: a fit scale of 0.5 allows zoom from 0.5 to 1.25. At current
							// scale 0.5, a pinch from 100 px to 300 px asks for 1.5; scale is cut
							// to 2.5, so the result lands on 1.25.
							float scale = newDist / oldDist;
							matrix.getValues(matrixValues);
							float currentScale = matrixValues[Matrix.MSCALE_X];
							if (scale * currentScale > maxZoom) {
								scale = maxZoom / currentScale;
							} else if (scale * currentScale < minZoom) {
								scale = minZoom / currentScale;
							}
							matrix.postScale(scale, scale, midPoint.x,
									midPoint.y);
						}
					}
					break;
				}
				// Runs after every touch event, so drag and zoom results are corrected before they
				// are drawn.
				fixing();
				setImageMatrix(drawMatrix);
				return true;
			}
		});
	}

	private void midPoint(PointF midPoint, MotionEvent event) {
		if (event.getPointerCount() >= 2) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			midPoint.set(x / 2, y / 2);
		}
	}

	private float spacing(MotionEvent event) {
		float x =   0, y =   0;
		if (event.getPointerCount() >= 2) {
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
		}
		return (float)Math.sqrt(x * x + y * y);
	}

	// Centres the image when it is smaller than the view and keeps its edges inside the view otherwise.
	public void fixing() {
		float p[] = new float[9];
		matrix.getValues(p);
		int drawableWidth = getDrawable().getIntrinsicWidth();
		int drawableHeight = getDrawable().getIntrinsicHeight();
		int currentDrawableW = (int) (drawableWidth * p[Matrix.MSCALE_X]);
		int currentDrawableH = (int) (drawableHeight * p[Matrix.MSCALE_Y]);
		// Example: a view 1000 wide with the image drawn 600 wide gives an x offset of 500 - 300 =
		// 200, which centres it.
		if (currentDrawableW < width) {
			p[Matrix.MTRANS_X] = width / 2f - (currentDrawableW / 2f);
		}
		if (currentDrawableH < height) {
			p[Matrix.MTRANS_Y] = height / 2f - (currentDrawableH / 2f);
		}
		if (currentDrawableW >= width) {
			if (p[Matrix.MTRANS_X] > 0) {
				p[Matrix.MTRANS_X] = 0;
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			// Example: an image drawn 1500 wide at offset -700 leaves a 200 px gap on the right,
			// so the offset becomes -500.
			if ((p[Matrix.MTRANS_X] + currentDrawableW) <  width) {
				p[Matrix.MTRANS_X] = -(currentDrawableW - width);
				getParent().requestDisallowInterceptTouchEvent(false);
			}
		} else {
			getParent().requestDisallowInterceptTouchEvent(false);
		}

		if (currentDrawableH >= height) {
			if (p[Matrix.MTRANS_Y] > 0) {
				p[Matrix.MTRANS_Y] = 0;
			}
			if ((p[Matrix.MTRANS_Y] + currentDrawableH) <  height) {
				p[Matrix.MTRANS_Y] = -(currentDrawableH - height);
			}
		}
		matrix.setValues(p);
		drawMatrix.set(matrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The matrices and zoom limits are created only here and only with a bitmap set, so
		// setImage has to come before the view gets its size for touch handling to work.
		if (bm == null) return;
		try {
			width = w;
			height = h;
			matrix = new Matrix();
			savedMatrix = new Matrix();
			drawMatrix = new Matrix();
			matrix.setTranslate(1f, 1f);
			setImageMatrix(matrix);
			setScaleType(ImageView.ScaleType.MATRIX);
			float scaleX = (float) width / (float) bm.getWidth();
			float scaleY = (float) height / (float) bm.getHeight();
			float scale;
			// The smaller ratio fits the whole bitmap. Example: a 1000x800 view and a 2000x1000
			// bitmap give 0.5 and 0.8, so 0.5 is used, with minZoom 0.5 and maxZoom 1.25.
			if (scaleY >= scaleX) {
				scale = scaleX;
			} else {
				scale = scaleY;
			}
			minZoom = scale;
			maxZoom = scale * 2.5f;
			matrix.postScale(scale, scale, midPoint.x, midPoint.y);
			fixing();
			setImageMatrix(matrix);
		} catch (OutOfMemoryError e){
			e.printStackTrace();
			System.gc();
		}
	}

	public void setImage(Bitmap bitmap, int resizeWidth, int resizeHeight) {
		super.setImageBitmap(bitmap);
		// Only the first bitmap is stored in bm, so the fit and zoom limits come from it even when
		// later bitmaps are shown.
		if (bm == null){ 
			bm = bitmap;
		}
	}
}
