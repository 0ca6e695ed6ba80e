/*
 * Saves TeachPlan objects to the "teachplan" table of a named database and loads them back,
 * finding rows by cId. The cInfo array is joined with "&" into one column on write and split on
 * "&" on read, the same encoding ScoreDao uses for sInfo. Every method opens its own handle and
 * closes it before returning.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnorio.jpushdemo.domain.TeachPlan;

import java.util.ArrayList;

public class TeachPlanDao {

	private UsrDBHelper helper ;
	private SQLiteDatabase db ;
	private String name ;

	public TeachPlanDao(Context context,String databaseName) {
		helper = new UsrDBHelper(context, databaseName);
		name = databaseName ;
		
	}
	
	public String getName(){
		return name ;
	}
	
	/**
	 * Returns the new row id, or -1 when SQLite rejects the insert.
	 */
	public long insert(TeachPlan plan){
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("cId", plan.getCId());
		values.put("cName", plan.getCName());
		values.put("credit", plan.getCredit());
		values.put("cType", plan.getCType());
		values.put("cTypeId", plan.getCTypeId());
		String [] cInfos = plan.getCInfo();
		StringBuffer buffer = new StringBuffer();
		for(int i=0;i<cInfos.length;i++){
			buffer.append(cInfos[i]).append("&");
		}
		// Removes the last "&", so ["x","y","z"] is stored as "x&y&z". An empty cInfo array makes
		// lastIndexOf return -1 and deleteCharAt throw.
		buffer.deleteCharAt(buffer.lastIndexOf("&"));
		values.put("cInfo",buffer.toString());
		long result = db.insert("teachplan", null, values);
		db.close();
		return result ;
	}
	
	
	
	/**
	 * Inserts the plans in order on one handle; only the last row id is returned, and 0 for an
	 * empty list.
	 */
	public long insert(ArrayList<TeachPlan> list){
		long result =0;
		db = helper.getWritableDatabase();
		for(TeachPlan plan : list){
			ContentValues values = new ContentValues();
			values.put("cId", plan.getCId());
			values.put("cName", plan.getCName());
			values.put("credit", plan.getCredit());
			values.put("cType", plan.getCType());
			values.put("cTypeId", plan.getCTypeId());
			String [] cInfos = plan.getCInfo();
			StringBuffer buffer = new StringBuffer();
			for(int i=0;i<cInfos.length;i++){
				buffer.append(cInfos[i]).append("&");
			}
			buffer.deleteCharAt(buffer.lastIndexOf("&"));
			values.put("cInfo",buffer.toString());
			 result = db.insert("teachplan", null, values);
		}
		db.close();
		return result ;
	}
	
	
	/**
	 * Returns all stored plans in a new list, empty when the table has no rows.
	 */
	public ArrayList<TeachPlan> queryAll(){
		ArrayList<TeachPlan> list = new ArrayList<TeachPlan>();
		db = helper.getReadableDatabase();
		Cursor cursor = db.query("teachplan",null, null, null, null, null, null);
		while(cursor.moveToNext()){
			TeachPlan plan = new TeachPlan();
			plan.setCId(cursor.getString(cursor.getColumnIndex("cId")));
			plan.setCName(cursor.getString(cursor.getColumnIndex("cName")));
			plan.setCredit(cursor.getString(cursor.getColumnIndex("credit")));
			plan.setCType(cursor.getString(cursor.getColumnIndex("cType")));
			plan.setCTypeId(cursor.getString(cursor.getColumnIndex("cTypeId")));
			String cInfos = cursor.getString(cursor.getColumnIndex("cInfo"));
			// Reverses the join done on write; an empty stored string splits into a one-element
			// array holding an empty string.
			String [] cInfo = cInfos.split("&");
			plan.setCInfo(cInfo);
			
			list.add(plan);
		}
		cursor.close();
		db.close();
		return list;
		
	}
	
	/**
	 * True as soon as one row with this cId is found.
	 */
	public boolean isTeachPlanExist(String cId){
		db = helper.getReadableDatabase();
		boolean result = false ;
		Cursor cursor = db.query("teachplan", null, "cId=?", new String[]{cId}, null, null, null);
		if(cursor.moveToNext()){
			result = true ;
		}
		cursor.close();
		db.close();
		return result ;
	}
	
	
	/**
	 * Overwrites every column of rows with the plan's cId and returns how many changed. A result
	 * of 0 means no such row exists, and insert is then needed instead.
	 */
	public int update(TeachPlan plan){
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("cId", plan.getCId());
		values.put("cName", plan.getCName());
		values.put("credit", plan.getCredit());
		values.put("cType", plan.getCType());
		values.put("cTypeId", plan.getCTypeId());
		String [] cInfos = plan.getCInfo();
		StringBuffer buffer = new StringBuffer();
		for(int i=0;i<cInfos.length;i++){
			buffer.append(cInfos[i]).append("&");
		}
		buffer.deleteCharAt(buffer.lastIndexOf("&"));
		values.put("cInfo",buffer.toString());
		int result = db.update("teachplan", values, "cId=?", new String[]{plan.getCId()});
		db.close();
		return result;
	}
	

}
