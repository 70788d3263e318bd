/*
 * File helpers for copying, recursive deletion and creating parent folders; the stream copy is
 * shared with other utilities.
 */
package com.pj.song.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/** Copies the file at from to to, replacing it; a failure is only logged. */
	public static void copyFile(String from, String to) {
		try {
			InputStream in = new FileInputStream(from);
			try {
				// This is opened inside the outer try, so in is closed even when to cannot be
				// opened. FileOutputStream replaces any existing content.
				OutputStream out = new FileOutputStream(to);
				try {
					copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Deletes a file, or a folder with everything in it. */
	public static void delete(File file) {
		// listFiles is null for a plain file, which is then simply deleted. A folder's children go
		// first because a folder must be empty before it can be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Creates the folders above path. */
	public static void createParentFile(String path) {
		new File(path).getParentFile().mkdirs();
	}

	/**
	 * Leaves both streams open; the callers close them.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
