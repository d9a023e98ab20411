/*
 * Single-choice list dialog that lets the user pick one category from the caller's list, starting
 * from a given position. The chosen index lives in the public field selected_category, which the
 * owner reads in its dismiss listener. Tapping a row updates it, Select keeps it, and Cancel
 * restores the starting position before dismissing.
 */
package app.diary.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import app.diary.R;
import app.diary.db.category;

import java.util.ArrayList;

public class SelectCategoryDialog extends Dialog implements View.OnClickListener {

    /**
     * 0-based position in the caller's list, the same index the caller uses to look up the entry.
     */
    public int selected_category;
    private Button buttonSelect;
    private ListView lvCategory;
    private ArrayList<category> arrCategory;
    /**
     * Starting position, restored when Cancel is pressed.
     */
    private int PreviosSelectedPos;
    private static SharedPreferences MenuSettings;

    public SelectCategoryDialog(final Context context, final ArrayList<category> arr,
            final int selected) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.select_category);
        PreviosSelectedPos = selected;
        selected_category = selected;
        lvCategory = (ListView) this.findViewById(R.id.lvCategory);
        arrCategory = arr;

        buttonSelect = (Button) this.findViewById(R.id.buttonSelect);
        buttonSelect.setOnClickListener(this);
        final Button buttonCancel = (Button) this.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        MenuSettings = PreferenceManager.getDefaultSharedPreferences(context);
        // if transparent buttons is checked
        if (MenuSettings.getBoolean("CheckBoxTransporantButton", false)) {
            buttonSelect.setBackgroundResource(R.drawable.button_states_tr);
            buttonCancel.setBackgroundResource(R.drawable.button_states_tr);
        } else {
            buttonSelect.setBackgroundResource(R.drawable.button_states);
            buttonCancel.setBackgroundResource(R.drawable.button_states);
        }

        final ArrayAdapter<category> adapter = new ArrayAdapter<category>(context,
                R.layout.category_list_view,
                arrCategory);
        lvCategory.setAdapter(adapter);
        lvCategory.setItemsCanFocus(false);
        lvCategory.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        lvCategory.setTextFilterEnabled(true);
        // Checks the starting row so the single-choice list shows the current selection; selected
        // must be a valid index into arr.
        lvCategory.setItemChecked(selected_category, true);

        lvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int pos, final long id) {
                // Only the index is recorded here; the owner sees it after the dialog is
                // dismissed.
                selected_category = pos;
            }
        });
    }

    @Override
    public void onClick(final View v) {
        // Any button other than Select, here Cancel, rolls back to the starting index. Dismissal
        // by Back skips this method and keeps the last tapped row.
        if (v != buttonSelect)
            selected_category = PreviosSelectedPos;
        dismiss();
    }
}
