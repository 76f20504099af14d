/*
 * Reads an RSS document in one forward pass, starting from a parser that already stands on the
 * root element. parseChannel fills in the channel's title, link, description and image, then stops
 * on the first item start tag and leaves the parser there. parseEpisodes builds one Episode per
 * item, batches each one, and writes the batch whose count parse() returns. The connection and
 * reader it was given are closed in parse()'s finally on every path, and the last-checked time is
 * written only when both passes succeed.
 */
package com.melrolin.parser;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.melrolin.database.Channel;
import com.melrolin.database.Episode;
import com.melrolin.database.PodloveSimpleChapters;

import java.io.IOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses an RSS 2.0 feed into the given channel, in the same steps as Atom1Parser: channel
 * elements up to the first item, then the items, both written through DatabaseWriter.
 */
public class Rss2Parser extends FeedParser {

	private Channel chan;
	private Context mContext;
	/**
	 * Created on first use by rssdateParse and kept for the lifetime of this parser object.
	 */
	private SimpleDateFormat[] formats = null;
	private XmlPullParser xpp;
	private HttpURLConnection conn;
	private Reader reader;

	public Rss2Parser(Context context, XmlPullParser parser, Channel chan, Reader reader, HttpURLConnection conn) {
		mContext = context;
		xpp = parser;
		this.chan = chan;
		this.reader = reader;
		this.conn = conn;
	}

