package com.melrolin.campaigns.storage;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.melrolin.campaigns.models.Campaign;
import com.melrolin.repository.PlayerFmApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the campaigns last loaded from the directory for this process.
 */
public class CampaignsLoader {

	private static CampaignsLoader sInstance;

	private volatile List<Campaign> mCampaigns;

	public static synchronized CampaignsLoader getInstance() {
		if (sInstance == null) {
			sInstance = new CampaignsLoader();
		}
		return sInstance;
	}

	/**
	 * Null until a load has succeeded.
	 */
	@Nullable
	public List<Campaign> getCampaigns() {
		return mCampaigns;
	}

	@Nullable
	public List<Campaign> getCampaignsForRank(int rank) {
		List<Campaign> campaigns = mCampaigns;
		if (campaigns == null) {
			return null;
		}
		List<Campaign> result = new ArrayList<>();
		for (Campaign campaign : campaigns) {
			if (campaign.rank == rank && campaign.product != null) {
				result.add(campaign);
			}
		}
		return result;
	}

	/**
	 * Requests the directory; a failed request keeps the campaigns loaded before.
	 */
	@WorkerThread
	public void loadCampaigns(Context context) {
		List<Campaign> campaigns = new PlayerFmApi(context).getCampaigns();
		if (campaigns != null) {
			mCampaigns = campaigns;
		}
	}
}
