/*
 * A typed directory resource that also carries the series it belongs to.
 */
package com.melrolin.models.playerfm;

public class Episode extends TypeableResource {
	public Series series;
}
