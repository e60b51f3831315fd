/*
 * Keeps every room and its remotes in a static list loaded lazily from the SQLite room, remote and
 * link tables, and keeps that list and the database in step as rooms and remotes are added,
 * linked, unlinked and removed. addRoom, removeRoom and removeRemote use the cached list directly,
 * so getAllRooms must have run before them. Creating a remote inserts its rows, builds its pronto
 * config and reads button wildcards from a raw XML resource, then hands key map and config file
 * work to CreateConfigFileRunnable and waits for it. Failures are caught; some are logged to
 * Crashlytics, others ignored, and the method returns null or nothing.
 */
package com.solvadex.zmartremote.pro.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Xml;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.database.ZRDBOpenHelper;
import com.solvadex.zmartremote.pro.rgIRAudioEngine.rgIRWG_ProntoConfig;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.xmlpull.v1.XmlPullParser;

public class ZRRoomRemoteController {
	
	private static final String TAG =
	"ZRRoomRemoteController";
	
	/**
	 * Shared cache for the whole process; null until getAllRooms first fills it, after which
	 * nothing here reloads it, so each change must update it as well as the database.
	 */
	private static ArrayList<ZRRoom> allRooms = null;
	
	/*
	 * return a list of rooms and all the remotes
	 */
	public static final ArrayList<ZRRoom> getAllRooms(Context context){
		// Loads only once: rooms, remotes and links are read separately and then joined, so each
		// room's remote list is filled from the link rows.
		if(allRooms==null)
		{	
			allRooms = getAllRoomsFromDataBase(context);
			ArrayList<ZRRemote> remotes = getAllRemotesFromDataBase(context);
			ArrayList<ZRRoomRemoteLink> links = getAllRoomRemoteLinksFromDataBase(context);
		
			linkRoomsAndRemotesWithLinkMap(allRooms,remotes,links);
		}
		return allRooms;
	}
	
	public static ZRRoom addRoom(Context context, String name)
	{
		try {
			
			String strRoomType = "";
			// Maps the localized title to a fixed type key by exact match, so a name equal to the
			// kitchen title string gives "kitchen"; any other name keeps the empty type.
			if(name.equals(context.getResources().getString(R.string.title_bathroom)))
			{
				strRoomType = "bathroom";
			}
			else if(name.equals(context.getResources().getString(R.string.title_bedroom)))
			{
				strRoomType = "bedroom";
			}
			else if(name.equals(context.getResources().getString(R.string.title_diningroom)))
			{
				strRoomType = "diningroom";
			}
			else if(name.equals(context.getResources().getString(R.string.title_familyroom)))
			{
				strRoomType = "familyroom";
			}
			else if(name.equals(context.getResources().getString(R.string.title_guestroom)))
			{
				strRoomType = "guestroom";
			}
			else if(name.equals(context.getResources().getString(R.string.title_kidsroom)))
			{
				strRoomType = "kidsroom";
			}
			else if(name.equals(context.getResources().getString(R.string.title_kitchen)))
			{
				strRoomType = "kitchen";
			}
			else if(name.equals(context.getResources().getString(R.string.title_livingroom)))
			{
				strRoomType = "livingroom";
			}
			else if(name.equals(context.getResources().getString(R.string.title_other)))
			{
				strRoomType = "other";
			}
			else if(name.equals(context.getResources().getString(R.string.title_studyroom)))
			{
				strRoomType = "studyroom";
			}

			ZRRoom room = new ZRRoom();
			room.setTitle(name);
			room.setType(strRoomType);
		
			ContentValues setRoomValues = new ContentValues();
			setRoomValues.put("title", name);
			setRoomValues.put("type", strRoomType);
	
			ZRDBOpenHelper roomDbHelper = ZRDBOpenHelper.getInstance(context);  
      		SQLiteDatabase db = roomDbHelper.getWritableDatabase();
      		// The row id from insert becomes the room's id, so later deletes by _id find this row.
      		long newRoomID = db.insert("room" , null, setRoomValues);
      		room.setId(newRoomID);
      
      		db.close();

      		// Needs allRooms already loaded by getAllRooms; the new room goes at the end of the
      		// cached list, which is the order the room indexes follow.
      		allRooms.add(room);
      		
      		return room;
		} catch (Exception e) {
			Crashlytics.log("addRoom with roomIndex exception: " + (e == null ? "null" : e.getMessage()));
		}
		
		return null;
	}
	
