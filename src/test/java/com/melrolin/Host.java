package com.melrolin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.media.MediaBrowserServiceCompat;

import com.melrolin.media.PlaybackService;

import org.robolectric.Robolectric;

/** The host's part that Robolectric leaves to its caller: binding the app's bound service, as Android would. */
public final class Host {
    private Host() {}

    public static PlaybackService bindPlaybackService(Application app) {
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }
}
