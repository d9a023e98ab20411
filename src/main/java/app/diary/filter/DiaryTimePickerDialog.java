/*
 * Shows a title-less time picker dialog preset to the given hour and minute, with the caller's
 * text as a label, and exposes the outcome through public fields. Select sets return_OK and copies
 * the picker's hour and minute; Cancel clears return_OK and keeps the initial values. Both then
 * dismiss the dialog.
 */
package app.diary.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import app.diary.R;

public class DiaryTimePickerDialog extends Dialog implements View.OnClickListener {

	/**
	 * The hour from TimePicker is in the 0–23 range even when the 12-hour view is shown.
	 */
	public int return_hours, return_minutes;
	private Button apply_;
	private TimePicker timepicker_;
	private TextView textViewShowTime;
	/**
	 * Stays false until Select is pressed, so callers can tell an applied time from a cancel.
	 */
	public Boolean return_OK = false;

	private static SharedPreferences MenuSettings;

	// Return hours, minutes and time to display
	public DiaryTimePickerDialog(Context context, int hours, int minutes, Boolean is24HourView_, String time) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.timepicker_dialog);

		return_hours = hours;	
		return_minutes = minutes;
		timepicker_ = (TimePicker) findViewById(R.id.timePicker1);
		timepicker_.setIs24HourView(is24HourView_);
 		timepicker_.setCurrentHour(hours);
		timepicker_.setCurrentMinute(minutes);

		textViewShowTime = (TextView) findViewById(R.id.textViewShowTime);
		// The label shows the caller's string and is not refreshed when the picker changes.
		textViewShowTime.setText(time);
		
		apply_ = (Button) findViewById(R.id.buttonSelect);
		apply_.setOnClickListener(this);
		Button cancel_ = (Button) findViewById(R.id.buttonCancel);
		cancel_.setOnClickListener(this);

		MenuSettings = PreferenceManager.getDefaultSharedPreferences(context);
		// When true, the transparent button drawables are used; the key defaults to false.
		if (MenuSettings.getBoolean("CheckBoxTransporantButton", false)) {
			apply_.setBackgroundResource(R.drawable.button_states_tr);
			cancel_.setBackgroundResource(R.drawable.button_states_tr);
		}
		else {
			apply_.setBackgroundResource(R.drawable.button_states);
			cancel_.setBackgroundResource(R.drawable.button_states);
		}
	}

	
	@Override
	public void onClick(View v) {
		
		if (v == apply_) {
			return_OK = true;
			return_hours = timepicker_.getCurrentHour();
			return_minutes = timepicker_.getCurrentMinute();
			} else {
			return_OK = false;
		}
		dismiss();
	}

}