	public static void removeRoom(Context context, int at)
	{
		try {
			// at is a position in the cached list; a bad index is caught and logged and nothing is
			// deleted.
			ZRRoom roomToDelete = allRooms.get(at);
			removeRoom(context, roomToDelete);
		} catch (Exception e) {
			Crashlytics.log("removeRoom with roomIndex exception: " + (e == null ? "null" : e.getMessage()));
		}
	}
	
	public static void removeRoom(Context context, ZRRoom roomToDelete)
	{
		try {
			String querySQL = "_id = ?";   
    		String[] arrayParms = new String[1];       
   			arrayParms[0] =  roomToDelete.getId().toString() ;

   			ZRDBOpenHelper roomDbHelper = ZRDBOpenHelper.getInstance(context);
      		SQLiteDatabase db = roomDbHelper.getWritableDatabase();
      	
      		// Only the room row and its link rows are deleted; the remotes that were in the room
      		// stay in the remote table.
      		db.delete("room",querySQL,arrayParms);
      	
      		querySQL = "roomID = ?";   
    		arrayParms = new String[1];       
   			arrayParms[0] =  roomToDelete.getId().toString() ;
      	
      		db.delete("link",querySQL,arrayParms);
      		db.close();

      		// List.remove matches by equals, so the room passed in should be the one held in the
      		// cache.
      		allRooms.remove(roomToDelete);

		} catch (Exception e) {
			Crashlytics.log("removeRoom exception: " + (e == null ? "null" : e.getMessage()));
		}
	}
	
	public static void removeRemote(Context context, ZRRemote remoteToDelete)
	{
		try {
			// The remote is removed from every cached room, since link rows can tie one remote to
			// more than one room.
			for(ZRRoom room : allRooms)
			{
				room.getRemoteList().remove(remoteToDelete);
			}
			String querySQL;    
    		String[] arrayParms;   
			
    		querySQL = "remoteID = ?";   
    		arrayParms = new String[1];       
   			arrayParms[0] =  remoteToDelete.getId().toString();
   			
   			ZRDBOpenHelper remoteDbHelper = ZRDBOpenHelper.getInstance(context);	            
      		SQLiteDatabase db = remoteDbHelper.getWritableDatabase();
      		
      		db.delete("link",querySQL,arrayParms);
      		
      		// The key map rows and the row in the remote table go as well.
      		querySQL = "remoteID =?";
      		arrayParms = new String[1];       
   			arrayParms[0] =  remoteToDelete.getId().toString();
   			
      		db.delete("remoteKeyMap",querySQL,arrayParms);
      		// The same one-element argument array holds the remote id, so it serves the _id match
      		// on the remote table too.
      		db.delete("remote", "_id = ?", arrayParms);
      		
      		db.close();
		} catch (Exception e) {
			Crashlytics.log("removeRemote exception: " + (e == null ? "null" : e.getMessage()));
		}
	}
   
	public static ZRRemote getRemote(Context context, int roomIndex, int remoteIndex)
	{
		try {
			// Both indexes are positions in the cached lists, not database ids; an out-of-range
			// index is logged and gives null.
			ZRRoom r = getAllRooms(context).get(roomIndex);
			return r.getRemote(remoteIndex);
		} catch (Exception e) {
			Crashlytics.log("getRemote exception: " + (e == null ? "null" : e.getMessage()));
		}
		return null;
	}
	
	public static ZRRoom getRoom(Context context, int roomIndex)
	{
		try {
			return getAllRooms(context).get(roomIndex);
		} catch (Exception e) {
			Crashlytics.log("getRoom exception: " + (e == null ? "null" : e.getMessage()));
		}
		return null;
	}
	
