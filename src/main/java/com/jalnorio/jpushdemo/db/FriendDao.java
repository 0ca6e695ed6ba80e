/*
 * Keeps friend records in the "friend" table of a per-name database opened through UsrDBHelper,
 * separated by a type string. Writes, deletes and existence checks match on userId together with
 * type, so one user may have a row per type. getFriend matches userId alone, while getFriends
 * lists all rows of one type. Each method opens and closes its own connection. Readers split the
 * stored comma-separated range text into an array.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnorio.jpushdemo.domain.Friend;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * 朋友圈好友的数据库操作类
 * 
 */
public class FriendDao {
	private UsrDBHelper helper;
	private SQLiteDatabase db;
	private String name;

	public FriendDao(Context context, String name) {
		helper = new UsrDBHelper(context, name);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * 保存指定用户的好友到数据库中
	 * 
	 * @param friend
	 *            用户对象
	 * @return
	 */
	public long insertFriend(Friend friend, String type) {
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// userId plus the type column identify a record; the type argument, not a field of Friend,
		// decides the list it belongs to.
		values.put("userId", friend.id);
		values.put("userPic", friend.userPic);
		values.put("userNick", friend.userName);
		values.put("status", friend.status);
		// The range is stored as the raw comma-separated string, and the readers split it on
		// commas.
		values.put("userRange", friend.range);
		values.put("type", type);

		// Returns the new row id, or -1 when the insert fails.
		long insert = db.insert("friend", null, values);
		db.close();
		return insert;
	}

	/**
	 * 更新指定用户的朋友到数据库中
	 * 
	 * @param friendId
	 *            朋友id
	 * @return
	 */
	public int updateFriend(String friendId, Friend friend, String type) {
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("userPic", friend.userPic);
		values.put("userNick", friend.userName);
		values.put("status", friend.status);
		values.put("userRange", friend.range);
		values.put("type", type);

		// Matches both userId and type, so a row under another type is untouched and the result is
		// 0 when none matches.
		int update = db.update("friend", values, "userId=? and type=?",
				new String[] { friendId, type });
		db.close();
		return update;
	}

	/**
	 * 获取数据库中的指定用户的指定朋友
	 * 
	 * @param friendId
	 *            对应朋友圈的id
	 * @return Friend对象
	 */
	public Friend getFriend(String friendId) throws Exception {
		db = helper.getReadableDatabase();
		// Only userId is matched, so when a user is stored under several types the first row the
		// query returns decides the type read back.
		Cursor cursor = db.query("friend", null, "userId=?",
				new String[] { friendId }, null, null, null);

		// Stays null when no row matches.
		Friend friend = null;
		while (cursor.moveToNext()) {
			friend = new Friend();
			friend.id = friendId;
			String userPic = cursor.getString(cursor.getColumnIndex("userPic"));
			friend.userPic = userPic;
			String userName = cursor.getString(cursor
					.getColumnIndex("userNick"));
			friend.userName = userName;
			String status = cursor.getString(cursor.getColumnIndex("status"));
			friend.status = status;
			String range = cursor.getString(cursor.getColumnIndex("userRange"));
			friend.range = range;
			String type = cursor.getString(cursor.getColumnIndex("type"));
			friend.type = type;

			// "a,b" becomes ["a","b"]; blank text leaves userRange at the value Friend already
			// holds.
			if (StringUtils.isNotBlank(range)) {
				friend.userRange = range.split(",");
			}

			break;
		}
		cursor.close();
		db.close();
		return friend;
	}

	/**
	 * 指定的朋友是否存在
	 * 
	 * @param friendId
	 *            好友编号
	 * @return
	 */

	public boolean isFriendExist(String friendId, String type) {
		db = helper.getReadableDatabase();

		Cursor cursor = db.query("friend", null, "userId=? and type=?",
				new String[] { friendId, type }, null, null, null);
		boolean isExist = false;
		while (cursor.moveToNext()) {
			isExist = true;
			break;
		}
		cursor.close();
		db.close();

		return isExist;
	}

	/**
	 * 删除指定指定用户的指定朋友
	 * 
	 * @param userId
	 *            朋友id
	 * @return
	 */
	public int delFriend(String userId, String type) {
		db = helper.getWritableDatabase();
		// Removes the user only under the given type and returns the number of deleted rows.
		int delete = db.delete("friend", "userId=? and type=?", new String[] {
				userId, type });
		db.close();
		return delete;
	}

	/**
	 * 获取数据库中的指定用户的对应类型好友
	 * 
	 * @return List<Friend>对象
	 */
	public ArrayList<Friend> getFriends(String type) throws Exception {
		db = helper.getReadableDatabase();
		Cursor cursor = db.query("friend", null, "type=?",
				new String[] { type }, null, null, null);
		ArrayList<Friend> list = new ArrayList<Friend>();
		while (cursor.moveToNext()) {
			Friend friend = new Friend();
			String friendId = cursor.getString(cursor.getColumnIndex("userId"));
			friend.id = friendId;
			String userPic = cursor.getString(cursor.getColumnIndex("userPic"));
			friend.userPic = userPic;
			String userName = cursor.getString(cursor
					.getColumnIndex("userNick"));
			friend.userName = userName;
			String status = cursor.getString(cursor.getColumnIndex("status"));
			friend.status = status;
			String range = cursor.getString(cursor.getColumnIndex("userRange"));
			friend.range = range;
			// The type is taken from the argument because the query only returns rows of that
			// type.
			friend.type = type;
			if (StringUtils.isNotBlank(range)) {
				friend.userRange = range.split(",");
			}

			list.add(friend);
		}
		cursor.close();
		db.close();
		return list;
	}
}
