/*
 * Reads and writes values in the private shared-preferences file "chathusavedprefs". getSavedInt
 * and saveString take their context from the caller, while the getters ending in 2 take it from
 * static fields, the login activity's when set and otherwise the chat screen's. The put methods
 * write only through the login activity's static context, so that context must be set before they
 * are called. Each write uses commit, which stores the value synchronously before returning, and
 * its success flag is ignored.
 */
package com.zenvovio.chathu5.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvovio.chathu5.ChathuLoginActivity;
import com.zenvovio.chathu5.chat.ChatScreen;

public class Prefs {
	public static int getSavedInt(String key,Context context) {
		SharedPreferences prefs=context.getSharedPreferences(
				"chathusavedprefs", Context.MODE_PRIVATE);
		// A key that was never stored reads as 0.
		return prefs.getInt(key, 0);
		
	}
	
	
	public static void saveString(String key,String s,Context context) {
		SharedPreferences prefs=context.getSharedPreferences(
				"chathusavedprefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor e=prefs.edit();
		e.putString(key,s);
		 e.commit();
		
		
	}
	
	
	public static int getInt2(String key,int defval) {
		int val;
		// The login activity's context is used when set, otherwise the chat screen's.
		if (ChathuLoginActivity.context!=null) {
			SharedPreferences prefs=ChathuLoginActivity.context.getSharedPreferences(
					"chathusavedprefs", Context.MODE_PRIVATE);
			 val= prefs.getInt(key, defval);
		}
		else {
			SharedPreferences prefs=ChatScreen.context.getSharedPreferences(
					"chathusavedprefs", Context.MODE_PRIVATE);
			 val= prefs.getInt(key, defval);
		}
		return  val;
		
	}
	
	/**
	 * Same context choice as getInt2; the key must hold a long, since SharedPreferences throws
	 * ClassCastException when a value of another type is stored under it.
	 */
	public static long getLong2(String key,long defval) {
		long val;
		if (ChathuLoginActivity.context!=null) {
			SharedPreferences prefs=ChathuLoginActivity.context.getSharedPreferences(
					"chathusavedprefs", Context.MODE_PRIVATE);
			 val= prefs.getLong(key, defval);
		}
		else {
			SharedPreferences prefs=ChatScreen.context.getSharedPreferences(
					"chathusavedprefs", Context.MODE_PRIVATE);
			 val= prefs.getLong(key, defval);
		}
		return  val;
		
	}
	
	public static String getString2(String key,String defval) {
		String val;
		// As in getInt2, the chat screen's context stands in when the login context is not set.
		if (ChathuLoginActivity.context!=null) {
			SharedPreferences prefs=ChathuLoginActivity.context.getSharedPreferences(
					"chathusavedprefs", Context.MODE_PRIVATE);
			 val= prefs.getString(key, defval);
		}
		else {
			SharedPreferences prefs=ChatScreen.context.getSharedPreferences(
					"chathusavedprefs", Context.MODE_PRIVATE);
			 val= prefs.getString(key, defval);
		}
		return  val;
		
	}
	
	public static void putString(String key,String val) {
		// There is no fallback to the chat screen's context here, unlike in the getters.
		SharedPreferences prefs=ChathuLoginActivity.context.getSharedPreferences(
				"chathusavedprefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor e=prefs.edit();
		e.putString(key,val);
		 e.commit();
		
	}
	
	public static void putInt(String key,int val) {
		SharedPreferences prefs=ChathuLoginActivity.context.getSharedPreferences(
				"chathusavedprefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor e=prefs.edit();
		e.putInt(key,val);
		 e.commit();
		
	}
	
	public static void putLong(String key,long val) {
		SharedPreferences prefs=ChathuLoginActivity.context.getSharedPreferences(
				"chathusavedprefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor e=prefs.edit();
		e.putLong(key,val);
		 e.commit();
		
	}
}
