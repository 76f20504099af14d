/*
 * Reads an Atom feed from a pull parser into the database. parse first walks the feed-level
 * elements into the channel and saves it. It then walks each entry into an episode, queued through
 * a DatabaseWriter, writes the batch and stamps the channel's last-check time. Both walks share
 * one parser, so the episode pass starts at the entry tag where the channel pass stopped. abort
 * releases the constructor's connection and reader.
 */
package com.melrolin.parser;

import android.content.Context;
import android.text.Html;

import com.melrolin.database.Channel;
import com.melrolin.database.Episode;

import java.io.IOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Atom1Parser extends FeedParser{

	private Channel chan;
	private Context mContext;
	private DateFormat[] formats = null;
	private XmlPullParser xpp;
	private HttpURLConnection conn;
	private Reader reader;

	public Atom1Parser(Context context, XmlPullParser parser, Channel chan, Reader reader, HttpURLConnection conn){
		mContext = context;
		xpp = parser;
		this.chan = chan;
		this.reader = reader;
		this.conn = conn;
	}

	@Override
	public void abort() {
		// Either resource may be absent, and each is released on its own. A close failure is only
		// printed.
		if (conn != null)
		conn.disconnect();
		if (reader != null)
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the first parsed date lying in the past, or epoch 0 if none matches
	 */
	protected Date atomdateParse(String date){
		// Built once per parser and tried in this order: numeric zone offset, literal Z (read as
		// UTC), no zone, date only.
		if ( formats == null){
			formats = new DateFormat[4];
			formats[0] = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			formats[1] = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			formats[1].setTimeZone(TimeZone.getTimeZone("UTC"));
			formats[2] = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			formats[3] = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		}

		// A parsed date later than now is treated as a miss, so the next format gets a try from the
		// start of the text.
		Date episode_date;
		long current_time = System.currentTimeMillis();
		ParsePosition pos = new ParsePosition(0);
		if((episode_date = formats[0].parse(date, pos)) != null && episode_date.getTime() < current_time){
			return episode_date;
		}
		// The position must be rewound because a parse that succeeded but was rejected as a future
		// date moved it forward. Without the rewind, the next format would start mid-text.
		pos.setIndex(0);
		if((episode_date = formats[1].parse(date, pos)) != null && episode_date.getTime() < current_time){
			return episode_date;
		}
		pos.setIndex(0);
		if((episode_date = formats[2].parse(date, pos)) != null && episode_date.getTime() < current_time){
			return episode_date;
		}
		pos.setIndex(0);
		if((episode_date = formats[3].parse(date, pos)) != null && episode_date.getTime() < current_time){
			return episode_date;
		}
		// No format gave a past date, so the caller gets time 0, which becomes the episode's
		// pubtime.
		episode_date = new Date();
		episode_date.setTime(0);
		return episode_date;
	}

	@Override
	public int parse() throws XmlPullParserException, IOException, Exception {
		int amount = 0;
		try {
			// parseChannel must run first: it inserts a new channel and sets its id before
			// episodes copy that id as their parent.
			parseChannel(xpp, chan);
			amount = parseEpisodes(xpp, chan);
			DatabaseWriter.writeLastChecked(mContext, chan);
		} catch (Exception e){
			throw e;
		} finally {
			abort();
		}
		return amount;
	}

	/**
	 * Loops until the document ends or the first entry start tag, which stays the current event
	 * for parseEpisodes. skip does nothing, so the children of other tags are visited by the
	 * following next calls.
	 */
	void parseChannel(XmlPullParser parser, Channel chan) throws XmlPullParserException, IOException {
		while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
			if(parser.getEventType() == XmlPullParser.START_TAG){
				String name = parser.getName();
				if(XmlPullParser.START_TAG == parser.getEventType() && "title".equalsIgnoreCase(name)){
					chan.title = parser.nextText();
				} else if(XmlPullParser.START_TAG == parser.getEventType() && "link".equalsIgnoreCase(name)){
					chan.weblink = parser.getAttributeValue(null, "href");
				} else if(XmlPullParser.START_TAG == parser.getEventType() && "logo".equalsIgnoreCase(name)){
					chan.imageurl = parser.nextText();
				} else if(XmlPullParser.START_TAG == parser.getEventType() && "subtitle".equalsIgnoreCase(name)){
					try {
						// Subtitle HTML is reduced to plain text, and object replacement
						// characters become spaces. If reading the subtitle fails, the error is
						// printed and the channel keeps its previous description.
						chan.description = Html.fromHtml(parser.nextText()).toString().replace('\uFFFC', ' ');
					} catch (XmlPullParserException e){
						e.printStackTrace();
					}
				} else if(XmlPullParser.START_TAG == parser.getEventType() && "entry".equalsIgnoreCase(name)){
					break;
				} else {
					skip(parser);
				}
			}
			parser.next();
		}
		// Inserts the channel when its id is -1, otherwise updates it by feed link.
		DatabaseWriter.writeChan(mContext, chan);
	}

	int parseEpisodes(XmlPullParser parser, Channel chan) throws XmlPullParserException, IOException, Exception {
		boolean done = false;
		Episode episode = null;
		DatabaseWriter writer = new DatabaseWriter(mContext.getApplicationContext());
		while (parser.getEventType() != XmlPullParser.END_DOCUMENT && !done){
			String name = parser.getName();
			switch (parser.getEventType()){
			case XmlPullParser.START_TAG:
				if ("entry".equalsIgnoreCase(name)){
					episode = new Episode();
					// Each entry starts a fresh episode tied to the channel's id and feed link.
					// Elements outside an entry are ignored while episode is null.
					episode.parent = chan.id;
					episode.parent_feedlink = chan.feedlink;
				}else if (episode != null){
					if ("title".equalsIgnoreCase(name)){
						episode.title = parser.nextText();
					}else if ("id".equalsIgnoreCase(name)){
						episode.guid = parser.nextText();
					} else if ("summary".equalsIgnoreCase(name)) {
						try {
							episode.description = Html.fromHtml(parser.nextText()).toString().replace('\uFFFC', ' ');
						} catch (XmlPullParserException e){
							e.printStackTrace();
						}

					} else if ("updated".equalsIgnoreCase(name)) {
						// An empty updated element matches no format and gives pubtime 0.
						episode.pubtime = atomdateParse(parser.nextText()).getTime();

					}else if ("link".equalsIgnoreCase(name) && parser.getAttributeValue(null, "rel")!=null && parser.getAttributeValue(null, "rel").equalsIgnoreCase("enclosure")){
						String url = parser.getAttributeValue(null, "href");
						String size = parser.getAttributeValue(null, "length");
						String type = parser.getAttributeValue(null, "type");
						Episode.Enclosure enc = new Episode.AtomEnclosure(url, size, type);
							// Only enclosures classified as audio or video are kept, and
							// batchEpisode later uses the first one.
							if (enc.isAudio || enc.isVideo) {
								episode.enclosures.add(enc);
							}
					}  else if ("link".equalsIgnoreCase(name) && parser.getAttributeValue(null, "rel")!=null && parser.getAttributeValue(null, "rel").equalsIgnoreCase("payment")){
						episode.flattr = parser.getAttributeValue(null, "href");
					} else if ("link".equalsIgnoreCase(name)){
						// Any other link becomes the web link, with the last one seen winning.
						episode.weblink = parser.getAttributeValue(null, "href");
					}else{
						skip(parser);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if ("entry".equalsIgnoreCase(name)){
					// The finished episode is only queued; nothing reaches the episode table until
					// writeEpisodeBatch runs.
					writer.batchEpisode(episode, chan);
					episode = null;
				}if ("feed".equalsIgnoreCase(name)){
					done = true;
				}
				break;
			}
			parser.next();
		}
		// Inserts the batch, trimmed to the channel's cache limit, and returns the inserted count.
		// It throws when no entry qualified as a podcast episode.
		return writer.writeEpisodeBatch(chan.cachelimit);
	}

}
