/*
 * Shows a grid of emotion images in a no-title dialog and reports the one tapped.
 * ImageAdapterEmotion holds the drawable names and builds a 96 by 96 image for each cell.
 * onItemClick resolves the tapped name to a resource id in ResId, keeps the name in smilesrc and
 * dismisses. The cancel button only dismisses, so ResId stays 0 and smilesrc stays null.
 */
package app.diary.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import app.diary.R;

public class emotion_list extends Dialog implements android.view.View.OnClickListener, android.widget.AdapterView.OnItemClickListener {
	private static SharedPreferences MenuSettings;

	public Integer ResId = 0;
	public String smilesrc;
	private final ImageAdapterEmotion EmotionAdapter_;
	private Context context;

	public emotion_list(Context context_) {
		super(context_);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.emotion_list);
		context = context_;
		GridView gridview = (GridView) findViewById(R.id.gridviewEmotion);
		EmotionAdapter_ = new ImageAdapterEmotion(context);
		gridview.setAdapter(EmotionAdapter_);
		gridview.setOnItemClickListener(this);

		Button button_ = (Button) findViewById(R.id.buttonCancel);
		button_.setOnClickListener(this);

		MenuSettings = PreferenceManager.getDefaultSharedPreferences(context_);

		Boolean CheckBoxTransporantButton = MenuSettings.getBoolean("CheckBoxTransporantButton", false);
		if (CheckBoxTransporantButton)
			button_.setBackgroundResource(R.drawable.button_states_tr);
		else
			button_.setBackgroundResource(R.drawable.button_states);
	}

	public void onClick(View v) {
		dismiss();
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// getIdentifier takes the full "drawable/smile_N" form with no default type and the app
		// package; it returns 0 when no such resource exists.
		ResId = context.getResources().getIdentifier(EmotionAdapter_.mThumbIds[position], null, context.getPackageName());
		smilesrc = EmotionAdapter_.mThumbIds[position];
		dismiss();
	}

	public class ImageAdapterEmotion extends BaseAdapter {
		/**
		 * Grid order follows this array, so a cell's position is its index here; the outer class
		 * reads this private field directly, which Java allows for an inner class.
		 */
		private String[] mThumbIds = { "drawable/smile_1", "drawable/smile_2", "drawable/smile_3", "drawable/smile_4", "drawable/smile_5", "drawable/smile_6",
				"drawable/smile_7", "drawable/smile_8", "drawable/smile_9", "drawable/smile_10", "drawable/smile_11", "drawable/smile_12", "drawable/smile_13",
				"drawable/smile_14", "drawable/smile_15" };

		private Context mContext;

		public ImageAdapterEmotion(Context c) {
			mContext = c;
		}

		/**
		 * The grid shows one cell for each name in mThumbIds.
		 */
		public int getCount() {
			return mThumbIds.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				// if it's not recycled, initialize some attributes
				imageView = new ImageView(mContext);
				imageView.setPadding(2, 2, 2, 2);
			} else {
				imageView = (ImageView) convertView;
			}
			// A recycled view gets the image of its new position too.
			// Uses the dialog's context, the same one passed to this adapter.
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(mThumbIds[position], null, context.getPackageName()));
			// The full resource is decoded and then scaled on every call, so each cell shows the
			// same 96 by 96 pixel image whatever the source size.
			Bitmap bitmapOrig96 = Bitmap.createScaledBitmap(bmp, 96, 96, true);
			imageView.setImageBitmap(bitmapOrig96);
			return imageView;
		}

	}
}
