/*
 * Shows a no-title menu with two photo actions plus cancel and records the choice in Action as
 * "ChangeOrientation" or "DeletePhoto". onClick matches the clicked view's id, leaves Action empty
 * for the cancel button, and dismisses on every click so a caller can read Action afterwards.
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

public class manage_photo_dialog extends Dialog implements android.view.View.OnClickListener {
	private static SharedPreferences MenuSettings;

	/**
	 * Empty until a choice is clicked, so an empty value after dismissal means no action was
	 * chosen.
	 */
	public String Action = "";

	public manage_photo_dialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.manage_photo_dialog);

		TextView textViewChangeOrientation = (TextView) findViewById(R.id.textViewChangeOrientation);
		textViewChangeOrientation.setOnClickListener(this);
		TextView textViewDeletePhoto = (TextView) findViewById(R.id.textViewDeletePhoto);
		textViewDeletePhoto.setOnClickListener(this);

		MenuSettings = PreferenceManager.getDefaultSharedPreferences(context);

		Button button_ = (Button) findViewById(R.id.buttonCancel);
		button_.setOnClickListener(this);

		// The stored preference picks the translucent button background and defaults to false when
		// absent.
		Boolean CheckBoxTransporantButton = MenuSettings.getBoolean("CheckBoxTransporantButton", false);
		if (CheckBoxTransporantButton)
			button_.setBackgroundResource(R.drawable.button_states_tr);
		else
			button_.setBackgroundResource(R.drawable.button_states);

	}

	public void onClick(View v) {
		if (v.getId() == R.id.textViewChangeOrientation)
			Action = "ChangeOrientation";
		else if (v.getId() == R.id.textViewDeletePhoto)
			Action = "DeletePhoto";
		dismiss();
	}
}
