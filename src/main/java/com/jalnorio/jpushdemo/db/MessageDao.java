/*
 * Persists pushed messages in the "message" table, opened through a UsrDBHelper built from the
 * given name. It supports insertion, lookups by msgid for read state, existence and content,
 * several update variants, listing by type and counting. The read state is stored as integer 1 or
 * 0 in "isread" and mapped back to a boolean when read. Most methods get a database from the
 * helper, finish one statement or query, and close the cursor and database before returning. No
 * method checks for duplicate msgids on insert, so callers decide between insert and update.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnorio.data.MessageInfo;
import com.jalnorio.jpushdemo.domain.MessageDetail;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class MessageDao {



	/**
	 * Shared by all methods. db is reassigned on each call and holds only the most recent handle.
	 */
	private UsrDBHelper helper;  
    private SQLiteDatabase db;  
    private String name; 
    
    public MessageDao(Context context,String name) {  
        helper = new UsrDBHelper(context,name);  
        this.name = name;
    }
    
    public String getName(){
    	return name;
    }
    
    /**
     * Copies every MessageInfo field and maps isRead to 1 or 0. It returns the new row id, or -1
     * on failure. A second insert with the same msgid adds another row.
     */
    public long insert(MessageInfo msg){
    	db = helper.getWritableDatabase(); 
    	ContentValues values = new ContentValues();  
        values.put("msgid", msg.id);
        values.put("msgtitle", msg.title); 
        values.put("msgdate", msg.date);
        values.put("msgauthor", msg.author);
        values.put("msgcontent", msg.content);
        values.put("msgtype", msg.typeId);
        values.put("msgtop", msg.msgTop);
        if(msg.isRead){
        	values.put("isread", 1);
        }else{
        	values.put("isread", 0);
        }
        long rowId = db.insert("message", null, values); 
        db.close();  
    	return rowId;
    }
    
    //check if msg be read
    public boolean isMessageRead(String id){
    	boolean isRd = false;
        db = helper.getWritableDatabase();  
        Cursor cursor = db.query("message", new String[] { "isread" }, "msgid=?", new String[] { id }, null, null, null);
        if (cursor.moveToNext()) {
        	int isRead = cursor.getInt(0); 
        	if(isRead==1){
        		isRd = true;
        	}else if(isRead ==0){
        		isRd = false;
        	}
        }  
        cursor.close();  
        db.close(); 
        
        return isRd;
    }
    
    //check if msg exist
    public boolean isMessageExist(String id){
    	boolean isExist = false;
        db = helper.getWritableDatabase();  
        Cursor cursor = db.query("message", null, "msgid=?", new String[] { id }, null, null, null);
        while (cursor.moveToNext()) {
        	isExist = true;
        	 
        }  
        cursor.close();  
        db.close(); 
        
        return isExist;
    }
    
    /**
     * Rewrites isread on every row with this msgid and returns how many changed, which is 0 for an
     * unknown id.
     */
    public int updateReadStatus(String id,boolean flag) { 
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
        if(flag){
        	values.put("isread", 1);
        }else{
        	values.put("isread", 0);
        }
        int row = db.update("message", values, "msgid=?", new String[] { id });  
        db.close();  
        return row; 
    }
    
    /**
     * Overwrites the read flag, title, date, author and content, and leaves msgtype and msgtop
     * unchanged. The read flag comes from the flag argument.
     */
    public int updateMessageInfo(MessageDetail msg,boolean flag) { 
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
        if(flag){
        	values.put("isread", 1);
        }else{
        	values.put("isread", 0);
        }
        values.put("msgtitle", msg.getMsgTitle());
    	values.put("msgdate", msg.getMsgDate());
    	values.put("msgauthor", msg.getMsgAuthor());
    	values.put("msgcontent", msg.getMsgContent()); 
        int row = db.update("message", values, "msgid=?", new String[] { msg.getMsgId() });  
        db.close();  
        return row; 
    }
    
    
    /**
     * Same column set as the MessageDetail variant, but the fields come from MessageInfo. The read
     * state is taken from the flag argument, not from msg.isRead.
     */
    public int updateMessageInfo(MessageInfo msg,boolean flag) { 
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
        if(flag){
        	values.put("isread", 1);
        }else{
        	values.put("isread", 0);
        }
        
        values.put("msgtitle", msg.title);
    	values.put("msgdate", msg.date);
    	values.put("msgauthor", msg.author);
    	values.put("msgcontent", msg.content); 
        int row = db.update("message", values, "msgid=?", new String[] { msg.id });  
        db.close();  
        return row; 
    }
    
    
    /**
     * Updates title, date, author and content only, so the stored read flag, type and top value
     * stay as they were.
     */
    public int updateMessageInfo(MessageInfo msg) { 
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
        
        values.put("msgtitle", msg.title);
    	values.put("msgdate", msg.date);
    	values.put("msgauthor", msg.author);
    	values.put("msgcontent", msg.content); 
        int row = db.update("message", values, "msgid=?", new String[] { msg.id });  
        db.close();  
        return row; 
    }
    
    
    /**
     * No order is requested, so the order of the ids is whatever SQLite returns. An unknown type
     * gives an empty list.
     */
    public ArrayList<String> getAllMessageIds(String typeId){
    	ArrayList<String> list = new ArrayList<String>();
    	    
        db = helper.getReadableDatabase();  

        Cursor cursor = db.query("message", new String[]{"msgid"}, "msgtype=?", new String[]{typeId}, null, null, null);
        //游标移到第一条记录准备  
        while (cursor.moveToNext()) {  
            String msgid = cursor.getString(cursor.getColumnIndex("msgid"));  
            list.add(msgid);
        } 
        cursor.close();  
        db.close(); 
        
    	return list;
    }
    
    /**
     * Removes every row with this msgid and returns the count removed.
     */
    public int deleteMsg(String id) {  
        db = helper.getWritableDatabase();  
        
        int row = db.delete("message", "msgid=?", new String[] { id });  
        db.close();  
        return row;  
    }
    
    //get all message by type
    public ArrayList<MessageInfo> getAllMessageByType(String typeId){  
        db = helper.getReadableDatabase();  
        //db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)  
        Cursor cursor = db.query("message", null, "msgtype=?", new String[]{typeId}, null, null, "_id desc", null);
        ArrayList<MessageInfo> msgs = new ArrayList<MessageInfo>(); 
        //游标移到第一条记录准备  
        while (cursor.moveToNext()) {  
        	MessageInfo msg = new MessageInfo();  
            String msgid = cursor.getString(cursor.getColumnIndex("msgid"));  
            String msgtitle = cursor.getString(cursor.getColumnIndex("msgtitle"));  
            String msgdate = cursor.getString(cursor.getColumnIndex("msgdate"));  
            String msgauthor = cursor.getString(cursor.getColumnIndex("msgauthor"));
            String msgcontent = cursor.getString(cursor.getColumnIndex("msgcontent"));
            int isRead = cursor.getInt(cursor.getColumnIndex("isread"));
            String msgtop = cursor.getString(cursor.getColumnIndex("msgtop"));
            String type = cursor.getString(cursor.getColumnIndex("msgtype"));
            msg.id = msgid;
            msg.title = msgtitle;
            msg.date = msgdate;
            msg.author = msgauthor;
            msg.content = msgcontent;
            msg.typeId = type;
            msg.msgTop = msgtop;
            if(isRead==1){
            	msg.isRead = true;
            }else if(isRead ==0){
            	msg.isRead = false;
            }
            
            msgs.add(msg);
        }  
        cursor.close();  
        db.close(); 
          
        return msgs;  
    } 
    
    /**
     * Counts every row regardless of type or read state by loading a cursor over the whole table.
     * It closes the cursor only.
     */
    public int getCount(){
    	int count= 0; 
        db = helper.getReadableDatabase();  
        //db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)  
        Cursor cursor = db.query("message", null, null, null, null, null,null);  
        count = cursor.getCount();
        
        cursor.close(); 
          
        return count;
    }
    
    /**
     * Counts rows whose isread matches "0", across all message types.
     */
    public int getUnReadNum(){
    	int count= 0; 
        db = helper.getReadableDatabase();  
        //db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)  
        Cursor cursor = db.query("message", null, "isread=?", new String[]{"0"}, null, null, null);
        count = cursor.getCount();
        
        cursor.close(); 
        db.close(); 
          
        return count;
    }
    
    /**
     * Unread count limited to one msgtype. For example, with three rows of type "2", two of which
     * have isread 0, it returns 2.
     */
    public int getUnReadNum(String typeId){
    	int count= 0; 
        db = helper.getReadableDatabase();  
        //db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)  
        Cursor cursor = db.query("message", null, "isread=? and msgtype=?", new String[]{"0",typeId}, null, null, null);  
        count = cursor.getCount();
        
        cursor.close(); 
        db.close(); 
          
        return count;
    }
    
    /**
     * StringUtils.isNotBlank rejects null, empty and whitespace-only ids. In that case nothing is
     * written and 0 is returned, and the database is still closed. Otherwise all fields, msgid
     * included, replace every row with that msgid.
     */
    public int update(MessageInfo tmp) { 
    	
        // 1.getWritableDatabase  
        db = helper.getWritableDatabase();  
        int row = 0;
        
        if(StringUtils.isNotBlank(tmp.id)){
        	/* 
            *  2.调用update方法 
            *      String table, 表名 
            *      ContentValues values, 
            *      String whereClause,  where子句 ---- id = ? 
            *      String[] whereArgs  where子句的参数 
            */  
            ContentValues values = new ContentValues();
            values.put("msgid", tmp.id);
            values.put("msgtitle", tmp.title);
            values.put("msgdate", tmp.date);
            values.put("msgauthor", tmp.author);
            values.put("msgcontent", tmp.content);
            values.put("msgtype", tmp.typeId);
            values.put("msgtop", tmp.msgTop);
            if(tmp.isRead){
            	values.put("isread", 1);
            }else{
            	values.put("isread", 0);
            }
              
            row = db.update("message", values, "msgid=?", new String[] { tmp.id });  
        }
        
        // 3.关闭数据库
        db.close();  
        return row; 

    }

    /**
     * Returns the content of the first matching row, or null when the msgid is absent.
     */
    public String getMsgContent(String id){
    	db = helper.getWritableDatabase(); 
    	Cursor c = db.query("message", new String[] { "msgcontent" }, "msgid=?", new String[] { id }, null, null, null);
    	String str = null;
    	if (c.moveToNext()) {
        	str = c.getString(0); 
       
        }
    	
    	c.close();  
    	db.close(); 
    	return str;
    }

}
