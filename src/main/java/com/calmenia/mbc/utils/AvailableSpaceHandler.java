/*
 * Measures the space that apps may still use on the storage holding a path, read through Android's
 * StatFs.
 */
package com.calmenia.mbc.utils;

import android.os.StatFs;

/**
 * Free space of a storage.
 */
public class AvailableSpaceHandler {

	/** Free bytes of the storage holding path, in GB (1024^3 bytes). */
	public static double getAvailableSpaceInGB(String path) {
		return new StatFs(path).getAvailableBytes() / (1024.0 * 1024.0 * 1024.0);
	}
}
