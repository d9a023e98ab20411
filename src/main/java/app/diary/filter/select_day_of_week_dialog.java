/*
 * Shows a multi-choice list of weekday names from a string array resource, pre-checks the days
 * whose 1-based numbers the caller passes in, and on Select turns the checked rows back into a
 * string of 1-based numbers, each followed by a separator. A boolean array mirrors the list's
 * check state: the constructor seeds it, the item click listener toggles it, and onClick reads
 * only that array. Callers read selected_days and return_OK after the dialog is dismissed; Cancel
 * leaves selected_days empty and return_OK false.
 */
package app.diary.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.diary.Funcs;
import app.diary.R;

public class select_day_of_week_dialog extends Dialog implements View.OnClickListener {

    /**
     * Result string, empty until Select is pressed; for example, checked rows 0 and 2 give "1",
     * separator, "3", separator.
     */
    public String selected_days;
    public Boolean return_OK = false;

    private Button buttonSelect;
    private ListView lvDays;
    /**
     * One flag per list row, kept in step with the ListView's own checked state by the item click
     * listener.
     */
    private Boolean[] DaysIsSelected;

    private static SharedPreferences MenuSettings;

    public select_day_of_week_dialog(Context Fcontext, String[] DaysSelected_)
    {
        super(Fcontext);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.select_day_of_week_dialog);
        selected_days = "";


        LinearLayout rl_main = (LinearLayout) findViewById(R.id.rlTags);
        rl_main.setBackgroundResource(Funcs.BorderResId);

        lvDays = (ListView) findViewById(R.id.lvDays);

        String[] Days = Fcontext.getResources().getStringArray(R.array.DayOfWeekArray);
        lvDays.setAdapter(new ArrayAdapter<String>(Fcontext, R.layout.tags_list_view, Days));
        lvDays.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvDays.setItemsCanFocus(false);

        // Every flag starts false so that rows the caller does not name stay unchecked.
        DaysIsSelected = new Boolean[Days.length];
        for (int i = 0; i < DaysIsSelected.length; i ++){
            DaysIsSelected[i] = false;
        }

        // Incoming values are 1-based day numbers
        if (DaysSelected_.length > 0){
            for (int i = 0; i < DaysSelected_.length; i ++){
                // The caller's array is trimmed in place, so an entry such as " 3" parses as 3 and
                // checks row 2.
                DaysSelected_[i] = DaysSelected_[i].trim();
                for (int j = 0; j < Days.length; j ++){
                    if (j + 1 == Integer.valueOf(DaysSelected_[i])) {
                        DaysIsSelected[j] = true;
                        lvDays.setItemChecked(j, true);
                    }
                }
            }
        }


        buttonSelect = (Button) findViewById(R.id.buttonSelect);
        buttonSelect.setOnClickListener(this);

        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        // The CheckBoxTransporantButton preference, read on each construction, picks the
        // transparent or the normal button drawable for both buttons.
        MenuSettings = PreferenceManager.getDefaultSharedPreferences(Fcontext);
        if (MenuSettings.getBoolean("CheckBoxTransporantButton", false)){
            buttonSelect.setBackgroundResource(R.drawable.button_states_tr);
            buttonCancel.setBackgroundResource(R.drawable.button_states_tr);
        } else {
            buttonSelect.setBackgroundResource(R.drawable.button_states);
            buttonCancel.setBackgroundResource(R.drawable.button_states);
        }

        lvDays.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the mirror flag on each tap, matching the check that the multi-choice
                // list applies itself; the two agree because both start from the same pre-checked
                // rows.
                if (DaysIsSelected[position])
                    DaysIsSelected[position] = false;
                else
                    DaysIsSelected[position] = true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == buttonSelect) {
            return_OK = true;
            // Reset so that the result holds only the current choice; the list count equals the
            // flag array's length because both come from the same Days array.
            selected_days = "";
            int count = lvDays.getCount();
            for (int i = 0; i < count; i ++){
                if (DaysIsSelected[i])
                    selected_days += (i + 1) + Funcs.separate_tags_delete;
            }

        } else {
            return_OK = false;
        }
        dismiss();
    }
}
