/*
 * Runs one feed refresh: ParserFactory opens the link and picks a parser, whose parse() does the
 * work, and every exception stops here instead of reaching the caller.
 */
package com.melrolin.parser;

import android.content.Context;

/**
 * Refreshes one feed for RefreshWorker. A failure is recorded on the channel row
 * (ch_lastcheck -1, ch_stacktrace) and counts as no new episodes.
 */
public class FeedManager {

	/**
	 * @return number of new episodes
	 */
	public static int parse(Context context, String feedLink) {
		try {
			return ParserFactory.getParser(context, feedLink, true).parse();
		} catch (Exception e) {
			e.printStackTrace();
			DatabaseWriter.writeParseError(context, feedLink, e);
			return 0;
		}
	}
}
