/*
 * Wraps one Tag behind a getter and setter; it is null until set.
 */
package com.melrolin.models.playerfm;

public class Tagging {
	private Tag tag;

	public Tag getTag() {
		return tag;
	}

	public void setTag(Tag tag) {
		this.tag = tag;
	}
}
