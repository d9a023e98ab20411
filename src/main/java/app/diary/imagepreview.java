/*
 * Shows one photo in a fixed-size box, lets the user turn it in quarter steps, and on save writes
 * a rotated full copy to a second path. MakeGUI sizes the view from the display, loads a small
 * preview or a placeholder, and builds one Matrix that scales, centres and rotates it. The rotate
 * buttons change that matrix and RotateDegrees together, so the picture on screen and the angle
 * used on save always agree. onbuttonSave reloads the source on a worker thread, rotates it by
 * RotateDegrees, writes a JPEG to ImagePathNew and, only if that write succeeds, deletes the
 * source and sets result 0. The activity finishes after a save attempt whether or not it
 * succeeded.
 */
package app.diary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class imagepreview extends Activity implements View.OnTouchListener {
    public static final String EXT_ImagePathNew = "ImagePathNew";
    /**
     * Intent extra key for the source photo path; this file is deleted after a successful save.
     */
    public static final String EXT_ImagePath = "ImagePath";
    private ImageView imageViewShowPhoto;
    private Bitmap bitmap_original, bitmap_preview;
    private String ImagePath, ImagePathNew;
    private int ScreenHeight, ScreenWidth;
    private float scale;
    /**
     * Result reported to the caller: -1 (set in onCreate) unless onbuttonSave writes the rotated
     * copy, which changes it to 0.
     */
    private int ResultCode = -1;
    /**
     * Net rotation in steps of 90, kept between -270 and 270 by resetting a full turn to 0; -90
     * and 270 give the same picture.
     */
    private int RotateDegrees = 0;
    private Matrix matrix;
    private Boolean isFinish = false;
    private static SharedPreferences MenuSettings;

    /**
     * Box size comes from the display: in portrait it is a square of width/1.2 (720x1280 gives
     * 600x600), in landscape half of each side (1280x720 gives 640x360).
     */
    private void MakeGUI() {
        imageViewShowPhoto = (ImageView) this.findViewById(R.id.imageViewShowPhoto);
        imageViewShowPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        try {
            if (display.getHeight() > display.getWidth()) {
                ScreenHeight = ScreenWidth = Math.round(display.getWidth() / 1.2f);
            } else {
                ScreenHeight = Math.round(display.getHeight() / 2.0f);
                ScreenWidth = Math.round(display.getWidth() / 2.0f);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenWidth, ScreenHeight);
            imageViewShowPhoto.setLayoutParams(params);
            // Any exception while loading, including a null ImagePath, falls through to the
            // placeholder image below.
            bitmap_preview = Funcs.showImageFunc(ImagePath.replace("file://", "").replace("%20", " "), ScreenWidth, ScreenHeight);
        } catch (Exception e) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.photo_not_found_big);
            // The placeholder is scaled to the box width with its aspect kept: a 400x300 drawable
            // in a 600-wide box becomes 600x450.
            bitmap_preview = Bitmap.createScaledBitmap(bitmap, ScreenWidth, (int) (ScreenWidth / (((float) bitmap.getWidth()) / ((float) bitmap.getHeight()))), true);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        // A null result from showImageFunc without an exception also gets the placeholder, so
        // bitmap_preview is never null after this block.
        if (bitmap_preview == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.photo_not_found_big);
            bitmap_preview = Bitmap.createScaledBitmap(bitmap, ScreenWidth, (int) (ScreenWidth / (((float) bitmap.getWidth()) / ((float) bitmap.getHeight()))), true);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        imageViewShowPhoto.setImageBitmap(bitmap_preview);
        int width = bitmap_preview.getWidth();
        int height = bitmap_preview.getHeight();
        // The scale uses the box's shorter side, or the height when both are equal: a 640x480
        // preview in a 640x360 box gives 360/480 = 0.75, drawn as 480x360.
        if (ScreenWidth < ScreenHeight) {
            scale = ((float) ScreenWidth) / width;
        } else {
            scale = ((float) ScreenHeight) / height;
        }
        // setImageMatrix only takes effect with MATRIX scale type, so the CENTER_INSIDE set
        // earlier is replaced here.
        imageViewShowPhoto.setScaleType(ImageView.ScaleType.MATRIX);
        matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Centres the scaled image in the box: with the 480x360 example in 640x360 the shift is
        // (320-240, 180-180) = (80, 0).
        matrix.postTranslate((ScreenWidth / 2.0f) - (width * scale / 2.0f), (ScreenHeight / 2.0f) - (height * scale / 2.0f));
        // A rotation made before a configuration change is shown again, as save will apply it.
        matrix.postRotate(RotateDegrees, ScreenWidth / 2.0f, ScreenHeight / 2.0f);
        imageViewShowPhoto.setImageMatrix(matrix);
        // onTouch returns false, so touches on the image are not consumed.
        imageViewShowPhoto.setOnTouchListener(this);
    }

    /**
     * The old preview is recycled before MakeGUI decodes a new one for the new display size;
     * RotateDegrees is kept and reapplied.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!bitmap_preview.isRecycled()) {
            bitmap_preview.recycle();
        }
        MakeGUI();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.image_preview);
        MenuSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // A preference chooses between the transparent and the normal button backgrounds for all
        // four buttons.
        if (MenuSettings.getBoolean("CheckBoxTransporantButton", false)) {
            ((Button) findViewById(R.id.ButtonLeft)).setBackgroundResource(R.drawable.button_states_tr);
            ((Button) findViewById(R.id.ButtonRight)).setBackgroundResource(R.drawable.button_states_tr);
            ((Button) findViewById(R.id.ButtonSave)).setBackgroundResource(R.drawable.button_states_tr);
            ((Button) findViewById(R.id.ButtonLeaveAsIs)).setBackgroundResource(R.drawable.button_states_tr);
        } else {
            ((Button) findViewById(R.id.ButtonLeft)).setBackgroundResource(R.drawable.button_states);
            ((Button) findViewById(R.id.ButtonRight)).setBackgroundResource(R.drawable.button_states);
            ((Button) findViewById(R.id.ButtonSave)).setBackgroundResource(R.drawable.button_states);
            ((Button) findViewById(R.id.ButtonLeaveAsIs)).setBackgroundResource(R.drawable.button_states);
        }
        ((LinearLayout) findViewById(R.id.LLShowPhoto)).setBackgroundResource(Funcs.BorderResId);
        // Expects both path extras; a missing extras bundle would throw here.
        Bundle extras = getIntent().getExtras();
        ImagePath = extras.getString(EXT_ImagePath);
        ImagePathNew = extras.getString(EXT_ImagePathNew);
        MakeGUI();
        // Reports -1 from the start so closing or going back without a successful save tells the
        // caller nothing changed.
        this.setResult(ResultCode, new Intent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // bitmap_preview is always set by MakeGUI, so it is recycled here unless the save thread
        // already did so.
        if (!bitmap_preview.isRecycled()) {
            bitmap_preview.recycle();
        }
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

    public void onbuttonClose(View view) {
        finish();
    }

    public void onbuttonRotateLeft(View view) {
        // Each press rotates the shown matrix a further -90 degrees about the box centre;
        // post-rotation applies after the scale and centring.
        RotateDegrees -= 90;
        if (RotateDegrees == -360) {
            RotateDegrees = 0;
        }
        matrix.postRotate(-90.0f, ScreenWidth / 2.0f, ScreenHeight / 2.0f);
        imageViewShowPhoto.setImageMatrix(matrix);
    }

    public void onbuttonRotateRight(View view) {
        // Mirror of the left turn: +90 each press, and 360 wraps back to 0.
        RotateDegrees += 90;
        if (RotateDegrees == 360) {
            RotateDegrees = 0;
        }
        matrix.postRotate(90.0f, ScreenWidth / 2.0f, ScreenHeight / 2.0f);
        imageViewShowPhoto.setImageMatrix(matrix);
    }

    public void onbuttonSave(View view) {
        // A non-cancelable, indeterminate dialog covers the screen while the worker thread saves.
        final ProgressDialog progressDialog = ProgressDialog.show(imagepreview.this, "", "Loading...", true, false);
        final Thread thread = new Thread() {
            @Override
            public void run() {
                // With a net rotation of 0 nothing is written, the result stays -1, and the
                // activity just finishes.
                if (RotateDegrees != 0) {
                    // The preview is recycled on the UI thread, which may still be drawing it.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            imageViewShowPhoto.setImageDrawable(null);
                            if (!bitmap_preview.isRecycled()) {
                                bitmap_preview.recycle();
                            }
                        }
                    });
                    boolean saved = false;
                    try {
                        int MaxWidthInputStream = 2000;
                        int MaxHeightInputStream = 2000;
                        // The source is decoded again through the same helper as the preview, with
                        // 2000 passed as both width and height limits.
                        bitmap_original = Funcs.showImageFunc(ImagePath.replace("file://", "").replace("%20", " "), MaxWidthInputStream, MaxHeightInputStream);
                        Matrix matrixNew = new Matrix();
                        // createBitmap with this matrix returns the rotated copy; a negative angle
                        // such as -90 gives the same output as 270.
                        matrixNew.postRotate(RotateDegrees);
                        bitmap_original = Bitmap.createBitmap(bitmap_original, 0, 0, bitmap_original.getWidth(), bitmap_original.getHeight(),
                                matrixNew, false);
                        File f = new File(ImagePathNew.replace("file://", "").replace("%20", " "));
                        // createNewFile returns false if the file exists; FileOutputStream then
                        // overwrites it anyway.
                        f.createNewFile();
                        FileOutputStream fos = new FileOutputStream(f);
                        // JPEG at quality 100; compress returning false leaves saved false, so the
                        // source is kept.
                        boolean written = bitmap_original.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                        saved = written;
                    } catch (IOException e) {
                        // Nulling the bitmap skips the recycle step below.
                        bitmap_original = null;
                    } catch (OutOfMemoryError e) {
                        // The toast is posted to the UI thread because this runs on the worker
                        // thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(imagepreview.this, "Out Of Memory", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    if (bitmap_original != null && !bitmap_original.isRecycled()) {
                        bitmap_original.recycle();
                    }
                    // Only a written copy replaces the original; otherwise the result stays -1.
                    if (saved) {
                        File fileImagePath = new File(ImagePath.replace("file://", "").replace("%20", " "));
                        if (fileImagePath.exists()) {
                            // The source is deleted only after the new copy was written
                            // successfully.
                            fileImagePath.delete();
                        }
                        ResultCode = 0;
                        setResult(ResultCode, new Intent());
                    }
                }
                progressDialog.dismiss();
                // Finishes whether or not the save succeeded; the caller reads the result set
                // above.
                finish();
            }
        };
        thread.start();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves touch events to other handlers.
        return false;
    }
}
