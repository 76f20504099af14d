/*
 * Connects the app to Google Cast. The two getCastContext wrappers fetch the shared CastContext,
 * and isCastConnected checks for a live session. castIfConnected hands an episode to the receiver:
 * it stops the local player and reads the episode row on a background thread. It then builds a
 * MediaInfo from that row and loads it on the current session's remote client back on the main
 * thread.
 */
package com.melrolin.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.common.images.WebImage;
import com.melrolin.database.DB;
import com.melrolin.media.PlaybackService;

import logging.AppLogger;

public class CastUtils
{
	/**
	 * Any exception from the Cast framework is logged and becomes null, so callers must handle a
	 * missing context.
	 */
	@Nullable
	public static CastContext getCastContext()
	{
		try
		{
			return CastContext.getSharedInstance();
		}
		catch (Exception ex)
		{
			AppLogger.logException(ex);
			return null;
		}
	}

	@Nullable
	public static CastContext getCastContext(@NonNull Context context)
	{
		try
		{
			return CastContext.getSharedInstance(context);
		}
		catch (Exception ex)
		{
			AppLogger.logException(ex);
			return null;
		}
	}

	/**
	 * Null is treated as not connected, and a session counts only when it exists and reports
	 * itself connected.
	 */
	public static boolean isCastConnected(@Nullable CastContext castContext)
	{
		if (castContext == null) return false;
		Session castSession = castContext.getSessionManager().getCurrentCastSession();
		return (castSession != null && castSession.isConnected());
	}

	/**
	 * Stops local playback and loads the episode on the connected cast device.
	 * Returns false when no cast session is connected.
	 */
	public static boolean castIfConnected(Context context, @Nullable final CastContext castContext, final long id)
	{
		if (isCastConnected(castContext))
		{
			try
			{
				// Local playback is stopped first through a controller built on the playback
				// service's session token. A failure here is only printed, and casting still goes
				// ahead.
				new MediaControllerCompat(context, PlaybackService.token).getTransportControls().stop();
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}

			new AsyncTask<Long, Void, MediaInfo>()
			{
				@Override
				protected MediaInfo doInBackground(Long... params)
				{
					// This runs off the main thread. Only the first matching row is used, and if
					// there is none the result stays null.
					Cursor episode = context.getContentResolver().query(DB.Episode.CONTENT_URI, null, "_id = ?", new String[] { String.valueOf(id) }, null);
					MediaInfo info = null;

					if (episode.moveToFirst())
					{
						String title = episode.getString(episode.getColumnIndex("ep_title"));
						String artist = episode.getString(episode.getColumnIndex("ch_title"));
						String mimeType = episode.getString(episode.getColumnIndex("ep_type"));
						String url = episode.getString(episode.getColumnIndex("ep_url"));
						// A stored value of 1 marks video and selects the movie metadata type; any
						// other value is sent as a music track.
						boolean isVideo = episode.getShort(episode.getColumnIndex("ep_isvideo")) == 1;
						String imageUrl = episode.getString(episode.getColumnIndex("ch_imageurl"));

						MediaMetadata mediaMetadata = new MediaMetadata(isVideo ? MediaMetadata.MEDIA_TYPE_MOVIE : MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
						mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);
						mediaMetadata.putString(MediaMetadata.KEY_ARTIST, artist);
						if (imageUrl != null) mediaMetadata.addImage(new WebImage(Uri.parse(imageUrl), 500, 500));

						info = new MediaInfo.Builder(url).setContentType(mimeType).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(mediaMetadata).build();
					}

					episode.close();

					return info;
				}

				@Override
				protected void onPostExecute(MediaInfo mediaInfo)
				{
					try
					{
						MediaLoadOptions options = new MediaLoadOptions.Builder().build();
						// The session is looked up again because it may have ended while the query
						// ran. castContext cannot be null here because isCastConnected already
						// passed.
						if (castContext.getSessionManager().getCurrentCastSession() != null) castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().load(mediaInfo, options);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}.execute();

			// True means the load was scheduled, not that it succeeded.
			return true;
		}

		return false;
	}
}
