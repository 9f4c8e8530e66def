package com.bravevel.edsplayer.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks at start for the runtime permissions that are still missing: storage for the phone's songs,
 * location for the LE scan and phone state for calls. The answer arrives in the activity's
 * onRequestPermissionsResult under request code 2560.
 */
public class AppInitializer {
	private static final String[] PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE };

	public static void init(Context context) {
		List<String> missing = new ArrayList<>();
		for (String permission : PERMISSIONS) {
			if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (!missing.isEmpty()) {
			ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), 2560);
		}
	}
}
