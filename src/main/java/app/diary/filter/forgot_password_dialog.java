/*
 * Shows a security question in a no-title dialog and takes the typed answer. The constructor puts
 * the given question into a text view. The apply button copies the answer text into Answer, and
 * either button dismisses. Answer stays empty after cancel, so an empty value tells a caller that
 * nothing was entered or confirmed.
 */
package app.diary.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.diary.R;

public class forgot_password_dialog extends Dialog implements android.view.View.OnClickListener {
	private static SharedPreferences MenuSettings;
	private EditText editTextAnswer;
	public String NewCategoryName = "";
	public String Answer = "";
	private Button apply_;
	private TextView textViewQuestion;

	public forgot_password_dialog(Context context, String question) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgot_password_dialog);

		apply_ = (Button) findViewById(R.id.buttonSelect);
		apply_.setOnClickListener(this);
		Button button_ = (Button) findViewById(R.id.buttonCancel);
		button_.setOnClickListener(this);

		MenuSettings = PreferenceManager.getDefaultSharedPreferences(context);

		Boolean CheckBoxTransporantButton = MenuSettings.getBoolean("CheckBoxTransporantButton", false);
		if (CheckBoxTransporantButton) {
			apply_.setBackgroundResource(R.drawable.button_states_tr);
			button_.setBackgroundResource(R.drawable.button_states_tr);
		} else {
			apply_.setBackgroundResource(R.drawable.button_states);
			button_.setBackgroundResource(R.drawable.button_states);
		}

		editTextAnswer = (EditText) findViewById(R.id.editTextAnswer);
		textViewQuestion = (TextView) findViewById(R.id.textViewQuestion);
		textViewQuestion.setText(question);
	}

	public void onClick(View v) {
		if (v == apply_) {
			// The text is kept exactly as typed, untrimmed and with its case, so any comparison
			// elsewhere sees it unchanged.
			Answer = editTextAnswer.getText().toString();
		}
		dismiss();
	}
}
