package com.peltania.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.peltania.app.Peltania;

import java.util.UUID;

/**
 * Gives the device a UUID, stored under Peltania.PREFS_DEVICE_ID in the app's preferences
 * when none is stored yet.
 */
public class DeviceUuidFactory {
	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Peltania.PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(Peltania.PREFS_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(Peltania.PREFS_DEVICE_ID, id).commit();
		}
	}
}
