package app.diary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import app.diary.db.dbinterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Shared state and helpers of the whole app: theme, pass-code lock, request and result codes,
 * sync service names, reminders, one-time database updates and image decoding.
 */
public class Funcs {

	//Theme, set by main and Preferences
	public static int BorderResId = R.drawable.border;
	public static String MainBackGroundColor = "#FFFFFF";
	//Screen densityDpi, set by main
	public static int DENSITY = DisplayMetrics.DENSITY_DEFAULT;

	public static boolean IsCalendarView = false;
	//A password is set
	public static boolean isNeededPassCode = false;
	//The next resume does not lock (set before handing over to another app)
	public static boolean DoNotNeedLockScreenTemp = false;
	public static boolean makeUpdateActivity = false;
	public static boolean isSyncing = false;
	public static boolean isFahrenheits = false;
	//Lock timer: while it works, moving between the app's screens does not lock
	public static PassCodeTimer mTimer = null;
	//File name, inside the media folder, of a drawing made by DrawActivity
	public static String NewDrawImageFileName = "";

	//Request codes
	public static final int NEW_ENTRY = 10;
	public static final int UPDATE_ENTRY = 11;
	public static final int SHOW_ENTRY = 12;

	//Result codes, apart from RESULT_OK (-1) and RESULT_CANCELED (0)
	public static final int RESULT_EDIT_OK = 2;
	public static final int RESULT_OK_MAKE_UPDATE = 3;
	public static final int RESULT_DELETED_OK = 4;

	//Types of deleted items
	public static final String DeletedEntryType = "Entry";
	public static final String DeletedCategoryType = "Category";
	public static final String DeletedTagType = "Tag";

	//Tag separators. A tag name cannot hold a comma, since add_tag_dialog splits its input there
	public static final String separate_tags = ",";
	public static final String separate_tags_delete = ",";

	//Reminder id (notify_id and PendingIntent request code; 0 is the .EXPORT cleanup alarm)
	public static final int NotifyMeId = 1;

	public static final int Synced = 0;

	public static final String SD_CARD_EXPORT_DIR = Environment.getExternalStorageDirectory()
			+ File.separator + "PrivateDiary/Media" + File.separator + ".EXPORT";

	public static final String buyURL = "app.diary.pro"; //unique id

	//Sync service
	public static final String URL = System.getProperty("diary.sync.url", "http://localhost:8089/DiaryService.asmx");
	public static final String NAMESPACE = "SampleDev.PrivateDiary.Service/";
	public static final String METHOD_NAME_RegisterUser = "RegisterUser";
	public static final String SOAP_ACTION_RegisterUser = NAMESPACE + METHOD_NAME_RegisterUser;

