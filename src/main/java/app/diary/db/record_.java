/*
 * Gathers one record into a flat object: the main row from Records_select plus extra values stored
 * as typed rows and fetched with RecordsADD_select. The three-argument constructor runs eight
 * queries in sequence. Each query opens and closes the shared dba_cursor field before the next one
 * starts, so the field never holds two open cursors. The no-argument constructor and the setters
 * build a record in memory, and nothing here writes back to the database. The year-to-seconds
 * fields are set only through setters and are never derived from date_.
 */
package app.diary.db;

import android.database.Cursor;

import java.util.ArrayList;

public class record_ {
	private int record_id;
	private long date_;
	private String title_;
	private String note_;
	private String category_;
	private String guid_;
	/**
	 * Counts photo rows only, not every extra row of the record.
	 */
	private int record_ad_count_;
	private String smile_src_id_;
	private long update_date;
	private int record_add_id;
	private String record_add_value;
	private String location;
	private String weather;
	private ArrayList<String> tags;
	private double longitude;
	private double latitude;
	/**
	 * These date parts are independent of date_; the constructor never fills them.
	 */
	private int year_;
	private int month_;
	private int day_;
	private int hours_;
	private int minutes_;
	private int seconds_;
	/**
	 * Reused by every query step in the constructor and closed after each step.
	 */
	private Cursor dba_cursor;


	public record_(){
	}

	/**
	 * truepreview is passed straight to Records_select, so its effect depends on that query.
	 */
	public record_(dbinterface dbi, int record_id, Boolean truepreview){
		this.record_id = record_id;
		this.dba_cursor = dbi.Records_select(record_id, truepreview);
		// The columns are read without a moveToFirst call, so they come from whatever row the
		// returned cursor is positioned on. With no rows, the strings stay null and the times stay
		// 0.
		if (this.dba_cursor.getCount()>0){
			this.date_ = this.dba_cursor.getLong(this.dba_cursor.getColumnIndex("date"));
			this.title_ = this.dba_cursor.getString(this.dba_cursor.getColumnIndex("note_title"));
			this.note_ = this.dba_cursor.getString(this.dba_cursor.getColumnIndex("note_text"));
			this.category_ = this.dba_cursor.getString(this.dba_cursor.getColumnIndex("category"));
			this.guid_ = this.dba_cursor.getString(this.dba_cursor.getColumnIndex("guid"));
			this.update_date = this.dba_cursor.getLong(this.dba_cursor.getColumnIndex("upd_time"));
		}
		this.dba_cursor.close();
		
		// Only the first photo row is kept, while record_ad_count_ holds the total. For example,
		// three photo rows give a count of 3 but keep only the first row's _id and value.
		this.dba_cursor = dbi.RecordsADD_select(this.record_id, "photo");
		this.record_ad_count_ = this.dba_cursor.getCount();
		// moveToFirst is called before the count check; on an empty cursor it just returns false.
		this.dba_cursor.moveToFirst();
		if (this.record_ad_count_>0){
			this.record_add_id = this.dba_cursor.getInt(this.dba_cursor.getColumnIndex("_id"));
			this.record_add_value = this.dba_cursor.getString(this.dba_cursor.getColumnIndex("value"));
		}
		this.dba_cursor.close();
		
		// Each of the following single-value types keeps only its first row's value. A missing row
		// leaves the string fields null and the coordinates at 0.0.
		this.dba_cursor = dbi.RecordsADD_select(this.record_id, "smile");
		if (this.dba_cursor.getCount()>0){
			this.dba_cursor.moveToFirst();
			this.smile_src_id_ = this.dba_cursor.getString(this.dba_cursor.getColumnIndex("value"));
		}
		this.dba_cursor.close();

		this.dba_cursor = dbi.RecordsADD_select(this.record_id, "Location");
		if (this.dba_cursor.getCount()>0){
			this.dba_cursor.moveToFirst();
			this.location = this.dba_cursor.getString(this.dba_cursor.getColumnIndex("value"));
		}
		this.dba_cursor.close();

		this.dba_cursor = dbi.RecordsADD_select(this.record_id, "Weather");
		if (this.dba_cursor.getCount()>0){
			this.dba_cursor.moveToFirst();
			this.weather = this.dba_cursor.getString(this.dba_cursor.getColumnIndex("value"));
		}
		this.dba_cursor.close();

		this.dba_cursor = dbi.RecordsADD_select(this.record_id, "longitude");
		if (this.dba_cursor.getCount()>0){
			this.dba_cursor.moveToFirst();
			// getDouble reads the stored value column as a number for the coordinate.
			this.longitude = this.dba_cursor.getDouble(this.dba_cursor.getColumnIndex("value"));
		}
		this.dba_cursor.close();

		this.dba_cursor = dbi.RecordsADD_select(this.record_id, "latitude");
		if (this.dba_cursor.getCount()>0){
			this.dba_cursor.moveToFirst();
			this.latitude = this.dba_cursor.getDouble(this.dba_cursor.getColumnIndex("value"));
		}
		this.dba_cursor.close();

		// tags stays null rather than becoming an empty list when there are no Tag rows. Otherwise
		// every Tag row's value is added in cursor order.
		this.dba_cursor = dbi.RecordsADD_select(record_id, "Tag");
		if (this.dba_cursor.getCount()>0) {
			tags = new ArrayList<String>();
			this.dba_cursor.moveToFirst();
			// The loop ends once moveToNext steps past the last row, where the position equals the
			// row count.
			while (this.dba_cursor.getPosition()<dba_cursor.getCount()){
				tags.add(this.dba_cursor.getString(this.dba_cursor.getColumnIndex("value")));
				this.dba_cursor.moveToNext();
			}
		}
		this.dba_cursor.close();

	}

