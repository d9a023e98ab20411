/*
 * Shows diary entries in a list. items holds one record id per row, and records_ holds the loaded
 * record for the same index, or null until it is loaded. The constructor reads display preferences
 * once, opens its own dbinterface and loads the first five records synchronously. getView builds a
 * row and its ViewHolder only when no recycled row is given, then passes the row to EntryLoader.
 * EntryLoader either binds the cached record at once or loads it in the background and later calls
 * bindRecordToView, which fills every holder view from one record.
 */
package app.diary.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.diary.Funcs;
import app.diary.R;
import app.diary.db.dbinterface;
import app.diary.db.record_;
import app.diary.views.BoldTextView;
import app.diary.views.RegularTextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DiaryCursorAdapter extends ArrayAdapter<Integer> {
    private final static String TAG = "ADAPTER";
    private Typeface weatherFont;
    /**
     * Index-aligned with items; a null slot means the record is not loaded yet. EntryLoader reads
     * this list and fills it.
     */
    public ArrayList<record_> records_;
    private ArrayList<Integer> items;
    private EntryLoader eLoader;
    public dbinterface dba;
    private Context context;
    private DateFormat timeFormat;
    private String[] dayOfWeek;
    private String[] dayOfWeekShort;
    private String[] monthShort;
    private String[] monthFull;
    private boolean isTablet=false;
    private LayoutInflater layoutInflator;
    private Animation animation;
    /**
     * EntryLoader sets this to the last position whose row played the load animation; it starts at
     * -1.
     */
    public int lastPosition = -1;
    /**
     * An empty string in these four preference fields means the key was absent, and
     * bindRecordToView then keeps the layout's own color or size.
     */
    private String textColorTitle = "";
    private String recordFontSize = "";
    private String previewTextSize = "";
    private String textColor = "";
    private Boolean disableTags = false;
    private Boolean disablelocation = false;
    private String noTitleText;
   
    static class ViewHolder {
        @SuppressWarnings("unused")
        public ImageView imageViewlocation;
        @SuppressWarnings("unused")
        public ImageView imageViewTags;
        public BoldTextView textViewWeather;
        public TextView textViewWeatherIcon;
        public RegularTextView textViewLocation;
        public RegularTextView textViewNoteTags;
        public LinearLayout LLShowRecordSmile;
        public RegularTextView time_;
        public RegularTextView DayOfWeek_;
        public BoldTextView dayOfMonth_;
        public BoldTextView month_;
        public BoldTextView year_;
        public TextView title_;
        public TextView note_;
        public BoldTextView NoteCategory;
        public ImageView photo_;
        public ImageView imageViewSmile_;
        public LinearLayout llEntry;
        public LinearLayout LLDotedTitle;
    }
   

    public DiaryCursorAdapter(Context context, int textViewResourceId, ArrayList<Integer> items, String[] dayOfWeekShort, String[] dayOfWeek, String[] monthShort, String[] monthFull, SharedPreferences prefs) {
        super(context, textViewResourceId, items);
        Log.e(TAG, "DiaryCursorAdapter Create!!!");
        this.items = items;
        this.context = context;
        this.dayOfWeekShort = dayOfWeekShort;
        this.dayOfWeek = dayOfWeek;
        this.monthShort = monthShort;
        this.monthFull = monthFull;

        this.timeFormat = android.text.format.DateFormat.getTimeFormat(this.context);

        // The adapter owns this connection. EntryLoader's worker threads read through it, and
        // Dispose closes it.
        this.dba = new dbinterface(this.context);

        this.layoutInflator = LayoutInflater.from(getContext());

        records_ = new ArrayList<record_>();

        // Preferences are read only here, so later changes show only in a new adapter.
        if (prefs.getBoolean("CheckBoxDisableTags", false)) {
            disableTags = true;
        }

        if (prefs.getBoolean("CheckBoxDisableLocation", false)) {
            disablelocation = true;
        }

        if (prefs.contains("textColorTitle")) {
            textColorTitle = prefs.getString("textColorTitle", "#000000");
        }
        if (prefs.contains("recordFontSize")) {
            recordFontSize = prefs.getString("recordFontSize", "14");
        }

        if (prefs.contains("previewTextSize")) {
            previewTextSize = prefs.getString("previewTextSize", "128");
        }

        if (prefs.contains("textColor")) {
            textColor = prefs.getString("textColor", "#333333");
        }

        // Only extra-large screens count as tablets. On those, an empty title stays visible with
        // the NoTitle text.
        if ((this.context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            isTablet=true;
        }

        noTitleText = this.context.getResources().getString(R.string.NoTitle);

        // Needs items and dba to be set first.
        initRecordArray(this.items.size());
        
        this.weatherFont = Typeface.createFromAsset(context.getAssets(), "fonts/weather.ttf");
        eLoader = new EntryLoader(this);
    }
    /**
     * Fills count slots: indices 0-4 are loaded from the database on the calling thread and the
     * rest stay null. With 3 items all 3 load; with 20, five load and 15 stay null. The size check
     * keeps items.get within range.
     */
    private void initRecordArray(int count) {
        records_ = new ArrayList<record_>(count);
        Log.e(TAG, "clear records");
        int i = 0;
        while (records_.size() < count) {
            if (i < 5) {
                records_.add(new record_(this.dba, items.get(i), true));
            } else {
                records_.add(null);
            }
            i++;
        }
    }

    /**
     * Closes the dbinterface this adapter opened in its constructor.
     */
    public void Dispose() {
        Log.e(TAG, "DiaryCursorAdapter CLOSE!!!");
        this.dba.close();
    }


    /**
     * A null slot makes the next getView for this index queue a fresh background load.
     */
    public void clearRecord(int index) {
        records_.set(index, null);
    }

    /**
     * The view must carry the ViewHolder set in getView. A null record hides the row with
     * INVISIBLE, so the row keeps its height while it loads.
     */
    void bindRecordToView(record_ rec, View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (rec != null) {
            view.setVisibility(View.VISIBLE);

            Long timestamp_ = rec.getDate();
            String title_ = rec.getTitle();
            String notetext_ = rec.getNote();
            String category_ = rec.getCategory();
            int AttachsCount = rec.getRecordAdCount();
            String SmileSrcId = rec.getSmileSrcID();
            String location = rec.getLocation();
            String weather = rec.getWeather();
            ArrayList<String> alTags = rec.getTags();

            // Show Weather
            if (weather != null && weather.length() > 0) {
                holder.textViewWeatherIcon.setVisibility(View.VISIBLE);
                holder.textViewWeather.setVisibility(View.VISIBLE);

                // Weather is stored as two parts split on '|'. Part 0 names a string resource,
                // looked up by name and shown in the weather font; part 1 is the degree.
                String[] aWeather = weather.split("\\|");
                String simgW = aWeather[0];
                String sdegree = aWeather[1];

                String icon = this.context.getResources().getString(this.context.getResources().getIdentifier(simgW, "string", this.context.getPackageName()));

                holder.textViewWeatherIcon.setText(icon);

                int degree = 0;
                try {
                    degree = Integer.parseInt(sdegree);
                } catch (NumberFormatException nfe) {
                    // A degree that cannot be parsed shows as 0.
                    degree = 0;
                }

                if (Funcs.isFahrenheits) {

                    // Integer math truncates toward zero: 21 gives 189 / 5 = 37, + 32 = 69°F, and
                    // -3 gives -27 / 5 = -5, + 32 = 27°F.
                    int faren = (degree * 9 / 5) + 32;

                    holder.textViewWeather.setText(String.format("%s°F", String.valueOf(faren)));
                } else {
                    holder.textViewWeather.setText(String.format("%s℃", String.valueOf(degree)));
                }
            } else {
                holder.textViewWeatherIcon.setVisibility(View.GONE);
                holder.textViewWeather.setVisibility(View.GONE);
            }

            // Nulling these locals hides the location and tag views further down, whatever the
            // record holds.
            if (disablelocation) {
                location = null;
            }

            if (disableTags) {
                alTags = null;
            }

            // The Date getters use the default time zone. getDay is 0 for Sunday and indexes
            // dayOfWeek, getMonth is 0-based and indexes monthFull, and getYear counts from 1900.
            Date date = new Date();
            date.setTime(timestamp_);

            holder.time_.setText(timeFormat.format(date));

            holder.DayOfWeek_.setText(String.valueOf(dayOfWeek[date.getDay()]).toUpperCase());

            if (textColorTitle.length() > 0)
                holder.DayOfWeek_.setTextColor(Color.parseColor(textColorTitle));

            if (String.valueOf(date.getDate()).length() > 1) {
                holder.dayOfMonth_.setText(String.valueOf(date.getDate()));
            } else {
                holder.dayOfMonth_.setText(String.valueOf(date.getDate()));
            }

            holder.month_.setText(monthFull[date.getMonth()].toUpperCase());

            if (textColorTitle.length() > 0)
                holder.month_.setTextColor(Color.parseColor(textColorTitle));

            holder.year_.setText(String.valueOf(date.getYear() + 1900));
            // On phones, an empty title hides both the title and its dotted divider. On tablets,
            // the NoTitle placeholder is shown instead.
            if (title_.length() == 0 && !isTablet) {
                holder.title_.setVisibility(View.GONE);
                holder.LLDotedTitle.setVisibility(View.GONE);
            } else {
                holder.LLDotedTitle.setVisibility(View.VISIBLE);
                holder.title_.setVisibility(View.VISIBLE);

                // An empty or "0" font size keeps the layout's size; any other value is parsed as
                // sp.
                if (recordFontSize.length() > 0 && !recordFontSize.equals("0"))
                    holder.title_.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(recordFontSize));

                if (textColorTitle.length() > 0)
                    holder.title_.setTextColor(Color.parseColor(textColorTitle));

                if (title_.length() > 0) {
                    holder.title_.setText(title_);
                } else {
                    holder.title_.setText(noTitleText);
                }
            }

            // Newlines become spaces, then the preview is cut at previewTextSize characters (128
            // when unset) and "..." is added. A 200-character note shows 128 characters plus the
            // ellipsis.
            String sd = notetext_.replace("\n", " ");
            int cuttextlen = 128;
            if (previewTextSize.length() > 0)
                cuttextlen = Integer.parseInt(previewTextSize);

            if (textColor.length() > 0)
                holder.note_.setTextColor(Color.parseColor(textColor));

            if (sd.length() > cuttextlen)
                sd = sd.substring(0, cuttextlen) + "...";

            if (recordFontSize.length() > 0 && !recordFontSize.equals("0"))
                holder.note_.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(recordFontSize));

            // An empty preview hides the note view.
            if (sd.length() > 0) {
                holder.note_.setVisibility(View.VISIBLE);
                holder.note_.setText(sd);
            } else {
                holder.note_.setVisibility(View.GONE);
            }

            holder.NoteCategory.setText(category_.toUpperCase());
            if (textColorTitle.length() > 0)
                holder.NoteCategory.setTextColor(Color.parseColor(textColorTitle));

            // The attachment count only toggles the photo sign; the number itself is not shown.
            if (AttachsCount == 0) {
                holder.photo_.setVisibility(View.GONE);
            } else {
                holder.photo_.setVisibility(View.VISIBLE);
            }

            if (SmileSrcId != null) {
                holder.LLShowRecordSmile.setVisibility(View.VISIBLE);
                // getIdentifier gets a null type here, so the stored id must include the type, in
                // the form type/name.
                holder.imageViewSmile_.setImageResource(this.context.getResources().getIdentifier(SmileSrcId, null, this.context.getPackageName()));
            } else {
                holder.LLShowRecordSmile.setVisibility(View.GONE);
            }

            if (location != null) {
                holder.textViewLocation.setVisibility(View.VISIBLE);
                // Strips literal "null," and "null" fragments from the stored location, so
                // "null,Paris" becomes "Paris".
                String loc_ = location.replace("null,", "").replace("null", "");
                holder.textViewLocation.setText(loc_.toUpperCase());
                if (textColorTitle.length() > 0)
                    holder.textViewLocation.setTextColor(Color.parseColor(textColorTitle));
            } else {
                holder.textViewLocation.setVisibility(View.GONE);
            }

            // Show tag
            if (alTags != null && alTags.size() > 0) {
                holder.textViewNoteTags.setVisibility(View.VISIBLE);
                // Tags are joined with ", " and upper-cased, so [home, work] shows as HOME, WORK.
                String tags_ = "";
                for (int i = 0; i < alTags.size(); i++) {
                    tags_ += alTags.get(i);
                    if (i != alTags.size() - 1) tags_ += ", ";
                }

                holder.textViewNoteTags.setText(tags_.toUpperCase());
                if (textColorTitle.length() > 0)
                    holder.textViewNoteTags.setTextColor(Color.parseColor(textColorTitle));
            } else {
                holder.textViewNoteTags.setVisibility(View.GONE);
            }

        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View getView(final int position, View itemRow, final ViewGroup parent) {


        // A row view and its ViewHolder are built only when there is no row to recycle, and the
        // weather font is set once per row view.
        if (itemRow == null) {
            itemRow = this.layoutInflator.inflate(R.layout.records_list_view, null);
            ViewHolder holder = new ViewHolder();

            holder.llEntry = (LinearLayout) itemRow.findViewById(R.id.llEntry);

            holder.time_ = (RegularTextView) itemRow.findViewById(R.id.TextViewTime);            
            holder.LLShowRecordSmile = (LinearLayout) itemRow.findViewById(R.id.LLShowRecordSmile);
            holder.textViewNoteTags = (RegularTextView) itemRow.findViewById(R.id.TextViewShowTags);
            holder.textViewLocation = (RegularTextView) itemRow.findViewById(R.id.textViewLocation);
            holder.textViewWeather = (BoldTextView) itemRow.findViewById(R.id.textViewWeather);
                      
            
            holder.textViewWeatherIcon = (TextView) itemRow.findViewById(R.id.textViewWeatherIcon);
            holder.textViewWeatherIcon.setTypeface(weatherFont);
            
            holder.DayOfWeek_ = (RegularTextView) itemRow.findViewById(R.id.TextViewDateOfWeek);
            holder.dayOfMonth_ = (BoldTextView) itemRow.findViewById(R.id.TextViewDate);
            holder.month_ = (BoldTextView) itemRow.findViewById(R.id.TextViewMonth);
            holder.year_ = (BoldTextView) itemRow.findViewById(R.id.TextViewYEAR);
            
            holder.title_ = (TextView) itemRow.findViewById(R.id.TextViewTitle);
            holder.note_ = (TextView) itemRow.findViewById(R.id.TextViewNoteText);
            holder.NoteCategory = (BoldTextView) itemRow.findViewById(R.id.TextViewNoteCategory);
            
            holder.photo_ = (ImageView) itemRow.findViewById(R.id.imageViewImageSign);
            holder.imageViewSmile_ = (ImageView) itemRow.findViewById(R.id.imageViewSmile);
            
            holder.LLDotedTitle = (LinearLayout) itemRow.findViewById(R.id.LLDotedTitle);

            itemRow.setTag(holder);
        }
        // Binding is delegated, so a row whose record is not cached yet is hidden and filled in
        // later.
        eLoader.AsyncShowEntry(position, items.get(position), items.size(), itemRow);

        return itemRow;
    }
    
    /**
     * Removes the same index from both lists so ids and loaded records stay aligned.
     */
    public void removeRecord(int index) {
        items.remove(index);
        records_.remove(index);
    }
   
}
