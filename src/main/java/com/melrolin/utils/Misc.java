/*
 * Static helpers with no shared state apart from preferences. makeFileName builds download file
 * names, and mapFiletoID reads them back by looking the hash up in the episode table. The network
 * checks build on one another: isNetworkingAllowed wraps isNetworkingAllowedOrThrow, which starts
 * with hasNetworkOrThrow. Feed credentials live in a private preferences file of their own.
 */
package com.melrolin.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;

import com.melrolin.App;
import com.melrolin.BuildConfig;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.settings.PrefUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Small helpers shared by many screens and workers: download file names, network rules, formats,
 * bitmaps and the per-feed credentials.
 */
public class Misc {

	/**
	 * Names the preferences file for feed credentials. The user is stored under the feed link and
	 * the password under the link plus "#p".
	 */
	private static final String CREDENTIALS_PREFS = "credentials";

	/**
	 * @return whether a file can be created (and removed again) in dir
	 */
	public static boolean canWrite(File dir) {
		// Creating a real file tests what the process can actually do in the folder, not only its
		// permission bits.
		if (dir == null || !dir.isDirectory())
			return false;
		try {
			File probe = File.createTempFile("probe", ".tmp", dir);
			// A probe file that can't be deleted counts as not writable.
			return probe.delete();
		} catch (IOException | SecurityException e) {
			return false;
		}
	}

	/**
	 * The name of a download: the episode hash plus the extension of the URL's path, if any.
	 * {@link #mapFiletoID} reads the hash back from it.
	 */
	public static String makeFileName(String url, String hash) {
		// Example: a URL whose path ends in "/Show.MP3" with the query "?x=1", and hash "abc". The
		// last segment is "Show.MP3", so the name becomes "abc.mp3". A null URL, or a missing or
		// rejected extension, gives just the hash.
		String ext = "";
		if (url != null) {
			String path = url;
			try {
				// The parsed path leaves out query and fragment. If the text is not a valid URL,
				// the whole string is searched instead.
				String p = new URL(url).getPath();
				if (p != null)
					path = p;
			} catch (Exception ignored) {
			}
			int slash = path.lastIndexOf('/');
			String last = path.substring(slash + 1);
			int dot = last.lastIndexOf('.');
			if (dot >= 0) {
				String e = last.substring(dot + 1).toLowerCase(Locale.ROOT);
				// Accepts one to five lowercase letters or digits. "file.tar.gz" keeps ".gz", but
				// a six-character ending is dropped.
				if (e.matches("[a-z0-9]{1,5}"))
					ext = "." + e;
			}
		}
		return hash + ext;
	}

	/**
	 * @return the _id of the episode whose download has this file name, or -1 if there is none
	 */
	public static long mapFiletoID(Context context, String fileName) {
		if (fileName == null)
			return -1;
		int dot = fileName.indexOf('.');
		// The hash ends at the first dot, which matches makeFileName putting the only extension
		// after it.
		String hash = dot >= 0 ? fileName.substring(0, dot) : fileName;
		if (hash.isEmpty())
			return -1;
		Cursor c = context.getContentResolver().query(DB.Episode.CONTENT_URI, new String[]{"_id", "ep_url", "ep_hash"},
				"ep_hash = ?", new String[]{hash}, null);
		long id = -1;
		if (c != null) {
			// Only the first matching row is used. The name must equal what makeFileName builds
			// from that row's current URL, so a URL that now yields another extension gives -1.
			if (c.moveToFirst() && fileName.equals(makeFileName(c.getString(c.getColumnIndex("ep_url")), hash)))
				id = c.getLong(c.getColumnIndex("_id"));
			c.close();
		}
		return id;
	}

