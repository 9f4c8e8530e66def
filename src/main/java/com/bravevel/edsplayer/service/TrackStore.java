package com.bravevel.edsplayer.service;

import android.content.Context;

import com.bravevel.edsplayer.util.Prefs;

/**
 * Keeps the track list of the last USB stick in the "track_data" prefs, one set of keys per index.
 */
public class TrackStore {
	private static final String FILE = "track_data";

	public static void save(Context context, int index, Track track) {
		Prefs.put(context, FILE, "name_" + index, track.getName());
		Prefs.put(context, FILE, "cluster_" + index, track.getCluster());
		Prefs.put(context, FILE, "folder_" + index, track.getFolderIndex());
	}

	public static Track load(Context context, int index) {
		Track track = new Track();
		track.setName(getName(context, index));
		track.setCluster((int) Prefs.get(context, FILE, "cluster_" + index, 0));
		track.setFolderIndex(getFolderIndex(context, index));
		track.setComplete(true);
		return track;
	}

	/** An index never saved gives "". */
	public static String getName(Context context, int index) {
		return (String) Prefs.get(context, FILE, "name_" + index, "");
	}

	public static int getFolderIndex(Context context, int index) {
		return (int) Prefs.get(context, FILE, "folder_" + index, 0);
	}
}
