/*
 * Measures a file, or a whole folder tree by recursion, in bytes.
 */
package files;

import java.io.File;

/**
 * File sizes.
 */
public class FileUtils {

	/**
	 * @return the size of a file, or the summed size of a folder's contents; 0 if it is missing
	 */
	public static long size(File file) {
		if (file == null || !file.exists())
			return 0;
		if (!file.isDirectory())
			return file.length();
		long total = 0;
		// listFiles returns null when a folder can't be read, which adds 0.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				total += size(child);
		return total;
	}
}