	/**
	 * The place for an exported download: public Podcasts folder / channel title / date and the
	 * URL's file name. The folders are created.
	 */
	public static File makeFileForExport(String epUrl, String channelTitle, long pubtime) throws IOException {
		// Characters that common file systems forbid in names become "_". A null or blank title
		// falls back to "Podcast".
		String channel = channelTitle == null ? "" : channelTitle.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
		if (channel.isEmpty())
			channel = "Podcast";
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), channel);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create " + dir);
		String name = epUrl == null ? "" : epUrl;
		// A null or invalid URL leaves the raw text, or "", in name.
		try {
			name = new URL(epUrl).getPath();
		} catch (Exception ignored) {
		}
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[\\\\/:*?\"<>|]", "_");
		// The date uses the default time zone and fixed digits whatever the user's locale.
		String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(pubtime));
		// Afterwards only the folders exist; the file itself is not created here.
		return new File(dir, date + " " + (name.isEmpty() ? "episode" : name));
	}

	/**
	 * Writes the exception with Java serialization, then encodes it as Base64 without line breaks.
	 * Returns null for null input or when writing fails, for example on a field that isn't
	 * serializable.
	 */
	public static String serializeToBase64(Exception e) {
		if (e == null)
			return null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(e);
			out.close();
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (IOException ex) {
			return null;
		}
	}

	/**
	 * Reverses serializeToBase64. Bad Base64, an unknown class or any other failure gives null.
	 */
	public static Object deserializeBase64Object(String s) {
		if (s == null)
			return null;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.DEFAULT)))) {
			return in.readObject();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex digits. "%02x" prints every byte as
	 * two digits, negative ones included. A null s ends in IllegalStateException, as a missing
	 * algorithm would.
	 */
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isOnWifi(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Ethernet counts as Wi-Fi here, so a wired connection passes a Wi-Fi requirement.
		return info != null && info.isConnected()
				&& (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
	}

	/**
	 * The message is the localized reason, ready to show to the user.
	 */
	public static void hasNetworkOrThrow(Context context) throws IOException {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected())
			throw new IOException(context.getString(R.string.core_reason_no_network));
	}

	/**
	 * Throws with the reason as message when the settings don't allow networking now: no network,
	 * Wi-Fi required and not on Wi-Fi, or (for automatic actions) power required and not charging,
	 * or battery required and the battery low.
	 */
	public static void isNetworkingAllowedOrThrow(Context context, boolean automatic) throws IOException {
		// The checks run in a fixed order, and the first failure sets the message: network, then
		// Wi-Fi, then power, then battery.
		hasNetworkOrThrow(context);
		// The "always" setting covers manual actions too. The automatic-only setting is ignored
		// when automatic is false.
		boolean wifiRequired = PrefUtils.getRequireWifiAlways(context) || (automatic && PrefUtils.getRequireWifiAuto(context));
		if (wifiRequired && !isOnWifi(context))
			throw new IOException(context.getString(R.string.core_reason_wifi_required));
		if (automatic) {
			// With a null receiver this only reads the last sticky battery broadcast and registers
			// nothing. If the result is null, both battery rules are skipped.
			Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (battery != null) {
				int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				if (PrefUtils.getRequirePowerAuto(context) && plugged == 0)
					throw new IOException(context.getString(R.string.core_reason_power_required));
				int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// The percentage uses integer division: level 15 of scale 100 gives 15, which is
				// compared with App.LOW_BATTERY_THRESHOLD. The rule applies only while unplugged,
				// and missing extras (-1) skip it.
				if (PrefUtils.getRequireBatteryAuto(context) && plugged == 0 && level >= 0 && scale > 0
						&& level * 100 / scale < App.LOW_BATTERY_THRESHOLD)
					throw new IOException(context.getString(R.string.core_reason_battery_low));
			}
		}
	}

	/**
	 * Runs the same checks as isNetworkingAllowedOrThrow and drops the reason.
	 */
	public static boolean isNetworkingAllowed(Context context, boolean automatic) {
		try {
			isNetworkingAllowedOrThrow(context, automatic);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Scans the map in its iteration order and returns the first key whose value equals value;
	 * null matches null. null is also returned when no entry matches.
	 */
	public static <K, V> K getKeyByValue(Map<K, V> map, V value) {
		for (Map.Entry<K, V> entry : map.entrySet()) {
			if (value == null ? entry.getValue() == null : value.equals(entry.getValue()))
				return entry.getKey();
		}
		return null;
	}

	/**
	 * Parses a URL that may hold characters a URI forbids (spaces, non-ASCII) and escapes them.
	 */
	public static URI stringURLtoURI(String s) throws Exception {
		// The multi-argument URI constructor quotes characters that are illegal in a URI, so a
		// space in the path becomes "%20". A URL with no port passes -1, which the constructor
		// treats as undefined.
		URL url = new URL(s);
		return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
	}

	/**
	 * @return "h:mm:ss", or "m:ss" under an hour
	 */
	public static String formatDuration(long ms) {
		// 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05". Negative input shows "0:00".
		long seconds = Math.max(0, ms) / 1000;
		long h = seconds / 3600, m = (seconds / 60) % 60, s = seconds % 60;
		return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s) : String.format(Locale.ROOT, "%d:%02d", m, s);
	}

	/**
	 * Appends "[h:]mm:ss" to sb.
	 */
	public static StringBuilder formatMediaTime(StringBuilder sb, int ms) {
		// Unlike formatDuration, minutes always get two digits: 65,000 ms appends "01:05" and
		// 3,725,000 ms appends "1:02:05".
		int seconds = Math.max(0, ms) / 1000;
		int h = seconds / 3600, m = (seconds / 60) % 60, s = seconds % 60;
		if (h > 0)
			sb.append(h).append(':');
		if (m < 10)
			sb.append('0');
		sb.append(m).append(':');
		if (s < 10)
			sb.append('0');
		sb.append(s);
		return sb;
	}

	/**
	 * Decodes an image file scaled down by a power of two while both sides stay at least reqPx.
	 *
	 * @return null if the file is missing or can't be decoded
	 */
	public static Bitmap decodeInSampleSize(String path, int reqPx) {
		if (path == null || !new File(path).isFile())
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This pass reads only the size. If it fails, outWidth and outHeight are -1, sample stays
		// 1 and the second decode returns null.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The sample doubles only while the next halving keeps both sides at least reqPx. For 4000
		// x 3000 with reqPx 500 it stops at 4, about 1000 x 750, because 8 would leave a height of
		// 375.
		while (options.outWidth / (sample * 2) >= reqPx && options.outHeight / (sample * 2) >= reqPx)
			sample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * @return the blend of the two colours: from at ratio 0, to at ratio 1 (ratio is clamped)
	 */
	public static int fadeColor(int from, int to, float ratio) {
		float r = Math.max(0f, Math.min(1f, ratio));
		// Each channel moves in a straight line and is rounded. Halfway between opaque black and
		// opaque white, each colour channel is 128.
		return Color.argb(
				Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * r),
				Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * r),
				Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * r),
				Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * r));
	}

	public static String getVersionNameForUser() {
		return BuildConfig.VERSION_NAME;
	}

	/**
	 * @return the asset read as HTML; empty if it can't be read
	 */
	@SuppressWarnings("deprecation")
	public static Spanned fileToSpanned(String assetName, AssetManager assets) {
		String text = "";
		try (InputStream in = assets.open(assetName)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			streams.StreamUtils.copy(in, out);
			text = out.toString("UTF-8");
		} catch (Exception e) {
			// The failure is only logged; the empty text then yields an empty Spanned.
			e.printStackTrace();
		}
		return Html.fromHtml(text);
	}

	public static boolean isPackageInstalled(String pkg, Context context) {
		try {
			// The package manager's NameNotFoundException serves as the "not installed" answer.
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static SharedPreferences credentials(Context context) {
		return context.getSharedPreferences(CREDENTIALS_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Stores user and password for a feed; an empty user removes them.
	 */
	public static void savePodcastCredentials(Context context, String feedLink, String user, String pass) {
		// A null or empty user removes both keys, and a null password is stored as "". apply
		// writes to disk later.
		if (user == null || user.isEmpty())
			credentials(context).edit().remove(feedLink).remove(feedLink + "#p").apply();
		else
			credentials(context).edit().putString(feedLink, user).putString(feedLink + "#p", pass == null ? "" : pass).apply();
	}

	/**
	 * @return {user, password} for the feed, or null when none are stored
	 */
	public static String[] loadPodcastCredentials(Context context, String feedLink) {
		// Whether a user is stored decides the result. A missing password key reads as "".
		String user = credentials(context).getString(feedLink, null);
		if (user == null)
			return null;
		return new String[]{user, credentials(context).getString(feedLink + "#p", "")};
	}
}
