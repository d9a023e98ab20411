package app.diary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.Gallery;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes the entry photos for showrecord's gallery on an AsyncTask. The view shows the loading
 * image meanwhile; the decoded bitmap goes into the shared memory cache under its path and onto
 * the view, sized like the cached case in showrecord.ImageAdapter. A photo that cannot be read
 * shows photo_not_found and is not cached.
 */
public class ImageLoader {

	private Context mContext;
	private int mReqWidth;
	private int mReqHeight;
	private int mScreenWidth;
	private int mScreenHeight;
	private float mDpSize;
	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * reqWidth and reqHeight bound the decoded size; screenWidth, screenHeight and dpSize (pixels
	 * per 2dp) give the view's size as showrecord sets it.
	 */
	public ImageLoader(Context context, int reqWidth, int reqHeight, int screenWidth, int screenHeight, float dpSize, LruCache<String, Bitmap> memoryCache) {
		mContext = context;
		mReqWidth = reqWidth;
		mReqHeight = reqHeight;
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		mDpSize = dpSize;
		mMemoryCache = memoryCache;
	}

	public void loadBitmap(String path, ImageView imageView) {
		// the view remembers which photo it waits for
		imageView.setTag(path);
		imageView.setImageResource(R.drawable.loading);
		new BitmapWorkerTask(imageView).execute(path);
	}

	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private String ImageUri;
		private boolean isFound = false;
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			ImageUri = params[0];
			Bitmap bitmap = null;
			try {
				if (ImageUri.startsWith("content://")) {
					bitmap = Funcs.showImageFunc(Funcs.getRealPathFromURI(Uri.parse(ImageUri), (Activity) mContext), mReqWidth, mReqHeight);
				} else {
					bitmap = Funcs.showImageFunc(ImageUri.replace("file://", "").replace("%20", " "), mReqWidth, mReqHeight);
				}
			} catch (Exception e) {
				bitmap = null;
			}
			if (bitmap == null) {
				return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.photo_not_found);
			}
			isFound = true;
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled() || bitmap == null) {
				return;
			}
			if (isFound && mMemoryCache != null) {
				mMemoryCache.put(ImageUri, bitmap);
			}
			final ImageView imageView = imageViewReference.get();
			// a view that meanwhile waits for another photo is left alone
			if (imageView != null && ImageUri.equals(imageView.getTag())) {
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(new Gallery.LayoutParams((int) (mScreenWidth - (mDpSize * 18)), mScreenHeight/2));
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
