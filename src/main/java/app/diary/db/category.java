/*
 * Holds a category's id, name and guid, read from the row that Categories_select returns for an
 * id. String conversion yields the name.
 */
package app.diary.db;

import android.database.Cursor;

public class category {
	private int category_id;
	private String category_name;
	private String category_guid;
	private Cursor dba_cursor;

	public category(){
	}
	
	public category(dbinterface dba, int category_id){
		this.category_id = category_id;
		this.dba_cursor = dba.Categories_select(category_id);
		// A null cursor or an empty result leaves name and guid null while the id keeps the
		// requested value. The cursor is closed whenever it is non-null.
		if (this.dba_cursor!=null){
			if (this.dba_cursor.getCount()>0){
				this.dba_cursor.moveToFirst();
				this.category_name = dba_cursor.getString(dba_cursor.getColumnIndex("category_name"));
				this.category_guid = dba_cursor.getString(dba_cursor.getColumnIndex("guid"));
			}
			this.dba_cursor.close();
		}
	}

	public int getCategoryId(){
		return this.category_id;
	}
	public String getGuid(){
		return this.category_guid;
	}
	public String getName(){
		return this.category_name;
	}

	public void setName(String name){
		this.category_name = name;
	}

	/**
	 * Returns null for a category whose id matched no row.
	 */
	@Override public String toString(){
		return this.category_name;
	}
}
