/*
 * Routes log calls to Timber. Static methods log at debug, info or error level without setting a
 * tag. Instance methods set their tag before each call.
 */
package logging;

import timber.log.Timber;

/**
 * The app's log facade, written over Timber. Static calls log without a tag; tag/forTag give a
 * logger for one tag.
 */
public class AppLogger {

	private final String tag;

	private AppLogger(String tag) {
		this.tag = tag;
	}

	/**
	 * tag and forTag behave the same, and each call makes a new instance.
	 */
	public static AppLogger tag(String tag) {
		return new AppLogger(tag);
	}

	public static AppLogger forTag(String tag) {
		return new AppLogger(tag);
	}

	public static void log(String message) {
		Timber.d(message);
	}

	public static void info(String message) {
		Timber.i(message);
	}

	public static void d(Throwable t, String message) {
		Timber.d(t, message);
	}

	public static void logException(Throwable t) {
		Timber.e(t);
	}

	public void log(String format, Object... args) {
		// Timber.tag applies only to the next log call on the same thread, so it is set on every
		// call. log and debug both log at debug level.
		Timber.tag(tag).d(format, args);
	}

	public void debug(String format, Object... args) {
		Timber.tag(tag).d(format, args);
	}

	public void info(String format, Object... args) {
		Timber.tag(tag).i(format, args);
	}

	public void e(String format, Object... args) {
		Timber.tag(tag).e(format, args);
	}

	public void error(String message) {
		// With no args, the message is passed on without formatting, so a "%" in it is kept.
		Timber.tag(tag).e(message);
	}

	public void error(Throwable t, String message) {
		Timber.tag(tag).e(t, message);
	}
}
