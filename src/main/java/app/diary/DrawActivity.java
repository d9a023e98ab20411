package app.diary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * A blank white sheet to draw on with the finger. Save writes the drawing as a PNG into
 * PrivateDiary/Media, named by the current time in milliseconds with the extension ".DIARY" like
 * the other entry images, and returns RESULT_OK with that file name in the extra "DrawBitmap".
 * Back returns without a drawing. Funcs.NewDrawImageFileName stays unset: newrecord adds the
 * returned name in onActivityResult, and its onDestroy would add that field's name a second time.
 */
public class DrawActivity extends Activity {
	public static final String EXT_DrawBitmap = "DrawBitmap";
	private static final String IMAGE_DIR = "PrivateDiary" + File.separator + "Media";

	private DrawView drawView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		Button buttonSave = new Button(this);
		buttonSave.setText(getResources().getString(R.string.Save));
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SaveDrawing();
			}
		});
		root.addView(buttonSave, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		drawView = new DrawView(this);
		root.addView(drawView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

		setContentView(root);
	}

	private void SaveDrawing() {
		Bitmap bitmap = drawView.getBitmap();
		if (bitmap == null) {
			return;
		}
		File DiaryMediaDir = new File(Environment.getExternalStorageDirectory(), IMAGE_DIR);
		if (!DiaryMediaDir.exists()) {
			DiaryMediaDir.mkdirs();
		}
		String fileName = new Date().getTime() + ".DIARY";
		try {
			FileOutputStream fos = new FileOutputStream(new File(DiaryMediaDir, fileName));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (IOException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		intent.putExtra(EXT_DrawBitmap, fileName);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Funcs.PassLockerOnPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Funcs.PassLockerOnResume(this);
	}

	/**
	 * Keeps the drawing in a bitmap of the view's size. The stroke under the finger is drawn as a
	 * path on top and goes into the bitmap when the finger is lifted.
	 */
	static class DrawView extends View {
		private Bitmap mBitmap;
		private Canvas mCanvas;
		private Path mPath = new Path();
		private Paint mPaint = new Paint();
		private float mX, mY;

		public DrawView(Context context) {
			super(context);
			mPaint.setAntiAlias(true);
			mPaint.setColor(Color.BLACK);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			if (w <= 0 || h <= 0) {
				return;
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			// what was drawn so far stays when the size changes
			if (mBitmap != null) {
				canvas.drawBitmap(mBitmap, 0, 0, null);
			}
			mBitmap = bitmap;
			mCanvas = canvas;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mBitmap != null) {
				canvas.drawBitmap(mBitmap, 0, 0, null);
			}
			canvas.drawPath(mPath, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mPath.reset();
				mPath.moveTo(x, y);
				mX = x;
				mY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
				break;
			case MotionEvent.ACTION_UP:
				mPath.lineTo(x, y);
				if (mCanvas != null) {
					mCanvas.drawPath(mPath, mPaint);
				}
				mPath.reset();
				break;
			default:
				return false;
			}
			invalidate();
			return true;
		}
	}
}
