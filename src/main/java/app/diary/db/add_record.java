/*
 * Holds one row returned by RecordsADD_Select_By_ID: its own id, the owning record id, a type and
 * a value. The two-argument constructor fills the fields from that query's first row and closes
 * the cursor. The no-argument constructor and the setters build a row in memory without any query.
 */
package app.diary.db;

import android.database.Cursor;

public class add_record {
	private int record_add_id;
	private int record_id;
	private String record_add_type;
	private String record_add_value;
	
	/**
	 * Used only inside the constructor, and closed before the constructor returns.
	 */
	private Cursor dba_cursor;

	public add_record(){
	}

	public add_record(dbinterface dbi, int add_record_id){
		this.record_add_id = add_record_id;
		this.dba_cursor = dbi.RecordsADD_Select_By_ID(add_record_id);
		// If the id matches no row, moveToFirst returns false. record_id then stays 0 and type and
		// value stay null, while record_add_id still holds the requested id.
		if (dba_cursor.moveToFirst()){
			this.record_id = dba_cursor.getInt(dba_cursor.getColumnIndex("record_id"));
			this.record_add_type = dba_cursor.getString(dba_cursor.getColumnIndex("type"));
			this.record_add_value = dba_cursor.getString(dba_cursor.getColumnIndex("value"));
		}
		dba_cursor.close();
	}

	public int getRecordAddId(){
		return this.record_add_id;
	}
	public int getRecordId(){
		return this.record_id;
	}
	public String getRecord_add_type(){
		return this.record_add_type;
	}
	public String getRecord_add_value(){
		return this.record_add_value;
	}

	public void setRecordAddId(int value){
		this.record_add_id = value;
	}
	public void setRecordId(int value){
		this.record_id = value;
	}
	public void setRecord_add_type(String value){
		this.record_add_type = value;
	}
	public void setRecord_add_value(String value){
		this.record_add_value = value;
	}
}
