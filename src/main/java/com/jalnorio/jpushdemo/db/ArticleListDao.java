/*
 * Caches the article list content for a channel in the "articlelist" table, together with the page
 * number and page size it was stored with. Existence checks and updates match on chnlid alone,
 * isPnoSame compares the stored pno and pagesize with the requested ones, and getData reads only
 * rows stored for page 0 with size 10. Every method opens and closes its own database handle.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ArticleListDao{
	

	private MyDBHelper helper;
	private SQLiteDatabase db;

	public ArticleListDao(Context context) {
		helper = new MyDBHelper(context);
	}
	
	/**
	 * Returns the new row id, or -1 on failure; an existing row for the same channel is not
	 * replaced.
	 */
	public long insert(String cid,int pno,int pagesize,String content){
		long result = -1;
		db = helper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("chnlid", cid);
		contentValues.put("pno", pno);
		contentValues.put("pagesize", pagesize);
		contentValues.put("articlescontent", content);
		result = db.insert("articlelist", null, contentValues);
		db.close();
		return result;
	}
	
	public boolean isArticlesExist(String channelId){
		boolean isExist = false;
		db = helper.getReadableDatabase();
		Cursor cursor = db.query("articlelist", null, "chnlid=?", new String[]{channelId}, null, null, null);
		if (cursor.moveToNext()) {
			// 该cid对应的文章列表已保存在数据库
			isExist = true;
		} 
		cursor.close();
		db.close();
		return isExist;
	}
	
	public int updateArticleList(String channelId,String content){
		int row = 0;
		db = helper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("articlescontent", content);
		// Only the content changes; the pno and pagesize stored at insert time stay as they were.
		row = db.update("articlelist", contentValues, "chnlid=?", new String[]{channelId});
		db.close();
		return row;
	}
	
	public boolean isPnoSame(String channelId,int pno,int pageSize){
		db = helper.getReadableDatabase();
		Cursor cursor = db.query("articlelist", new String[]{"pno","pagesize"}, "chnlid=?", 
				new String[]{channelId}, null, null, null);
		boolean isSame = false;
		// Only the first row for the channel is compared; for example stored pno 0 and pagesize 10
		// match a request of 0 and 10 but not 1 and 10.
		if (cursor.moveToNext())  {
			int dataPno = cursor.getInt(0);
			int datapageSize = cursor.getInt(1);
			if (pno == dataPno && pageSize == datapageSize) {
				isSame = true;
			}
		}
		cursor.close();
		db.close();
		
		return isSame;
	}
	
	public String getData(String channelId){
		String data = "";
		db = helper.getReadableDatabase();
		// The page number and size are fixed to "0" and "10", so content saved for any other page
		// or size yields an empty string.
		Cursor cursor = db.rawQuery("SELECT articlescontent FROM articlelist where chnlid=? and pno=? and pagesize=?",  new String[]{channelId,"0","10"});
		if (cursor.moveToNext())  {
			data = cursor.getString(0);
		}
		cursor.close();
		db.close();
		return data;
	}
	
}