	public String getCategory(){
		return this.category_;
	}

	public long getDate(){
		return this.date_;
	}

	public int getDay(){
		return this.day_;
	}

	public String getGUID(){
		return this.guid_;
	}

	public int getHours(){
		return this.hours_;
	}

	public double getLatitude(){
		return latitude;
	}

	public String getLocation(){
		return this.location;
	}

	public double getLongitude(){
		return longitude;
	}

	public int getMinutes(){
		return this.minutes_;
	}

	public int getMonth(){
		return this.month_;
	}

	public String getNote(){
		return this.note_;
	}

	/**
	 * Reflects photo rows only, as counted in the constructor.
	 */
	public int getRecordAdCount(){
		return this.record_ad_count_;
	}

	public int getRecordAddId(){
		return this.record_add_id;
	}

	public String getRecordAddValue(){
		return this.record_add_value;
	}

	public int getRecordId(){
		return this.record_id;
	}

	public int getSeconds(){
		return this.seconds_;
	}

	public String getSmileSrcID(){
		return this.smile_src_id_;
	}

	/**
	 * May be null when the record had no Tag rows. It returns the stored list itself, so changes
	 * the caller makes show up in this object.
	 */
	public ArrayList<String> getTags(){
		return this.tags;
	}

	public String getTitle(){
		return this.title_;
	}

	public long getUpdateDate(){
		return this.update_date;
	}

	public String getWeather(){
		return this.weather;
	}

	public int getYear(){
		return this.year_;
	}

	public void setCategory(String value){
		this.category_ = value;
	}

	public void setDate(long value){
		this.date_ = value;
	}

	public void setDay(int value){
		this.day_ = value;
	}

	public void setGUID(String value){
		this.guid_ = value;
	}

	public void setHours(int value){
		this.hours_ = value;
	}

	public void setLatitude(double value){
		this.latitude = value;
	}

	public void setLocation(String value){
		this.location = value;
	}

	public void setLongitude(double value){
		this.longitude = value;
	}

	public void setMinutes(int value){
		this.minutes_ = value;
	}

	public void setMonth(int value){
		this.month_ = value;
	}

	public void setNote(String value){
		this.note_ = value;
	}

	public void setRecordAddId(int value){
		this.record_add_id = value;
	}

	public void setRecordAddValue(String value){
		this.record_add_value = value;
	}

	public void setRecordId(int value){
		this.record_id = value;
	}

	public void setSeconds(int value){
		this.seconds_ = value;
	}

	public void setSmileSrcID(String value){
		this.smile_src_id_ = value;
	}

	/**
	 * Stores the passed list by reference, not a copy.
	 */
	public void setTags(ArrayList<String> value){
		this.tags = value;
	}

	public void setTitle(String value){
		this.title_ = value;
	}

	public void setUpdateDate(long value){
		this.update_date = value;
	}

	public void setWeather(String value){
		this.weather = value;
	}

	public void setYear(int value){
		this.year_ = value;
	}
}
