/*
 * Loads diary records for list rows on pool threads and binds them on the thread that created the
 * loader. AsyncShowEntry notes which position a row view now shows, then either binds the cached
 * record or submits an EntryRecordLoader and hides the row. The loader builds the record and posts
 * an EntryDisplayer. The displayer stores the record in the adapter's records_ and binds it only
 * if the row view still shows that position.
 */
package app.diary.adapters;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.diary.R;
import app.diary.db.dbinterface;
import app.diary.db.record_;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EntryLoader {

	private static final String TAG = "DiaryCursorAdapter";
	private DiaryCursorAdapter mDcadapter;
	private Context mContext;
	private dbinterface mDba;
	/**
	 * Created without a Looper, so it posts to the thread that constructed this loader.
	 */
	Handler mainHandler = new Handler();
	private ExecutorService executorService;
	// The position each row view was last bound to; ListView recycles row views.
	private Map<View, Integer> holderPositions = new WeakHashMap<View, Integer>();

	public EntryLoader(DiaryCursorAdapter dcadapter) {
		mContext = dcadapter.getContext();
		mDcadapter = dcadapter;
		// A cached pool reuses idle threads and starts new ones as loads queue up.
		executorService = Executors.newCachedThreadPool(); 		
	}

	private void queueEntryRecord(int position, int recordId, View holder) {

		EntryToLoad entryToLoad = new EntryToLoad(position, recordId, holder);

		executorService.submit(new EntryRecordLoader(entryToLoad));
	}

	public void AsyncShowEntry(int position, int recordId, int count, View holder) {
		// Recorded before any load is queued, so a later EntryDisplayer can tell whether this view
		// was recycled.
		holderPositions.put(holder, position);

		if (mDcadapter.records_.get(position) != null) {
			mDcadapter.bindRecordToView(mDcadapter.records_.get(position), holder);
		} else {
			// Each bind of an unloaded slot queues a load, so scrolling back can queue the same id
			// twice; the displayer drops the later result.
			queueEntryRecord(position, recordId, holder);
			mDcadapter.bindRecordToView(null, holder);
		}

	}

	class EntryRecordLoader implements Runnable {
		EntryToLoad load;

		EntryRecordLoader(EntryToLoad load) {
			this.load = load;
		}

		
		
		@Override
		public void run() {
			try {
				record_ rec = new record_(mDcadapter.dba, load.recordId,true);
				EntryDisplayer entryDisplayer = new EntryDisplayer(rec,load);
				mainHandler.post(entryDisplayer);
			} catch (Throwable t) {
				// On failure nothing is posted, so the row stays hidden until it is bound again.
				t.printStackTrace();
			}
		}
	}

	/**
	 * True when the slot already holds a record with the same id, from an earlier load or from the
	 * constructor's preload.
	 */
	boolean isCurrentRecord(EntryToLoad entryToLoad) {
		record_ current = this.mDcadapter.records_.get(entryToLoad.position);
		return current != null && current.getRecordId() == entryToLoad.recordId;
	}

	class EntryDisplayer implements Runnable {
		record_ record;
		EntryToLoad load;

		public EntryDisplayer(record_ record, EntryToLoad load) {
			this.record = record;
			this.load = load;
		}

		public void run() {

			if (isCurrentRecord(load)) {
				return;
			}

			if(record!=null){

				// The record is cached even when the view was recycled, so the next bind of this
				// position is immediate.
				mDcadapter.records_.set(load.position, record);
				// A row view recycled for another position meanwhile keeps what it shows now.
				if (!Integer.valueOf(load.position).equals(holderPositions.get(load.holder))) {
					return;
				}
				mDcadapter.bindRecordToView(record, load.holder);

				// The animation runs only on API 14 and up, and lastPosition records the last
				// animated position.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.up_from_bottom3);
					mDcadapter.lastPosition = load.position;
					load.holder.startAnimation(animation);
				}
			}else{
			    mDcadapter.bindRecordToView(null, load.holder);
			}
		}
	}

	private class EntryToLoad {
		public int position;
		public int recordId;
		public View holder;

		public EntryToLoad(int position, int recordId, View holder) {
			this.position = position;
			this.recordId = recordId;
			this.holder = holder;
		}
	}
}
