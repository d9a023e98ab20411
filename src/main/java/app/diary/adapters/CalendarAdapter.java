/*
 * Supplies the cells of a month grid to an adapter view. refreshDays builds a string array of
 * weekday headers, blank padding cells and day numbers, and getView styles each cell by what its
 * string holds. For a day cell, getView asks the dbinterface how many records fall within that
 * local day, then highlights days with records and the selected day. The constructor moves the
 * passed calendar to day 1 before calling refreshDays, which reads the weekday of the first.
 */
package app.diary.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.diary.Funcs;
import app.diary.R;
import app.diary.db.dbinterface;

import java.util.Calendar;

public class CalendarAdapter extends BaseAdapter {

	private final String[] mDays;
	public String[] days;
	private Calendar selectedDate;
	private dbinterface mDba;
	/**
	 * Static, so every instance shares it and each constructor overwrites it for all of them.
	 */
	static int firstDayOfWeek = 1;
	
	private Context mContext;
	private Calendar monthCal;

	public CalendarAdapter(Context context, Calendar monthCal,int FirstDayOfWeek,dbinterface _dba) {
		firstDayOfWeek=FirstDayOfWeek;
		this.monthCal=monthCal;
		// Cloned before the calendar is set to day 1, so selectedDate keeps the caller's original
		// day. monthCal is the caller's own object, so setting day 1 moves that calendar too.
		this.selectedDate = (Calendar) monthCal.clone();
		mContext = context;
		mDba=_dba;
		this.monthCal.set(Calendar.DAY_OF_MONTH, 1);
		if(firstDayOfWeek==1){
			mDays = context.getResources().getStringArray(R.array.DayOfWeekMegaShort1);
		}else{
			mDays = context.getResources().getStringArray(R.array.DayOfWeekMegaShort0);
		}
		
		this.refreshDays();
	}

