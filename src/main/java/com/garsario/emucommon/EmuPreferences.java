/*
 * Static helpers over the default SharedPreferences, where each key is the string resource named
 * by the given id. Ints and floats are stored as strings and parsed on read. The setDef methods
 * write a value only when the key is absent, so they never overwrite a stored choice. Callers such
 * as EmuAudio and EmuView call setDef first and read later.
 */
package com.garsario.emucommon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class EmuPreferences {
	
	public static boolean getBoolean(Context context, int id, boolean defValue) {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		return pref.getBoolean(context.getString(id),
				defValue);
	}
	
	public static float getFloat(Context context, int id, float defValue) {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		// A stored string that is not a number makes parseFloat throw NumberFormatException; when
		// the key is missing, the default is turned into text and parsed back.
		return Float.parseFloat((pref.getString(context.getString(id),
				"" + defValue)));
	}
	
	public static int getInt(Context context, int id, int defValue) {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		// A stored "8" returns 8; non-numeric text makes parseInt throw NumberFormatException.
		return Integer.parseInt((pref.getString(context.getString(id),
				"" + defValue)));
	}

	public static String getString(Context context, int id, String defValue) {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		return pref.getString(context.getString(id), defValue);
	}

	public static boolean contains(Context context, int id) {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		return pref.contains(context.getString(id));
	}
	
	public static void setDefBoolean(Context context, int id, boolean defValue) {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so a read right after this call sees the default.
		if (!pref.contains(context.getString(id)))
			pref.edit().putBoolean(context.getString(id), defValue).commit();
	}
	
	public static void setDefFloat(Context context, int id, float defValue) {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The float is saved as text, for example -1.0f becomes "-1.0", which getFloat parses back
		// to the same value.
		if (!pref.contains(context.getString(id)))
			pref.edit().putString(context.getString(id), "" + defValue).commit();
	}
	
	public static void setDefInt(Context context, int id, int defValue) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (!pref.contains(context.getString(id)))
			pref.edit().putString(context.getString(id), "" + defValue).commit();
	}
	
	public static void setDefString(Context context, int id, String defValue) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (!pref.contains(context.getString(id)))
			pref.edit().putString(context.getString(id), defValue).commit();
	}
}
