/*
 * Runs record queries through dbinterface and collects column 0 of each result row as a record id.
 * GetRecordsArray appends to the Entries list held by the instance, so two calls on one instance
 * return the ids of both calls in one list. count_ holds only the latest call's row count.
 * GetRecordsIds builds a fresh int array on each call and leaves count_ untouched.
 */
package app.diary.db;

import android.database.Cursor;

import java.util.ArrayList;

public class record_collection {
	private dbinterface dba;
	
	private Cursor dba_cursor;
	private int count_;
	
	private ArrayList<Integer> Entries;
	public record_collection(dbinterface dba){
		this.dba = dba;
		this.Entries = new ArrayList<Integer>();
		this.count_ = 0;
	}
	
	public ArrayList<Integer> GetRecordsArray(long from, long to, String key, String value, String order){
		this.dba_cursor = this.dba.Records_select(from, to, key, value, order);
		// A null cursor leaves count_ and Entries unchanged and returns the existing list.
		if (this.dba_cursor != null){
			this.count_ = this.dba_cursor.getCount();
			this.dba_cursor.moveToFirst();

			// The loop stops once moveToNext passes the last row, where the position equals
			// count_. An empty result fails the test at once.
			while (this.dba_cursor.getPosition()<this.count_){
				this.Entries.add(this.dba_cursor.getInt(0));
				this.dba_cursor.moveToNext();
			}
			this.dba_cursor.close();
		}
		return this.Entries;
	}
	
	public ArrayList<Integer> GetRecordsArray(String key, String value, String order){
		this.dba_cursor = this.dba.Records_select(key, value, order);
		if (this.dba_cursor != null){
			this.count_ = this.dba_cursor.getCount();
			this.dba_cursor.moveToFirst();

			while (this.dba_cursor.getPosition()<this.count_){
				this.Entries.add(this.dba_cursor.getInt(0));
				this.dba_cursor.moveToNext();
			}
			this.dba_cursor.close();
		}
		return this.Entries;
	}

	public int[] GetRecordsIds(long from, long to, String key, String value, String order){
		this.dba_cursor = this.dba.GetSelectedRecordIds(from, to, key, value, order);
        if (this.dba_cursor != null){
            int cnt = dba_cursor.getCount();
            // The array length equals the row count. For example, 4 rows fill idx[0] to idx[3]
            // with column 0 of each row, in query order.
            int[] idx = new int[cnt];
            this.dba_cursor.moveToFirst();
            for (int i=0; i<cnt; i++){
                idx[i] = this.dba_cursor.getInt(0);
				this.dba_cursor.moveToNext();
            }
            this.dba_cursor.close();
            return idx;
        }
        else{
            // A null cursor yields an empty array rather than null.
            return new int[0];
        }
	}

    public int[] GetRecordsIds(String key, String value, String order){
        this.dba_cursor = this.dba.GetSelectedRecordIds(key, value, order);
        if (this.dba_cursor != null){
            int cnt = dba_cursor.getCount();
            int[] idx = new int[cnt];
            this.dba_cursor.moveToFirst();
            for (int i=0; i<cnt; i++){
                idx[i] = this.dba_cursor.getInt(0);
                this.dba_cursor.moveToNext();
            }
            this.dba_cursor.close();
            return idx;
        }
        else{
            return new int[0];
        }
    }

	/**
	 * Asks dbinterface directly and does not change count_.
	 */
	public int GetTotalRecordCount(){
		return this.dba.GetRecordsCount();
	}
	
	/**
	 * Gives the row count of the last GetRecordsArray call, which is not the length of Entries
	 * once several calls have appended.
	 */
	public int getCount(){
		return this.count_;
	}
}
