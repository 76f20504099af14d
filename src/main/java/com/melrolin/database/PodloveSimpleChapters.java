/*
 * A plain holder for one parsed chapter; its fields stay null or 0 until something fills them.
 */
package com.melrolin.database;

/**
 * One chapter of an episode (Podlove Simple Chapters, psc:chapter): start in ms, title, link and
 * image.
 */
public class PodloveSimpleChapters {
	public String title;
	public long time;
	public String link;
	public String imageurl;
}
