/*
 * A feed parser that reads no content. parse only records the channel's last-check time, clears
 * its stored error and returns zero new episodes, and abort has nothing to release.
 */
package com.melrolin.parser;

import android.content.Context;

import com.melrolin.database.Channel;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class NotModifiedParser extends FeedParser{
	private Channel chan;
	private Context context;
	
	public NotModifiedParser(Context context, Channel c){
		chan = c;
		this.context = context;
	}
	
	@Override
	public void abort() {

	}

	@Override
	public int parse() throws XmlPullParserException, IOException, Exception {
		DatabaseWriter.writeLastChecked(context, chan);
		return 0;
	}
}
