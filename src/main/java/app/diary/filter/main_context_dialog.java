/*
 * Shows a no-title menu of three text choices plus cancel for an entry and records the choice in
 * Action. onClick matches the clicked view's id and sets Action to "Send", "Edit" or "Delete"; the
 * cancel button leaves it empty. The dialog is dismissed on every click, and a caller reads Action
 * afterwards.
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

import app.diary.R;

public class main_context_dialog extends Dialog implements android.view.View.OnClickListener {
	private static SharedPreferences MenuSettings;

	public String Action = "";

	public main_context_dialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_context_dialog);

		TextView textsend_ = (TextView) findViewById(R.id.textViewSend);
		textsend_.setOnClickListener(this);
		TextView textViewEdit = (TextView) findViewById(R.id.textViewEdit);
		textViewEdit.setOnClickListener(this);
		TextView textViewDelete = (TextView) findViewById(R.id.textViewDelete);
		textViewDelete.setOnClickListener(this);

		MenuSettings = PreferenceManager.getDefaultSharedPreferences(context);

		Button button_ = (Button) findViewById(R.id.buttonCancel);
		button_.setOnClickListener(this);

		Boolean CheckBoxTransporantButton = MenuSettings.getBoolean("CheckBoxTransporantButton", false);
		if (CheckBoxTransporantButton)
			button_.setBackgroundResource(R.drawable.button_states_tr);
		else
			button_.setBackgroundResource(R.drawable.button_states);

	}

	public void onClick(View v) {
		// Matching by id rather than by view reference lets the text views stay local to the
		// constructor.
		if (v.getId() == R.id.textViewSend)
			Action = "Send";
		else if (v.getId() == R.id.textViewEdit)
			Action = "Edit";
		else if (v.getId() == R.id.textViewDelete)
			Action = "Delete";
		dismiss();
	}
}
