/*
 * Defines and opens the app's user-data SQLite database through one process-wide helper.
 * getInstance builds the helper lazily. SQLiteOpenHelper then calls onCreate for a new file, which
 * runs the four CREATE TABLE statements built from ZRContract names. It calls onUpgrade instead
 * when the stored version is below DATABASE_VERSION.
 */
package com.solvadex.zmartremote.pro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ZRDBOpenHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, while a fresh
	 * install goes straight to onCreate and gets the full schema, including repeats.
	 */
	private static final int DATABASE_VERSION = 2;

	private ZRDBOpenHelper(Context context) {
		super(context, ZRContract.DATABASE_NAME, null, DATABASE_VERSION);
	}

	private static ZRDBOpenHelper instance;

	/**
	 * Uses the application context so the static instance does not keep a caller's Activity alive.
	 */
	public static ZRDBOpenHelper getInstance(Context context) {
		if (instance == null)
			instance = new ZRDBOpenHelper(context.getApplicationContext());
		return instance;
	}

	private static final String ROOM_TABLE_CREATE = "CREATE TABLE "
			+ ZRContract.RoomTable.TABLE_NAME + " ("
			+ ZRContract.RoomTable._ID + " INTEGER PRIMARY KEY,"
			+ ZRContract.RoomTable.COLUMN_NAME_TITLE + " TEXT, "
			+ ZRContract.RoomTable.COLUMN_NAME_TYPE + " TEXT);";

	private static final String REMOTE_TABLE_CREATE = "CREATE TABLE "
			+ ZRContract.RemoteTable.TABLE_NAME + " ("
			+ ZRContract.RemoteTable._ID + " INTEGER PRIMARY KEY,"
			+ ZRContract.RemoteTable.COLUMN_NAME_BRAND + " TEXT, "
			+ ZRContract.RemoteTable.COLUMN_NAME_TITLE + " TEXT, "
			+ ZRContract.RemoteTable.COLUMN_NAME_TYPE + " TEXT, "
			+ ZRContract.RemoteTable.COLUMN_NAME_TYPE_ID + " INTEGER, "
			+ ZRContract.RemoteTable.COLUMN_NAME_DEVICE_TITLE + " TEXT, "
			+ ZRContract.RemoteTable.COLUMN_NAME_DEVICE_TYPE + " TEXT, "
			+ ZRContract.RemoteTable.COLUMN_NAME_REPEATS + " INTEGER, "
			+ ZRContract.RemoteTable.COLUMN_NAME_PRONTO_CONFIG_URL + " TEXT);";

	private static final String REMOTE_KEY_MAP_TABLE_CREATE = "CREATE TABLE "
			+ ZRContract.RemoteKeyMapTable.TABLE_NAME + " ("
			+ ZRContract.RemoteKeyMapTable._ID + " INTEGER PRIMARY KEY,"
			+ ZRContract.RemoteKeyMapTable.COLUMN_NAME_REMOTE_ID
			+ " INTEGER, " + ZRContract.RemoteKeyMapTable.COLUMN_NAME_KEY
			+ " TEXT, " + ZRContract.RemoteKeyMapTable.COLUMN_NAME_VALUE
			+ " TEXT);";

	private static final String LINK_TABLE_CREATE = "CREATE TABLE "
			+ ZRContract.LinkTable.TABLE_NAME + " (" + ZRContract.LinkTable._ID
			+ " INTEGER PRIMARY KEY,"
			+ ZRContract.LinkTable.COLUMN_NAME_ROOM_ID + " INTEGER, "
			+ ZRContract.LinkTable.COLUMN_NAME_REMOTE_ID + " INTEGER);";

	/**
	 * Rows already in the table read the DEFAULT 0 for the new column.
	 */
	private static final String REMOTE_TABLE_ADD_REPEAT_COLUMN = "ALTER TABLE "
			+ ZRContract.RemoteTable.TABLE_NAME + " ADD COLUMN "
			+ ZRContract.RemoteTable.COLUMN_NAME_REPEATS
			+ " INTEGER DEFAULT 0";

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ROOM_TABLE_CREATE);
		db.execSQL(REMOTE_TABLE_CREATE);
		db.execSQL(REMOTE_KEY_MAP_TABLE_CREATE);
		db.execSQL(LINK_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs for any upgrade regardless of oldVersion; with version 2 the only upgrade is from
		// 1, whose remote table lacks repeats, so existing remotes get repeats 0.
		db.execSQL(REMOTE_TABLE_ADD_REPEAT_COLUMN);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
