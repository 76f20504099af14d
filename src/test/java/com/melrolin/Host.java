/*
 * Binds PlaybackService the way the system would and patches its media session through reflection,
 * so the controllers that tests and activities use take effect inside the same process. Controller
 * commands are sent through an ISessionController proxy to the session's callback stub, with a pid
 * and uid added, and anything it cannot match goes to the original binder. A second proxy, on
 * ISession, forwards each setMetadata call to the framework callbacks of controllers registered
 * through the compat session. Everything depends on private field names, and any that are absent
 * end in an IllegalStateException.
 */
package com.melrolin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.melrolin.media.PlaybackService;

import org.robolectric.Robolectric;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** The host's part that Robolectric leaves to its caller: binding the app's bound service, as Android would. */
public final class Host {
    private Host() {}

    public static PlaybackService bindPlaybackService(Application app) {
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        // Registers the binder that onBind returns for the media browser interface, so a later
        // bindService to this component receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // Routing is installed right after binding, before any controller issues a command.
        routeSessionCommands(service);
        return service;
    }

    /**
     * Android's session service hands a controller's commands (play, seekTo, sendCustomAction, a media button...) to
     * the session's callback; Robolectric's stand-in drops them. This passes them on, as the system would.
     */
    private static void routeSessionCommands(PlaybackService service) {
        try {
            MediaSessionCompat compat = (MediaSessionCompat) field(PlaybackService.class, "mediaSession").get(service);
            MediaSession session = (MediaSession) compat.getMediaSession();
            Object callback = field(MediaSession.class, "mCbStub").get(session);
            Field tokenBinder = field(MediaSession.Token.class, "mBinder");
            // Keeps the token's real binder so commands the proxy cannot map still reach it.
            Object original = tokenBinder.get(session.getSessionToken());
            Class<?> controllerType = Class.forName("android.media.session.ISessionController");
            Object routed = Proxy.newProxyInstance(controllerType.getClassLoader(), new Class<?>[]{controllerType},
                    (proxy, method, args) -> {
                        String name = method.getName();
                        // A media button arrives as a bare KeyEvent, but the callback takes an
                        // intent, so it is wrapped in ACTION_MEDIA_BUTTON and renamed.
                        if (name.equals("sendMediaButton")) {
                            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                                    .putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]);
                            args = new Object[]{args[0], intent};
                            name = "mediaButtonFromController";
                        }
                        // Maps a command name to its callback name: "play" becomes "onPlay",
                        // "sendCustomAction" drops "send" and becomes "onCustomAction", and
                        // "mediaButtonFromController" becomes "onMediaButtonFromController".
                        name = "on" + Character.toUpperCase(name.charAt(name.startsWith("send") ? 4 : 0))
                                + name.substring(name.startsWith("send") ? 5 : 1);
                        for (Method m : callback.getClass().getMethods()) {
                            // Matches only a callback taking two more parameters than the command,
                            // with a leading String, which is how the pid and uid are inserted
                            // after it.
                            if (m.getName().equals(name) && args != null && m.getParameterCount() == args.length + 2
                                    && args[0] instanceof String) {
                                Object[] with = new Object[args.length + 2];
                                with[0] = args[0];
                                // For example, seekTo(pkg, pos) becomes onSeekTo(pkg, pid, uid,
                                // pos), using this process's own ids.
                                with[1] = Process.myPid();
                                with[2] = Process.myUid();
                                System.arraycopy(args, 1, with, 3, args.length - 1);
                                m.invoke(callback, with);
                                // Boolean commands report success; the rest return nothing.
                                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                            }
                        }
                        // Queries and unmatched commands keep their real behavior.
                        return method.invoke(original, args);
                    });
            // The token, the session's own controller and the compat session's controller each
            // hold their own binder reference, so all three are replaced.
            tokenBinder.set(session.getSessionToken(), routed);
            Field controllerBinder = field(MediaController.class, "mSessionBinder");
            controllerBinder.set(session.getController(), routed);
            controllerBinder.set(compat.getController().getMediaController(), routed);
            // Metadata set on the session reaches the controllers' callbacks, as through the system.
            Field sessionBinder = field(MediaSession.class, "mBinder");
            Object sessionOriginal = sessionBinder.get(session);
            Object impl = field(MediaSessionCompat.class, "mImpl").get(compat);
            // These are the callbacks that compat controllers register on the session; setMetadata
            // must reach them.
            RemoteCallbackList<?> listeners = (RemoteCallbackList<?>) field(impl.getClass(), "mExtraControllerCallbacks").get(impl);
            Class<?> sessionType = Class.forName("android.media.session.ISession");
            sessionBinder.set(session, Proxy.newProxyInstance(sessionType.getClassLoader(), new Class<?>[]{sessionType},
                    (proxy, method, args) -> {
                        Object result = method.invoke(sessionOriginal, args);
                        if (method.getName().equals("setMetadata")) {
                            // Walks the broadcast snapshot from the last index down;
                            // finishBroadcast below is required after every beginBroadcast.
                            for (int i = listeners.beginBroadcast() - 1; i >= 0; i--) {
                                Object listener = listeners.getBroadcastItem(i);
                                // Listeners hold their callback weakly, so a collected one is
                                // skipped.
                                Object cb = ((WeakReference<?>) field(listener.getClass(), "mCallback").get(listener)).get();
                                if (cb != null) {
                                    ((MediaController.Callback) field(MediaControllerCompat.Callback.class, "mCallbackFwk").get(cb))
                                            .onMetadataChanged((MediaMetadata) args[0]);
                                }
                            }
                            listeners.finishBroadcast();
                        }
                        return result;
                    }));
        } catch (ReflectiveOperationException e) {
            // Any renamed or missing private member fails binding outright instead of leaving
            // commands unrouted.
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Searches superclasses as well, since some fields are declared on a parent of the runtime
        // class, and returns the first match by name.
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            for (Field f : t.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }
}
