/*
 * Data model for a series resource, with public fields filled directly and private ones behind
 * getters and setters. Taggings can arrive either as taggings or as plain tags, and getTaggings
 * merges the two forms into one list that is never null. Equality is based on the id.
 */
package com.melrolin.models.playerfm;

import android.text.TextUtils;

import com.melrolin.campaigns.models.Campaign;

import java.util.ArrayList;

public class Series extends TypeableResource {

	public Campaign campaign;

	private String countryCode;

	public String currentURL;

	public String description;

    public ArrayList<Tag> tags;

  public ArrayList<Tagging> taggings;
  public String id;

	public String imageURL;

	public boolean isSubscribed;

	private String languageName;

	private boolean local;

	private String reason;

	private float score;

	private float scoreTmp;

	public SeriesStats stats;

	public String title;

	public String getCountryCode() {
		return countryCode;
	}

	/**
	 *
	 * @return if already multiple taggings they are returned, otherwise converted tags
	 */
	public ArrayList<Tagging> getTaggings() {
		// Order of preference: a non-empty taggings list, then the tags wrapped as taggings, then
		// the empty taggings list, and finally a fresh empty list.
		if (taggings!=null && !taggings.isEmpty()) return taggings;
		if (tags!=null && !tags.isEmpty()) return tagsToTaggings(tags);
		else if (taggings!=null) return taggings;
		else return new ArrayList<Tagging>();
	}

	/**
	 * Wraps each tag in a new Tagging, keeping the order. Null or empty input gives null rather
	 * than an empty list.
	 */
	public static ArrayList<Tagging> tagsToTaggings(ArrayList<Tag> tags) {
		if (tags!=null && !tags.isEmpty()) {
			ArrayList<Tagging> taggings = new ArrayList<Tagging>(tags.size());
			for (Tag tag : tags) {
				Tagging tagging = new Tagging();
				tagging.setTag(tag);
				taggings.add(tagging);
			}
			return taggings;
		}
		return null;
	}

	public String getLanguageName() {
		return languageName;
	}

	public String getReason() {
		return reason;
	}

	public float getScore() {
		return score;
	}

	public float getScoreTmp() {
		return scoreTmp;
	}

	public boolean isLocal() {
		return local;
	}

	public boolean isSponsoredContent() { return campaign!=null;}

	public int numberOfSubscriptions() {
		// Missing stats count as zero subscriptions.
		return (stats!=null)?(stats.numberOfSubscriptions):(0);
	}

	public void setCountryCode(final String countryCode) {
		this.countryCode = countryCode;
	}

	public void setLanguageName(String languageName) {
		this.languageName = languageName;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public void setScoreTmp(float scoreTmp) {
		this.scoreTmp = scoreTmp;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Two series are equal when both ids are null or empty, or when the ids match as strings.
		// Objects of any other type are never equal.
		return o instanceof Series && (TextUtils.isEmpty(((Series) o).id)?(TextUtils.isEmpty(id)):(((Series) o).id.equals(id)));
	}
}
