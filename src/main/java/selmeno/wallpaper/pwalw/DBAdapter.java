/*
 * Wraps a SQLite database that SQLiteOpenHelper creates with both tables on first open. Call
 * open() before any read or write, since db stays null until then, and close() when done. Reads go
 * through query, which returns the first matching row's one column or null; writes use
 * insertWithOnConflict so a repeated key doesn't fail the insert.
 */
package selmeno.wallpaper.pwalw;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The wallpaper's database: the full version's registration and stored settings such as "Folder". */
public class DBAdapter {
	private static final String DATABASE_NAME = "pwalw.db";
	private static final int DATABASE_VERSION = 1;

	private final DatabaseHelper helper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE reg (id TEXT PRIMARY KEY)");
			db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DBAdapter(Context context) {
		helper = new DatabaseHelper(context);
	}

	public DBAdapter open() {
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	public boolean isReg(String id) {
		return query("reg", "id", "id", id) != null;
	}

	public void insertReg(String id) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		// CONFLICT_IGNORE makes a second insert of the same id a no-op, so registering twice
		// leaves one row.
		db.insertWithOnConflict("reg", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/** The stored value, or "" when it was never set. */
	public String getValue(String name) {
		String value = query("settings", "value", "name", name);
		return value == null ? "" : value;
	}

	public void setValue(String name, String value) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		// CONFLICT_REPLACE makes this an upsert: setValue("Folder", "/a") then setValue("Folder",
		// "/b") leaves one row holding "/b".
		db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private String query(String table, String column, String key, String keyValue) {
		// Only keyValue is bound as an argument, so any text matches literally; table, column and
		// key are joined into the SQL and come from the literals in isReg and getValue.
		Cursor cursor = db.query(table, new String[] { column }, key + " = ?", new String[] { keyValue }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