	/**
	 * Hides the view by shrinking its height to 0, then sets it GONE and gives back its layout
	 * height. speed is milliseconds per dp of height; 0 hides at once.
	 */
	public static void CollapseView(final LinearLayout v, int speed) {
		v.clearAnimation();
		if (v.getVisibility() == View.GONE) {
			return;
		}
		final int initialHeight = v.getMeasuredHeight();
		final int layoutHeight = v.getLayoutParams().height;
		int duration = (int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density) * speed;
		if (duration <= 0) {
			v.setVisibility(View.GONE);
			return;
		}

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
				v.getLayoutParams().height = layoutHeight;
				v.requestLayout();
			}
		});
		a.setDuration(duration);
		v.startAnimation(a);
	}

	/**
	 * Shows a GONE view by growing its height from 0 to its measured height, then gives back its
	 * layout height. speed is milliseconds per dp of height; 0 shows at once.
	 */
	public static void ExpandView(final LinearLayout v, int speed) {
		v.clearAnimation();
		if (v.getVisibility() == View.VISIBLE) {
			return;
		}
		final int layoutHeight = v.getLayoutParams().height;
		View parent = (View) v.getParent();
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		if (parent != null && parent.getWidth() > 0) {
			widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST);
		}
		v.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = layoutHeight > 0 ? layoutHeight : v.getMeasuredHeight();
		int duration = (int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density) * speed;
		if (duration <= 0) {
			v.setVisibility(View.VISIBLE);
			return;
		}

		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				v.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				v.getLayoutParams().height = layoutHeight;
				v.requestLayout();
			}
		});
		a.setDuration(duration);
		v.startAnimation(a);
	}

	/**
	 * Called from every activity's onPause. While a password is set, leaving a screen starts the
	 * 2 s timer; the next screen's resume inside that time does not lock.
	 */
	public static void PassLockerOnPause() {
		if (isNeededPassCode) {
			if (mTimer == null) {
				mTimer = new PassCodeTimer(2000, 100);
			}
			mTimer.start();
			mTimer.isWorking = true;
		}
	}

	/**
	 * Called from every activity's onResume. While a password is set, the login screen is put
	 * over the activity when the app was away longer than the timer (or is just starting), unless
	 * DoNotNeedLockScreenTemp was set before handing over to another app. That flag serves one
	 * resume only.
	 */
	public static void PassLockerOnResume(Activity activity) {
		if (isNeededPassCode) {
			if (DoNotNeedLockScreenTemp) {
				DoNotNeedLockScreenTemp = false;
			} else if (mTimer == null || !mTimer.isWorking) {
				activity.startActivity(new Intent(activity, login.class));
			}
			if (mTimer != null) {
				mTimer.cancel();
				mTimer.isWorking = false;
			}
		}
	}

	/**
	 * Sets the daily reminder: timealarm receives alarm_message and notify_id = NotifyMeId at
	 * time (milliseconds, RTC). A new call replaces the pending reminder.
	 */
	public static void SetNotification(Context context, String message, long time) {
		Intent intent = new Intent(context, timealarm.class);
		intent.putExtra("alarm_message", message);
		intent.putExtra("notify_id", NotifyMeId);
		PendingIntent sender = PendingIntent.getBroadcast(context, NotifyMeId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, time, sender);
	}

	/**
	 * Old entries kept their date in seconds; dates below 100000000000 (which in milliseconds is
	 * before March 1973) are turned into milliseconds. Returns false if the records cannot be read.
	 */
	public static boolean makeUpdateOldEntries(dbinterface dba) {
		Cursor c = null;
		try {
			c = dba.records_select_forupdate();
			if (c == null) {
				return false;
			}
			while (c.getPosition() < c.getCount()) {
				long date = c.getLong(c.getColumnIndex(dbinterface.Records_COLUMN_DATE));
				if (date > 0 && date < 100000000000L) {
					dba.Records_update_time(c.getInt(c.getColumnIndex(dbinterface.Records_COLUMN_ID)), date * 1000L);
				}
				c.moveToNext();
			}
			c.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (c != null) c.close();
			return false;
		}
	}

	/**
	 * Adds each default category that is not there yet, with a new guid.
	 */
	public static boolean makeInsertCategories(dbinterface dba, String[] categories) {
		try {
			for (int i = 0; i < categories.length; i++) {
				if (dba.CategoriesCount_select(categories[i]) == 0) {
					dba.Category_insert(categories[i], UUID.randomUUID().toString());
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Old entries kept their emotion as a drawable id or a path to the smile picture; they are
	 * rewritten to the resource name "drawable/smile_N" that the screens resolve.
	 */
	public static boolean makeUpdateOldSmiles(dbinterface dba) {
		Cursor c = null;
		try {
			c = dba.RecordsADD_select("smile");
			if (c == null) {
				return false;
			}
			c.moveToFirst();
			while (c.getPosition() < c.getCount()) {
				String value = c.getString(c.getColumnIndex(dbinterface.Records_ADD_COLUMN_VALUE));
				String newValue = null;
				if (value != null && !value.startsWith("drawable/")) {
					int pos = value.lastIndexOf("smile_");
					if (pos >= 0) {
						int end = pos + "smile_".length();
						while (end < value.length() && Character.isDigit(value.charAt(end))) end++;
						if (end > pos + "smile_".length()) {
							newValue = "drawable/" + value.substring(pos, end);
						}
					} else if (value.trim().matches("\\d+")) {
						int id = Integer.parseInt(value.trim());
						for (Field f : R.drawable.class.getFields()) {
							if (f.getName().startsWith("smile_") && f.getInt(null) == id) {
								newValue = "drawable/" + f.getName();
								break;
							}
						}
					}
				}
				if (newValue != null) {
					dba.RecordsADD_update(c.getInt(c.getColumnIndex(dbinterface.Records_ADD_COLUMN_ID)),
							c.getInt(c.getColumnIndex(dbinterface.Records_ADD_COLUMN_RECORDID)), "smile", newValue);
				}
				c.moveToNext();
			}
			c.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (c != null) c.close();
			return false;
		}
	}

	//Gives a guid to every record without one
	public static void MakeGUIDS(dbinterface dba) {
		Cursor c = dba.RecordsIDs_select(false);
		if (c != null) {
			c.moveToFirst();
			while (c.getPosition() < c.getCount()) {
				String guid = c.getString(c.getColumnIndex(dbinterface.Records_COLUMN_GUID));
				if (guid == null || guid.length() == 0) {
					dba.Records_GUID_UPDATE(c.getInt(c.getColumnIndex(dbinterface.Records_COLUMN_ID)), UUID.randomUUID().toString());
				}
				c.moveToNext();
			}
			c.close();
		}
	}

	//Gives a guid to every category without one
	public static void MakeCategoriesGUIDS(dbinterface dba) {
		Cursor c = dba.Categories_select(false);
		if (c != null) {
			c.moveToFirst();
			while (c.getPosition() < c.getCount()) {
				String guid = c.getString(c.getColumnIndex(dbinterface.Categories_COLUMN_GUID));
				if (guid == null || guid.length() == 0) {
					dba.Category_GUID_UPDATE(c.getInt(c.getColumnIndex(dbinterface.Categories_COLUMN_ID)), UUID.randomUUID().toString());
				}
				c.moveToNext();
			}
			c.close();
		}
	}

	//Gives a guid to every tag without one
	public static void MakeTagsGUIDS(dbinterface dba) {
		Cursor c = dba.Tags_select(false);
		if (c != null) {
			c.moveToFirst();
			while (c.getPosition() < c.getCount()) {
				String guid = c.getString(c.getColumnIndex(dbinterface.Tags_COLUMN_GUID));
				if (guid == null || guid.length() == 0) {
					dba.Tag_GUID_UPDATE(c.getInt(c.getColumnIndex(dbinterface.Tags_COLUMN_ID)), UUID.randomUUID().toString());
				}
				c.moveToNext();
			}
			c.close();
		}
	}

	/**
	 * _id of the record with this guid, or 0 when there is none.
	 */
	public static int GetIDByGuid(dbinterface dba, String guid) {
		int id = 0;
		Cursor c = dba.Records_GUID_select(guid);
		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getInt(0);
			}
			c.close();
		}
		return id;
	}

	/**
	 * Number of photos of the record with this guid.
	 */
	public static int GetEntryMediaCount(dbinterface dba, String guid) {
		int count = 0;
		Cursor c = dba.GetMediaCount(guid);
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		return count;
	}

	/**
	 * Decodes the file with the largest power-of-two sample size that still leaves the picture at
	 * least width x height. A missing file throws FileNotFoundException, which the callers catch
	 * (photo_not_found, "not exist"); returns null when the file cannot be decoded.
	 */
	public static Bitmap showImageFunc(String path, int width, int height) throws FileNotFoundException {
		if (!new File(path).isFile()) {
			throw new FileNotFoundException(path);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int inSampleSize = 1;
		if (width > 0 && height > 0) {
			while ((options.outWidth / (inSampleSize * 2)) >= width
					&& (options.outHeight / (inSampleSize * 2)) >= height) {
				inSampleSize *= 2;
			}
		}

		options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Like showImageFunc, then scaled down, keeping its proportions, to fit in width x height.
	 */
	public static Bitmap CreateNeededBitmap(String path, int width, int height) throws FileNotFoundException {
		Bitmap bitmap = showImageFunc(path, width, height);
		if (bitmap != null && width > 0 && height > 0
				&& (bitmap.getWidth() > width || bitmap.getHeight() > height)) {
			float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
					Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true);
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		return bitmap;
	}

	/**
	 * File path of a content uri from the MediaStore DATA column; a file uri gives its path.
	 */
	public static String getRealPathFromURI(Uri contentUri, Activity activity) {
		if ("file".equals(contentUri.getScheme())) {
			return contentUri.getPath();
		}
		String path = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) {
				path = cursor.getString(column_index);
			}
			cursor.close();
		}
		return path;
	}
}
