/*
 * Stores Question objects as rows of the "question" table in the database that UsrDBHelper opens
 * under the constructor's name, and reads them back. Lookups, existence checks and full updates
 * match a row by questionId and type together. updateAnswers and getAnswers match by questionId
 * alone, so they touch every row with that id whatever its type. Each method opens its own handle,
 * keeps it in the shared db field and closes it before returning, so no call depends on an earlier
 * one and returned objects stay usable after the close.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnorio.jpushdemo.domain.Question;

import java.util.ArrayList;

public class QuestionDao {

	private UsrDBHelper helper ;
	/**
	 * Holds only the handle of the call in progress; every method replaces it and closes it before
	 * returning.
	 */
	private SQLiteDatabase db ;
	/**
	 * Database name given to the helper, returned unchanged by getName.
	 */
	private String name ;
	/**
	 * Column name of the question id, shared by the insert values and every where clause below.
	 */
	public static final String key_questionId = "questionId";
	
	public QuestionDao(Context context,String databaseName){
		helper = new UsrDBHelper(context, databaseName);
		name = databaseName ;
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * Writes every Question field, answers included, as a new row and returns the row id from
	 * SQLiteDatabase.insert, which is -1 when the insert fails. No check for an existing
	 * questionId and type pair is made here; isQuestionExist can decide between this and update.
	 */
	public long insert(Question question){
		db = helper.getWritableDatabase() ;
		ContentValues values = new ContentValues();
		values.put(key_questionId, question.id);
		values.put("title",question.title );
		values.put("body",question.body);
		values.put("keyword",question.keyword );
		values.put("publishDate",question.publishDate);
		values.put("courseId",question.courseId);
		values.put("submituserId", question.submituserId);
		values.put("submituserName", question.submituserName);
		values.put("submituserType", question.submituserType);
		values.put("siteCode", question.siteCode);
		values.put("lastReplyDate", question.lastReplyDate);;
		values.put("lastReplyUserId",question.lastReplyUserId );
		values.put("replyCount",question.replyCount);
		values.put("lastReplyUserName", question.lastReplyUserName);
		values.put("teacherReplyCount", question.teacherReplyCount);
		values.put("teacherRecommendCount",question.teacherRecommendCount );
		values.put("groupId",question.groupId);
		values.put("userPic", question.userPic);
		// isCollect is stored as 1 or 0; getQuestion and getAllQuestions read only 1 back as true.
		if(question.isCollect){
			values.put("isCollect", 1);
		}else{
			values.put("isCollect", 0);
		}
		values.put("imgArray",question.imgArray);
		values.put("type", question.type);
		values.put("answers", question.answers);
		long result = db.insert("question", null, values);
		// Closing here means the next call reopens the database through the helper.
		db.close();
		return result ;
	}
	
	/**
	 * Overwrites every column except answers on rows whose questionId and type both match, and
	 * returns the number of rows changed, 0 when none match. Stored answers survive this call;
	 * only insert and updateAnswers write that column.
	 */
	public int update (Question question){
		db = helper.getWritableDatabase() ;
		ContentValues values = new ContentValues();
		values.put(key_questionId, question.id);
		values.put("title",question.title );
		values.put("body",question.body);
		values.put("keyword",question.keyword );
		values.put("publishDate",question.publishDate);
		values.put("courseId",question.courseId);
		values.put("submituserId", question.submituserId);
		values.put("submituserName", question.submituserName);
		values.put("submituserType", question.submituserType);
		values.put("siteCode", question.siteCode);
		values.put("lastReplyDate", question.lastReplyDate);;
		values.put("lastReplyUserId",question.lastReplyUserId );
		values.put("lastReplyUserName", question.lastReplyUserName);
		values.put("teacherReplyCount", question.teacherReplyCount);
		values.put("teacherRecommendCount",question.teacherRecommendCount );
		values.put("groupId",question.groupId);
		values.put("userPic", question.userPic);
		values.put("replyCount",question.replyCount);
		if(question.isCollect){
			values.put("isCollect", 1);
		}else{
			values.put("isCollect", 0);
		}
		values.put("imgArray",question.imgArray);
		values.put("type", question.type);
		// The where arguments bind in order, question.id to questionId and question.type to type,
		// so id "42" with type "1" changes only rows stored under that pair.
		int result = db.update("question", values, key_questionId+"=? and type=?", new String[]{question.id,question.type});
		db.close();
		return result ;
	}
	
	
	/**
	 * Replaces only the answers column on every row with this questionId, of any type, and returns
	 * how many rows changed.
	 */
	public int updateAnswers(String questionId,String answers) {
		db = helper.getWritableDatabase() ;
		ContentValues values = new ContentValues();
		values.put("answers", answers);
		int result = db.update("question", values, key_questionId+"=?",  new String[]{questionId});
		db.close();
		return result;
	}
	
	/**
	 * Returns the answers column of the first row with this questionId, or an empty string when no
	 * row matches.
	 */
	public String getAnswers(String questionId){
		db = helper.getReadableDatabase() ;
		// Only the answers column is fetched, since nothing else is read here.
		Cursor cursor = db.query("question", new String[]{"answers"}, key_questionId+"=?",new String[]{questionId}, null, null, null);
		String answers = "";
		if(cursor.moveToNext()){
			answers = cursor.getString(cursor.getColumnIndex("answers")) ;
		}
		cursor.close();
		db.close();
		return answers;
	}
	
	/**
	 * Rebuilds a Question from the first row matching both questionId and type, or returns null
	 * when none matches, so callers must handle null.
	 */
	public Question getQuestion(String questionId,String type){
		db = helper.getReadableDatabase() ;
		Cursor cursor = db.query("question",null, key_questionId+"=? and type=?",new String[]{questionId,type}, null, null, null);
		Question question = null;
		if(cursor.moveToNext()){
			 question = new Question();
             question.id = cursor.getString(cursor.getColumnIndex(key_questionId)) ;
             question.title = cursor.getString(cursor.getColumnIndex("title")) ;
             question.body = cursor.getString(cursor.getColumnIndex("body")) ;
             question.keyword = cursor.getString(cursor.getColumnIndex("keyword")) ;
             question.publishDate = cursor.getString(cursor.getColumnIndex("publishDate")) ;
             question.courseId = cursor.getString(cursor.getColumnIndex("courseId")) ;
             question.submituserId = cursor.getString(cursor.getColumnIndex("submituserId")) ;
             question.submituserName = cursor.getString(cursor.getColumnIndex("submituserName")) ;
             question.submituserType = cursor.getString(cursor.getColumnIndex("submituserType")) ;
             question.siteCode = cursor.getString(cursor.getColumnIndex("siteCode")) ;
             question.lastReplyDate = cursor.getString(cursor.getColumnIndex("lastReplyDate")) ;
             question.lastReplyUserId = cursor.getString(cursor.getColumnIndex("lastReplyUserId")) ;
             question.lastReplyUserName = cursor.getString(cursor.getColumnIndex("lastReplyUserName")) ;
             question.teacherReplyCount = cursor.getString(cursor.getColumnIndex("teacherReplyCount")) ;
             question.teacherRecommendCount = cursor.getString(cursor.getColumnIndex("teacherRecommendCount")) ;
             question.groupId = cursor.getString(cursor.getColumnIndex("groupId")) ;
             // Any stored value other than 1 reads back as false.
             question.isCollect = (cursor.getInt(cursor.getColumnIndex("isCollect"))==1)?true:false ;
             question.imgArray = cursor.getString(cursor.getColumnIndex("imgArray")) ;
             question.type = cursor.getString(cursor.getColumnIndex("type")) ;
             question.answers = cursor.getString(cursor.getColumnIndex("answers")) ;
             question.userPic = cursor.getString(cursor.getColumnIndex("userPic")) ;
             question.replyCount = cursor.getString(cursor.getColumnIndex("replyCount")) ;
		}
		
		cursor.close();
		db.close();
		return question;
	}
	
	/**
	 * Returns every question with the given type and courseId, in whatever order SQLite yields
	 * since no ordering is requested. The list is empty, not null, when nothing matches.
	 */
	public ArrayList<Question> getAllQuestions(String type , String courseId){
		db = helper.getReadableDatabase() ;
		Cursor cursor = db.query("question",null, "type=? and courseId=?",new String[]{type,courseId}, null, null, null);
		ArrayList<Question> list = new ArrayList<Question>();
		while(cursor.moveToNext()){
            Question question = new Question();
            question.id = cursor.getString(cursor.getColumnIndex(key_questionId)) ;
            question.title = cursor.getString(cursor.getColumnIndex("title")) ;
            question.body = cursor.getString(cursor.getColumnIndex("body")) ;
            question.keyword = cursor.getString(cursor.getColumnIndex("keyword")) ;
            question.publishDate = cursor.getString(cursor.getColumnIndex("publishDate")) ;
            question.courseId = cursor.getString(cursor.getColumnIndex("courseId")) ;
            question.submituserId = cursor.getString(cursor.getColumnIndex("submituserId")) ;
            question.submituserName = cursor.getString(cursor.getColumnIndex("submituserName")) ;
            question.submituserType = cursor.getString(cursor.getColumnIndex("submituserType")) ;
            question.siteCode = cursor.getString(cursor.getColumnIndex("siteCode")) ;
            question.lastReplyDate = cursor.getString(cursor.getColumnIndex("lastReplyDate")) ;
            question.lastReplyUserId = cursor.getString(cursor.getColumnIndex("lastReplyUserId")) ;
            question.lastReplyUserName = cursor.getString(cursor.getColumnIndex("lastReplyUserName")) ;
            question.teacherReplyCount = cursor.getString(cursor.getColumnIndex("teacherReplyCount")) ;
            question.teacherRecommendCount = cursor.getString(cursor.getColumnIndex("teacherRecommendCount")) ;
            question.groupId = cursor.getString(cursor.getColumnIndex("groupId")) ;
            question.isCollect = (cursor.getInt(cursor.getColumnIndex("isCollect"))==1)?true:false ;
            question.imgArray = cursor.getString(cursor.getColumnIndex("imgArray")) ;
            question.type = cursor.getString(cursor.getColumnIndex("type")) ;
            question.answers = cursor.getString(cursor.getColumnIndex("answers")) ;
            question.userPic = cursor.getString(cursor.getColumnIndex("userPic")) ;
            question.replyCount = cursor.getString(cursor.getColumnIndex("replyCount")) ;
            list.add(question);
		}
		cursor.close();
		db.close();
		return list;
	}
	
	
	/**
	 * True when at least one row has this questionId and type; the full row is queried but only
	 * the presence of a first row is checked.
	 */
	public boolean isQuestionExist(String questionId ,String type){
		boolean result = false;
		db = helper.getReadableDatabase() ;
		Cursor cursor = db.query("question",null, key_questionId+"=? and type=?", new String[]{questionId,type}, null, null, null);
		if(cursor.moveToNext()){
			result = true ;
		}
		cursor.close();
		db.close();
		return result ;
	}
	
}
