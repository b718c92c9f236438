/*
 * Stores theme colours as ARGB ints in a private SharedPreferences file, alongside generic typed
 * accessors, and falls back to a fixed default colour when none is saved.
 */
package com.adyen.adyenpos.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class ThemePreferences {

	/**
	 * Parsed from the same text as DEFAULT_COLOR_HTML in #AARRGGBB form, where alpha ff means
	 * fully opaque. The two must be edited together.
	 */
	public static final int DEFAULT_COLOR = Color.parseColor("#ff3d892d");
	public static final String DEFAULT_COLOR_HTML = "#ff3d892d";

	public static final String PREFS_NAME = "theme";
	public static final String PRIMARY_COLOR = "primarycolor";
	/**
	 * The stored string is the persisted key, so changing it drops colours already saved.
	 */
	public static final String SECONDARY_COLOR = "secodarycolor";
	
	private SharedPreferences prefs;
	
public ThemePreferences( Context context )
{
	prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
}
	
	
	/**
	 * Lets callers tell an unset key apart from one stored with the default value.
	 */
	public boolean contains( String key ){
		return prefs.contains(key);
	}
	
	public String getPreference( String key )
	{
		return prefs.getString(key, "");
	}
	
	public int getPreferenceInt( String key )
	{
		return prefs.getInt(key, 0);
	}	
	
	public long getPreferenceLong( String key )
	{
		return prefs.getLong( key, 0);
	}	
	
	public boolean getPreferenceBoolean( String key )
	{
		return prefs.getBoolean( key, false );
	}
	
	public void setPreference( String key, String value )
	{
		prefs.edit().putString(key, value).commit();
	}
	
	public void setPreferenceInt( String key, int value )
	{
		prefs.edit().putInt(key, value).commit();
	}
	
	public void setPreferenceLong( String key, long value )
	{
		prefs.edit().putLong(key, value).commit();
	}	
	
	public void setPreferenceBoolean( String key, boolean value )
	{
		prefs.edit().putBoolean(key, value).commit();
	}
	
	/**
	 * Defaults to DEFAULT_COLOR rather than the 0 that getPreferenceInt would give, because 0 is
	 * fully transparent black.
	 */
	public int getPrimaryColor(){
		return prefs.getInt(PRIMARY_COLOR,DEFAULT_COLOR);
	}
	
	public void setPrimaryColor(int primaryColor){
		setPreferenceInt(PRIMARY_COLOR,primaryColor);
	}
	
	public int getSecondaryColor(){
		return prefs.getInt(SECONDARY_COLOR,DEFAULT_COLOR);
	}
	
	public void setSecondaryColor(int secondaryColor){
		setPreferenceInt(SECONDARY_COLOR,secondaryColor);
	}
	
	
}
