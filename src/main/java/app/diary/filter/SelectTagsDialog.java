/*
 * Multi-select list dialog for tags: it takes every tag name and the current selection as one
 * separator-joined string, then pre-checks the matching rows. It reports the result in the public
 * field selected_tags, which the owner reads on dismiss. A parallel Boolean array, not the
 * ListView's checked state, records which rows are chosen; row taps flip its entries and Select
 * rebuilds the string from it.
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
import android.widget.LinearLayout;
import android.widget.ListView;

import app.diary.Funcs;
import app.diary.R;

public class SelectTagsDialog extends Dialog implements View.OnClickListener {

    public String selected_tags;
    private Button buttonSelect;
    private ListView lvTags;
    /**
     * One flag per entry of arr, in the same order, all starting false.
     */
    private Boolean[] TagsIsSelected;
    private static SharedPreferences MenuSettings;

    public SelectTagsDialog(final Context context, final String[] arr, final String selected) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.select_tags);
        // Appending a separator means a Cancel still yields a string ending in one, which the
        // caller cuts at its last separator to get the input back.
        selected_tags = selected + Funcs.separate_tags;
        ((LinearLayout) this.findViewById(R.id.rlTags)).setBackgroundResource(Funcs.BorderResId);
        lvTags = (ListView) this.findViewById(R.id.lvCategory);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                R.layout.tags_list_view,
                arr);
        lvTags.setAdapter(adapter);
        lvTags.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        lvTags.setItemsCanFocus(false);
        TagsIsSelected = new Boolean[arr.length];
        for (int i = 0; i < TagsIsSelected.length; i++)
            TagsIsSelected[i] = false;

        if (selected.length() > 0) {
            // split treats the separator as a regular expression; each piece is trimmed because
            // Select writes a space after every separator.
            final String[] in_tags = selected.split(Funcs.separate_tags);
            String current_tag;
            for (int i = 0; i < in_tags.length; i++) {
                current_tag = in_tags[i].trim();
                // Every row whose name equals the piece is marked, so duplicate names in arr are
                // all checked; pieces with no matching row are dropped.
                for (int j = 0; j < arr.length; j++)
                    if (arr[j].equals(current_tag)) {
                        TagsIsSelected[j] = true;
                        lvTags.setItemChecked(j, true);
                    }
            }
        }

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

        lvTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int pos, final long id) {
                // Flips the flag on each tap, keeping it in step with the toggle
                // CHOICE_MODE_MULTIPLE applies to the row's check mark.
                if (TagsIsSelected[pos])
                    TagsIsSelected[pos] = false;
                else
                    TagsIsSelected[pos] = true;
            }
        });
    }

    @Override
    public void onClick(final View v) {
        if (v == buttonSelect) {

            // Rebuilds from scratch in list order; e.g. rows a and c chosen give "a" + sep + " " +
            // "c" + sep + " ". With none chosen the result is empty.
            selected_tags = "";
            final int listSize = lvTags.getCount();
            for (int i = 0; i < listSize; i++)
                if (TagsIsSelected[i])
                    selected_tags += lvTags.getItemAtPosition(i).toString() + Funcs.separate_tags + " ";

        }
        // Both buttons dismiss. Back also dismisses without calling this method, leaving
        // selected_tags as the constructor set it.
        dismiss();
    }
}