	public static  void assignRemoteToRoom(Context context, ZRRemote remote,ZRRoom room)
	{
		try {
			ZRDBOpenHelper remoteDbHelper = ZRDBOpenHelper.getInstance(context);	            
      		SQLiteDatabase db = remoteDbHelper.getWritableDatabase();
      		List<ZRRemote> remotelist = room.getRemoteList();
      		// The cache is updated before the link row is inserted; nothing checks for an existing
      		// link, so assigning the same pair twice adds the remote twice to the list and inserts
      		// a second row.
      		remotelist.add(remote);
      		ContentValues linkValues = new ContentValues();
	        linkValues.put("roomID", room.getId());
	        linkValues.put("remoteID", remote.getId());
	        
      		db.insert("link", null, linkValues);
      		
      		db.close();
			
		} catch (Exception e) {
			Crashlytics.log("assignRemoteToRoom exception: " + (e == null ? "null" : e.getMessage()));
		}
	}

	public static  ZRRemote createNewRemoteForRoom(final Context context,final String brandName, final String name, final String type,final String deviceName, final String deviceType,final String codeSetID, final ZRRoom room, final int remoteRepeats)
	{
		try {
			if(room == null){
				Crashlytics.log(Log.INFO,TAG,"createNewRemoteForRoom: room is null");
				return null;
			}
			Crashlytics.log(Log.INFO,TAG,"createNewRemoteForRoom: " + brandName + " " + type + " codesetId = " + codeSetID + "room = " + room.getTitle());
			ZRDBOpenHelper remoteDbHelper = ZRDBOpenHelper.getInstance(context);	            
      		SQLiteDatabase db = remoteDbHelper.getWritableDatabase();

        	ContentValues remoteValues = new ContentValues();
        	remoteValues.put("brand", brandName);
        	remoteValues.put("title", name);
        	remoteValues.put("type", type);
        	remoteValues.put("deviceTitle",deviceName);
        	remoteValues.put("deviceType",deviceType);
        	remoteValues.put("repeats", remoteRepeats);
        	// The new row id is needed to name the pronto config file, so the row is inserted
        	// first and its prontoConfigURL filled in by the update below.
        	Long remoteID = db.insert("remote", null, remoteValues);
        	
        	String prontoFileName = ZRIRCodesModelController.sharedInstance(context).getProntoConfigFileName(brandName, deviceType, remoteID.toString());
        	// getFileStreamPath resolves the name inside the app's private files directory; the
        	// absolute path is what gets stored and later loaded from.
        	File prontoFile = context.getFileStreamPath(prontoFileName);
    		String prontoURL = prontoFile.getAbsolutePath();
        	
        	ContentValues setRemoteValues = new ContentValues();
        	setRemoteValues.put("prontoConfigURL", prontoURL);
 
         	String selection = "_id = ?";   
        	String[] selectionArgs = new String[1];       
       		selectionArgs[0]= remoteID.toString();
       
        	db.update("remote", setRemoteValues, selection, selectionArgs);

        	ContentValues linkValues = new ContentValues();
        	linkValues.put("roomID",room.getId());
        	linkValues.put("remoteID", remoteID);
        	// Links the new remote to the room at once, so the next full load places it in this
        	// room.
        	db.insert("link", null, linkValues);
        	db.close();
			
			ZRRemote remote = new ZRRemote(context);
			remote.setId(remoteID);
			remote.setBrand(brandName);
			remote.setType(type);
			remote.setDeviceType(deviceType);	
			remote.setTitle(name);
			remote.setDeviceTitle(deviceName);
			remote.setRemoteRepeats(remoteRepeats);
			remote.setProntoConfigURL(prontoURL);
			// Starts empty; the worker fills it with one entry per button name, or a single entry
			// for Zmart device types.
			remote.setKeyMap(new Hashtable<String, String>());
			room.getRemoteList().add(remote);

			// Wildcards are looked up by the remote's type, which getWildCardsForRemoteType
			// lowercases before matching.
			ZRRemoteWildCard wildCard = ZRRoomRemoteController.getWildCardsForRemoteType(context, remote.getType());
			rgIRWG_ProntoConfig prontoConfig = ZRIRCodesModelController.sharedInstance(context).createProntoConfig(brandName, deviceType, remoteID.toString(), codeSetID);
			remote.setProntoConfig(prontoConfig);

			// Fills and stores the key map and writes the pronto config file on a worker thread
			final CountDownLatch keyMapsignal = new CountDownLatch(1);
			CreateConfigFileRunnable createFileRunnable = new CreateConfigFileRunnable(keyMapsignal, deviceType, wildCard, codeSetID, context, remoteID, brandName, prontoFile);
			// mRemote has to be set before the thread starts, because run reads it first.
			createFileRunnable.mRemote = remote;
         	new Thread(createFileRunnable).start();
         	
			// Blocks the calling thread until the worker has filled the key map, stored it and
			// written the config file; the latch is counted down in a finally block, so a failing
			// worker still releases it, and its error fails this call.
			keyMapsignal.await();
			// Rethrowing the worker's error sends it to the catch below, so the caller gets null;
			// the rows and cached entry made above stay in place.
			if (createFileRunnable.error != null)
				throw createFileRunnable.error;
		  
			return remote;	
		} catch (Exception e) {
			Crashlytics.log("createNewRemoteForRoom exception: " + (e == null ? "null" : e.getMessage()));
		}
		return null;
	}

