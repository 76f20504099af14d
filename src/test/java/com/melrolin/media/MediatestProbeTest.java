package com.melrolin.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.melrolin.App;
import com.melrolin.CommonMethods;
import com.melrolin.Host;
import com.melrolin.database.DB;
import com.melrolin.utils.Misc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediatestProbeTest {
    static void wav(File f, int seconds) throws Exception {
        int rate = 8000, n = rate * seconds * 2;
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f))) {
            o.writeBytes("RIFF"); o.writeInt(Integer.reverseBytes(36 + n)); o.writeBytes("WAVEfmt ");
            o.writeInt(Integer.reverseBytes(16)); o.writeShort(Short.reverseBytes((short) 1)); o.writeShort(Short.reverseBytes((short) 1));
            o.writeInt(Integer.reverseBytes(rate)); o.writeInt(Integer.reverseBytes(rate * 2));
            o.writeShort(Short.reverseBytes((short) 2)); o.writeShort(Short.reverseBytes((short) 16));
            o.writeBytes("data"); o.writeInt(Integer.reverseBytes(n));
            for (int i = 0; i < n / 2; i++) o.writeShort(Short.reverseBytes((short) (Math.sin(i / 10.0) * 8000)));
        }
    }

    @Test
    public void probe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlaybackService service = Host.bindPlaybackService(app);
        ContentValues ch = new ContentValues();
        ch.put("ch_title", "Chan"); ch.put("ch_feedlink", "http://127.0.0.1/feed");
        Uri chUri = app.getContentResolver().insert(DB.Channel.CONTENT_URI, ch);
        System.out.println("channel " + chUri);
        ContentValues ep = new ContentValues();
        ep.put("ep_title", "One"); ep.put("ep_url", "http://127.0.0.1/one.wav"); ep.put("ep_hash", "h1");
        ep.put("ep_parent", Long.parseLong(chUri.getLastPathSegment())); ep.put("ep_queue", 1); ep.put("ep_isvideo", 0);
        Uri epUri = app.getContentResolver().insert(DB.Episode.CONTENT_URI, ep);
        long id = Long.parseLong(epUri.getLastPathSegment());
        File f = new File(App.getInstance().getDownloadDir(), Misc.makeFileName("http://127.0.0.1/one.wav", "h1"));
        f.getParentFile().mkdirs();
        wav(f, 20);
        System.out.println("file " + f);
        CommonMethods.play(app, id, false);
        MediaControllerCompat c = new MediaControllerCompat(app, PlaybackService.token);
        long end = System.currentTimeMillis() + 15000;
        int i = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            PlaybackStateCompat s = c.getPlaybackState();
            if (i++ % 10 == 0) System.out.println("t=" + SystemClock.elapsedRealtime() + " state " + s.getState() + " pos " + s.getPosition() + " err " + s.getErrorMessage()
                + " meta " + (c.getMetadata() == null ? null : c.getMetadata().getDescription().getTitle() + " dur " + c.getMetadata().getLong("android.media.metadata.DURATION")));
        }
    }
}
