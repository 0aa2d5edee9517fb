/*
 * Checks whether a file or folder exists at a path; a null path counts as absent.
 */
package com.beldetia.io;

import java.io.File;

public class FileUtility {
	
	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}
	
}
