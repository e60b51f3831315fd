/*
 * Provides a prebuilt SQLite database that ships as a zipped asset and is unpacked into the app's
 * database directory before SQLiteOpenHelper opens it. The first getInstance call sets shared
 * static state: context, path, file and delegate. Through init it then opens the database once, so
 * unpacking and version checks happen during construction. On a version change the file is deleted
 * and unpacked again, and the optional delegate is told when this starts and when it finishes.
 */
package com.solvadex.zmartremote.pro.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class ZRO1RDBOpenHelper extends SQLiteOpenHelper {
	private static String DB_PATH = null;
	private static ZRO1RDBOpenHelperDelegate delegate = null;
	private static Context mContext = null;
	private static final boolean useZippedDB = true;
	private static File dbFile = null;

	/**
	 * Changing this makes devices with an older or newer stored version run onUpgrade or
	 * onDowngrade, which replaces the whole file.
	 */
	private static final int DB_VERSION = 2;

	private ZRO1RDBOpenHelper(ZRO1RDBOpenHelperDelegate _delegate,
			Context context) {
		super(context, "Z100P.archive", null, DB_VERSION);

		delegate = _delegate;

		mContext = context;
		DB_PATH = context.getDatabasePath("Z100P.archive").getAbsolutePath();
		dbFile = new File(DB_PATH);
		init();
	}

	private static ZRO1RDBOpenHelper instance;

	/**
	 * Only the first call constructs the helper; once an instance exists, the delegate passed here
	 * is ignored and the cached instance is returned as is.
	 */
	public static ZRO1RDBOpenHelper getInstance(
			ZRO1RDBOpenHelperDelegate _delegate, Context context) {
		if (instance == null)
			instance = new ZRO1RDBOpenHelper(_delegate,
					context.getApplicationContext());
		return instance;
	}

	public static ZRO1RDBOpenHelper getInstance(Context context) {
		if (instance == null)
			instance = new ZRO1RDBOpenHelper(null,
					context.getApplicationContext());
		return instance;
	}

	private void init() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creation of databases from scratch with an android_metadata table
		// is not normally done in Android.
		// We need to do a couple extra things to get everything working
		// smoothly with Android.
		if (!dbFile.exists()) {
			try {
				copyDataBase(db.getPath());
				db.execSQL("CREATE TABLE \"android_metadata\" (\"locale\" TEXT DEFAULT 'en_US')");
			} catch (SQLException e) {
				return;
			} finally {
				// Placed in finally so the delegate hears of completion even when the SQLException
				// branch returns early.
				if (delegate != null)
					delegate.databaseDidFinishUpgrading();
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (delegate != null)
			delegate.databaseDidStartUpgrading();
		// Deleting the file makes onCreate find it missing and unpack a fresh copy in place of the
		// old data.
		dbFile.delete();
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (delegate != null)
			delegate.databaseDidStartUpgrading();
		dbFile.delete();
		onCreate(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {

		super.onOpen(db);
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		// Unpacking before calling super means the base class finds an existing database file
		// instead of creating an empty one.
		if (!dbFile.exists()) {
			copyDataBase(DB_PATH);
		}
		return super.getWritableDatabase();
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		if (!dbFile.exists()) {
			copyDataBase(DB_PATH);
		}
		return super.getReadableDatabase();
	}

	private void copyDataBase(String dbPath) {
		extractZipfile(dbPath);
	}

	private void copyNonZippedFile(String dbPath, String suffix) {
		InputStream mInput = null;
		OutputStream mOutput = null;
		try {
			mInput = mContext.getAssets().open("Z100P.archive" + suffix);
			mOutput = new FileOutputStream(DB_PATH);
			IOUtils.copy(mInput, mOutput);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mInput != null) {
				try {
					mInput.close();
				} catch (IOException e) {
				}
			}
			if (mOutput != null) {
				try {
					mOutput.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void extractZipfile(String dbPath) {
		InputStream mInput = null;
		OutputStream mOutput = null;
		try {
			// The database asset is a zip archive stored under an .mp3 name
			mInput = mContext.getAssets().open("Z100P.archive.mp3");
			ZipInputStream zis = new ZipInputStream(mInput);

			// Each entry opens a new stream on DB_PATH, so the file ends up holding the bytes of
			// the last entry read.
			while (zis.getNextEntry() != null) {
				mOutput = new FileOutputStream(DB_PATH);

				IOUtils.copy(zis, mOutput);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (mInput != null) {
				try {
					mInput.close();
				} catch (IOException e) {
				}
			}
			if (mOutput != null) {
				try {
					mOutput.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
