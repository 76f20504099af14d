package com.melrolin.parser;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.melrolin.database.Channel;
import com.melrolin.database.DB;
import com.melrolin.database.Episode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An audio episode written by a refresh is found by the playlist readers (ep_isvideo != 1). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseWriterTest {

    @Test
    public void audioEpisodesAreFoundByTheNotVideoReaders() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Channel chan = new Channel();
        chan.feedlink = "http://a/feed";
        chan.title = "Alpha";
        DatabaseWriter.writeChan(ctx, chan);

        DatabaseWriter writer = new DatabaseWriter(ctx);
        String[][] items = {{"g1", "http://a/1.mp3", "audio/mpeg"}, {"g2", "http://a/2.mp4", "video/mp4"}};
        for (String[] item : items) {
            Episode e = new Episode();
            e.guid = item[0];
            e.title = item[0];
            e.parent = chan.id;
            e.enclosures.add(new Episode.Enclosure(item[1], "1000", item[2]));
            writer.batchEpisode(e, chan);
        }
        assertEquals(2, writer.writeEpisodeBatch(0));

        Cursor c = ctx.getContentResolver().query(DB.Episode.CONTENT_URI, new String[]{"ep_title"},
                "ep_isvideo != 1", null, null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals("g1", c.getString(0));
        c.close();
    }
}
