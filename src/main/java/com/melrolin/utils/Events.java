/*
 * Event types passed between parts of the app and told apart by class. The empty classes signal a
 * change by their type alone. The others carry one value naming what changed: an episode, download
 * or song id, or a series feed URL. Their fields are public and mutable and are set once by the
 * constructor.
 */
package com.melrolin.utils;

public class Events
{
	public static class OnboardingPageSelectedSeriesSuggestions {}
	public static class BlacklistedContentUpdated {}
	public static class TimeFormatSettingChanged {}
	public static class ReloadSettings {}

	public static class EpisodeAddedToStreamPlaylist
	{
		public long episodeId;

		public EpisodeAddedToStreamPlaylist(long episodeId)
		{
			this.episodeId = episodeId;
		}
	}

	public static class DownloadCompleted
	{
		public long downloadId;

		public DownloadCompleted(long downloadId)
		{
			this.downloadId = downloadId;
		}
	}

	public static class SubscribedToSeries
	{
		public String feedUrl;

		public SubscribedToSeries(String feedUrl)
		{
			this.feedUrl = feedUrl;
		}
	}

	public static class PlaybackStarted
	{
		public long songId;

		public PlaybackStarted(long songId)
		{
			this.songId = songId;
		}
	}

	public static class SettingReverseDownloadSortingChanged {}
	public static class NetworkStateChangedDelayed {}
	public static class NetworkStateChanged {}
	public static class PlaylistsAndTabsSettingChanged {}
}
