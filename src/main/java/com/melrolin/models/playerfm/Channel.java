/*
 * Data model for a channel resource, with its id, slug, title, optional series list and filter.
 */
package com.melrolin.models.playerfm;

import android.text.TextUtils;

import java.util.ArrayList;

public class Channel extends TypeableResource {
	public ArrayList<Series> series;

	public Filter filter;

	public String shortTitle;

	public String id;

	public String slug;
	public String title;

	/**
	 * @return the filter's short title if it is set, otherwise null
	 */
	public String shortTitleExact() {
		// Both a missing filter and an empty short title give null, so callers only test for null.
		return (filter != null && !TextUtils.isEmpty(filter.shortTitle)) ? filter.shortTitle : null;
	}

	public Channel(){
	}

	public Channel(String id, String slug, String title) {
		this.id = id;
		this.slug = slug;
		this.title = title;
	}
}
