package com.solvadex.zmartremote.pro.database;

/**
 * Both callbacks are called by ZRO1RDBOpenHelper on the thread that opens the database.
 */
public interface ZRO1RDBOpenHelperDelegate {

	/**
	 * Called when the database begins upgrading
	 */
	public void databaseDidStartUpgrading();

	/**
	 * Called when the database finishes upgrading
	 */
	public void databaseDidFinishUpgrading();

}
