/*
 * Stores notifications in one SQLite table keyed by the server's id2. saveMessage inserts new
 * messages as unread and ignores ones already stored, while updateFalg marks one as read. Both
 * finders share query, which sorts newest first.
 */
package com.galriren.mz.pay.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galriren.mz.pay.beans.MessageBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地保存的通知消息。id2 是服务器给的消息编号，flag 为 "1" 表示已读。
 */
public class MessageToSqlite extends SQLiteOpenHelper {

	private static final String DB_NAME = "message.db";
	private static final String TABLE = "message";

	public MessageToSqlite(Context context) {
		// Schema version 1; onUpgrade is empty, so the table is only ever created by onCreate.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The UNIQUE constraint on id2 is what makes the CONFLICT_IGNORE insert in saveMessage
		// skip repeats.
		db.execSQL("CREATE TABLE " + TABLE
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, id2 TEXT UNIQUE, title TEXT,"
				+ " content TEXT, time TEXT, flag TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 保存一条消息。已有同一 id2 的消息不再保存，所以已读标志不会被覆盖。
	 */
	public void saveMessage(String id2, String title, String content, String time) {
		ContentValues values = new ContentValues();
		values.put("id2", id2);
		values.put("title", title);
		values.put("content", content);
		values.put("time", time);
		// New messages start unread.
		values.put("flag", "0");
		// On a duplicate id2 the stored row is left as it is, including its flag.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * 未读消息，最新的在前。
	 */
	public List<MessageBean> findAllMessageByTag() {
		// IS NULL is needed because flag <> '1' is not true for a NULL flag in SQL, so such rows
		// would otherwise drop out.
		return query("flag IS NULL OR flag <> ?", new String[] { "1" });
	}

	/**
	 * 全部消息，最新的在前。
	 */
	public ArrayList<MessageBean> findAllMessage() {
		return query(null, null);
	}

	/**
	 * 标记为已读。
	 */
	public void updateFalg(String id2) {
		ContentValues values = new ContentValues();
		values.put("flag", "1");
		// An unknown id2 updates no row.
		getWritableDatabase().update(TABLE, values, "id2 = ?", new String[] { id2 });
	}

	private ArrayList<MessageBean> query(String selection, String[] args) {
		ArrayList<MessageBean> list = new ArrayList<MessageBean>();
		Cursor cursor = getReadableDatabase().query(TABLE,
				new String[] { "id2", "title", "content", "time", "flag" }, selection,
				args, null, null, "time DESC, id DESC");
		try {
			while (cursor.moveToNext()) {
				// The indexes follow the column order of the projection above.
				list.add(new MessageBean(cursor.getString(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3), cursor.getString(4)));
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
