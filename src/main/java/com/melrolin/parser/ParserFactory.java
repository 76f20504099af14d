/*
 * Turns a feed link into a ready FeedParser. It loads the stored channel row, opens an HTTP
 * connection carrying the stored ETag and any saved credentials, and reads up to the document's
 * first element to choose a parser by that element's name. On success the open connection and
 * reader are handed to the parser; on any failure here both are closed before the exception is
 * rethrown. validateLink is separate and normalises links typed by the user.
 */
package com.melrolin.parser;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.melrolin.App;
import com.melrolin.database.Channel;
import com.melrolin.database.DB;
import com.melrolin.utils.Misc;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * Opens a feed link and picks the parser for what it serves: NotModifiedParser for HTTP 304,
 * Atom1Parser for a feed element, Rss2Parser for an rss element.
 */
public class ParserFactory {

	private static final String[] FEED_SCHEMES = {"feed://", "itpc://", "pcast://", "podcast://"};

	/**
	 * @param useEtag send the stored ETag, so an unchanged feed answers 304
	 */
	public static FeedParser getParser(Context context, String feedlink, boolean useEtag) throws Exception {
		// Loaded first so the ETag is known; a feed not yet stored comes back with id -1 and no
		// ETag, so no If-None-Match header is sent for it.
		Channel chan = loadChannel(context, feedlink);

		HttpURLConnection conn = (HttpURLConnection) new URL(feedlink).openConnection();
		conn.setRequestProperty("User-Agent", App.USER_AGENT);
		conn.setConnectTimeout(App.HTTP_CONNECT_TIMEOUT);
		conn.setReadTimeout(App.HTTP_READ_TIMEOUT);
		if (useEtag && !TextUtils.isEmpty(chan.etag))
			conn.setRequestProperty("If-None-Match", chan.etag);
		// Stored credentials go out as HTTP Basic auth: user and password joined by a colon,
		// encoded as UTF-8 and then Base64 with no line breaks.
		String[] credentials = Misc.loadPodcastCredentials(context, feedlink);
		if (credentials != null) {
			String userpass = credentials[0] + ":" + credentials[1];
			conn.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString(userpass.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
		}

		// NotModifiedParser gets only the channel, so the connection is closed here rather than
		// handed on.
		if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
			conn.disconnect();
			return new NotModifiedParser(context, chan);
		}

		Reader reader = null;
		try {
			// throws for 4xx/5xx answers
			InputStream is = conn.getInputStream();
			// Replaces the ETag on the channel object, or sets it to null when the server sends
			// none.
			chan.etag = conn.getHeaderField("ETag");
			reader = new InputStreamReader(is, StandardCharsets.UTF_8);

			XmlPullParser xpp = Xml.newPullParser();
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			// The encoding comes from the header, else from the XML declaration.
			xpp.setInput(is, charsetOf(conn.getContentType()));
			// Moves past everything before the first element; an empty body stops at END_DOCUMENT,
			// leaving root null.
			while (xpp.getEventType() != XmlPullParser.START_TAG && xpp.getEventType() != XmlPullParser.END_DOCUMENT)
				xpp.next();

			String root = xpp.getEventType() == XmlPullParser.START_TAG ? xpp.getName() : null;
			if ("feed".equalsIgnoreCase(root))
				return new Atom1Parser(context, xpp, chan, reader, conn);
			if ("rss".equalsIgnoreCase(root))
				return new Rss2Parser(context, xpp, chan, reader, conn);
			// An HTML page or an empty body ends up here, and the catch below closes the
			// connection before the exception is rethrown.
			throw new Exception("not a feed: " + root);
		} catch (Exception e) {
			// Runs for stream errors, XML errors and the not-a-feed case alike, so no connection
			// stays open when no parser is returned.
			if (reader != null)
				reader.close();
			conn.disconnect();
			throw e;
		}
	}

	/**
	 * The stored row of this feed link, or a channel with id -1 when there is none.
	 */
	private static Channel loadChannel(Context context, String feedlink) {
		Channel chan = new Channel();
		chan.id = -1;
		chan.feedlink = feedlink;
		// Matches the exact link string, so a link stored in a different form is not found. Only
		// the first matching row is read, and a null cursor leaves the defaults.
		Cursor c = context.getContentResolver().query(DB.Channel.CONTENT_URI,
				new String[]{"_id", "ch_title", "ch_description", "ch_weblink", "ch_imageurl", "ch_etag", "ch_climit"},
				"ch_feedlink = ?", new String[]{feedlink}, null);
		if (c != null) {
			if (c.moveToFirst()) {
				chan.id = c.getLong(0);
				chan.title = c.getString(1);
				chan.description = c.getString(2);
				chan.weblink = c.getString(3);
				chan.imageurl = c.getString(4);
				chan.etag = c.getString(5);
				chan.cachelimit = c.getInt(6);
			}
			c.close();
		}
		return chan;
	}

	/**
	 * Takes the charset parameter of a Content-Type header: text/xml; charset="utf-8" gives utf-8
	 * with the quotes removed. It answers null when the header or the parameter is missing.
	 */
	private static String charsetOf(String contentType) {
		if (contentType == null)
			return null;
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase(Locale.US).startsWith("charset="))
				return part.substring(8).replace("\"", "").trim();
		}
		return null;
	}

	/**
	 * Normalises a feed link; its toString() is the link to store.
	 *
	 * @throws IllegalArgumentException when the link is null or not an http(s) URL
	 */
	public static Object validateLink(String link) {
		if (link == null)
			throw new IllegalArgumentException("no link");
		String url = link.trim();
		String lower = url.toLowerCase(Locale.US);
		if (lower.startsWith("feed:http"))
			url = url.substring(5);
		// Matching uses the lowercased copy, but cutting uses the original, so the case of the
		// rest of the link is kept.
		for (String scheme : FEED_SCHEMES) {
			if (lower.startsWith(scheme)) {
				url = "http://" + url.substring(scheme.length());
				break;
			}
		}
		if (!url.contains("://"))
			url = "http://" + url;
		try {
			URL parsed = new URL(url);
			if (!("http".equalsIgnoreCase(parsed.getProtocol()) || "https".equalsIgnoreCase(parsed.getProtocol()))
					|| TextUtils.isEmpty(parsed.getHost()))
				throw new IllegalArgumentException("not a web link: " + link);
			return parsed;
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
