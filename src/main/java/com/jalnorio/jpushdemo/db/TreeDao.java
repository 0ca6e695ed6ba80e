/*
 * Keeps tree content strings in the "tree" table of the database MyDBHelper opens, keyed by an
 * integer treeid. Every insert and content update stamps the row with the current time in
 * milliseconds. queryLastTree relies on that stamp to return the most recently written content.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TreeDao {

	private MyDBHelper helper ;
	private SQLiteDatabase db ;
	
	
	
	public TreeDao(Context context) {
		helper =new MyDBHelper(context);
	}
	
	
	/**
	 * Returns the new row id, or -1 if the insert fails.
	 */
	public long insert(int treeId,String treeContent){
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("treeid", treeId);
		values.put("treecontent", treeContent);
		values.put("updatetime",System.currentTimeMillis());
		long result = db.insert("tree", null, values);
		db.close();
		return result ;
	}
	
	
	public boolean isTreeExist(int treeId){
		db = helper.getReadableDatabase();
		boolean result=false;
		// treeId+"" turns the int into the string argument that query takes.
		Cursor cursor = db.query("tree",null, "treeid=?", new String[]{treeId+""}, null, null, null);
		if(cursor.moveToNext()){
			result = true;
		}
		cursor.close();
		db.close();
		
		return result ;
	}
	
	/**
	 * True when the table has any row at all, whatever its treeid.
	 */
	public boolean isTreeExist(){
		db = helper.getReadableDatabase();
		boolean result=false;
		Cursor cursor = db.query("tree",null, null, null, null, null, null);
		if(cursor.moveToNext()){
			result = true;
		}
		cursor.close();
		db.close();
		
		return result ;
	}
	
	/**
	 * Replaces the content and refreshes updatetime, making this tree the one queryLastTree
	 * returns next. Returns the rows changed, 0 if treeId is absent.
	 */
	public int updateTreeContent(int treeId,String treeContent){
		db = helper.getWritableDatabase() ;
		ContentValues values = new ContentValues();
		values.put("treecontent", treeContent);
		values.put("updatetime",System.currentTimeMillis());
		int result = db.update("tree", values, "treeid=?",  new String[]{treeId+""});
		db.close();
		
		return result ;
	}
	
	
	/**
	 * Returns the content with the largest updatetime, or an empty string when the table is empty.
	 * The local handle here leaves the db field untouched.
	 */
	public String queryLastTree(){
		String treeContent = "";
		
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql ="SELECT treecontent FROM tree ORDER BY updatetime DESC LIMIT 1";
        Cursor c = db.rawQuery(sql, null);
        if(c.moveToNext()){
        	treeContent = c.getString(0) ;
        }
        c.close();
        db.close();
        return treeContent ;
    
	}
	
}
