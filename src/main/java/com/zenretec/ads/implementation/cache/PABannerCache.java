/*
 * Holds fetched ad responses in a first-in, first-out list. Callers check canAddBanner before
 * addNewBannerToCache, read the oldest entry with getAdFromCache and drop it with rollOverCache.
 * Each add and each removal pushes a size text to the shared statistics manager.
 */
package com.zenretec.ads.implementation.cache;

import android.graphics.Color;

import com.zenretec.ads.implementation.network.PAAdJsonResponse;
import com.zenretec.ads.statistics.PAAdStatisticsManager;

import java.util.ArrayList;

public class PABannerCache {

	private int bannerCapacity;
	private ArrayList<PAAdJsonResponse> bannerCache;
	private PAAdStatisticsManager pAAdStatisticsManager;

	public PABannerCache(int capacity) {
		// One slot more than the requested capacity
		bannerCapacity = capacity + 1;
		bannerCache = new ArrayList<PAAdJsonResponse>(bannerCapacity);
		pAAdStatisticsManager = PAAdStatisticsManager.getSingletonStatisticsManager();
	}

	public void addNewBannerToCache(PAAdJsonResponse adResponse) {
		bannerCache.add(adResponse);
		pAAdStatisticsManager.setTextInCacheSize("Cache size: " + getSize(), Color.WHITE);
	}

	public PAAdJsonResponse getAdFromCache() {
		PAAdJsonResponse jsonResponse = null;
		if (hasBanner()) {
			// Reads the entry without removing it, so repeated calls return the same response
			// until rollOverCache runs.
			jsonResponse = bannerCache.get(0);
		}
		return jsonResponse;
	}

	public void rollOverCache() {
		if (hasBanner()) {
			bannerCache.remove(0);
			pAAdStatisticsManager.setTextInCacheSize("Cache size: " + getSize(), Color.WHITE);
		}
	}

	public boolean canAddBanner() {
		boolean canAdd = false;
		if (bannerCache != null) {
			// With capacity 3, bannerCapacity is 4, so adds are allowed until four entries are
			// held.
			canAdd = bannerCache.size() < bannerCapacity;
		}
		return canAdd;
	}

	private int getSize() {
		int count = 0;

		if (bannerCache != null && bannerCache.size() > 0) {
			// Reports one less than the entries held: four entries show as "Cache size: 3", and a
			// single entry shows as 0.
			count = bannerCache.size() - 1;
		}

		return count;

	}

	public boolean hasBanner() {
		boolean hasBanner = false;

		if (bannerCache != null) {
			hasBanner = bannerCache.size() > 0;
		}

		return hasBanner;
	}

}
