/*
 * Stores and reads login accounts in the "account" table of the database opened by MyDBHelper.
 * Each method takes a fresh database from the helper, runs one statement, closes the database and
 * returns a row id, an affected-row count or the mapped result, so the db field carries nothing
 * from one call to the next. The LoginInfo insert and update write the same column set and stamp
 * loginTimeNew with the current time; queryLastUsr sorts on that column to pick the latest login.
 * Updates and existence checks match rows by name, while deleteUsr matches by loginId.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnorio.data.LoginInfo;
import com.jalnorio.jpushdemo.domain.Account;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AccountDao implements Serializable{
	/**
	 * Source of database handles; each method reassigns db from it and closes that handle before
	 * returning.
	 */
	private MyDBHelper helper;
	private SQLiteDatabase db;

	public AccountDao(Context context) {
		helper = new MyDBHelper(context);
	}

	/*
	 * 手动实现插入数据
	 */
	public void insert(String name, String password) {
		// Only name and password are written here; loginTimeNew and the profile columns are not
		// set by this call.
		db = helper.getWritableDatabase();
		db.execSQL("INSERT INTO account(name, password) VALUES(?, ?)", new Object[] { name, password });
		db.close();
	}
	
	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails; info
	 * must not be null, or the first info field read throws.
	 */
	public long insert(String username,String password,LoginInfo info){
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name",username);
		values.put("password",password);
		values.put("tip", info.tip);
		values.put("loginId", info.id);
		values.put("nick", info.nick);
		values.put("token", info.token);
		values.put("type", info.type);
		values.put("headphotoURL", info.headphotoURL);
		values.put("siteName", info.siteName);
		values.put("gName", info.gName);
		values.put("mName", info.mName);
		values.put("eduName", info.eduName);
		values.put("sexName", info.sexName);
		// Epoch milliseconds; queryLastUsr orders by this column, so the most recently inserted or
		// updated account comes back first.
		values.put("loginTimeNew", System.currentTimeMillis());
		// The jginfo value is stored under the column "site", and queryLastUsr reads it back into
		// account.jginfo.
		values.put("site", info.jginfo);
		long results = db.insert("account", null, values);
		db.close();
		return results;
		
	}
	
	public int update(String username,String password,LoginInfo info){
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name",username);
		values.put("password",password);
		values.put("tip", info.tip);
		values.put("loginId", info.id);
		values.put("nick", info.nick);
		values.put("token", info.token);
		values.put("type", info.type);
		values.put("headphotoURL", info.headphotoURL);
		values.put("siteName", info.siteName);
		values.put("gName", info.gName);
		values.put("mName", info.mName);
		values.put("eduName", info.eduName);
		values.put("sexName", info.sexName);
		values.put("loginTimeNew", System.currentTimeMillis());
		values.put("site", info.jginfo);
		// Matches on name and returns the number of rows changed, so 0 means no row has that name.
		int result = db.update("account", values, "name=?",new String[]{username});
		db.close();
		return result;
	}

	/*
	 * 手动实现查询数据
	 */
	public Account query(int id) {
		db = helper.getReadableDatabase();
		// Reads balance by _id; balance is read as an int and passed to Account as text, and null
		// is returned when no row has that id.
		Cursor c = db.rawQuery("SELECT name, balance FROM account WHERE _id=?",
				new String[] { id + "" });

		Account account = null;

		if (c.moveToNext()) {
			String name = c.getString(0);
			int balance = c.getInt(1);

			// Here Account's second argument is the balance text, while queryLastUsr passes the
			// password in the same position.
			account = new Account(name, balance + "");
		}

		c.close();
		db.close();

		return account;
	}
	
	
	/**
	 * 查询数据库内所有曾经登陆过的用户名
	 */
	public List<String> queryAllUsr(){
		db = helper.getReadableDatabase();
		// No ordering clause, so names come back in whatever order SQLite yields, and a name
		// stored in several rows appears several times.
		Cursor cursor = db.query("account", new String[]{"name"},null, null, null, null, null);
		List<String> nameList = new ArrayList<String>();
		while (cursor.moveToNext()) {
			String usrName = cursor.getString(0);
			nameList.add(usrName);
		}
		cursor.close();
		db.close();
		return nameList;
	}
	
	public Account queryLastUsr(){
		db = helper.getReadableDatabase();
		// DESC with LIMIT 1 yields only the row with the largest loginTimeNew; on an empty table
		// the cursor has no row and null is returned.
		Cursor cursor = db.rawQuery("SELECT * FROM account ORDER BY loginTimeNew DESC LIMIT 1", null);
		Account account = null;
		if (cursor.moveToNext()) {
			// Columns are looked up by name because SELECT * does not fix their positions in this
			// code.
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String pwd = cursor.getString(cursor.getColumnIndex("password"));
			String tip = cursor.getString(cursor.getColumnIndex("tip"));
			String loginId = cursor.getString(cursor.getColumnIndex("loginId"));
			String nick = cursor.getString(cursor.getColumnIndex("nick"));
			String token = cursor.getString(cursor.getColumnIndex("token"));
			String type = cursor.getString(cursor.getColumnIndex("type"));
			String site = cursor.getString(cursor.getColumnIndex("site"));
			String headpicUrl = cursor.getString(cursor.getColumnIndex("headphotoURL"));
			String siteName = cursor.getString(cursor.getColumnIndex("siteName"));
			String gName = cursor.getString(cursor.getColumnIndex("gName"));
			String mName = cursor.getString(cursor.getColumnIndex("mName"));
			String eduName = cursor.getString(cursor.getColumnIndex("eduName"));
			String sexName = cursor.getString(cursor.getColumnIndex("sexName"));
			
			account = new Account(name, pwd);
			account.loginId = loginId;
			account.nick = nick;
			account.jginfo = site;
			account.tip = tip;
			account.token = token;
			account.type = type;
			account.headphotoURL = headpicUrl;
			account.siteName = siteName;
			account.gName = gName;
			account.eduName = eduName;
			account.mName = mName;
			account.sexName = sexName;
		}
		cursor.close();
		db.close();
		return account;
	}
	
	/*
	 *  查询某用户用是否存在
	 */
	public boolean isUsrExist(String usrName){
		boolean isExist = false;
		db = helper.getReadableDatabase();
		// True when at least one row carries that name; both branches close the cursor and
		// database before returning.
		Cursor cursor = db.query("account", null, "name=?", new String[]{usrName}, null, null, null);
		if (cursor.moveToNext()) {
			isExist = true;
			cursor.close();
			db.close();
		}else {
			isExist = false;
			cursor.close();
			db.close();
		}
		return isExist;
	}
	
	/*
	 *  在修改密码成功之后 更新数据库内密码
	 */
	public int updatePwd(String newPwd,String usrName){
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("password", newPwd);
		// Changes only the password of rows matching the name and returns how many rows changed.
		int result = db.update("account", values, "name=?", new String[]{usrName});
		db.close();
		return result;
	}
	
	/*
	 * 修改用户头像
	 */
	public int updateHeadpic(String usrName,String PicUrl){
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("headphotoURL", PicUrl);
		int result = db.update("account", values, "name=?", new String[]{usrName});
		db.close();
		return result;
	}
	
	/*
	 * 在修改密码成功之后 更新密码及用户的其他信息
	 */
	public int updatePwd(String newPwd,String usrName,LoginInfo info){
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("password", newPwd);
		values.put("tip", info.tip);
		values.put("loginId", info.id);
		values.put("nick", info.nick);
		values.put("token", info.token);
		values.put("type", info.type);
		values.put("headphotoURL", info.headphotoURL);
		values.put("site", info.jginfo);
		int result = db.update("account", values, "name=?", new String[]{usrName});
		db.close();
		return result;
	}
	
	
	/*
	 * 查询account账号记录的条数
	 */
	public int queryCount() {
		db = helper.getReadableDatabase();
		// COUNT(*) yields one row even for an empty table; the moveToFirst check keeps count at 0
		// if no row is read.
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM account", null);

		int count = 0;
		if (c.moveToFirst()) {
			count = c.getInt(0);
		}

		c.close();
		db.close();

		return count;
	}
	
	
	/*
	 * 删除账号记录
	 */
	public int deleteUsr(String usrId){
		int results = 0;
		db = helper.getWritableDatabase();
		// The argument is compared with loginId, not with name, and the number of deleted rows is
		// returned.
		results = db.delete("account", "loginId" + "=?", new String[]{usrId});
		db.close();
		return results;
	}

}
