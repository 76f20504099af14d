/*
 * Matches a file name against a list of extensions, ignoring case.
 */
package files;

import java.util.Locale;

/**
 * File type checks by name.
 */
public class FileTypes {

	/**
	 * @return whether the name (or URL path) ends in "." plus one of the extensions
	 */
	public static boolean hasExtension(String name, String[] extensions) {
		if (name == null || extensions == null)
			return false;
		String lower = name.toLowerCase(Locale.ROOT);
		for (String ext : extensions) {
			// "A.MP3" matches "mp3", but "a.mp3?x=1" does not, because the name must end with the
			// extension. Null or empty entries are skipped.
			if (ext != null && !ext.isEmpty() && lower.endsWith("." + ext.toLowerCase(Locale.ROOT)))
				return true;
		}
		return false;
	}
}
