/*
 * Shows one image, given as a uri string argument, in a TouchImageView and decodes it off the UI
 * thread. newInstance stores the uri. onCreate records the display size, onCreateView shows a
 * progress bar with the image hidden, and onActivityCreated starts loadBitmap. loadBitmap puts a
 * BitmapWorkerTask inside an AsyncDrawable on the view, so the view itself records which task is
 * current. The task decodes through decodeBitmap and shows its result only if it is still that
 * current task. Failed decodes fall back to a scaled placeholder, and onDestroy cancels the task
 * and recycles the bitmap.
 */
package app.diary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

public class showimage extends Fragment {

	private int ScreenHeight;
	private int ScreenWidth;

	private TouchImageView imageViewShowPhoto;
	private ProgressBar progressBarloadingImage;
	private String ImagePath;
	private Bitmap bitmap_original;
	public LruCache<String, Bitmap> mRetainedCache;

	/**
	 * Returns true when a new load should start: no task on the view, or a task for another image,
	 * which is cancelled first. Returns false when the same image is already loading.
	 */
	public static boolean cancelPotentialWork(String ImageUri,
			TouchImageView imageView) {
		boolean isCancelTask = true;
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			if (bitmapWorkerTask.ImageUri != ImageUri) {
				// Mətnləri üst-üstə gəlmir, başqa şəkil yükləməlidir!
				bitmapWorkerTask.cancel(true);
			} else {
				// Same image already in progress, so loadBitmap starts no second task.
				isCancelTask = false;
			}
		}
		return isCancelTask;
	}

	/**
	 * Only an AsyncDrawable carries a task; a null view or any other drawable yields null.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(TouchImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	public static showimage newInstance(String path) {
		showimage zf = new showimage();
		Bundle args = new Bundle();
		// Kept in the fragment arguments so the uri is available again when the fragment is
		// recreated.
		args.putString("ImageUri", path);
		zf.setArguments(args);
		return zf;
	}
	public Bitmap decodeBitmap(String uri) {

		try {
			if (uri.startsWith("content://")) 
			{
				bitmap_original = Funcs
						.CreateNeededBitmap(
								Funcs.getRealPathFromURI(Uri.parse(uri),getActivity()),
								ScreenWidth, ScreenHeight);
			} 
			else 
			{
				uri = uri.replace("file://", "");
				uri = uri.replace("%20"," ");
				bitmap_original = Funcs.CreateNeededBitmap(uri,
						ScreenWidth, ScreenHeight);				
			}
		} catch (Exception e) {
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.photo_not_found_big);
			// Scales the placeholder to screen width while keeping its aspect ratio: a 400x300
			// image on a 720-wide screen gives 720/(400/300) = 540 pixels of height.
			bitmap_original = Bitmap.createScaledBitmap(bmp, ScreenWidth,
					(int) ((float) ScreenWidth / ((float) bmp.getWidth() / (float) bmp
							.getHeight())), true);
			if (bmp != null && bmp.isRecycled() == false)
				bmp.recycle();
		}

		// A null result from CreateNeededBitmap falls back to the same placeholder as an exception
		// does.
		if (bitmap_original == null) {
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.photo_not_found_big);
			bitmap_original = Bitmap.createScaledBitmap(bmp, ScreenWidth,
					(int) ((float) ScreenWidth / ((float) bmp.getWidth() / (float) bmp
							.getHeight())), true);
			if (bmp != null && bmp.isRecycled() == false)
				bmp.recycle();
		}

		

		return bitmap_original;
	}

	public void loadBitmap(String ImageUri, TouchImageView imageView) {
		if (cancelPotentialWork(ImageUri, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
			// The drawable wraps whatever bitmap_original holds at this point; its main job is to
			// tie the task to the view.
			final AsyncDrawable asyncDrawable = new AsyncDrawable(
					getResources(), bitmap_original, task);
			imageView.setImageDrawable(asyncDrawable);
			task.execute(new String[]{ImageUri});
		}
	}

	static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Held weakly so the drawable does not keep a finished or cancelled task reachable.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// imageViewShowPhoto was already set in onCreateView, which runs before onActivityCreated.
		ImagePath = getArguments().getString("ImageUri");		
		loadBitmap(ImagePath, imageViewShowPhoto);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// get default display size
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		ScreenHeight = display.getHeight(); // deprecated
		ScreenWidth = display.getWidth(); // deprecated
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.showimage, container, false);
		imageViewShowPhoto = (TouchImageView) rootView
				.findViewById(R.id.imageViewShowPhoto);
		imageViewShowPhoto.setDrawingCacheEnabled(true);
		// The image stays hidden behind the progress bar until displayBitmap shows it.
		imageViewShowPhoto.setVisibility(View.GONE);
		progressBarloadingImage = (ProgressBar) rootView
				.findViewById(R.id.progressBarloadingImage);
		progressBarloadingImage.setVisibility(View.VISIBLE);

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (imageViewShowPhoto != null) {
			// The pending or running task is cancelled before the bitmap is recycled, whatever
			// image it loads.
			BitmapWorkerTask task = getBitmapWorkerTask(imageViewShowPhoto);
			if (task != null) task.cancel(true);
			if ( bitmap_original != null) {
				 bitmap_original.recycle();
				 bitmap_original = null;
			}
			// Removing the drawable also drops the view's link to the AsyncDrawable and its task.
			imageViewShowPhoto.setImageDrawable(null);
		}

	}
	
	/**
	 * An inner class, so it reads the fragment's screen size, views and decodeBitmap directly.
	 */
	class BitmapWorkerTask extends AsyncTask {
		private String ImageUri;
		private final WeakReference<TouchImageView> imageViewReference;

		public BitmapWorkerTask(TouchImageView imageview) {
			imageViewReference = new WeakReference<TouchImageView>(imageview);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadImage((String[]) params);
		}

		@Override
		protected void onPostExecute(Object object) {
			displayBitmap((Bitmap) object);
		}

		protected Bitmap loadImage(String... ImageUri) {
			// Set on the worker thread, so it stays null until doInBackground runs.
			this.ImageUri = ImageUri[0];
			return decodeBitmap(this.ImageUri);
		}

		protected void displayBitmap(Bitmap val) {

			// A cancelled task's result is thrown away.
			if (isCancelled()) {
				val = null;
			}
			if (imageViewReference == null || val == null)
				return;
			final TouchImageView imageview = imageViewReference.get();
			// Only the task that the view's AsyncDrawable still points to may show its result; a
			// replaced task's bitmap is dropped and the progress bar stays up.
			if (this == getBitmapWorkerTask(imageview)) {
				if (imageview != null) {				
					imageview.setImage(val, ScreenWidth, ScreenHeight);
					progressBarloadingImage.setVisibility(View.GONE);
					imageViewShowPhoto.setVisibility(View.VISIBLE);			
				}
			}
		}
	}
}
