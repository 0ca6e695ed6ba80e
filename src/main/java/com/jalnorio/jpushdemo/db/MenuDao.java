/*
 * Stores text blobs in three tables: "menu" keyed by courseId, "item" keyed by menuId and "record"
 * keyed by itemId, all reached through a UsrDBHelper built from the given name. Each method gets a
 * database from the helper, runs one insert, update or query, then closes it, so no connection
 * outlives a call and the db field only holds the latest handle. Inserts do not check for existing
 * keys, so callers can use the isXxxExist methods to choose between insert and update. The getters
 * return an empty string when no row matches.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MenuDao {
	private UsrDBHelper helper;  
    private SQLiteDatabase db;
    
    //database name
    private String name;

    /**
     * The name is passed to UsrDBHelper and kept only so getName can return it.
     */
    public MenuDao(Context context,String name) {  
        helper = new UsrDBHelper(context,name);
        this.name = name;
    }
    
    public String getName(){
    	return name;
    }
   
    
    //insert menu info
    public long insertMenu(String onlineid,String info){
    	db = helper.getWritableDatabase(); 
    	ContentValues values = new ContentValues();  
        
    	values.put("courseId", onlineid);
    	values.put("menuInfo", info);
    	
        long rowId = db.insert("menu", null, values); 

        db.close();
    	return rowId;
    }
    
    /**
     * Replaces menuInfo on every row whose courseId matches. It returns the number of rows
     * changed, which is 0 when the course has no row yet.
     */
    public int updateMenu(String onlineid,String menus) {
    	
        // 1.getWritableDatabase  
        db = helper.getWritableDatabase();  
        /* 
        *  2.调用update方法 
        *      String table, 表名 
        *      ContentValues values, 
        *      String whereClause,  where子句 ---- id = ? 
        *      String[] whereArgs  where子句的参数 
        */  
        ContentValues values = new ContentValues();    
        values.put("menuInfo", menus);  
        int row = db.update("menu", values, "courseId=?", new String[] { onlineid });  
        db.close();  
        return row; 
        
    }
    
    /**
     * Stores item text under menuId. As with insertMenu, a repeated key adds another row.
     */
    public long insertItem(String menuId,String itm){
    	db = helper.getWritableDatabase(); 
    	ContentValues values = new ContentValues();  
        
    	values.put("menuId", menuId);
    	values.put("itemInfo", itm);
        long rowId = db.insert("item", null, values); 
        db.close();  
    	return rowId;
    }
    
    /**
     * The id argument is matched against the menuId column, not against _id.
     */
    public int updateItem(String id,String itm) { 
        // 1.getWritableDatabase  
        db = helper.getWritableDatabase();  
        /* 
        *  2.调用update方法 
        *      String table, 表名 
        *      ContentValues values, 
        *      String whereClause,  where子句 ---- id = ? 
        *      String[] whereArgs  where子句的参数 
        */  
        ContentValues values = new ContentValues();    
        values.put("itemInfo", itm);  
        int row = db.update("item", values, "menuId=?", new String[] { id });  
        db.close();  
        return row; 
    }
    
    /**
     * Stores record text under itemId and returns the row id, or -1 on failure.
     */
    public long insertRecord(String itemId,String rcd){
    	db = helper.getWritableDatabase(); 
    	ContentValues values = new ContentValues();  
        
    	values.put("itemId", itemId);
    	values.put("recordInfo", rcd);
        long rowId = db.insert("record", null, values); 
        db.close();  
    	return rowId;
    }
    
    /**
     * The id argument is matched against the itemId column, and every matching row is rewritten.
     */
    public int updateRecord(String id,String rcd) { 
        // 1.getWritableDatabase  
        db = helper.getWritableDatabase();  
        /* 
        *  2.调用update方法 
        *      String table, 表名 
        *      ContentValues values, 
        *      String whereClause,  where子句 ---- id = ? 
        *      String[] whereArgs  where子句的参数 
        */  
        ContentValues values = new ContentValues();    
        values.put("recordInfo", rcd);  
        int row = db.update("record", values, "itemId=?", new String[] { id });  
        db.close();  
        return row; 
    }
    
  //get menu info
    public String getMenu(String id){
    	db = helper.getReadableDatabase();  
        Cursor c = db.query("menu", new String[] { "menuInfo" }, "courseId=?", new String[] { id }, null, null, null);
        String str = "";
        if (c.moveToNext()) {
        	str = c.getString(0); 
       
        }  
        c.close();  
        db.close();  
        
        return str;
    }
    
    //get item info
    public String getItem(String id){
    	db = helper.getReadableDatabase();  
        Cursor c = db.query("item", new String[] { "itemInfo" }, "menuId=?", new String[] { id }, null, null, null);
        String str = "";
        if (c.moveToNext()) {
        	str = c.getString(0); 
       
        }  
        c.close();  
        db.close();  
        
        return str;
    }
    
    //get record info
    public String getRecord(String id){
    	db = helper.getReadableDatabase();  
        Cursor c = db.query("record", new String[] { "recordInfo" }, "itemId=?", new String[] { id }, null, null, null);
        String str = "";
        if (c.moveToNext()) {
        	str = c.getString(0); 
       
        }  
        c.close();  
        db.close();  
        
        return str;
    }
    
    //judge if this menu exist
    public boolean isMenuExist(String id){
    	db = helper.getReadableDatabase();  
        Cursor c = db.query("menu", new String[] { "menuInfo" }, "courseId=?", new String[] { id }, null, null, null);
        boolean exist = false;
        while (c.moveToNext()) {
        	exist = true; 
       
        }  
        c.close();  
        db.close();
    	
        return exist;
    }
    
  //judge if this item exist
    public boolean isItemExist(String id){
    	db = helper.getReadableDatabase();  
        Cursor c = db.query("item", new String[] { "itemInfo" }, "menuId=?", new String[] { id }, null, null, null);
        boolean exist = false;
        while (c.moveToNext()) {
        	exist = true; 
       
        }  
        c.close();  
        db.close();
    	
        return exist;
    }
    
    
    
    //judge if this record exist
    public boolean isRecordExist(String id){
    	db = helper.getReadableDatabase();  
        Cursor c = db.query("record", new String[] { "recordInfo" }, "itemId=?", new String[] { id }, null, null, null);
        boolean exist = false;
        while (c.moveToNext()) {
        	exist = true; 
       
        }  
        c.close();  
        db.close();
    	
        return exist;
    }
}
