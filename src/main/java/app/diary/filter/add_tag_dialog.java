/*
 * Shows a no-title dialog where one or more tag names are typed, split on Funcs.separate_tags and
 * inserted into the database. onClick trims the whole text into NewTagName and tokenizes it. It
 * then trims each token and inserts only the tokens whose looked-up tag has a null or empty guid,
 * then closes the db. Either button dismisses the dialog.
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

import app.diary.Funcs;
import app.diary.R;
import app.diary.db.dbinterface;
import app.diary.db.tag;

import java.util.StringTokenizer;
import java.util.UUID;

public class add_tag_dialog extends Dialog implements android.view.View.OnClickListener {
	private static SharedPreferences MenuSettings;
	private EditText editText;
	public String NewTagName = "";
	private Button apply_;
	private Context mContext;

	public add_tag_dialog(Context context) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_tag_dialog);

		apply_ = (Button) findViewById(R.id.buttonSelect);
		apply_.setOnClickListener(this);
		Button button_ = (Button) findViewById(R.id.buttonCancel);
		button_.setOnClickListener(this);

		MenuSettings = PreferenceManager.getDefaultSharedPreferences(mContext);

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
		if (v == apply_)
			if (editText.getText().toString().length() > 0) {
				dbinterface db = new dbinterface(mContext);

				String TagName_ = editText.getText().toString();
				NewTagName = TagName_.trim();
				// If the separator were a comma, " work, home " would trim to "work, home" and
				// give the tokens "work" and " home", which the loop below trims to "home".
				StringTokenizer st = new StringTokenizer(NewTagName, Funcs.separate_tags);
				// The array is sized from countTokens before reading, so it holds exactly the
				// tokens the loop reads.
				String[] tags_ = new String[st.countTokens()];
				int i = 0;
				while (st.hasMoreElements()) {
					tags_[i] = st.nextToken();
					i++;
				}
				// insert only the tags that do not exist yet
				for (i = 0; i < tags_.length; i++) {
					tags_[i] = tags_[i].trim();
					if (tags_[i].length() > 0) {
						tag t = new tag(db, tags_[i]);
						if (t.getGuid() == null || t.getGuid().length() == 0) {
							db.Tag_insert(0, tags_[i], UUID.randomUUID().toString());
						}
					}
				}
				db.close();
			}
		dismiss();
	}
}
