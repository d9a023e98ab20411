/*
 * Shows the given categories in a single-choice list and reports which one the user wants to
 * delete. Clicking a row stores its position in selected_category. The apply button sets
 * MakeDelete to true, and either button dismisses. After dismissal a caller reads MakeDelete and,
 * when it is true, uses selected_category as an index into the list it passed in.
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
import app.diary.db.category;

import java.util.ArrayList;

public class delete_category_dialog extends Dialog implements android.view.View.OnClickListener {
	private static SharedPreferences MenuSettings;
	private ListView lvCategory = null;
	private Button buttonSelect;
	public Boolean MakeDelete = false;
	/**
	 * Defaults to 0, so the first row is the checked one until the user clicks another.
	 */
	public int selected_category;
	private ArrayList<category> arrCategory;

	public delete_category_dialog(Context context, ArrayList<category> categories) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.delete_category_dialog);

		LinearLayout lv = (LinearLayout) findViewById(R.id.rlTags);
		lv.setBackgroundResource(Funcs.BorderResId);
		lvCategory = (ListView) findViewById(R.id.lvCategory);
		// The list is shown through the adapter as given, and each row's text is what the
		// category's toString returns.
		arrCategory = categories;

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

		ArrayAdapter<category> adapter = new ArrayAdapter<category>(context, R.layout.category_list_view, arrCategory);
		lvCategory.setAdapter(adapter);
		lvCategory.setItemsCanFocus(false);
		lvCategory.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvCategory.setTextFilterEnabled(true);
		lvCategory.setItemChecked(selected_category, true);
		lvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selected_category = position;
			}
		});
	}

	public void onClick(View v) {
		if (v == buttonSelect) {
			// Cancel leaves MakeDelete false, so the caller can tell a confirmed delete from a
			// dismissed dialog.
			MakeDelete = true;
		}
		dismiss();
	}
}
