/*
 * Holds a tag's id, name and guid, loaded either by id or by name through two Tag_select
 * overloads. Lookup by id fills name and guid. Lookup by name fills id and guid and keeps the
 * given name even when no row matches.
 */
package app.diary.db;

import android.database.Cursor;

public class tag {
	private int tag_id;
	private String tag_name;
	private String tag_guid;
	private Cursor dba_cursor;

	public tag(){
	}

	public tag(dbinterface dba, int tag_id){
		this.tag_id = tag_id;
		this.dba_cursor = dba.Tag_select(tag_id);
		// A null cursor or an empty result leaves name and guid null, with the requested id kept.
		if (this.dba_cursor!=null){
			if (this.dba_cursor.getCount()>0){
				this.dba_cursor.moveToFirst();
				this.tag_name = dba_cursor.getString(dba_cursor.getColumnIndex("tag_name"));
				this.tag_guid = dba_cursor.getString(dba_cursor.getColumnIndex("guid"));
			}
			this.dba_cursor.close();
		}
	}

	public tag(dbinterface dba, String tag_name){
		this.tag_name = tag_name;
		this.dba_cursor = dba.Tag_select(tag_name);
		// With no matching row, tag_id stays 0 and guid stays null.
		if (this.dba_cursor.getCount()>0){
			this.dba_cursor.moveToFirst();
			this.tag_id = dba_cursor.getInt(dba_cursor.getColumnIndex("_id"));
			this.tag_guid = dba_cursor.getString(dba_cursor.getColumnIndex("guid"));
		}
		this.dba_cursor.close();
	}

	public String getGuid(){
		return this.tag_guid;
	}
	public String getName(){
		return this.tag_name;
	}
	public int getTagId(){
		return this.tag_id;
	}

	public void setName(String name){
		this.tag_name = name;
	}

	/**
	 * Returns null for a tag whose id matched no row.
	 */
	@Override public String toString(){
		return this.tag_name;
	}
}
