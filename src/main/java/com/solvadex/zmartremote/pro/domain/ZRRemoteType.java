/*
 * Holds a remote type name and reduces free-form type names to short lowercase keys.
 * getReducedType tests substrings in a fixed order, so the first match wins. An instance only
 * carries the name, which toString returns.
 */
package com.solvadex.zmartremote.pro.domain;

import java.util.Locale;

public class ZRRemoteType
{
	/**
	 * Example: "Blu Ray DVD Combo" matches "Blu Ray" before "DVD" and gives "bluray"; "Zmart
	 * Switch" gives "zmartswitch". A null name throws at the first contains.
	 */
	public static final String getReducedType(String typeName)
	{
		String ret = "tv";
		
		if (typeName.contains("TV"))
		{
			ret = "tv";
		}
		else if (typeName.contains("Television"))
		{
			ret = "tv";
		}
		else if (typeName.contains("Zmart"))
		{
			ret = "zmartswitch";
		}
		else if (typeName.contains("Blu Ray"))
		{
			ret = "bluray";
		}
		else if (typeName.contains("DVD"))
		{
			ret = "dvd";
		}
		else if (typeName.contains("Home Theater System"))
		{
			ret = "hometheater";
		}
		else if (typeName.contains("AV System"))
		{
			ret = "avsystem";
		}
		else if (typeName.contains("Set Top Box"))
		{
			ret = "settopbox";
		}
		else if (typeName.contains("Cable"))
		{
			ret = "cablebox";
		}
		else if (typeName.contains("Satellite"))
		{
			ret = "satellitebox";
		}
		else if (typeName.contains("Tuner"))
		{
			ret = "tuner";
		}
		else if (typeName.contains("Receiver"))
		{
			ret = "receiver";
		}
		else if (typeName.contains("Media Manager"))
		{
			ret = "mediamanager";
		}
		else
		{
			// Example: "Game Console" becomes "gameconsole". Locale.US keeps lowercasing the same
			// on any device locale.
			ret = typeName.toLowerCase(Locale.US).replaceAll(" ", "");
		}
		
		return ret;
	}

	@Deprecated
	private Long id;
	private String type;
	
	public ZRRemoteType() { }

	public ZRRemoteType(Long id, String type)
	{
		super();
		this.id = id;
		this.type = type;
	}

	public ZRRemoteType(String type)
	{
		super();
		this.type = type;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	@Deprecated
	public Long getId()
	{
		return id;
	}

	@Deprecated
	public void setId(Long id)
	{
		this.id = id;
	}
	
	@Override
	public String toString()
	{
		return type;
	}
}
