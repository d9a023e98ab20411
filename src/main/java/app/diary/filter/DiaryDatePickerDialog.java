/*
 * Shows a title-less dialog with a date picker and a label that echoes the picked date, returning
 * the choice through public fields. The constructor seeds the calendar, label and picker from the
 * given date, and each picker change rewrites the label. Select copies the picker's date into the
 * return fields before dismissing. Cancel dismisses with those fields still holding the initial
 * date, so callers read them after the dialog closes.
 */
package app.diary.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import app.diary.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DiaryDatePickerDialog extends Dialog implements View.OnClickListener {

	private TextView textViewShowDate;
	private Button apply_;
	private DatePicker datepicker_;

	/**
	 * The month is zero-based, as in Calendar and DatePicker, so 0 means January.
	 */
	public int return_year, return_monthOfYear, return_dayOfMonth;

	private Calendar mCalendar;
	private String currentDateTimeString;
	private static SharedPreferences MenuSettings;

	public DiaryDatePickerDialog(Context context, final int year_, int monthOfYear, int dayOfMonth) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.datepicker_dialog);
		textViewShowDate = (TextView) findViewById(R.id.textViewShowDate);
		mCalendar = Calendar.getInstance();
 		// Only year, month and day are set; the time fields keep the current time, which the label
 		// format does not show.
 		mCalendar.set(year_, monthOfYear, dayOfMonth);
        currentDateTimeString = DateFormat.getDateInstance().format(mCalendar.getTime());
        // The pattern prints the short weekday, a two-digit day, the full month name and the year,
        // so day 5 appears as "05".
        textViewShowDate.setText(String.format(Locale.getDefault(), "%ta, %td %tB %tY", mCalendar, mCalendar, mCalendar, mCalendar));

		apply_ = (Button) findViewById(R.id.buttonSelect);
		apply_.setOnClickListener(this);
		Button cancel_ = (Button) findViewById(R.id.buttonCancel);
		cancel_.setOnClickListener(this);
		MenuSettings = PreferenceManager.getDefaultSharedPreferences(context);
		// Both picker dialogs read this preference key, default false, to choose the transparent
		// button drawables.
		if (MenuSettings.getBoolean("CheckBoxTransporantButton", false)) {
			apply_.setBackgroundResource(R.drawable.button_states_tr);
			cancel_.setBackgroundResource(R.drawable.button_states_tr);
		} else {
			apply_.setBackgroundResource(R.drawable.button_states);
			cancel_.setBackgroundResource(R.drawable.button_states);
		}

		// Pre-filled so that a Cancel leaves the caller's original date in the return fields.
		return_year = year_;
		return_monthOfYear = monthOfYear;
		return_dayOfMonth = dayOfMonth;

		datepicker_ = (DatePicker) findViewById(R.id.datePicker1);
		datepicker_.init(year_, monthOfYear, dayOfMonth, new DatePicker.OnDateChangedListener() {
 
	            @Override
	            public void onDateChanged(final DatePicker datepicker_, int year, int monthOfYear, int dayOfMonth) {
	            	mCalendar.set(year, monthOfYear, dayOfMonth);
 	                currentDateTimeString = DateFormat.getDateInstance().format(mCalendar.getTime());
	                textViewShowDate.setText(String.format(Locale.getDefault(), "%ta, %td %tB %tY", mCalendar, mCalendar, mCalendar, mCalendar));
 	            }
	        });

	}


	@Override
	public void onClick(View v) {
		// Any other click, which here is Cancel, only dismisses.
		if (v == apply_) {
			return_year = datepicker_.getYear();
			return_monthOfYear = datepicker_.getMonth();
			return_dayOfMonth = datepicker_.getDayOfMonth();
		}
		dismiss();
	}

}
