/*
 * Common base for feed parsers: parse consumes the feed and returns the number of new episodes,
 * and abort releases whatever input the subclass holds. It also supplies namespace URIs for feed
 * extensions and a skip hook that does nothing.
 */
package com.melrolin.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class FeedParser {

	static final String NS_ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
	static final String NS_ATOM = "http://www.w3.org/2005/Atom";
	static final String NS_MEDIARSS = "http://search.yahoo.com/mrss/";
	static final String NS_PODLOVE_CHAPTERS = "http://podlove.org/simple-chapters";

	/**
	 *
	 * @return number of new episodes
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws Exception
	 */
	public abstract int parse() throws XmlPullParserException, IOException, Exception;

	public abstract void abort();

	/**
	 * @deprecated does nothing
	 */
	@Deprecated
	void skip(XmlPullParser parser) throws XmlPullParserException, IOException{
	}
}
