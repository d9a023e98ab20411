package app.diary.db;

import android.database.Cursor;

import java.util.ArrayList;

public class add_record_collection {
	private dbinterface dba;
	private Cursor dba_cursor;
	private int count_;
	private ArrayList<add_record> Entries;

	public add_record_collection(dbinterface dba){
		this.dba = dba;
		this.Entries = new ArrayList<add_record>();
		this.count_ = 0;
	}

	/**
	 * Each id in column 0 is reloaded through the add_record constructor, so this runs one more
	 * query per matching row. count_ becomes this query's row count, and the list holds this
	 * query's rows only.
	 */
	public ArrayList<add_record> GetAddRecordsArray(int record_id, String type){
		this.Entries = new ArrayList<add_record>();
		this.dba_cursor = this.dba.RecordsADD_select(record_id, type);
		this.count_ = this.dba_cursor.getCount();
		this.dba_cursor.moveToFirst();

		add_record rec;
		// On an empty cursor moveToFirst leaves the position at the count, so the loop is skipped.
		// Otherwise it ends once moveToNext passes the last row.
		while (this.dba_cursor.getPosition()<this.count_){
			rec = new add_record(this.dba, this.dba_cursor.getInt(0));
			this.Entries.add(rec);
			this.dba_cursor.moveToNext();
		}
		dba_cursor.close();
		return this.Entries;
	}

    /**
     * Same query as above, but it reads only the value column, with no extra query per row.
     */
    public ArrayList<String> GetAddRecordsValueArray(int record_id, String type){
        ArrayList<String> list = new ArrayList<>();
        this.dba_cursor = this.dba.RecordsADD_select(record_id, type);
        this.count_ = this.dba_cursor.getCount();
        this.dba_cursor.moveToFirst();

        while (this.dba_cursor.getPosition()<this.count_){
            list.add(this.dba_cursor.getString(dba_cursor.getColumnIndex("value")));
            this.dba_cursor.moveToNext();
        }
        dba_cursor.close();
        return list;
    }

	public int getCount(){
		return this.count_;
	}
}
