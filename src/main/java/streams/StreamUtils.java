/*
 * Moves a stream's bytes to another stream or into a file through an 8 KiB buffer. copyToFile
 * wraps copy in try-with-resources, so both streams are closed even when a read or write throws,
 * while copy itself leaves closing to its caller.
 */
package streams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying.
 */
public class StreamUtils {

	/**
	 * Copies everything from in to out and flushes out; neither stream is closed.
	 *
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			total += read;
		}
		out.flush();
		return total;
	}

	/**
	 * Writes the stream into the file (replacing it) and closes both.
	 */
	public static long copyToFile(InputStream in, File file) throws IOException {
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			return copy(input, out);
		}
	}
}
