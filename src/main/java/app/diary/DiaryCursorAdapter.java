/*
 * Builds one list row per diary record, picking a row layout from the theme setting and filling it
 * with the record's date parts, title, shortened note text, category, attachment marker and
 * optional smile icon. Display options come from the SharedPreferences passed in: theme, font
 * size, text colors and preview length. Weekday and month names come from caller-supplied arrays
 * indexed by java.util.Date fields. The constructor keeps its own reference to the item list,
 * which getView reads by position.
 */
package app.diary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.diary.db.record_;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DiaryCursorAdapter extends ArrayAdapter<record_>{

    private Context context;
    private SharedPreferences MenuSettings;
    /**
     * Indexed by Date.getDay(), which runs 0 (Sunday) to 6, so it needs at least seven entries
     * starting with Sunday.
     */
    private String[] dayOfWeekShort;
    /**
     * Indexed by Date.getMonth(), which runs 0 (January) to 11, so it needs at least twelve
     * entries.
     */
    private String[] month;
    public DiaryCursorAdapter(Context context, int textViewResourceId, ArrayList<record_> items,
                              String[] dayOfWeekShort, String[] month, SharedPreferences MenuSettings) {
        super(context, textViewResourceId, items);
        // getView reads rows from this field by position rather than through getItem.
        this.items = items;
        this.context = context;
        this.MenuSettings = MenuSettings;
        this.dayOfWeekShort = dayOfWeekShort;
        this.month = month;
    }

    @Override
    public View getView(int pos, View inView, ViewGroup parent) {
        // A recycled row keeps the layout it was inflated with, so the theme is only read when a
        // new row has to be inflated.
        View v = inView;
        if (v == null) {
            // Row layout depends on the selected theme
            Integer layoutRecordListID;
            if (MenuSettings != null) {
                // Theme values "1" to "4" pick the matching alternate layout, and any other value,
                // including the "0" default for a missing key, picks the standard one.
                if (MenuSettings.getString("ChangeTheme","0").equals("1")){
                    layoutRecordListID = R.layout.records_list_view_temp1;
                }else {
                    if (MenuSettings.getString("ChangeTheme","0").equals("2")){
                        layoutRecordListID = R.layout.records_list_view_temp2;
                    }else{
                        if (MenuSettings.getString("ChangeTheme","0").equals("3")){
                            layoutRecordListID = R.layout.records_list_view_temp3;
                        }else{
                            if (MenuSettings.getString("ChangeTheme","0").equals("4")){
                                layoutRecordListID = R.layout.records_list_view_temp4;
                            }else{
                                layoutRecordListID = R.layout.records_list_view;
                            }
                        }
                    }
                }
            }else{
                layoutRecordListID = R.layout.records_list_view;
            }
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the root layout params in the row XML are not
            // applied.
            v = inflater.inflate(layoutRecordListID, null);
        }
        record_ o = items.get(pos);
        Long nDate = o.getDate();
        String nNoteTitle = o.getTitle();
        String nNote = o.getNote();
        String nCategory = o.getCategory();
        int nAddExist = o.getRecordAddId();
        String smileSourceId = o.getSmileSrcID();

        Date date_ = new Date();

        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);


        date_.setTime(nDate);
        TextView time_ = (TextView) v
                .findViewById(R.id.TextViewTime);
        // getTimeFormat follows the device's locale and 12/24-hour setting.
        time_.setText(String.valueOf(timeFormat.format(date_)));

        TextView DayOfWeek_ = (TextView) v
                .findViewById(R.id.TextViewDateOfWeek);
        DayOfWeek_.setText(String.valueOf(dayOfWeekShort[date_.getDay()]));

        TextView dayOfMonth_ = (TextView) v
                .findViewById(R.id.TextViewDate);
        dayOfMonth_.setText(String.valueOf(date_.getDate()));

        TextView month_ = (TextView) v
                .findViewById(R.id.TextViewMonth);
        month_.setText(this.month[date_.getMonth()]);

        TextView year_ = (TextView) v
                .findViewById(R.id.TextViewYEAR);

        // Date.getYear() counts from 1900
        year_.setText(String.valueOf(date_.getYear() + 1900));

        TextView title_ = (TextView) v
                .findViewById(R.id.TextViewTitle);
         // An empty title hides the view with GONE, so it takes no space in the row.
         if(nNoteTitle.length() > 0){
             title_.setVisibility(View.VISIBLE);
             // The font size is stored as a string in sp, and "0" falls back to 14
             // (setTextSize(float) also means sp).
             if (MenuSettings.contains("recordFontSize"))
                 if (!MenuSettings.getString("recordFontSize", "").equals("0"))
                     title_.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(MenuSettings.getString("recordFontSize", "14")));
                 else
                     title_.setTextSize(14f);

             // Color.parseColor takes strings such as "#000000".
             if (MenuSettings.contains("textColorTitle"))
                  title_.setTextColor(Color.parseColor(MenuSettings.getString("textColorTitle", "#000000")));

              title_.setText(nNoteTitle);
          }else{title_.setVisibility(View.GONE);}

        TextView note_ = (TextView) v
                .findViewById(R.id.TextViewNoteText);
        // Preview length in characters, 128 unless "previewTextSize" overrides it.
        int CutRecordLength = 128;
        if(MenuSettings.contains("previewTextSize"))
            CutRecordLength = Integer.parseInt(MenuSettings.getString("previewTextSize", "128"));

        if (MenuSettings.contains("textColor"))
            note_.setTextColor(Color.parseColor(MenuSettings.getString("textColor", "#333333")));

        // With a limit of 128, a 200-character note is cut to 128 characters, then cut back to its
        // last space and given "...". If the only space is at index 0, or there is none, the text
        // stays cut mid-word with no "...".
        if(nNote.length() > CutRecordLength){
            nNote = nNote.substring(0, CutRecordLength);
            if (nNote.indexOf(" ") > 0)
                 nNote = nNote.substring(0, nNote.lastIndexOf(" ")) + "...";
        }
        if (MenuSettings.contains("recordFontSize"))
            if (!MenuSettings.getString("recordFontSize", "").equals("0"))
                note_.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(MenuSettings.getString("recordFontSize", "14")));
            else
                note_.setTextSize(14f);
        note_.setText(nNote);


        // A category over 20 characters becomes its first 18 plus "...", so a 25-character
        // category shows as 21 characters.
        if(nCategory.length() > 20)
            nCategory = nCategory.substring(0, 18) + "...";

        TextView category_ = (TextView) v
                .findViewById(R.id.TextViewNoteCategory);
        category_.setText(nCategory);


            ImageView  photo_ = (ImageView) v
                .findViewById(R.id.imageViewImageSign);

        // Any nonzero add id shows the attachment marker image.
        if(nAddExist == 0){
            photo_.setVisibility(View.GONE);
        }else{
            photo_.setVisibility(View.VISIBLE);
        }
        LinearLayout LinearLayoutIconsView_ = (LinearLayout) v
                .findViewById(R.id.LinearLayoutIconsView);
        // smileSourceId holds a drawable resource id as a decimal string, so it is parsed before
        // use, and null hides the whole icon row.
        if(smileSourceId!=null){
            LinearLayoutIconsView_.setVisibility(View.VISIBLE);
            ImageView  imageViewSmile_ = (ImageView) v
                    .findViewById(R.id.imageViewSmile);
            imageViewSmile_.setImageResource(Integer.parseInt(smileSourceId));
        }else{
            LinearLayoutIconsView_.setVisibility(View.GONE);
        }

        return v;
    }

    private ArrayList<record_> items;
}