	public static void removeRemoteFromRoom(Context context, ZRRemote remote, ZRRoom room)  {
		try {
			ZRDBOpenHelper  remoteDbHelper = ZRDBOpenHelper.getInstance(context);	            
      		SQLiteDatabase db = remoteDbHelper.getWritableDatabase();
      		
      		
      		String querySQL = "roomID = ? AND remoteID = ?";   
      		String[] arrayParms = new String[2];       
     		arrayParms[0] =  room.getId().toString() ;
     		arrayParms[1] = remote.getId().toString();
      	
     		// Only the link row for this room and remote is deleted; the remote and its key map
     		// stay, and errors are ignored without logging.
     		db.delete("link",querySQL, arrayParms);
     		room.getRemoteList().remove(remote);
      	
     		db.close();
		} catch (Exception e) {
		}
	}
	
	/*
	 * return all the rooms in the database without remotes data, all the remotes will be empty
	 */
	public static ArrayList<ZRRoom> getAllRoomsFromDataBase(Context context) {
		try {
			ArrayList<ZRRoom> roomsReturned = new ArrayList<ZRRoom>();
      		
      		ZRDBOpenHelper roomDbHelper = ZRDBOpenHelper.getInstance(context);  
      		SQLiteDatabase db = roomDbHelper.getWritableDatabase();

      		String[] cols = new String[3];
      		cols[0] = "_id"; cols[1] = "title"; cols[2] = "type";
      		// Rooms are added in the order the query returns them, and that order becomes the
      		// cached list and the room indexes used elsewhere.
      		Cursor crsrRooms = db.query("room", cols , null , null , null , null , null);
      
      		Map<Long , ZRRoom> roomsById = new HashMap<Long , ZRRoom>();
      		while( crsrRooms.moveToNext() )
      		{
      			ZRRoom room = new ZRRoom();
      			Long roomID = crsrRooms.getLong(crsrRooms.getColumnIndex("_id"));
      			room.setId(roomID);
      		
      			room.setTitle(crsrRooms.getString(crsrRooms.getColumnIndex("title")));
      			room.setType(crsrRooms.getString(crsrRooms.getColumnIndex("type")));
         
         		roomsById.put(roomID , room);

         		roomsReturned.add(room);
      		}

      		crsrRooms.close();
      		db.close();
      	
      		// An empty table gives an empty list; any exception gives null.
      		return roomsReturned;
		} catch (Exception e) {
		}
		return null;
	}
	
