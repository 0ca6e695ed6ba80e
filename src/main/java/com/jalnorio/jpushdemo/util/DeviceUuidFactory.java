/*
 * The UUID is static, so every instance shares the one worked out by the first constructor under a
 * class lock. The saved string is reused on later runs.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * 设备标识：首次由 ANDROID_ID 生成（没有时随机），之后从 device_id 偏好中读出。
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";
	private static UUID uuid;

	public DeviceUuidFactory(Context context) {
		synchronized (DeviceUuidFactory.class) {
			if (uuid == null) {
				SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
				String id = prefs.getString(PREFS_DEVICE_ID, null);
				if (id != null) {
					uuid = UUID.fromString(id);
				} else {
					String androidId = Settings.Secure.getString(context.getContentResolver(),
							Settings.Secure.ANDROID_ID);
					// nameUUIDFromBytes is deterministic, so the same ANDROID_ID always gives the
					// same UUID.
					uuid = androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes())
							: UUID.randomUUID();
					// commit writes synchronously, so the id is stored before the constructor
					// returns.
					prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
				}
			}
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
