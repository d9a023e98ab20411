/*
 * Shows a no-title dialog with a text box that adds one category to the database when the apply
 * button is pressed. The constructor builds the view and styles both buttons from a shared
 * preference. onClick trims the text, stores it in NewCategoryName, inserts it with a fresh random
 * UUID and closes the db. A caller reads NewCategoryName after the dialog is dismissed; it stays
 * empty on cancel or blank input.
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

import app.diary.R;
import app.diary.db.dbinterface;

import java.util.UUID;

public class add_category_dialog extends Dialog implements android.view.View.OnClickListener {
	private static SharedPreferences MenuSettings;
	private EditText editText;
	public String NewCategoryName = "";
	private Button apply_;
	private Context mContext;

	public add_category_dialog(Context context) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_category_dialog);

		apply_ = (Button) findViewById(R.id.buttonSelect);
		apply_.setOnClickListener(this);
		Button button_ = (Button) findViewById(R.id.buttonCancel);
		button_.setOnClickListener(this);

		MenuSettings = PreferenceManager.getDefaultSharedPreferences(mContext);

		// The stored preference picks the translucent button background; when the key is absent it
		// defaults to false and the normal background is used.
		Boolean CheckBoxTransporantButton = MenuSettings.getBoolean("CheckBoxTransporantButton", false);
		if (CheckBoxTransporantButton) {
			apply_.setBackgroundResource(R.drawable.button_states_tr);
			button_.setBackgroundResource(R.drawable.button_states_tr);
		} else {
			apply_.setBackgroundResource(R.drawable.button_states);
			button_.setBackgroundResource(R.drawable.button_states);
		}

		editText = (EditText) findViewById(R.id.editTextTag);
	}

	public void onClick(View v) {

		if (v == apply_) {
			// Empty or blank text skips the insert.
			if (editText.getText().toString().trim().length() > 0) {
				dbinterface db = new dbinterface(mContext);

				String CategoryName_ = editText.getText().toString();
				CategoryName_ = CategoryName_.trim();

				NewCategoryName = CategoryName_;

				// A new random UUID is generated for every insert, so it is never taken from the
				// name or from an earlier insert.
				String newUUID = UUID.randomUUID().toString();

				db.Category_insert(CategoryName_, newUUID);

				db.close();
			}
		}
		dismiss();
	}
}
