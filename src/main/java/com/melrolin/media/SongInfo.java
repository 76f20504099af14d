/*
 * A plain holder for one episode's playback data, whose public fields are set directly with no
 * checks. id is a boxed Long and can be null. toString leaves out several fields, among them
 * description, bitmap and chaptercursor.
 */
package com.melrolin.media;

import android.graphics.Bitmap;

import com.melrolin.utils.ChapterCursor;

/**
 * The episode Playback plays: filled by TrackLoader from the episode row.
 */
public class SongInfo {
    public Long id;
    public int position;
    public int duration;
    public String title;
    public String url;
    public String artist;
    public String description;
    public String filePath;
    public String imageUrl;
    public long pubtime;
    public boolean isStream;
    public Bitmap bitmap;
    public ChapterCursor chaptercursor;

    @Override
    public String toString() {
        return "SongInfo{id=" + id + ", title=" + title + ", position=" + position + ", duration=" + duration
                + ", isStream=" + isStream + ", url=" + url + ", filePath=" + filePath + "}";
    }
}
