/*
 * Shows the given tag names in a multiple-choice list and returns the ones picked as one string.
 * TagsIsSelected keeps one flag per list position, and each row click flips it. The apply button
 * walks the list and appends each flagged name, followed by Funcs.separate_tags_delete, to
 * selected_tags. Cancel, or apply with nothing picked, leaves selected_tags empty.
 */
package app.diary.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.diary.Funcs;
import app.diary.R;

public class delete_tags_dialog extends Dialog implements android.view.View.OnClickListener {
	private static SharedPreferences MenuSettings;
	private ListView lvTags = null;
	private Button buttonSelect;
	public String selected_tags;
	private Boolean[] TagsIsSelected;

	public delete_tags_dialog(Context context, String[] tags) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.delete_tags_dialog);
		selected_tags = "";
		LinearLayout lv = (LinearLayout) findViewById(R.id.rlTags);
		lv.setBackgroundResource(Funcs.BorderResId);
		lvTags = (ListView) findViewById(R.id.lvCategory);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.tags_list_view, tags);
		lvTags.setAdapter(adapter);
		lvTags.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		lvTags.setItemsCanFocus(false);
		// One flag per tag, in the same order as the adapter rows, so a row position indexes it
		// directly.
		TagsIsSelected = new Boolean[tags.length];
		for (int i = 0; i < TagsIsSelected.length; i++)
			TagsIsSelected[i] = false;

		buttonSelect = (Button) findViewById(R.id.buttonSelect);
		buttonSelect.setOnClickListener(this);
		Button button = (Button) findViewById(R.id.buttonCancel);
		button.setOnClickListener(this);

		MenuSettings = PreferenceManager.getDefaultSharedPreferences(context);

		Boolean CheckBoxTransporantButton = MenuSettings.getBoolean("CheckBoxTransporantButton", false);
		if (CheckBoxTransporantButton) {
			buttonSelect.setBackgroundResource(R.drawable.button_states_tr);
			button.setBackgroundResource(R.drawable.button_states_tr);
		} else {
			buttonSelect.setBackgroundResource(R.drawable.button_states);
			button.setBackgroundResource(R.drawable.button_states);
		}

		lvTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A second click on the same row clears its flag again.
				if (TagsIsSelected[position] == true)
					TagsIsSelected[position] = false;
				else
					TagsIsSelected[position] = true;
			}
		});

	}

	public void onClick(View v) {
		if (v == buttonSelect) {
			// Reset before building, so names from an earlier apply are not kept.
			selected_tags = "";
			int cnt = lvTags.getCount();
			for (int i = 0; i < cnt; i++) {
				if (TagsIsSelected[i] == true) {
					// Each name is followed by the separator, so picking the first and third of
					// three tags gives name1, separator, name3, separator, ending with a
					// separator.
					selected_tags += lvTags.getItemAtPosition(i).toString() + Funcs.separate_tags_delete;
				}
			}
		}
		dismiss();
	}
}
