/*
 * Holds a series' subscription count as a public int, which is zero when unset.
 */
package com.melrolin.models.playerfm;

public class SeriesStats {
	public int numberOfSubscriptions;
}
