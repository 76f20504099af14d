/*
 * Holds one tag's title as a public field, which is null until set.
 */
package com.melrolin.models.playerfm;

public class Tag {
	public String title;
}
