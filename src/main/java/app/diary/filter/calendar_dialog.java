/*
 * Shows a month grid in a no-title dialog and returns the picked day as a string in return_. The
 * constructor sets month from the prefix, builds a CalendarAdapter on that month, and wires the
 * arrows and cell clicks. The arrows move month by one, and refreshCalendar rebuilds the adapter's
 * days and the title. A cell click sets return_ and dismisses only for a day that shows a count;
 * otherwise return_ stays null.
 */
package app.diary.filter;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Window;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.diary.R;
import app.diary.adapters.CalendarAdapter;
import app.diary.db.dbinterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class calendar_dialog extends Dialog implements android.view.View.OnClickListener {
	public Calendar month;
	public ArrayList<String> items;
	public CalendarAdapter adapter;
	public Handler handler;
	public String return_ = null;
	private ImageView prev_button_;
	private ImageView next_button_;
	private Context mContext;

	public calendar_dialog(Context context, String prefix, int type, dbinterface db) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calendar);
		mContext = context;
		month = Calendar.getInstance();
		// month must be set here, before the adapter is built, since the adapter is given month
		// and the arrow buttons later change it in place.
		onNewIntent(prefix);
		items = new ArrayList<String>();
		adapter = new CalendarAdapter(context, month, type, db);

		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(adapter);
		handler = new Handler();
		// calendarUpdater is an instance field initializer, so it is already assigned when the
		// constructor body posts it.
		handler.post(calendarUpdater);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(DateFormat.format("MMMM yyyy", month).toString().toUpperCase());

		prev_button_ = (ImageView) findViewById(R.id.previous);
		prev_button_.setOnClickListener(this);
		next_button_ = (ImageView) findViewById(R.id.next);
		next_button_.setOnClickListener(this);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TextView tv = (TextView) v.findViewById(R.id.date);
				TextView tv_count = (TextView) v.findViewById(R.id.count);
				// Cells 0 to 6 are the weekday titles, so only cells from position 7 can pick a date.
				// A cell needs both a day number and a count to be chosen.
				if (tv instanceof TextView && !tv.getText().equals("") && !tv_count.getText().equals("") && position > 6) {
					String date_ = tv.getText().toString();
					// The day text is appended as shown, so day 5 gives a value ending in "-5",
					// not "-05".
					return_ = DateFormat.format("yyyy-MM", month) + "-" + date_;
					dismiss();
				} else if (tv_count.getText().equals("") && !tv.getText().equals("") && tv_count.getText().equals("") && position > 6) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.NoEntries), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public void onClick(View v) {
		if (v == next_button_) {
			// In the last month of a year this moves to the first month of the next year on day 1;
			// otherwise only the month field goes up by one.
			if (month.get(Calendar.MONTH) == month.getActualMaximum(Calendar.MONTH)) {
				month.set((month.get(Calendar.YEAR) + 1), month.getActualMinimum(Calendar.MONTH), 1);
			} else {
				month.set(Calendar.MONTH, (month.get(Calendar.MONTH) + 1));
			}
			refreshCalendar();
		} else if (v == prev_button_) {
			// In the first month of a year this moves to the last month of the year before on day
			// 1.
			if (month.get(Calendar.MONTH) == month.getActualMinimum(Calendar.MONTH)) {
				month.set((month.get(Calendar.YEAR) - 1), month.getActualMaximum(Calendar.MONTH), 1);
			} else {
				month.set(Calendar.MONTH, (month.get(Calendar.MONTH) - 1));
			}
			refreshCalendar();
		}
	}

	/**
	 * Splits the prefix on "-" and passes the first three parts as year, month and day to
	 * Calendar.set, whose month field counts from 0; fewer than three parts or a non-numeric part
	 * throws.
	 */
	public void onNewIntent(String prefix) {
		String[] str = prefix.split("-");
		month.set(Integer.parseInt(str[0]), Integer.parseInt(str[1]), Integer.parseInt(str[2]));
	}

	public void refreshCalendar() {
		TextView title = (TextView) findViewById(R.id.title);
		adapter.refreshDays();
		adapter.notifyDataSetChanged();
		handler.post(calendarUpdater); // generate some random calendar items
		title.setText(DateFormat.format("MMMM yyyy", month).toString().toUpperCase());
	}

	public Runnable calendarUpdater = new Runnable() {
		public void run() {
			items.clear();
			for (int i = 0; i < 31; i++) {
				if (new Random().nextInt(10) > 6) {
					items.add(Integer.toString(i));
				}
			}
			adapter.notifyDataSetChanged();
		}
	};
}