	public static ArrayList<ZRRemote> getAllRemotesFromDataBase(Context context)
	{
		try {
			ArrayList<ZRRemote> remotes = new ArrayList<ZRRemote>();
      		
      		ZRDBOpenHelper remoteDbHelper = ZRDBOpenHelper.getInstance(context);	            
      		SQLiteDatabase db = remoteDbHelper.getWritableDatabase();
      		
      		String[] cols = new String[9];
      		cols[0] = "_id"; cols[1] = "brand"; 
      		cols[2] = "title"; cols[3] = "type";
      		cols[4] = "typeID"; cols[5] = "deviceTitle";
      		cols[6] = "deviceType"; cols[7] = "repeats";   
      		cols[8] = "prontoConfigURL";
      		
      		Cursor crsrRemotes = db.query("remote",cols,null,null,null,null,null);
      		
      		Map<Long, ZRRemote> allRemotes = new HashMap<Long, ZRRemote>();
      		while(crsrRemotes.moveToNext())
      		{  
      			ZRRemote remote = new ZRRemote(context);
      			Long remoteID = crsrRemotes.getLong(crsrRemotes.getColumnIndex("_id"));
         		remote.setId(remoteID);
         		remote.setBrand(crsrRemotes.getString(crsrRemotes.getColumnIndex("brand")));
         		remote.setTitle(crsrRemotes.getString(crsrRemotes.getColumnIndex("title")));
         		remote.setType(crsrRemotes.getString(crsrRemotes.getColumnIndex("type")));
         		remote.setTypeID(crsrRemotes.getLong(crsrRemotes.getColumnIndex("typeID")));
         		remote.setDeviceTitle(crsrRemotes.getString(crsrRemotes.getColumnIndex("deviceTitle")));
         		remote.setDeviceType(crsrRemotes.getString(crsrRemotes.getColumnIndex("deviceType")));
         		remote.setProntoConfigURL(crsrRemotes.getString(crsrRemotes.getColumnIndex("prontoConfigURL")));
         		remote.setRemoteRepeats(crsrRemotes.getInt(crsrRemotes.getColumnIndex("repeats")));
         		// Loads the configs stored at the remote's file path and keeps only the first; a
         		// null or empty result gives an empty config instead.
         		List<rgIRWG_ProntoConfig> pcList = rgIRWG_ProntoConfig.loadProntoConfigsFromStringFilePath(remote.getProntoConfigURL());
         		if(pcList != null && pcList.size() > 0){
         			remote.setProntoConfig(pcList.get(0));
         		}else{
         			remote.setProntoConfig(new rgIRWG_ProntoConfig());
         		}
         	
         		Map<String, String> keyMap = new Hashtable<String, String>();

         		{
         			cols = new String[4];
         			cols[0] = "_id"; cols[1] = "remoteID" ;
         			cols[2] = "key";cols[3] = "value";
         			String query = "remoteID = ?";
         			String[] queryArgs = new String[1];
         			queryArgs[0] = remote.getId().toString();
	        		// Runs a second query per remote while the outer cursor is still open; columns
	        		// 2 and 3 read below are key and value by their place in cols.
	        		Cursor remoteCursor = db.query("remoteKeyMap", cols, query, queryArgs , null, null, null);
              
         			while(remoteCursor.moveToNext()){
         				String strKey = remoteCursor.getString(2);
         				String strValue = remoteCursor.getString(3);
         				keyMap.put(strKey, strValue);
         			}
         			remoteCursor.close();
         			remote.setKeyMap(keyMap);
     			}
         		allRemotes.put(remoteID, remote);
         		remotes.add(remote);
      		}
      		
      		crsrRemotes.close();
      		db.close();
      	
			// Any failing row makes the whole call return null rather than a partial list.
			return remotes;
		} catch (Exception e) {
		}
		return null;
	}
	
	public static ArrayList<ZRRoomRemoteLink> getAllRoomRemoteLinksFromDataBase(Context context)
	{
		try {
			ArrayList<ZRRoomRemoteLink> roomRemoteLinks = new ArrayList<ZRRoomRemoteLink>();

      		ZRDBOpenHelper roomDbHelper = ZRDBOpenHelper.getInstance(context);	            
      		SQLiteDatabase db = roomDbHelper.getWritableDatabase();
      		String[] cols = new String[3];
      		cols[0] = "_id"; cols[1] = "roomID"; cols[2] = "remoteID";
      		Cursor crsrLinks = db.query( "link", cols , null , null , null , null , null);
      		while( crsrLinks.moveToNext() )
      		{
      			// Each link row becomes one room and remote id pair, kept in query order.
      			Long remoteID = crsrLinks.getLong(crsrLinks.getColumnIndex("remoteID"));
      			Long roomID = crsrLinks.getLong(crsrLinks.getColumnIndex("roomID"));
         		ZRRoomRemoteLink link = new ZRRoomRemoteLink(roomID , remoteID);
         		roomRemoteLinks.add(link);
      		}
      	
      		crsrLinks.close();
      		db.close();
			return roomRemoteLinks;
		} catch (Exception e) {
		}
		return null;
	}
	
