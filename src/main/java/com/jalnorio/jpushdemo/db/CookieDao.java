/*
 * Stores HTTP cookies in a "cookie" table of a database whose name the caller supplies, through
 * UsrDBHelper. Each method opens a writable database, does one operation and closes it again, so
 * the shared db field is only valid during a call. Cookies enter either from a Cookie object or as
 * a name/value pair under the fixed path "xlzx", which replaces any earlier row with that name and
 * path. getCookies reads rows back as MyCookie objects, and getCookieString joins them into one
 * name=value text.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnorio.jpushdemo.domain.MyCookie;

import java.util.ArrayList;

import org.apache.http.cookie.Cookie;

public class CookieDao  {
	private SQLiteDatabase db;
	private UsrDBHelper helper;
	private String name;
	
	
	public CookieDao(Context context,String dbname) {
		this.helper = new UsrDBHelper(context, dbname);
		this.name=dbname;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Copies name, value, domain, path and version; returns the new row id, or -1 if the insert
	 * fails. Existing rows with the same name are kept; delSameCookie removes them.
	 */
	public long insertCookie(Cookie cookie) {
		// 得到一个可写的数据库
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", cookie.getName());
		values.put("value", cookie.getValue());
		values.put("domain", cookie.getDomain());
		values.put("path", cookie.getPath());
		values.put("version", cookie.getVersion());
		
		long rowid = db.insert("cookie", null, values);
		db.close();
		return rowid;
	}
	
	
	public long insertCookie(String name,String value) {
		// 得到一个可写的数据库
		db = helper.getWritableDatabase();
		//执行插入操作之前先把所有重名的删除一边，在做全新的添加
		db.delete("cookie", "name=? and path=?", new String[]{name,"xlzx"});
		
		// No domain or version is stored for these rows.
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		values.put("path", "xlzx");
		
		long rowid = db.insert("cookie", null, values);
		db.close();
		return rowid;
	}

	/**
	 * Removes rows matching name, path and domain together; returns how many were deleted, 0 when
	 * none match.
	 */
	public int delSameCookie(Cookie cookie){
		
		// 得到一个可写的数据库
		db = helper.getWritableDatabase();
		int result = db.delete("cookie","name=? and path=? and domain=?",new String[]{cookie.getName(),cookie.getPath(),cookie.getDomain()});
		db.close();
		return result;
	}
	
	//获取所有的cookie
	public  ArrayList<MyCookie> getCookies() throws Exception{
		// Reads every row; an empty table gives an empty list.
		db = helper.getWritableDatabase();
		Cursor cursor = db.query("cookie", null, null, null, null, null, null);
		ArrayList<MyCookie> cookies = new ArrayList<MyCookie>();
		while (cursor.moveToNext()) {
			MyCookie cookie = new MyCookie();
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String value = cursor.getString(cursor.getColumnIndex("value"));
			String domain = cursor.getString(cursor.getColumnIndex("domain"));
			String path = cursor.getString(cursor.getColumnIndex("path"));
			int version = cursor.getInt(cursor.getColumnIndex("version"));
			cookie.setName(name);
			// 值需要加双引号
			cookie.setValue("\""+value+"\"");
			cookie.setPath(path);
			cookie.setVersion(version);
			cookie.setDomain(domain);
			cookies.add(cookie);
		}
		cursor.close();
		db.close();
		return cookies;
	}
	
	//把cookie返回成String格式
	public String getCookieString() throws Exception {
		// Cookies a=1 and b=2 produce a="1";b="2"; because getCookies quotes each value; the
		// trailing semicolon stays, and no cookies give "".
		ArrayList<MyCookie> cookies = getCookies();
		StringBuffer sb = new StringBuffer();
		for (MyCookie c : cookies) {
			sb.append(c.getName() + "=");
			sb.append(c.getValue() + ";");
		}

		return sb.toString();
	}

	/**
	 * Deletes every cookie row in this database.
	 */
	public void delAll() {
		db = helper.getWritableDatabase();
		db.delete("cookie", null, null);
		db.close();
	}
}
