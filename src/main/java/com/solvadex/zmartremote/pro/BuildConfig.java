package com.solvadex.zmartremote.pro;

public final class BuildConfig
{
	public static final boolean DEBUG = true;
}
