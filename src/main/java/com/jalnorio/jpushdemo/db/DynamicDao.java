/*
 * Stores and reads feed posts ("dynamic" rows) in a per-name SQLite database opened through
 * UsrDBHelper. Each method opens its own connection, does one query or write keyed on the
 * dynamicId column, and closes the connection before returning. Posts keep their image list,
 * mentioned friends and comments as JSON array text. The read methods parse that text into the
 * Dynamic object through its init methods. delComment edits the stored comments text in place by
 * rewriting the whole array.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnorio.jpushdemo.domain.Dynamic;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动态的数据库操作类
 * 
 */
public class DynamicDao {
	/**
	 * Built once for the database named by the constructor argument; every method gets a fresh
	 * connection from it.
	 */
	private UsrDBHelper helper;
	/**
	 * Reassigned at the start of each method and closed at its end, so between calls it holds a
	 * closed handle.
	 */
	private SQLiteDatabase db;
	private String name;

	public DynamicDao(Context context, String name) {
		helper = new UsrDBHelper(context, name);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * 保存动态到数据库中
	 * 
	 * @param dynamic
	 *            动态对象
	 * @return
	 */
	public long insertDynamic(Dynamic dynamic) {
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// The dynamicId column is the key that every lookup, update and delete in this class
		// matches on.
		values.put("dynamicId", dynamic.id);
		values.put("userPic", dynamic.userPic);
		values.put("userId", dynamic.userId);
		values.put("userNick", dynamic.nick);
		values.put("content", dynamic.content);
		values.put("publishDate", dynamic.time);
		values.put("imgArray", dynamic.imgArray);
		values.put("toFriends", dynamic.toFriends);
		values.put("comments", dynamic.comments);
		// Stored as 1 for true and 0 for false; the readers treat only 1 as true.
		if (dynamic.isCanDel)
			values.put("isCanDel", 1);
		else
			values.put("isCanDel", 0);

		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		long insert = db.insert("dynamic", null, values);
		db.close();
		return insert;
	}

	/**
	 * 更新动态到数据库中
	 * 
	 * @param dynamic
	 *            动态对象
	 * @return
	 */
	public int updateDynamic(String dynamicId, Dynamic dynamic) {
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Every column except dynamicId is written, so the row keeps the dynamicId passed in even
		// if dynamic.id differs.
		values.put("userPic", dynamic.userPic);
		values.put("userNick", dynamic.nick);
		values.put("userId", dynamic.userId);
		values.put("content", dynamic.content);
		values.put("publishDate", dynamic.time);
		values.put("imgArray", dynamic.imgArray);
		values.put("toFriends", dynamic.toFriends);
		values.put("comments", dynamic.comments);
		if (dynamic.isCanDel)
			values.put("isCanDel", 1);
		else
			values.put("isCanDel", 0);

		// Returns the number of changed rows, 0 when no row has this dynamicId.
		int update = db.update("dynamic", values, "dynamicId=?",
				new String[] { dynamicId });
		db.close();
		return update;
	}

	/**
	 * 获取数据库中的某一动态
	 * 
	 * @param dynamicId
	 *            动态id
	 * @return Dynamic对象
	 */
	public Dynamic getDynamic(String dynamicId) throws Exception {
		db = helper.getReadableDatabase();
		Cursor cursor = db.query("dynamic", null, "dynamicId=?",
				new String[] { dynamicId }, null, null, null);

		// Stays null when no row matches, so an unknown id yields null; the break means only the
		// first matching row is read.
		Dynamic dynamic = null;
		try {
		while (cursor.moveToNext()) {
			dynamic = new Dynamic();
			// The id comes from the argument rather than the column, since the query matched on
			// it.
			dynamic.id = dynamicId;
			String userPic = cursor.getString(cursor.getColumnIndex("userPic"));
			dynamic.userPic = userPic;
			String userName = cursor.getString(cursor
					.getColumnIndex("userNick"));
			dynamic.nick = userName;
			String content = cursor.getString(cursor.getColumnIndex("content"));
			dynamic.content = content;
			String userId = cursor.getString(cursor.getColumnIndex("userId"));
			dynamic.userId = userId;
			String time = cursor.getString(cursor.getColumnIndex("publishDate"));
			dynamic.time = time;
			String imgArray = cursor
					.getString(cursor.getColumnIndex("imgArray"));
			dynamic.imgArray = imgArray;
			String friends = cursor.getString(cursor
					.getColumnIndex("toFriends"));
			dynamic.toFriends = friends;
			int isCanDel = cursor.getInt(cursor.getColumnIndex("isCanDel"));
			if (isCanDel == 1)
				dynamic.isCanDel = true;
			else
				dynamic.isCanDel = false;

			// Blank toFriends and imgArray are skipped. Here comments must hold JSON array text,
			// or the JSONArray constructor throws out of this method.
			if (StringUtils.isNotBlank(friends)) {
				dynamic.initAtFriend(new JSONArray(friends));
			}
			if (StringUtils.isNotBlank(imgArray)) {
				dynamic.initImageArray(new JSONArray(imgArray));
			}
			String comments = cursor.getString(cursor
					.getColumnIndex("comments"));
			dynamic.comments = comments;
			dynamic.initComments(new JSONArray(comments));
			break;
		}
		} finally {
		// The finally closes the cursor and connection even when JSON parsing throws partway
		// through a row.
		cursor.close();
		db.close();
		}
		return dynamic;
	}

	/**
	 * 获取数据库中最新的20条动态，按发表时间倒序排列
	 * 
	 * @return List<Dynamic>对象
	 */
	public ArrayList<Dynamic> getDynamics() throws Exception {
		db = helper.getReadableDatabase();
		// Takes the 20 rows with the greatest publishDate under SQLite's ordering of the stored
		// values, and the list keeps that newest-first order.
		String sql = "SELECT * FROM dynamic ORDER BY " + "publishDate"
				+ " DESC LIMIT 20";
		Cursor cursor = db.rawQuery(sql, null);

		ArrayList<Dynamic> list = new ArrayList<Dynamic>();
		try {
		while (cursor.moveToNext()) {
			Dynamic dynamic = new Dynamic();
			String dynamicId = cursor.getString(cursor
					.getColumnIndex("dynamicId"));
			dynamic.id = dynamicId;
			String userPic = cursor.getString(cursor.getColumnIndex("userPic"));
			dynamic.userPic = userPic;
			String userName = cursor.getString(cursor
					.getColumnIndex("userNick"));
			dynamic.nick = userName;
			String userId = cursor.getString(cursor.getColumnIndex("userId"));
			dynamic.userId = userId;
			String content = cursor.getString(cursor.getColumnIndex("content"));
			dynamic.content = content;
			String time = cursor.getString(cursor.getColumnIndex("publishDate"));
			dynamic.time = time;
			String imgArray = cursor
					.getString(cursor.getColumnIndex("imgArray"));
			dynamic.imgArray = imgArray;
			// Blank image and friend text is left unparsed, but comments are parsed on every row,
			// so one row whose comments are not a JSON array makes the whole call throw with no
			// list returned.
			if (StringUtils.isNotBlank(imgArray)) {
				dynamic.initImageArray(new JSONArray(imgArray));
			}
			String toFriends = cursor
					.getString(cursor.getColumnIndex("toFriends"));
			dynamic.toFriends = toFriends;
			if (StringUtils.isNotBlank(toFriends)) {
				dynamic.initAtFriend(new JSONArray(toFriends));
			}

			String comments = cursor
					.getString(cursor.getColumnIndex("comments"));
			dynamic.comments = comments;
			dynamic.initComments(new JSONArray(comments));

			int isCanDel = cursor.getInt(cursor.getColumnIndex("isCanDel"));
			if (isCanDel == 1)
				dynamic.isCanDel = true;
			else
				dynamic.isCanDel = false;

			list.add(dynamic);
		}
		} finally {
		cursor.close();
		db.close();
		}
		return list;
	}

	/**
	 * 获取数据库中的最新动态时间
	 * 
	 * @return 时间
	 */
	public String getNewDynamicTime() {
		db = helper.getReadableDatabase();
		String sql = "SELECT * FROM dynamic ORDER BY " + "publishDate"
				+ " DESC LIMIT 1";
		Cursor cursor = db.rawQuery(sql, null);

		// Returns "" when the table has no rows.
		String time = "";
		while (cursor.moveToNext()) {
			time = cursor.getString(cursor.getColumnIndex("publishDate"));
			break;
		}
		cursor.close();
		db.close();
		return time;
	}

	/**
	 * 获取存储的动态数量
	 * 
	 * @return
	 */
	public int getDynamicCount() {
		db = helper.getWritableDatabase();
		// Loads all rows and counts them through the cursor; an empty table gives 0.
		Cursor c = db.query("dynamic", null, null, null, null, null, null);
		int count = c.getCount();
		c.close();
		db.close();
		return count;
	}

	/**
	 * 数据库中是否存在这个动态
	 * 
	 * @param dynamicId
	 * 
	 * @return
	 */
	public boolean isDynamicExist(String dynamicId) {
		db = helper.getReadableDatabase();

		Cursor cursor = db.query("dynamic", null, "dynamicId=?",
				new String[] { dynamicId }, null, null, null);
		boolean isExist = false;
		// Any one matching row is enough, so the loop stops after the first.
		while (cursor.moveToNext()) {
			isExist = true;
			break;
		}
		cursor.close();
		db.close();

		return isExist;
	}

	/**
	 * 删除指定动态
	 * 
	 * @param dynamicId
	 * 
	 * @return
	 */
	public int delDynamic(String dynamicId) {
		db = helper.getWritableDatabase();
		// Returns the number of deleted rows, 0 when the id is not stored.
		int delete = db.delete("dynamic", "dynamicId=?",
				new String[] { dynamicId });
		db.close();
		return delete;
	}

	/**
	 * 删除指定动态的评论
	 * 
	 * @param id
	 *            动态id
	 * @param comId
	 *            评论id
	 * @return
	 */
	public int delComment(String id, String comId) throws Exception {
		db = helper.getWritableDatabase();
		int resultCount = 0;
		Cursor cursor = db.query("dynamic", null, "dynamicId=?",
				new String[] { id }, null, null, null);
		// Only the first matching row is processed; when none matches, resultCount stays 0.
		while (cursor.moveToNext()) {
			String str = cursor.getString(cursor.getColumnIndex("comments"));
			JSONArray arr = new JSONArray(str);
			JSONArray ja = new JSONArray();
			// Copies every comment whose comId differs from the argument: deleting "a" from
			// [{comId:"a"},{comId:"b"}] leaves [{comId:"b"}], and an unmatched comId leaves the
			// array unchanged. An entry without a comId string makes getString throw.
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				String comIdStr = obj.getString("comId");
				if (!comId.equals(comIdStr)) {
					ja.put(obj);
				}
			}

			ContentValues values = new ContentValues();
			values.put("comments", ja.toString());
			// Writes the rebuilt array back to every row with this dynamicId and returns how many
			// rows changed.
			resultCount = db.update("dynamic", values, "dynamicId=?",
					new String[] { id });
			break;
		}
		cursor.close();
		db.close();
		return resultCount;
	}
}
