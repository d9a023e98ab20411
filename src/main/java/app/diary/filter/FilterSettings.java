/*
 * Lets the user edit the diary's list filter: a category, an optional date range with start and
 * end days, and a set of tags, all kept in the "PRIVATEDIARYCONST" preferences. onCreate loads the
 * saved values or defaults, fills the screen and wires the listeners. The category and tag pickers
 * are dialogs, and the activity reads back their chosen value in their dismiss listeners. Start
 * and end dates are committed as soon as a date dialog closes, and Clear all commits reset dates
 * at once. Category, tags and the date-range flag are written only when OK is pressed. The static
 * preference handles are reassigned on every onCreate and shared by all the handlers.
 */
package app.diary.filter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.diary.Funcs;
import app.diary.R;
import app.diary.db.category;
import app.diary.db.dbinterface;

import java.util.ArrayList;
import java.util.Calendar;

public class FilterSettings extends Activity {

    /**
     * Month display names from R.array.Month, indexed by the 0-based Calendar month (0 is the
     * first entry), so the array needs at least twelve entries.
     */
    private static String[] month;
    private CheckBox checkBoxDateRange;
    private LinearLayout LLDateRange;
    private TextView TopTextViewDate;
    private TextView TopTextViewDate2;
    private TextView TopTextViewMonth;
    private TextView TopTextViewMonth2;
    private TextView TopTextViewYear;
    private TextView TopTextViewYear2;
    /**
     * Start date (no suffix) and end date (suffix 2) of the range; months are 0-based as in
     * Calendar.MONTH and days are 1-based.
     */
    private int cday;
    private int cday2;
    private int cmonth;
    private int cmonth2;
    private int cyear;
    private int cyear2;
    /**
     * Index into the categories list built in onCreate, where 0 is the "all categories" entry and
     * cursor row n sits at n + 1.
     */
    private int SelectedCategoryPos;
    /**
     * Tags joined by Funcs.separate_tags, as shown in TextViewTags_; written to ShownTags only
     * when OK is pressed.
     */
    private String SelectedTags;
    private EditText TextViewTags_;
    /**
     * Static handles reassigned in each onCreate: settings is the private PRIVATEDIARYCONST file
     * holding the filter, MenuSettings the default preferences with app options, and PrefEditor
     * the single editor every handler commits through.
     */
    private static SharedPreferences settings;
    private static SharedPreferences MenuSettings;
    private static SharedPreferences.Editor PrefEditor;

    private Boolean isFinish = false;

    /**
     * Set as the result at the end of onCreate, so leaving by Cancel or Back returns it; OK
     * replaces it with RESULT_CANCELED before finishing.
     */
    private int ResultCode = RESULT_OK;

    /**
     * Clears the tag selection on screen only; the stored ShownTags changes when OK later saves
     * the empty string.
     */
    public void DeleteTags(View view) {
        SelectedTags = "";
        TextViewTags_.setText(SelectedTags);
    }

