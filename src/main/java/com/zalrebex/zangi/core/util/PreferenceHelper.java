/*
 * Forwards string writes and boolean reads to the storage service, which is looked up through
 * AppServices on each call, and adds no caching of its own.
 */
package com.zalrebex.zangi.core.util;

import com.zalrebex.zangi.AppServices;

public class PreferenceHelper {
	public static void putString(String key, String value) {
		AppServices.getInstance().getStorageService().setSetting(key, value);
	}
		
	public static boolean getBoolean(String key, boolean defaultValue) {
		return AppServices.getInstance().getStorageService().getBooleanSetting(key, defaultValue);
	}
}
