/*
 * Sends one authenticated JSON POST per intent on the IntentService worker thread and reports the
 * outcome in a notification keyed by the content URI's hashCode. sendFlattr posts the URI with the
 * stored bearer token and, on success or any 4xx other than 401, marks the episode through
 * markFlattred. onHandleIntent turns the outcome into a success notice, an Authorize action for
 * 401, a Retry action for other I/O failures, or removes the notification for anything else.
 */
package com.melrolin.flattr;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.support.v4.app.NotificationCompat;

import com.melrolin.App;
import com.melrolin.Melrolin;
import com.melrolin.Settings;
import com.melrolin.database.EpisodeContract;
import com.melrolin.database.MaskBuilder;
import com.melrolin.utils.PowerHelper;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FlattrIntentService extends IntentService {
	private NotificationManager notificationManager;

	public FlattrIntentService() {
		super("autoFlattr");
	}

	/**
	 * Reads ep_mask for the episode, sets flag 2 through MaskBuilder and writes it back; if no row
	 * matches, nothing is updated.
	 */
	private final static void markFlattred(Context appContext, long playlistId) {
		Cursor episode = appContext.getContentResolver().query(EpisodeContract.CONTENT_URI, new String[]{"ep_mask"},
				String.format("%s = ?", "_id"), new String[] {String.valueOf(playlistId)}, null);
		if (episode.moveToFirst()) {
			int mask = (int) episode.getLong(episode
					.getColumnIndex("ep_mask"));
			mask = new MaskBuilder(mask).set(2).build();
			ContentValues cv = new ContentValues();
			cv.put("ep_mask", mask);
			appContext.getContentResolver().update(EpisodeContract.CONTENT_URI, cv,
					String.format("%s = ?","_id"), new String[] {String.valueOf(playlistId)});
		}
		episode.close();
	}
	static void sendFlattr(Context context, Uri uri, final long playlistId) throws Exception {
		AndroidHttpClient client = null;
		try {
			PowerHelper.checkNetwork(context);
			JSONObject jsonObj = new JSONObject();
				jsonObj.put("url", uri.toString());
				HttpPost httpPost = new HttpPost("https://api.flattr.com/rest/v2/flattr");
				// The token comes from the "fttkn" setting.
				httpPost.addHeader("Authorization", "Bearer "
						+ Settings.getString(context, "fttkn"));
				httpPost.addHeader("Content-Type", "application/json");
				httpPost.setEntity(new StringEntity(jsonObj.toString()));
				client = AndroidHttpClient.newInstance(App.userAgent, context);
				HttpResponse response = client.execute(httpPost);
				String content = EntityUtils.toString(response.getEntity()).toString();
				// The body is parsed before the status is checked, so a non-JSON body throws here
				// and lands in the generic handler of onHandleIntent.
				JSONObject obj = new JSONObject(content);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 401)
					throw new AuthenticationException("Not authorized");
				else if (statusCode / 100 == 4){//4xx flattr semantic errors
					markFlattred(context,playlistId);
					throw new Exception(String.valueOf(statusCode));
				}
				else if (statusCode != 200)
					throw new IOException(obj.getString("error_description"));
				markFlattred(context,playlistId);
		} finally {
			if (client != null)
				client.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Uri uri=intent.getData() ;
		long playlistId=intent.getLongExtra("id",-1);
		// Repeat requests for the same URI reuse this id, so their notifications replace one
		// another.
		int id=uri.toString().hashCode();
		// Retry resends this same intent, with its URI and extras, to this service.
		PendingIntent retry = PendingIntent.getService(
				getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent cancel = PendingIntent
				.getActivity(
						getApplicationContext(),
						0,
						new Intent(getApplicationContext(),
								Melrolin.class),
						PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent authorize = PendingIntent
				.getActivity(
						getApplicationContext(),
						0,
						new Intent(getApplicationContext(),
								FlattrActivity.class),
						PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder nb = new NotificationCompat.Builder(this)
				.a(android.R.drawable.stat_sys_upload_done)
				.a("Podcast autoflattered.").b(intent.getStringExtra("title"))
				.b(false).c(true).b(-1).a(cancel);
		NotificationCompat.Builder f = new NotificationCompat.Builder(this)
				.a(android.R.drawable.stat_notify_error)
				.a("Autoflatter failed.").b(intent.getStringExtra("title"))
				.b(false).c(true).b(-1);
		// AuthenticationException and IOException are caught before the generic Exception, so each
		// gets its own notification.
		try {
				sendFlattr(getApplicationContext(), uri,playlistId);
			notificationManager.notify(id, nb.a());
		} catch (AuthenticationException ae) {
			f.b(ae.getMessage())
					.a(authorize)
					.addAction(android.R.drawable.ic_menu_manage, "Authorize",authorize);
			notificationManager.notify(id,f.a());
				ae.printStackTrace();
		} catch (IOException ie) {
			f.b(ie.getMessage())
					.a(cancel)
				.addAction(android.R.drawable.ic_menu_upload, "Retry", retry);
			notificationManager.notify(id, f.a());
			ie.printStackTrace();
		} catch (Exception e) {
			notificationManager.cancel(id);
			e.printStackTrace();

		}
	}
}
