/*
 * Room model holding an id, a title, a type string such as the TYPE_ constants, and the remotes
 * placed in the room. Only rename touches the database, updating the title in the room table row
 * with this id. All other changes stay in memory.
 */
package com.solvadex.zmartremote.pro.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.solvadex.zmartremote.pro.database.ZRDBOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ZRRoom
{
	private static final String TAG = "ZRRoom";

	private Long id;
	private String title;
	private String type;

	public static final String TYPE_STUDY_ROOM = "studyroom";
	public static final String TYPE_GUEST_ROOM = "guestroom";
	public static final String TYPE_BEDROOM = "bedroom";
	public static final String TYPE_KIDS_ROOM = "kidsroom";
	public static final String TYPE_FAMLILY_ROOM = "familyroom";
	public static final String TYPE_DINING_ROOM = "diningroom";
	public static final String TYPE_KITCHEN = "kitchen";
	public static final String TYPE_BATHROOM = "bathroom";
	public static final String TYPE_LIVING_ROOM = "livingroom";
	public static final String TYPE_OTHER = "other";
	
	/**
	 * Starts as an empty list, so a new room has no remotes instead of a null list. setRemoteList
	 * can replace it with any list, including null.
	 */
	private List<ZRRemote> remoteList = new ArrayList<ZRRemote>();

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public List<ZRRemote> getRemoteList()
	{
		return remoteList;
	}

	public void setRemoteList(List<ZRRemote> remoteList)
	{
		this.remoteList = remoteList;
	}

	/**
	 * Returns null instead of throwing when the index is out of range, e.g. index 3 on a
	 * two-remote list, or when the list is null.
	 */
	public ZRRemote getRemote(int index)
	{
		ZRRemote remote = null;
		try
		{
			remote = remoteList.get(index);
		}
		catch (Exception e) { }
		return remote;
	}

	public void rename(Context context, String newname)
	{
		try
		{
			String whereClause;
			String[] whereArgs;
	
			ContentValues cv = new ContentValues();
			cv.put("title", newname);
	
			whereClause = "_id = ?";
			// A null id throws and is swallowed. The title changes in memory only when the row
			// was updated, so memory and database keep the same title.
			whereArgs = new String[] { getId().toString() };
			SQLiteDatabase db = ZRDBOpenHelper.getInstance(context).getWritableDatabase();
			// If no row has this id, the update changes 0 rows and the title stays as it was.
			if (db.update("room", cv, whereClause, whereArgs) == 1)
				setTitle(newname);
			
			db.close();
		}
		catch (Exception e) { }
	}
}
