package com.solvadex.zmartremote.pro.domain;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Holds the wildcard entries for one reduced remote type, keyed by button name. Insertion order is
 * kept in a separate list.
 */
public class ZRRemoteWildCard
{
	public String remoteReducedType;
	public Hashtable<String, ZRButtonWildCard> buttonWildCardMap;
	private ArrayList<String> buttonNames;

	ZRRemoteWildCard(String reducedType)
	{
		remoteReducedType = reducedType;
		buttonWildCardMap = new Hashtable<String, ZRButtonWildCard>();
		buttonNames = new ArrayList<String>();

	}
	
	public void addButton(ZRButtonWildCard buttonWildCard)
	{
		try
		{
			// Adding a name again replaces its map entry and keeps its one place in the list. A
			// null argument or name is swallowed by the catch.
			buttonWildCardMap.put(buttonWildCard.buttonName, buttonWildCard);
			if (!buttonNames.contains(buttonWildCard.buttonName))
				buttonNames.add(buttonWildCard.buttonName);
		}
		catch (Exception e) { }
	}

	public ZRButtonWildCard getWildcardWithButtonName(String buttonName)
	{
		ZRButtonWildCard bWildCard = null;
		try
		{
			// Returns null for unknown names, and also for a null name because Hashtable throws
			// and the exception is caught.
			bWildCard = buttonWildCardMap.get(buttonName);
		}
		catch (Exception e) { }
		
		return bWildCard;
	}
	
	public String[] getAllButtonNames()
	{
		String[] ret = null;
		try
		{
			ret = buttonNames.toArray(new String[buttonNames.size()]);
		}
		catch (Exception e) { }
		
		return ret;
	}
}
