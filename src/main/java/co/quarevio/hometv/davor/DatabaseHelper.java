package co.quarevio.hometv.davor;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the open EPG database for the tasks that read programme details from it.
 */
public class DatabaseHelper {

	private static SQLiteDatabase sDB;

	public static void setDB(SQLiteDatabase db) {
		sDB = db;
	}

	public static SQLiteDatabase getDB() {
		return sDB;
	}
}
