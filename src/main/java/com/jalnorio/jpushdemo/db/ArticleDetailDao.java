/*
 * Caches article detail text keyed by article id in the "article" table of MyDBHelper's database.
 * isArticleExist tells whether an id is stored, insert adds a row and updateArticle replaces the
 * text of matching rows; getArticleDetail reads it back. Each call opens and closes its own
 * database handle.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ArticleDetailDao{
	

	private MyDBHelper helper;
	private SQLiteDatabase db;

	public ArticleDetailDao(Context context) {
		helper = new MyDBHelper(context);
	}
	
	/**
	 * Returns the new row id, or -1 when the insert fails; no check is made for an existing row
	 * with the same id.
	 */
	public long insert(String id,String details){
		long result = -1;
		db = helper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("articleid", id);
		contentValues.put("articledetail", details);
		result = db.insert("article", null, contentValues);
		db.close();
		return result;
	}
	
	public boolean isArticleExist(String id){
		boolean isExist = false;
		db = helper.getReadableDatabase();
		Cursor cursor = db.query("article", null, "articleid=?", new String[]{id}, null, null, null);
		if (cursor.moveToNext()) {
			// 该文章已保存在数据库
			isExist = true;
		} 
		cursor.close();
		db.close();
		return isExist;
	}
	
	public int updateArticle(String id,String details){
		int row = 0;
		db = helper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("articledetail", details);
		// Returns the number of rows whose text was replaced; 0 means the id is not stored.
		row = db.update("article", contentValues, "articleid=?", new String[]{id});
		db.close();
		return row;
	}
	
	public String getArticleDetail(String articleId){
		db = helper.getReadableDatabase();
		Cursor cursor = db.query("article", new String[]{"articledetail"}, "articleid=?",
				new String[]{articleId}, null, null, null);
		
		// An empty string is returned when no row matches, so a missing article looks the same as
		// one stored with empty text.
		String articlesContent = "";
		if (cursor.moveToNext()) {
			articlesContent = cursor.getString(0);
		} 
		
		cursor.close();
		db.close();
		
		return articlesContent;
	}
}