	public int getCount() {
		return days.length;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	// create a new view for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		// Background and count visibility are reset on every bind because a recycled convertView
		// still carries the previous cell's styling.
		View v=convertView;
		if(v==null){
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v= vi.inflate(R.layout.calendar_item, null);
		}
		TextView dayView = (TextView) v.findViewById(R.id.date);
		TextView countView = (TextView) v.findViewById(R.id.count);
		v.setBackgroundResource(R.drawable.border_calendar_transporant);
		countView.setVisibility(View.VISIBLE);
		// empty cells before the first day of the month
		if (days[position].equals("")) {
			dayView.setText("");
			countView.setText("");
		} else {
			// header row with the names of the week days
			if (position < 7) {
				v.setBackgroundResource(Funcs.BorderResId);
				dayView.setTextColor(Color.parseColor("#FFFFFF"));
				dayView.setTypeface(Typeface.DEFAULT_BOLD);
				countView.setText("");
			} else{
				//=========Records in day=========//
				// Local-time bounds of the cell's day, 00:00:00.000 to 23:59:59.999. The count query runs
				// each time the cell is bound.
				Calendar ss=Calendar.getInstance();
				ss.set(Calendar.YEAR, monthCal.get(Calendar.YEAR));
				ss.set(Calendar.MONTH, monthCal.get(Calendar.MONTH));
				ss.set(Calendar.DAY_OF_MONTH, Integer.valueOf(days[position]));
				ss.set(Calendar.HOUR_OF_DAY, 0);
				ss.set(Calendar.MINUTE, 0);
				ss.set(Calendar.SECOND, 0);
				ss.set(Calendar.MILLISECOND, 0);
				
				long start = ss.getTime().getTime();
				
				Calendar ss2=Calendar.getInstance();
				ss2.set(Calendar.YEAR, monthCal.get(Calendar.YEAR));
				ss2.set(Calendar.MONTH, monthCal.get(Calendar.MONTH));
				ss2.set(Calendar.DAY_OF_MONTH, Integer.valueOf(days[position]));
				ss2.set(Calendar.HOUR_OF_DAY, 23);
				ss2.set(Calendar.MINUTE, 59);
				ss2.set(Calendar.SECOND, 59);
				ss2.set(Calendar.MILLISECOND, 999);
				
				long end = ss2.getTime().getTime();
				
				// Runs one database query for every day cell that is bound. A count of zero leaves
				// the cell unhighlighted, with white text.
				int countDayRecord = mDba.GetRecordsCount(start, end);
				if(countDayRecord>0){
					countView.setText(String.valueOf(countDayRecord));
					v.setBackgroundResource(R.drawable.border_calendar);
					dayView.setTextColor(Color.parseColor("#000000"));
				}else{
					countView.setText("");
					dayView.setTextColor(Color.parseColor("#FFFFFF"));
				}
				
				// mark the selected day
				if (monthCal.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR)
				&& monthCal.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH)
						&& days[position].equals("" + selectedDate.get(Calendar.DAY_OF_MONTH))) {
					// Applied after the record-count styling, so the selected look replaces the
					// record background.
					v.setBackgroundResource(R.drawable.border_calendar_selected);
					dayView.setTextColor(Color.parseColor("#FFFFFF"));
					countView.setTextColor(Color.parseColor("#FFFFFF"));
				}
			}
			dayView.setText(days[position]);
		}
		
		return v;
	}

	

	public void refreshDays() {
		//======= FILL ARRAY DAYS =====//
		int count1=1;
		int totalDaysOfMonth = monthCal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int dayOfWeekFirstDay=monthCal.get(Calendar.DAY_OF_WEEK);
		
		if(dayOfWeekFirstDay==Calendar.SUNDAY){
			totalDaysOfMonth=totalDaysOfMonth + 7;
			// A month that starts on Sunday needs 6 blanks when firstDayOfWeek is 1 and none when
			// it is 0, hence firstDayOfWeek*6.
			days = new String[totalDaysOfMonth + firstDayOfWeek*6];
	    }else{
	    	// Size is month length + 7 header cells + DAY_OF_WEEK - firstDayOfWeek - 1 blanks. For
	    	// firstDayOfWeek 1 and a 30-day month starting on Wednesday (4): 30 + 7 + 4 - 2 = 39,
	    	// that is 7 headers, 2 blanks and 30 days.
	    	totalDaysOfMonth=totalDaysOfMonth + 7;
			days = new String[totalDaysOfMonth + dayOfWeekFirstDay - (firstDayOfWeek+1)];
	    }
	
		
		// Header names fill the first mDays.length cells; getView styles every position below 7 as
		// a header.
		for(int i=0;i<mDays.length;i++){ //for title
			days[i]=mDays[i];
		}
		int firstDayIndex = firstDayOfWeek + mDays.length;
	
		int pos;
		if(dayOfWeekFirstDay>Calendar.SUNDAY){
			// Writes one blank more than needed, and that cell is overwritten with "1" after
			// pos--. In the Wednesday example, cells 7-9 are blanked and pos ends at 10.
			for(pos=mDays.length;pos<dayOfWeekFirstDay - firstDayOfWeek + mDays.length;pos++){
				days[pos]="";
			}
		}else{
			for(int i=mDays.length;i<firstDayOfWeek*6 + mDays.length; i++){
				days[i]="";
			}
			// Set one past the last blank so the shared pos-- lands on the first free cell. With
			// firstDayOfWeek 1, cells 7-12 are blank and numbering starts at 13.
			pos=firstDayOfWeek*6 + 1 + mDays.length;
		}
		
		// numbering starts one cell back from the position reached above
		pos--;
		// The array size leaves exactly one cell per day, so count1 ends at the month's length. In
		// the Wednesday example, cells 9-38 get 1-30.
		for(; pos<days.length ;pos++){
			days[pos] = ""+count1;
			count1++;
		}
		
	}

}
