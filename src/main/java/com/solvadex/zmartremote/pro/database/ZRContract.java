/*
 * Names the user-data database file and, for each of its four tables, the table name and column
 * names that ZRDBOpenHelper joins into its CREATE and ALTER statements. Each table class inherits
 * _ID from BaseColumns, which the helper declares as the INTEGER PRIMARY KEY of every table.
 * RemoteKeyMapTable and LinkTable hold remote and room _ID values in plain INTEGER columns.
 */
package com.solvadex.zmartremote.pro.database;

import android.provider.BaseColumns;

public class ZRContract {
	public static final String DATABASE_NAME = "ZRUserData.db";

	/**
	 * The private constructor means the class only serves as a holder for constants and cannot be
	 * instantiated.
	 */
	private ZRContract() {
	}

	/**
	 * Abstract so the table classes are never instantiated; callers read only their static
	 * constants.
	 */
	public static abstract class RoomTable implements BaseColumns {
		public static final String TABLE_NAME = "room";
		public static final String COLUMN_NAME_TITLE = "title";
		public static final String COLUMN_NAME_TYPE = "type";
	}

	public static abstract class RemoteTable implements BaseColumns {
		public static final String TABLE_NAME = "remote";
		public static final String COLUMN_NAME_TITLE = "title";
		public static final String COLUMN_NAME_BRAND = "brand";
		public static final String COLUMN_NAME_TYPE = "type";
		public static final String COLUMN_NAME_DEVICE_TITLE = "deviceTitle";
		public static final String COLUMN_NAME_DEVICE_TYPE = "deviceType";
		public static final String COLUMN_NAME_TYPE_ID = "typeID";
		public static final String COLUMN_NAME_PRONTO_CONFIG_URL = "prontoConfigURL";
		public static final String COLUMN_NAME_REPEATS = "repeats";
	}

	public static abstract class RemoteKeyMapTable implements BaseColumns {
		public static final String TABLE_NAME = "remoteKeyMap";
		public static final String COLUMN_NAME_REMOTE_ID = "remoteID";
		public static final String COLUMN_NAME_KEY = "key";
		public static final String COLUMN_NAME_VALUE = "value";
	}

	public static abstract class LinkTable implements BaseColumns {
		public static final String TABLE_NAME = "link";
		public static final String COLUMN_NAME_REMOTE_ID = "remoteID";
		public static final String COLUMN_NAME_ROOM_ID = "roomID";
	}

}
