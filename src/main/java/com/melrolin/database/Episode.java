/*
 * Models one parsed feed item: text and time metadata, a set of media enclosures and an ordered
 * set of chapters. Enclosure turns null url, size and type into empty strings and lowercases the
 * type. When the type mentions neither audio nor video, it tries to work out the type from the
 * URL's file extension, checked with the query removed. Enclosures are equal when their URLs are
 * equal, and isPodcast reports whether any enclosure was added.
 */
package com.melrolin.database;

import android.text.TextUtils;

import com.melrolin.utils.Misc;

import files.FileTypes;

import java.net.URI;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

public class Episode {
	public String title;
	public String description;
	public String hash;
	public String weblink;
	/**
	 * Defaults to an empty string rather than null, so callers can use it without a null check.
	 */
	public String guid = "";
	public long pubtime;
	public long duration;
	public long parent;
	public String parent_feedlink;

	public static class Enclosure {

		public final String url;
		public final String type;

		public final boolean isAudio;
		public final boolean isVideo;

		public final String size;

		public Enclosure(final String url, final String size, final String type) {

			String safeUrl, safeSize, safeType;

			safeUrl = url == null ? "" : url;
			safeSize = size == null ? "" : size;
			// Lowercasing makes the contains checks below case-insensitive, e.g. "Audio/MPEG"
			// becomes "audio/mpeg".
			safeType = type == null ? "" : type.toLowerCase();

			// fix invalid types
			if (TextUtils.isEmpty(safeType) || !(safeType.contains("audio") || safeType.contains("video"))) {
				URI uri;
				// url without query, used only for the extension check
				String strippedUrl;
				try {
					uri = Misc.stringURLtoURI(safeUrl);
					uri = new URI(uri.getScheme(), uri.getHost(), uri.getPath(), null);
					strippedUrl = uri.toString();
				} catch (Exception e) {
					strippedUrl = safeUrl;
				}

				if (hasAudioExtension(strippedUrl)) {
					safeType = "audio/*";
				} else if (hasVideoExtension(strippedUrl)) {
					safeType = "video/*";
				}
			}

			// isAudio below requires !isVideo, so the two flags are never both true and video
			// wins.
			isVideo = safeType.contains("video");
			isAudio = !isVideo
					&& (safeType.contains("audio")
					|| safeType.contains("")
					|| safeType.contains("ogg")
					|| safeType.contains("")
					|| safeType.contains("mpeg")
					|| safeType.contains("")
					|| safeType.contains("wav"));

			this.url = safeUrl;
			this.size = safeSize;
			this.type = safeType;
		}

		private boolean hasAudioExtension(String url) {
			final String lowercaseUrl = url.toLowerCase();
			return FileTypes.hasExtension(lowercaseUrl, new String[]{});
		}

		private boolean hasVideoExtension(String url) {
			final String lowercaseUrl = url.toLowerCase();
			return FileTypes.hasExtension(lowercaseUrl, new String[]{});
		}

		@Override
		public boolean equals(Object o) {
			if (o == null) return false;
			if (o == this) return true;
			if (o instanceof Enclosure) {
				// Only the URL matters here, and hashCode uses the URL too, so size and type
				// differences are ignored.
				return ((Enclosure) o).url.equals(this.url);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return url.hashCode();
		}
	}

	/**
	 * Adds no behaviour; only its class identity separates it from a plain Enclosure.
	 */
	public static class AtomEnclosure extends Enclosure {
		public AtomEnclosure(String url, String size, String type) {
			super(url, size, type);
		}
	}

	/**
	 * Its class identity is what the enclosures comparator checks to order entries.
	 */
	public static class MediaContent extends Enclosure {
		public MediaContent(String url, String size, String type) {
			super(url, size, type);
		}
	}

	/**
	 * When a MediaContent is added to a set holding a plain Enclosure, compare(media, plain)
	 * returns 1, and when the plain one is added to a set holding the media entry, compare(plain,
	 * media) returns -1, so MediaContent entries end up after the plain ones.
	 */
	public Set<Enclosure> enclosures = new TreeSet<>(new Comparator() {

		@Override
		public int compare(Object lhs, Object rhs) {
			if (rhs instanceof MediaContent) {
				return -1;
			}

			if (lhs instanceof Enclosure) {
				return 1;
			}
			return 0;
		}
	});

    /**
     * LinkedHashSet keeps chapters in the order they were added.
     */
    public Set<PodloveSimpleChapters> chapters = new LinkedHashSet<>();
    public String flattr = "";

	public Episode() {

	}

	public boolean isPodcast() {
		return enclosures.size() > 0;
	}

	@Override
	public String toString() {
		return "\n" + "title: " + title
				+ "\n" + "parent: " + parent
				+ "\n" + "hash: " + hash
				+ "\n" + "podcasts: " + enclosures.size();
	}
}
