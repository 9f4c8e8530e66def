package com.bravevel.edsplayer.service;

import android.content.Context;

import com.bravevel.edsplayer.util.Prefs;

/**
 * Keeps the folder list of the last USB stick in the "folder_data" prefs, one set of keys per
 * index, so that a reconnect to the same stick can skip the slow scan.
 */
public class FolderStore {
	private static final String FILE = "folder_data";

	public static void save(Context context, int index, Folder folder) {
		Prefs.put(context, FILE, "name_" + index, folder.getName());
		Prefs.put(context, FILE, "cluster_" + index, folder.getCluster());
		Prefs.put(context, FILE, "first_" + index, folder.getFirstTrackIndex());
		Prefs.put(context, FILE, "count_" + index, folder.getTrackCount());
	}

	/** A saved folder is complete, as only finished scans are saved. */
	public static Folder load(Context context, int index) {
		Folder folder = new Folder();
		folder.setName(getName(context, index));
		folder.setCluster((int) Prefs.get(context, FILE, "cluster_" + index, 0));
		folder.setFirstTrackIndex((int) Prefs.get(context, FILE, "first_" + index, 0));
		folder.setTrackCount((int) Prefs.get(context, FILE, "count_" + index, 0));
		folder.setHasTracks(folder.getTrackCount() > 0);
		folder.setComplete(true);
		return folder;
	}

	/** An index never saved gives "". */
	public static String getName(Context context, int index) {
		return (String) Prefs.get(context, FILE, "name_" + index, "");
	}
}