    /**
     * Loads every tag name (column 1 of Tags_select(false)) into an array in cursor order and
     * closes the cursor and database. It then opens the multi-select tag dialog, preset with the
     * current selection.
     */
    public void SelectTagsClick(View view) {
        dbinterface dbWorker = new dbinterface(this);
        Cursor c = dbWorker.Tags_select(false);
        final String tags[] = new String[c.getCount()];
        if ((c != null) && (c.getCount() > 0)) {
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                tags[i] = c.getString(1);
                c.moveToNext();
            }
        }
        c.close();
        dbWorker.close();
        final SelectTagsDialog tagsDialog = new SelectTagsDialog(this, tags, SelectedTags);
        tagsDialog.setOwnerActivity(this);
        tagsDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                SelectedTags = tagsDialog.selected_tags;
                // The dialog leaves selected_tags ending in a separator in both outcomes: Select
                // builds "a" + sep + " " + "b" + sep + " ", and Cancel keeps the old string plus
                // one sep. Cutting at the last separator gives "a" + sep + " b" or the old string
                // back; an old empty selection arrives as just sep and is cut to "".
                if (SelectedTags.length() > 0)
                    SelectedTags = SelectedTags.substring(0, SelectedTags.lastIndexOf(Funcs.separate_tags));
                TextViewTags_.setText(SelectedTags);
            }
        });
        tagsDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
        tagsDialog.show();
    }

    /**
     * Shows or hides the date-range panel to match the checkbox; the UseDateRange flag itself is
     * saved only by OK.
     */
    public void onCheck(View v) {
        CheckBox checkBox_ = ((CheckBox) v);
        if (checkBox_.isChecked())
            LLDateRange.setVisibility(View.VISIBLE);
        else
            LLDateRange.setVisibility(View.GONE);
    }

    /***************** datePickerButtonFromDateOnClickListener *******************/
    private View.OnClickListener datePickerButtonFromDateOnClickListener = new View.OnClickListener() {

        // Opens the date dialog at the current start date. When the dialog closes, its returned
        // values become the new start date and are committed at once, whether or not OK is pressed
        // later.
        public void onClick(View v) {
            final DiaryDatePickerDialog datePicker = new DiaryDatePickerDialog(FilterSettings.this, cyear, cmonth, cday);
            datePicker.setOwnerActivity(FilterSettings.this);

            datePicker.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    cyear = datePicker.return_year;
                    cmonth = datePicker.return_monthOfYear;
                    cday = datePicker.return_dayOfMonth;

                    PrefEditor.putInt("PERIOD_START_YEAR", datePicker.return_year);
                    PrefEditor.putInt("PERIOD_START_MONTH", datePicker.return_monthOfYear);
                    PrefEditor.putInt("PERIOD_START_DAY", datePicker.return_dayOfMonth);
                    PrefEditor.commit();

                    // Pads single-digit days to two characters, e.g. 7 shows as "07" and 12 as
                    // "12".
                    if (cday < 10)
                        TopTextViewDate.setText("0" + String.valueOf(cday));
                    else
                        TopTextViewDate.setText(String.valueOf(cday));
                    // cmonth is 0-based, so month 0 shows the first entry of R.array.Month.
                    TopTextViewMonth.setText(month[cmonth]);
                    TopTextViewYear.setText(String.valueOf(cyear));

                }
            });

            datePicker.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);

            datePicker.show();
        }
    };

    /***************** datePickerButtonToDateOnClickListener *******************/
    private View.OnClickListener datePickerButtonToDateOnClickListener = new View.OnClickListener() {

        // Same flow as the start-date listener, but for the end date and the PERIOD_END_* keys.
        public void onClick(View v) {
            final DiaryDatePickerDialog datePicker = new DiaryDatePickerDialog(FilterSettings.this, cyear2, cmonth2, cday2);
            datePicker.setOwnerActivity(FilterSettings.this);

            datePicker.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    cyear2 = datePicker.return_year;
                    cmonth2 = datePicker.return_monthOfYear;
                    cday2 = datePicker.return_dayOfMonth;

                    PrefEditor.putInt("PERIOD_END_YEAR", datePicker.return_year);
                    PrefEditor.putInt("PERIOD_END_MONTH", datePicker.return_monthOfYear);
                    PrefEditor.putInt("PERIOD_END_DAY", datePicker.return_dayOfMonth);
                    PrefEditor.commit();

                    if (cday2 < 10)
                        TopTextViewDate2.setText("0" + String.valueOf(cday2));
                    else
                        TopTextViewDate2.setText(String.valueOf(cday2));
                    TopTextViewMonth2.setText(month[cmonth2]);
                    TopTextViewYear2.setText(String.valueOf(cyear2));

                }
            });

            datePicker.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);

            datePicker.show();

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both window changes come before setContentView, because a window feature can no longer
        // be requested once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.filter_settings);
        MenuSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // if transparent buttons is checked
        if (MenuSettings.getBoolean("CheckBoxTransporantButton", false)) {
            ((Button) findViewById(R.id.buttonOK)).setBackgroundResource(R.drawable.button_states_tr);
            ((Button) findViewById(R.id.buttonClearAll)).setBackgroundResource(R.drawable.button_states_tr);
            ((Button) findViewById(R.id.buttonCancel)).setBackgroundResource(R.drawable.button_states_tr);
        } else {
            ((Button) findViewById(R.id.buttonOK)).setBackgroundResource(R.drawable.button_states);
            ((Button) findViewById(R.id.buttonClearAll)).setBackgroundResource(R.drawable.button_states);
            ((Button) findViewById(R.id.buttonCancel)).setBackgroundResource(R.drawable.button_states);
        }

        ((LinearLayout) findViewById(R.id.LLFilter)).setBackgroundResource(Funcs.BorderResId);

        settings = this.getSharedPreferences("PRIVATEDIARYCONST", Activity.MODE_PRIVATE);
        PrefEditor = settings.edit();

        Calendar today = Calendar.getInstance();

        // A saved start date is used only when all three parts are stored. Otherwise the start
        // defaults to day 1 of the current month one year back: today day 15, month 2, year Y
        // gives day 1, month 2, year Y-1.
        if (settings.contains("PERIOD_START_YEAR") && settings.contains("PERIOD_START_MONTH") && settings.contains("PERIOD_START_DAY")) {
            cyear = settings.getInt("PERIOD_START_YEAR", today.get(Calendar.YEAR));
            cmonth = settings.getInt("PERIOD_START_MONTH", 0);
            cday = settings.getInt("PERIOD_START_DAY", 1);
        } else {
            cyear = today.get(Calendar.YEAR) - 1;
            cmonth = today.get(Calendar.MONTH);
            if (cmonth == -1) {
                cmonth = Calendar.DECEMBER;
                cyear--;
            }
            cday = 1;
        }

        // The end date defaults to today when any of its three stored parts is missing.
        if (settings.contains("PERIOD_END_YEAR") && settings.contains("PERIOD_END_MONTH") && settings.contains("PERIOD_END_DAY")) {
            cyear2 = settings.getInt("PERIOD_END_YEAR", today.get(Calendar.YEAR));
            cmonth2 = settings.getInt("PERIOD_END_MONTH", 0);
            cday2 = settings.getInt("PERIOD_END_DAY", 1);
        } else {
            cyear2 = today.get(Calendar.YEAR);
            cmonth2 = today.get(Calendar.MONTH);
            cday2 = today.get(Calendar.DAY_OF_MONTH);
        }

        // Loaded before the first month[...] lookup below.
        month = getResources().getStringArray(R.array.Month);
        LLDateRange = (LinearLayout) findViewById(R.id.LLDateRange);
        checkBoxDateRange = (CheckBox) findViewById(R.id.checkBoxDateRange);
        // Restores the saved date-range flag (false if never saved) and sets the panel visibility
        // to match, as onCheck does on later taps.
        checkBoxDateRange.setChecked(settings.getBoolean("UseDateRange", false));
        if (checkBoxDateRange.isChecked())
            LLDateRange.setVisibility(View.VISIBLE);
        else
            LLDateRange.setVisibility(View.GONE);

        TopTextViewDate = (TextView) findViewById(R.id.TopTextViewDate);
        TopTextViewMonth = (TextView) findViewById(R.id.TopTextViewMonth);
        TopTextViewYear = (TextView) findViewById(R.id.TopTextViewYEAR);

        TopTextViewDate2 = (TextView) findViewById(R.id.TopTextViewDate2);
        TopTextViewMonth2 = (TextView) findViewById(R.id.TopTextViewMonth2);
        TopTextViewYear2 = (TextView) findViewById(R.id.TopTextViewYEAR2);

        if (cday < 10)
            TopTextViewDate.setText("0" + String.valueOf(cday));
        else
            TopTextViewDate.setText(String.valueOf(cday));
        TopTextViewMonth.setText(month[cmonth]);
        TopTextViewYear.setText(String.valueOf(cyear));

        if (cday2 < 10)
            TopTextViewDate2.setText("0" + String.valueOf(cday2));
        else
            TopTextViewDate2.setText(String.valueOf(cday2));
        TopTextViewMonth2.setText(month[cmonth2]);
        TopTextViewYear2.setText(String.valueOf(cyear2));

        ((LinearLayout) findViewById(R.id.LLShowFrom)).setOnClickListener(datePickerButtonFromDateOnClickListener);
        ((LinearLayout) findViewById(R.id.LLShowTo)).setOnClickListener(datePickerButtonToDateOnClickListener);

        // Opened here for the category query and closed at the end of onCreate; the listeners set
        // up in between do not use it.
        dbinterface dbWorker = new dbinterface(this);

        // Entry 0 is a synthetic "all categories" item with only a name, so database row n lands
        // at index n + 1.
        final ArrayList<category> categories = new ArrayList<category>();
        category CatItem = new category();
        CatItem.setName(getResources().getString(R.string.AllCategories));
        categories.add(CatItem);

        Cursor c = dbWorker.Record_Category_select();
        c.moveToFirst();
        SelectedCategoryPos = 0;
        // moveToNext past the last row leaves the position equal to the count, which ends the
        // loop; an empty cursor never enters it.
        while (c.getPosition() < c.getCount()) {
            CatItem = new category();
            CatItem.setName(c.getString(0));
            categories.add(CatItem);

            // A row whose name equals the saved ShownCategory becomes the selection at cursor
            // position + 1. With no match the selection stays 0, and if names repeat, the last
            // match wins.
            if (settings.getString("ShownCategory", "").equals(CatItem.getName()))
                SelectedCategoryPos = c.getPosition() + 1;
            c.moveToNext();
        }
        c.close();

        final EditText categoryView = (EditText) findViewById(R.id.spinnerListCategories);
        categoryView.setText(categories.get(SelectedCategoryPos).toString());
        categoryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss listener copies the dialog's index back. On Cancel the dialog
                // restores the starting position itself, so the view is simply redrawn unchanged.
                final SelectCategoryDialog dialog = new SelectCategoryDialog(FilterSettings.this, categories, SelectedCategoryPos);
                dialog.setOwnerActivity(FilterSettings.this);
                dialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog_) {
                        SelectedCategoryPos = dialog.selected_category;
                        categoryView.setText(categories.get(SelectedCategoryPos).toString());
                    }
                });
                dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
                dialog.show();
            }
        });

        TextViewTags_ = (EditText) findViewById(R.id.editTextSetTag);
        TextView textViewShowTags = (TextView) findViewById(R.id.TextViewShowTags);
        LinearLayout layoutTags = (LinearLayout) findViewById(R.id.LLTags);
        // With tags disabled in the app options, the tag controls are hidden, SelectedTags is not
        // loaded from ShownTags, and OK skips writing it.
        if (!MenuSettings.getBoolean("CheckBoxDisableTags", false)) {

            SelectedTags = settings.getString("ShownTags", "");
            TextViewTags_.setText(SelectedTags);

            TextViewTags_.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectTagsClick(v);
                }
            });

        } else {
            textViewShowTags.setVisibility(View.GONE);
            layoutTags.setVisibility(View.GONE);
        }

        ((Button) findViewById(R.id.buttonOK)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Position 0 is the "all categories" entry and is stored as an empty
                // ShownCategory; any other position stores that entry's display text, which
                // onCreate matches against row names next time.
                if (SelectedCategoryPos == 0)
                    PrefEditor.putString("ShownCategory", "");
                else
                    PrefEditor.putString("ShownCategory", categories.get(SelectedCategoryPos).toString());

                // use date range
                PrefEditor.putBoolean("UseDateRange", checkBoxDateRange.isChecked());

                if (!MenuSettings.getBoolean("CheckBoxDisableTags", false)) {
                    PrefEditor.putString("ShownTags", SelectedTags);
                }

                // A single commit saves category, flag and tags together; the dates were already
                // committed by their dialogs or by Clear all.
                PrefEditor.commit();

                Intent intent = new Intent();
                // OK returns RESULT_CANCELED with an empty intent, replacing the ResultCode set at
                // the end of onCreate.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        ((Button) findViewById(R.id.buttonClearAll)).setOnClickListener(new OnClickListener() {
            // Resets the screen to defaults. The dates are committed immediately, while the
            // unchecked flag, the empty tags and category position 0 reach preferences only if OK
            // is pressed afterwards.
            @Override
            public void onClick(View v) {
                // don't use date range
                checkBoxDateRange.setChecked(false);

                // clear tags
                SelectedTags = "";
                TextViewTags_.setText(SelectedTags);

                // hide date range layout
                LLDateRange.setVisibility(View.GONE);

                // clear category
                SelectedCategoryPos = 0;
                categoryView.setText(categories.get(0).toString());

                // set start date
                Calendar today = Calendar.getInstance();
                // Same defaults as onCreate: the start is day 1 of this month a year ago and the
                // end is today, both taken from one Calendar snapshot.
                cyear = today.get(Calendar.YEAR) - 1;
                cmonth = today.get(Calendar.MONTH);
                if (cmonth == -1) {
                    cmonth = Calendar.DECEMBER;
                    cyear--;
                }
                cday = 1;

                PrefEditor.putInt("PERIOD_START_YEAR", cyear);
                PrefEditor.putInt("PERIOD_START_MONTH", cmonth);
                PrefEditor.putInt("PERIOD_START_DAY", cday);

                // set end date
                cyear2 = today.get(Calendar.YEAR);
                cmonth2 = today.get(Calendar.MONTH);
                cday2 = today.get(Calendar.DAY_OF_MONTH);

                PrefEditor.putInt("PERIOD_END_YEAR", cyear2);
                PrefEditor.putInt("PERIOD_END_MONTH", cmonth2);
                PrefEditor.putInt("PERIOD_END_DAY", cday2);

                PrefEditor.commit();

                // show start date
                if (cday < 10)
                    TopTextViewDate.setText("0" + String.valueOf(cday));
                else
                    TopTextViewDate.setText(String.valueOf(cday));
                TopTextViewMonth.setText(month[cmonth]);
                TopTextViewYear.setText(String.valueOf(cyear));

                // show end date
                if (cday2 < 10)
                    TopTextViewDate2.setText("0" + String.valueOf(cday2));
                else
                    TopTextViewDate2.setText(String.valueOf(cday2));
                TopTextViewMonth2.setText(month[cmonth2]);
                TopTextViewYear2.setText(String.valueOf(cyear2));
            }
        });

        ((Button) findViewById(R.id.buttonCancel)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without a commit drops unsaved category, tag and flag changes; the
                // result stays the ResultCode set in onCreate.
                finish();
            }
        });

        dbWorker.close();
        Intent intent = new Intent();
        setResult(ResultCode, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with PassLockerOnResume in onResume, so the Funcs hooks run on every pause and
        // resume of this screen.
        Funcs.PassLockerOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Funcs.PassLockerOnResume(this);
    }
}
