/*
 * Lists the folders where the app can keep pictures, taken from the app's external files folders;
 * determineStorageOptions must run before paths and count are read, since both start empty.
 */
package com.calmenia.mbc.utils;

import android.content.Context;

import com.calmenia.mbc.gui.Session;

import java.io.File;
import java.util.ArrayList;

/**
 * The folders where the app may keep its pictures. paths[0] is the default one, on the primary
 * storage; paths[1] to paths[count-1] are the app's folder on each mounted storage, the primary
 * one included. So a device with one storage gives count 2, and one with a card gives 3.
 */
public class StorageOptions {

	public static String[] paths = new String[0];
	public static int count = 0;

	public static void determineStorageOptions() {
		Context context = Session.getAppContext();
		ArrayList<String> found = new ArrayList<>();
		// These calls give null for storage that is not available; such entries are skipped, which
		// moves the later ones down.
		File primary = context.getExternalFilesDir(null);
		if (primary != null)
			found.add(primary.getAbsolutePath());
		for (File dir : context.getExternalFilesDirs(null))
			if (dir != null)
				found.add(dir.getAbsolutePath());
		paths = found.toArray(new String[0]);
		count = paths.length;
	}
}
