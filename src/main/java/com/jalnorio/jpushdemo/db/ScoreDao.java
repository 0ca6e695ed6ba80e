/*
 * Saves Score objects into the "score" table of a named database and reads them all back, with cId
 * as the column that finds and updates a row. The sInfo string array is flattened into one column
 * by joining its elements with "&" on write and splitting on "&" on read. For example, ["a","b"]
 * is stored as "a&b" and comes back as ["a","b"], while an element that itself contains "&" comes
 * back as several elements. Each method opens, uses and closes its own handle.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnorio.jpushdemo.domain.Score;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class ScoreDao {

	private UsrDBHelper helper ;
	private SQLiteDatabase db ;
	private String name ;
	
	public ScoreDao(Context context,String databaseName){
		helper = new UsrDBHelper(context, databaseName);
		name = databaseName ;
	}
	
	public String getName(){
		return name;
	}
	
	
	/**
	 * Inserts each Score in list order on one open handle and returns only the last insert's row
	 * id, -1 if that one failed. Earlier results are discarded, and an empty list returns 0.
	 */
	public long insert(ArrayList<Score> list){
		long result=0;
		db = helper.getWritableDatabase() ;
		for(Score score:list){
			ContentValues values = new ContentValues();
			values.put("cId", score.getCId());
			values.put("cName", score.getCName());
			values.put("credit", score.getCredit());
			values.put("cType", score.getCType());
			values.put("cTypeId", score.getCTypeId());
			values.put("sTotal", score.getSTotal());
			values.put("semAct", score.getSemAct());
			values.put("sStatus", score.getSStatus());
			String [] sInfoStrings = score.getSInfo() ;
			StringBuffer buffer = new StringBuffer();
			for(int i=0;i<sInfoStrings.length;i++){
				buffer.append(sInfoStrings[i]).append("&");
			}
			
			// Drops the trailing "&" left by the loop. With an empty sInfo array there is no "&",
			// so lastIndexOf returns -1 and deleteCharAt throws.
			buffer.deleteCharAt(buffer.lastIndexOf("&"));
			values.put("sInfo",buffer.toString());
			result = db.insert("score", null, values);
		}
		
		db.close();
		return result ;
	}
	
	
	
	/**
	 * Reports whether a row with this cId exists, checking only for a first row.
	 */
	public boolean isScoreExist(String cId){
		db = helper.getReadableDatabase();
		Cursor cursor = db.query("score", null, "cId=?", new String[]{cId}, null, null, null, null);
		boolean isExist = false;
		if(cursor.moveToNext()){
			isExist = true ;
		}
		cursor.close();
		db.close();
		return isExist;
	}
	
	
	/**
	 * Same column mapping as the list insert for a single Score; returns its row id, or -1 on
	 * failure.
	 */
	public long insert(Score score){
		db = helper.getWritableDatabase() ;
		ContentValues values = new ContentValues();
		
		values.put("cId", score.getCId());
		values.put("cName", score.getCName());
		values.put("credit", score.getCredit());
		values.put("cType", score.getCType());
		values.put("cTypeId", score.getCTypeId());
		values.put("sTotal", score.getSTotal());
		values.put("semAct", score.getSemAct());
		values.put("sStatus", score.getSStatus());
		String [] sInfoStrings = score.getSInfo() ;
		StringBuffer buffer = new StringBuffer();
		for(int i=0;i<sInfoStrings.length;i++){
			buffer.append(sInfoStrings[i]).append("&");
		}
		
		buffer.deleteCharAt(buffer.lastIndexOf("&"));
		values.put("sInfo",buffer.toString());
		long result = db.insert("score", null, values);
		
		db.close();
		return result ;
	}
	
	/**
	 * Rewrites every column, cId included, of rows whose cId equals score.getCId(), and returns
	 * the count of rows changed.
	 */
	public int update(Score score){
		db = helper.getWritableDatabase() ;
		ContentValues values = new ContentValues();
		
		values.put("cId", score.getCId());
		values.put("cName", score.getCName());
		values.put("credit", score.getCredit());
		values.put("cType", score.getCType());
		values.put("cTypeId", score.getCTypeId());
		values.put("sTotal", score.getSTotal());
		values.put("semAct", score.getSemAct());
		values.put("sStatus", score.getSStatus());
		String [] sInfoStrings = score.getSInfo() ;
		StringBuffer buffer = new StringBuffer();
		for(int i=0;i<sInfoStrings.length;i++){
			buffer.append(sInfoStrings[i]).append("&");
		}
		buffer.deleteCharAt(buffer.lastIndexOf("&"));
		values.put("sInfo",buffer.toString());
		int result = 0;
		// A null, empty or whitespace-only cId skips the update and returns 0, though the handle
		// is still opened and closed.
		if(StringUtils.isNotBlank(score.getCId())){
			result = db.update("score", values, "cId=?", new String[]{score.getCId()});
			
		}
		db.close();
		return result ;
	}
	
	
	
	/**
	 * Loads every row into a new list, which is empty when the table is. sInfo is split back into
	 * an array, and String.split drops trailing empty strings.
	 */
	public ArrayList<Score> queryAll(){
		db = helper.getReadableDatabase();
		Cursor cursor = db.query("score", null, null, null, null, null, null);
		ArrayList<Score> list = new ArrayList<Score>();
		while(cursor.moveToNext()){
			Score score = new Score();
			score.setCId(cursor.getString(cursor.getColumnIndex("cId")));
			score.setCName(cursor.getString(cursor.getColumnIndex("cName")));
			score.setCredit(cursor.getString(cursor.getColumnIndex("credit")));
			score.setCType(cursor.getString(cursor.getColumnIndex("cType")));
			score.setCTypeId(cursor.getString(cursor.getColumnIndex("cTypeId")));
			score.setSemAct(cursor.getString(cursor.getColumnIndex("semAct")));
			score.setSStatus(cursor.getString(cursor.getColumnIndex("sStatus")));
			score.setSTotal(cursor.getString(cursor.getColumnIndex("sTotal")));
			String sInfo = cursor.getString(cursor.getColumnIndex("sInfo"));
			String [] sInfos = sInfo.split("&");
			score.setSInfo(sInfos);
			list.add(score);
		}
		cursor.close();
		db.close();
		return list ;
		
	}
	
}