	public static ZRRoom getRoomWithIdFromRooms( Long roomId , ArrayList<ZRRoom> rooms)
	{
		for(ZRRoom room : rooms)
		{
			// Long.equals compares values, so separately boxed ids still match; the first match
			// wins and no match gives null.
			if(room.getId().equals(roomId))
			{
				return room;
			}
		}
		
		return null;
	}
	
	public static ZRRemote getRemoteWithIdFromRemotes(Long remoteId , ArrayList<ZRRemote> remotes)
	{
		for(ZRRemote remote : remotes)
		{
			// Same linear search as for rooms, by id value, null when absent.
			if(remote.getId().equals(remoteId))
			{
				return remote;
			}
		}
		
		return null;
	}
	
	public static void linkRoomsAndRemotesWithLinkMap( ArrayList<ZRRoom> rooms,
														ArrayList<ZRRemote> remotes,
														ArrayList<ZRRoomRemoteLink> roomRemoteLinks)
	{
		// Each link appends the matched remote to its room's list, so a remote linked to several
		// rooms is the same object in each, and remote order within a room follows link row order.
		for(ZRRoomRemoteLink link : roomRemoteLinks)
		{
			ZRRoom mappedRoom = getRoomWithIdFromRooms(link.roomId , rooms);
         	ZRRemote mappedRemote = getRemoteWithIdFromRemotes(link.remoteId ,  remotes);
         	mappedRoom.getRemoteList().add(mappedRemote);
		}		
	}
	
	public static ZRRemoteWildCard getWildCardsForRemoteType(Context context,String remoteType)
	{
		ZRRemoteWildCard wildCard = null;
		
		try {
			// Lowercased with a fixed locale so the result does not depend on the device language;
			// name attributes in the resource are then compared exactly, case included.
			remoteType = remoteType.toLowerCase(Locale.US);
			XmlPullParser parser = Xml.newPullParser();
			InputStream is = context.getResources().openRawResource(R.raw.wildcards);
			parser.setInput(is,"utf-8");
			int eventType = parser.getEventType();
		
			// readIn is true while tags are inside the matching remote block; processed becomes
			// true once that block has ended.
			boolean processed = false;
			boolean readIn = false;
			
			ZRButtonWildCard btnWildCard = null;
			
			while(eventType!=XmlPullParser.END_DOCUMENT)
			{
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String tagname = parser.getName();
						if(tagname.equalsIgnoreCase("remote"))
						{
							String name = parser.getAttributeValue(null, "name");
							// For example, type "TV" becomes "tv" and matches only a remote tag
							// named exactly "tv".
							if(name.equals(remoteType))
							{
								readIn = true;
								wildCard = new ZRRemoteWildCard(remoteType);
							}
							else
							{
								if(readIn)
								{
									// The next remote tag after the match ends the search, so
									// buttons of other remotes are never added.
									processed = true;
									readIn = false;
								}
							}
						}
						else if(tagname.equalsIgnoreCase("button"))
						{
							if(readIn)
							{
								String name = parser.getAttributeValue(null, "name");
            					btnWildCard = new ZRButtonWildCard(name);
            					wildCard.addButton(btnWildCard);
							}
						}
						else if(tagname.equalsIgnoreCase("item"))
						{
							if(readIn)
							{
								// Each item's text becomes one wildcard of the button read most
								// recently.
								String item = parser.nextText();
            					btnWildCard.add(item);
							}
						}
						break;
					case XmlPullParser.END_TAG:
						break;
				}
				if(processed)break;
				eventType = parser.next();
			}
			is.close();
		} catch (Exception e) {
		}
		
		// Null when no remote tag matched or parsing failed before a match.
		return wildCard;
	}
	
}
