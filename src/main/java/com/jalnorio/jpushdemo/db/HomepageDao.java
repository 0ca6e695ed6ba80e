/*
 * Caches one text blob of posts per user in the "homepage" table of a per-name database opened
 * through UsrDBHelper. Each method opens and closes its own connection. The table is keyed on
 * userId: isHomeExist reports whether a row is stored, insertHome adds one, updateHome replaces
 * its text, and getHome reads it back.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 朋友圈主页的数据库操作类
 * 
 */
public class HomepageDao {
	private UsrDBHelper helper;
	private SQLiteDatabase db;
	private String name;

	public HomepageDao(Context context, String name) {
		helper = new UsrDBHelper(context, name);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * 保存主页上的动态到数据库中
	 * 
	 * @param dynamics
	 *            动态字符串
	 * @return
	 */
	public long insertHome(String userId, String dynamics) {
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("userId", userId);
		values.put("dynamics", dynamics);

		// Returns the new row id, or -1 when the insert fails; getHome reads only the first row
		// stored for a user.
		long insert = db.insert("homepage", null, values);
		db.close();
		return insert;
	}

	/**
	 * 数据库中是否存在该用户的主页
	 * 
	 * @param userId
	 *            用户编号
	 * @return
	 */

	public boolean isHomeExist(String userId) {
		db = helper.getReadableDatabase();

		Cursor cursor = db.query("homepage", null, "userId=?",
				new String[] { userId }, null, null, null);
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
	 * 更新主页上的动态字符串到数据库中
	 * 
	 * @param dynamics
	 *            动态字符串
	 * @return
	 */
	public int updateHome(String userId, String dynamics) {
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("userId", userId);
		values.put("dynamics", dynamics);

		// Rewrites both columns of the user's row and returns 0 when the user has no row, so
		// nothing is written until insertHome has stored one.
		int update = db.update("homepage", values, "userId=?",
				new String[] { userId });
		db.close();
		return update;
	}

	/**
	 * 获取数据库中的动态字符串
	 * 
	 * @param userId
	 *            对应朋友圈的用户编号
	 * @return
	 */
	public String getHome(String userId) throws Exception {
		db = helper.getReadableDatabase();
		Cursor cursor = db.query("homepage", null, "userId=?",
				new String[] { userId }, null, null, null);

		// Returns "" when the user has no stored row.
		String home = "";
		while (cursor.moveToNext()) {
			home = cursor.getString(cursor.getColumnIndex("dynamics"));
			break;
		}
		cursor.close();
		db.close();
		return home;
	}
}
