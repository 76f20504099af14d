/*
 * Turns system broadcasts into action intents for ServiceAudio2, each one starting or commanding
 * that service. NetState is switched on by ServiceAudio2 only while the service exists, and stops
 * streaming when wifi drops if wifi-only streaming is set. MediaButton maps media key releases to
 * playback actions. BecomingNoisy sends the "xn" action, which pauses playback only if something
 * is playing.
 */
package com.melrolin.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.melrolin.Preferences;

public class RemoteControl {

    /**
     * The BroadcastReceiver that tracks network connectivity changes.
     */
    public static class NetState extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            android.net.ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final android.net.NetworkInfo wifi = conManager.getNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI);

            // A device without wifi has no wifi network info.
            boolean isNetworkAvailable = wifi != null && wifi.isConnectedOrConnecting();

            // stop streaming when the wifi is gone
            if (Preferences.isWifiOnlyStreaming(context) && !isNetworkAvailable) {
                // "xk" makes the service stop only when the current episode is streaming, so
                // playback of a local file goes on without wifi.
                context.startService(new Intent("xk", null, context, ServiceAudio2.class));
            }
        }
    }

    /**
     * The BroadcastReceiver that listen for media buttons.
     */
    public static class MediaButton extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // A key event with source 0, event time 0 and no positive device id counts as
            // simulated, and it is acted on even when headset control is disabled in preferences.
            final boolean simulated = (event.getSource() == 0) && (event.getEventTime() == 0) && (event.getDeviceId() <= 0);

            if (simulated || !Preferences.isHeadsetControlDisabled(context)) {

                // Only the key release acts, so one press-and-release pair sends one command.
                if (event.getAction() == KeyEvent.ACTION_UP) {

                    String command = null;

                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            command = "xb";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            command = "xc";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            // With seekWithSkipButtons on, next and previous seek like
                            // fast-forward and rewind ("xf"/"xg"); otherwise they send "xd"/"xe",
                            // which load relative to the current episode id.
                            command = Preferences.seekWithSkipButtons(context) ? "xf" : "xd";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            command = Preferences.seekWithSkipButtons(context) ? "xg" : "xe";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            command = "xg";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            command = "xf";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            command = "xj";
                            break;
                        default:
                            // Other keys return here without starting the service.
                            return;
                    }
                    Intent remoteIntent = new Intent(command, null, context, ServiceAudio2.class);
                    // The service reads this flag so that togglePlayPause won't load an episode
                    // from a remote key when remote start is not allowed.
                    remoteIntent.putExtra("remotecontrolled", true);
                    context.startService(remoteIntent);
                }
            } else {
                // 1 is KeyEvent.ACTION_UP, so the toast shows once per release.
                if (event.getAction() == 1) {
                    Toast.makeText(context, "headsets disabled", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }

    public static class BecomingNoisy extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // A sticky broadcast replayed when the receiver is registered is skipped, so only a
            // fresh event pauses playback.
            if (!isInitialStickyBroadcast()) {
                context.startService(new Intent("xn", null, context, ServiceAudio2.class));
            }
        }
    }

}
