/*
 * Declares an empty final class with no members or behavior.
 */
package com.melrolin.media.playback;

public final class PlaybackPlaceholder {
}
