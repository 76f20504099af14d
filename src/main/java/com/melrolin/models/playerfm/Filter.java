/*
 * Holds one public field, a short title, and has no behavior.
 */
package com.melrolin.models.playerfm;

public class Filter {
	public String shortTitle;
}
