package com.melrolin.campaigns.models;

import com.melrolin.models.playerfm.TypeableResource;

/**
 * A sponsored placement sent by the directory ("type": "campaign"): it promotes one product, a
 * series or an episode, at a rank (1 = top slots), drawn with the given weight.
 */
public class Campaign extends TypeableResource {

	public String id;

	public String name;

	/** A models.playerfm.Series or models.playerfm.Episode. */
	public TypeableResource product;

	public int rank;

	public int weight;
}
