/*
 * Relays every Media3 playback analytics callback it overrides to one optional AnalyticsListener
 * given at construction, passing the event time and every argument through unchanged. Each
 * override has the same shape, a null-safe call on the delegate, so no method reads or keeps any
 * state of its own and none depends on the order of calls. When no delegate was supplied, every
 * event is accepted and dropped. Callers can register this object with a player in place of the
 * real listener, and the events reach that listener only through this class.
 */
package app.analytics

import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import java.io.IOException

/**
 * AnalyticsListener and several of the parameter types used below are marked UnstableApi in
 * Media3, so the opt-in is needed for these overrides to compile without lint errors.
 */
@OptIn(UnstableApi::class)
class ForwardingAnalyticsListener(private var delegate: AnalyticsListener? = null) : AnalyticsListener {
    /**
     * The safe call skips the delegate when it is null and the method returns Unit, so a missing
     * delegate never causes an exception here.
     */
    override fun onAudioAttributesChanged(eventTime: AnalyticsListener.EventTime, audioAttributes: AudioAttributes) {
        delegate?.onAudioAttributesChanged(eventTime, audioAttributes)
    }

    override fun onAudioDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        delegate?.onAudioDisabled(eventTime, decoderCounters)
    }

    override fun onAudioEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        delegate?.onAudioEnabled(eventTime, decoderCounters)
    }

    override fun onAudioPositionAdvancing(eventTime: AnalyticsListener.EventTime, playoutStartSystemTimeMs: Long) {
        delegate?.onAudioPositionAdvancing(eventTime, playoutStartSystemTimeMs)
    }

    override fun onAudioSessionIdChanged(eventTime: AnalyticsListener.EventTime, audioSessionId: Int) {
        delegate?.onAudioSessionIdChanged(eventTime, audioSessionId)
    }

    /**
     * The byte size and both millisecond values reach the delegate as given, with no unit
     * conversion, so any thresholds on underruns belong in the delegate.
     */
    override fun onAudioUnderrun(eventTime: AnalyticsListener.EventTime, bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long) {
        delegate?.onAudioUnderrun(eventTime, bufferSize, bufferSizeMs, elapsedSinceLastFeedMs)
    }

    /**
     * Nothing is summed or averaged here, so each estimate reaches the delegate exactly as the
     * player reported it.
     */
    override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
        delegate?.onBandwidthEstimate(eventTime, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate)
    }

    override fun onDownstreamFormatChanged(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
        delegate?.onDownstreamFormatChanged(eventTime, mediaLoadData)
    }

    override fun onDrmKeysLoaded(eventTime: AnalyticsListener.EventTime) {
        delegate?.onDrmKeysLoaded(eventTime)
    }

    override fun onDrmKeysRemoved(eventTime: AnalyticsListener.EventTime) {
        delegate?.onDrmKeysRemoved(eventTime)
    }

    override fun onDrmKeysRestored(eventTime: AnalyticsListener.EventTime) {
        delegate?.onDrmKeysRestored(eventTime)
    }

    /**
     * The exception is handed on and never rethrown, so with no delegate a DRM session error
     * leaves no trace through this listener.
     */
    override fun onDrmSessionManagerError(eventTime: AnalyticsListener.EventTime, error: Exception) {
        delegate?.onDrmSessionManagerError(eventTime, error)
    }

    override fun onDrmSessionReleased(eventTime: AnalyticsListener.EventTime) {
        delegate?.onDrmSessionReleased(eventTime)
    }

    /**
     * The dropped-frame count is per report, not a running total, because this class keeps no
     * counter between calls.
     */
    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
        delegate?.onDroppedVideoFrames(eventTime, droppedFrames, elapsedMs)
    }

    override fun onIsLoadingChanged(eventTime: AnalyticsListener.EventTime, isLoading: Boolean) {
        delegate?.onIsLoadingChanged(eventTime, isLoading)
    }

    override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
        delegate?.onIsPlayingChanged(eventTime, isPlaying)
    }

    /**
     * The blank line after the forward has no effect; the method still only relays the load data.
     */
    override fun onLoadCanceled(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        delegate?.onLoadCanceled(eventTime, loadEventInfo, mediaLoadData)

    }

    override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        delegate?.onLoadCompleted(eventTime, loadEventInfo, mediaLoadData)
    }

    /**
     * Both the IOException and the wasCanceled flag are passed through, so the delegate alone
     * decides whether a canceled load counts as a failure.
     */
    override fun onLoadError(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {
        delegate?.onLoadError(eventTime, loadEventInfo, mediaLoadData, error, wasCanceled)
    }

    override fun onLoadStarted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        delegate?.onLoadStarted(eventTime, loadEventInfo, mediaLoadData)
    }

    /**
     * This is forwarded separately from onIsLoadingChanged above, so a delegate that overrides
     * both gets each call the player makes to this object.
     */
    override fun onLoadingChanged(eventTime: AnalyticsListener.EventTime, isLoading: Boolean) {
        delegate?.onLoadingChanged(eventTime, isLoading)
    }

    /**
     * A null media item is passed on as null, so the delegate must allow for a transition with no
     * item.
     */
    override fun onMediaItemTransition(eventTime: AnalyticsListener.EventTime, mediaItem: MediaItem?, reason: Int) {
        delegate?.onMediaItemTransition(eventTime, mediaItem, reason)
    }

    override fun onMetadata(eventTime: AnalyticsListener.EventTime, metadata: Metadata) {
        delegate?.onMetadata(eventTime, metadata)
    }

    override fun onPlayWhenReadyChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, reason: Int) {
        delegate?.onPlayWhenReadyChanged(eventTime, playWhenReady, reason)
    }

    override fun onPlaybackParametersChanged(eventTime: AnalyticsListener.EventTime, playbackParameters: PlaybackParameters) {
        delegate?.onPlaybackParametersChanged(eventTime, playbackParameters)
    }

    /**
     * The state is the raw Int constant from Player, such as STATE_READY, and is not mapped to
     * another type on the way through.
     */
    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
        delegate?.onPlaybackStateChanged(eventTime, state)
    }

    override fun onPlaybackSuppressionReasonChanged(eventTime: AnalyticsListener.EventTime, playbackSuppressionReason: Int) {
        delegate?.onPlaybackSuppressionReasonChanged(eventTime, playbackSuppressionReason)
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
        delegate?.onPlayerError(eventTime, error)
    }

    /**
     * This combined callback carries playWhenReady and the playback state together, in addition to
     * the separate onPlayWhenReadyChanged and onPlaybackStateChanged above.
     */
    override fun onPlayerStateChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, playbackState: Int) {
        delegate?.onPlayerStateChanged(eventTime, playWhenReady, playbackState)
    }

    /**
     * The output is typed Any and is passed without a cast, whatever surface object the player
     * rendered to.
     */
    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
        delegate?.onRenderedFirstFrame(eventTime, output, renderTimeMs)
    }

    override fun onRepeatModeChanged(eventTime: AnalyticsListener.EventTime, repeatMode: Int) {
        delegate?.onRepeatModeChanged(eventTime, repeatMode)
    }

    override fun onSeekStarted(eventTime: AnalyticsListener.EventTime) {
        delegate?.onSeekStarted(eventTime)
    }

    override fun onShuffleModeChanged(eventTime: AnalyticsListener.EventTime, shuffleModeEnabled: Boolean) {
        delegate?.onShuffleModeChanged(eventTime, shuffleModeEnabled)
    }

    override fun onSkipSilenceEnabledChanged(eventTime: AnalyticsListener.EventTime, skipSilenceEnabled: Boolean) {
        delegate?.onSkipSilenceEnabledChanged(eventTime, skipSilenceEnabled)
    }

    override fun onSurfaceSizeChanged(eventTime: AnalyticsListener.EventTime, width: Int, height: Int) {
        delegate?.onSurfaceSizeChanged(eventTime, width, height)
    }

    override fun onTimelineChanged(eventTime: AnalyticsListener.EventTime, reason: Int) {
        delegate?.onTimelineChanged(eventTime, reason)
    }

    override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, tracks: Tracks) {
        delegate?.onTracksChanged(eventTime, tracks)
    }

    override fun onUpstreamDiscarded(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
        delegate?.onUpstreamDiscarded(eventTime, mediaLoadData)
    }

    override fun onVideoDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        delegate?.onVideoDisabled(eventTime, decoderCounters)
    }

    override fun onVideoEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        delegate?.onVideoEnabled(eventTime, decoderCounters)
    }

    /**
     * The offset is in microseconds and summed over frameCount frames, and both values pass
     * unchanged.
     */
    override fun onVideoFrameProcessingOffset(eventTime: AnalyticsListener.EventTime, totalProcessingOffsetUs: Long, frameCount: Int) {
        delegate?.onVideoFrameProcessingOffset(eventTime, totalProcessingOffsetUs, frameCount)
    }

    /**
     * This four-number overload and the VideoSize overload further down are both forwarded, so a
     * delegate sees whichever form the player calls.
     */
    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        delegate?.onVideoSizeChanged(eventTime, width, height, unappliedRotationDegrees, pixelWidthHeightRatio)
    }

    override fun onVolumeChanged(eventTime: AnalyticsListener.EventTime, volume: Float) {
        delegate?.onVolumeChanged(eventTime, volume)
    }

    /**
     * The callbacks from here on are deprecated in AnalyticsListener, and the suppression silences
     * those warnings while still forwarding them, so a delegate that overrides the old signatures
     * keeps receiving them.
     */
    @Suppress("DEPRECATION")
    override fun onAudioDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializationDurationMs: Long) {
        delegate?.onAudioDecoderInitialized(eventTime, decoderName, initializationDurationMs)
    }

    @Suppress("DEPRECATION")
    override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format) {
        delegate?.onAudioInputFormatChanged(eventTime, format)
    }

    @Suppress("DEPRECATION")
    override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime) {
        delegate?.onDrmSessionAcquired(eventTime)
    }

    @Suppress("DEPRECATION")
    override fun onPositionDiscontinuity(eventTime: AnalyticsListener.EventTime, reason: Int) {
        delegate?.onPositionDiscontinuity(eventTime, reason)
    }

    @Suppress("DEPRECATION")
    override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializationDurationMs: Long) {
        delegate?.onVideoDecoderInitialized(eventTime, decoderName, initializationDurationMs)
    }

    @Suppress("DEPRECATION")
    override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format) {
        delegate?.onVideoInputFormatChanged(eventTime, format)
    }

    /**
     * This VideoSize form differs from the earlier overload only in parameter type, and Kotlin
     * resolves each override by its signature, so both can coexist in one class.
     */
    @Suppress("DEPRECATION")
    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
        delegate?.onVideoSizeChanged(eventTime, videoSize)
    }

}