	@Override
	public void abort() {
		// A failure while closing is printed, not thrown, so it cannot replace an exception that
		// is already leaving parse().
		if (conn != null)
			conn.disconnect();
		if (reader != null)
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	@Override
	public int parse() throws XmlPullParserException, IOException, Exception {
		int amount = 0;
		try {
			parseChannel(xpp, chan);
			amount = parseEpisodes(xpp, chan);
			// Reached only when both passes finish; a thrown exception skips this write and
			// propagates after the finally block.
			DatabaseWriter.writeLastChecked(mContext, chan);
		} finally {
			abort();
		}
		return amount;
	}

	/**
	 * RFC 822 date; a date in the future or an unreadable one gives 0, as in Atom1Parser.
	 */
	protected long rssdateParse(String date) {
		if (formats == null) {
			formats = new SimpleDateFormat[]{
					new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US),
					new SimpleDateFormat("d MMM yyyy HH:mm:ss Z", Locale.US),
					new SimpleDateFormat("EEE, d MMM yyyy HH:mm Z", Locale.US),
					new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US),
					new SimpleDateFormat("EEE, d MMM yyyy", Locale.US)};
		}
		if (date == null)
			return 0;
		date = date.trim();
		// Formats are tried in order and the first that yields a date wins: the full form with
		// weekday and seconds matches the first, a form without seconds matches the third, and a
		// bare weekday-day-month-year matches the last, at midnight in the device's time zone.
		// Parsing with a ParsePosition returns null instead of throwing, which moves on to the
		// next format.
		for (SimpleDateFormat format : formats) {
			Date d = format.parse(date, new ParsePosition(0));
			if (d != null)
				return d.getTime() < System.currentTimeMillis() ? d.getTime() : 0;
		}
		return 0;
	}

	/**
	 * itunes:duration as seconds, m:ss or h:mm:ss (fractions allowed), in milliseconds.
	 */
	static long parseDuration(String value) {
		if (TextUtils.isEmpty(value))
			return 0;
		try {
			double seconds = 0;
			// Each colon-separated part multiplies the running total by 60: "1:02:03.5" gives
			// (1*60+2)*60+3.5 = 3723.5 s, returned as 3723500, and "90" gives 90000. Any part that
			// is not a number, including the empty part in "1::2", makes the whole result 0.
			for (String part : value.trim().split(":"))
				seconds = seconds * 60 + Double.parseDouble(part.trim());
			return Math.round(seconds * 1000);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String text(String html) {
		// Html.fromHtml turns the markup into plain text; U+FFFC, the placeholder it leaves where
		// objects such as images stood, becomes a space before trimming.
		return Html.fromHtml(html).toString().replace('\uFFFC', ' ').trim();
	}

	private static boolean plain(XmlPullParser parser) {
		// True for elements with no namespace, which are the core RSS names; namespace processing
		// is on, so prefixed elements report their namespace URI.
		return TextUtils.isEmpty(parser.getNamespace());
	}

	void parseChannel(XmlPullParser parser, Channel chan) throws XmlPullParserException, IOException {
		// depth of the rss element is 1, of channel 2, of its children 3
		while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("item".equalsIgnoreCase(name)) {
					// Exits without calling next(), so the item start tag is still the current
					// event when parseEpisodes begins, and the first item is not skipped.
					break;
				} else if (parser.getDepth() == 3 && plain(parser) && "title".equalsIgnoreCase(name)) {
					// The depth and namespace checks keep the image's title at depth 4, and any
					// namespaced title, from overwriting the channel's title.
					chan.title = parser.nextText();
				} else if (parser.getDepth() == 3 && plain(parser) && "link".equalsIgnoreCase(name)) {
					chan.weblink = parser.nextText().trim();
				} else if (parser.getDepth() == 3 && plain(parser) && "description".equalsIgnoreCase(name)) {
					try {
						chan.description = text(parser.nextText());
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					}
				} else if (parser.getDepth() == 4 && plain(parser) && "url".equalsIgnoreCase(name)) {
					// url of the channel's image element
					if (TextUtils.isEmpty(chan.imageurl))
						chan.imageurl = parser.nextText().trim();
				} else if (NS_ITUNES.equals(parser.getNamespace()) && "image".equalsIgnoreCase(name)) {
					// Takes priority over the image url in either order, because the depth-4 url
					// is only used while imageurl is still empty.
					String href = parser.getAttributeValue(null, "href");
					if (!TextUtils.isEmpty(href))
						chan.imageurl = href;
				} else if (NS_ITUNES.equals(parser.getNamespace()) && "summary".equalsIgnoreCase(name)
						&& TextUtils.isEmpty(chan.description)) {
					// Only fills an empty description; a plain description that appears later
					// still replaces it.
					chan.description = text(parser.nextText());
				}
			}
			parser.next();
		}
		// Written before any item is read; parseEpisodes copies chan.id into each episode after
		// this point.
		DatabaseWriter.writeChan(mContext, chan);
	}

	int parseEpisodes(XmlPullParser parser, Channel chan) throws XmlPullParserException, IOException, Exception {
		Episode episode = null;
		String content = null, summary = null;
		DatabaseWriter writer = new DatabaseWriter(mContext.getApplicationContext());
		while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
			// Read for every event, but only the START_TAG and END_TAG branches use these values.
			String name = parser.getName();
			String ns = parser.getNamespace();
			switch (parser.getEventType()) {
				case XmlPullParser.START_TAG:
					// A new item discards the state of the previous one, so an item that was never
					// closed is dropped rather than written.
					if ("item".equalsIgnoreCase(name) && plain(parser)) {
						episode = new Episode();
						episode.parent = chan.id;
						episode.parent_feedlink = chan.feedlink;
						content = summary = null;
					} else if (episode != null) {
						if (NS_PODLOVE_CHAPTERS.equals(ns) && "chapter".equalsIgnoreCase(name)) {
							PodloveSimpleChapters chapter = new PodloveSimpleChapters();
							// A start of "00:01:30.5" gives 90500 ms through parseDuration; a
							// missing start attribute gives 0.
							chapter.time = parseDuration(parser.getAttributeValue(null, "start"));
							chapter.title = parser.getAttributeValue(null, "title");
							chapter.link = parser.getAttributeValue(null, "href");
							chapter.imageurl = parser.getAttributeValue(null, "image");
							episode.chapters.add(chapter);
						} else if (NS_ITUNES.equals(ns) && "duration".equalsIgnoreCase(name)) {
							episode.duration = parseDuration(parser.nextText());
						} else if (NS_ITUNES.equals(ns) && "summary".equalsIgnoreCase(name)) {
							summary = parser.nextText();
						} else if ("encoded".equalsIgnoreCase(name)) {
							// content:encoded
							content = parser.nextText();
						} else if (NS_MEDIARSS.equals(ns) && "content".equalsIgnoreCase(name)) {
							// media:content gives its size in fileSize rather than length, and
							// follows the same audio-or-video rule as enclosure.
							Episode.Enclosure enc = new Episode.MediaContent(parser.getAttributeValue(null, "url"),
									parser.getAttributeValue(null, "fileSize"), parser.getAttributeValue(null, "type"));
							if (enc.isAudio || enc.isVideo)
								episode.enclosures.add(enc);
						} else if (NS_ATOM.equals(ns) && "link".equalsIgnoreCase(name)) {
							// Only a payment link that has an href is taken; a later one replaces
							// an earlier one.
							if ("payment".equalsIgnoreCase(parser.getAttributeValue(null, "rel"))
									&& parser.getAttributeValue(null, "href") != null)
								episode.flattr = parser.getAttributeValue(null, "href");
						} else if (!plain(parser)) {
							// Every other namespaced element is handed to skip before the
							// plain-name checks, so a namespaced title or link cannot overwrite
							// the RSS value.
							skip(parser);
						} else if ("title".equalsIgnoreCase(name)) {
							episode.title = parser.nextText();
						} else if ("guid".equalsIgnoreCase(name)) {
							episode.guid = parser.nextText().trim();
						} else if ("link".equalsIgnoreCase(name)) {
							episode.weblink = parser.nextText().trim();
						} else if ("description".equalsIgnoreCase(name)) {
							try {
								episode.description = text(parser.nextText());
							} catch (XmlPullParserException e) {
								e.printStackTrace();
							}
						} else if ("pubDate".equalsIgnoreCase(name)) {
							// Becomes 0 when the date is missing, unreadable or in the future.
							episode.pubtime = rssdateParse(parser.nextText());
						} else if ("enclosure".equalsIgnoreCase(name)) {
							Episode.Enclosure enc = new Episode.Enclosure(parser.getAttributeValue(null, "url"),
									parser.getAttributeValue(null, "length"), parser.getAttributeValue(null, "type"));
							// Only audio or video enclosures are kept; batchEpisode uses the first.
							if (enc.isAudio || enc.isVideo)
								episode.enclosures.add(enc);
						} else {
							skip(parser);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("item".equalsIgnoreCase(name) && plain(parser) && episode != null) {
						// The fallback applies only when the item's own description is empty:
						// content:encoded comes first, then itunes:summary, and otherwise the
						// description stays null.
						if (TextUtils.isEmpty(episode.description))
							episode.description = content != null ? text(content) : summary != null ? text(summary) : null;
						writer.batchEpisode(episode, chan);
						// Cleared so that tags after this item and before the next one are
						// ignored.
						episode = null;
					}
					break;
			}
			parser.next();
		}
		// Throws when no item produced an episode with an enclosure URL.
		return writer.writeEpisodeBatch(chan.cachelimit);
	}
}
