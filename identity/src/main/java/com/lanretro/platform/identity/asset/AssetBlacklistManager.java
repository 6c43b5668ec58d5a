package com.lanretro.platform.identity.asset;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.lanretro.platform.identity.config.AppProperties;

import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Asset blacklist manager
 *
 */
@Component
public class AssetBlacklistManager
{
	/**
	 * Hit counts per asset id. Size and expiry follow the configured cache spec, so entries may be
	 * evicted before reaching the threshold.
	 */
	private final Cache<String, Integer> assetBlacklist;

	private final AppProperties appProperties;

	/**
	 * Constructor
	 *
	 * @param appProperties
	 */
	@Autowired
	public AssetBlacklistManager(final AppProperties appProperties)
	{
		this.assetBlacklist = CacheBuilder.from(appProperties.getBlacklistCacheConfig()).build();
		this.appProperties = appProperties;
	}

	/**
	 * Increments the hit count of the asset when the blacklist is enabled
	 *
	 * @param assetId
	 */
	public synchronized void put(final String assetId)
	{
		// Nothing is counted while the blacklist is disabled.
		if (!appProperties.isBlacklistEnabled())
		{
			return;
		}

		try
		{
			// A missing entry starts at 0, so the first put stores 1. The method lock keeps
			// concurrent read-then-write increments from losing a hit.
			assetBlacklist.put(assetId, assetBlacklist.get(assetId, () -> 0) + 1);
		}
		catch (ExecutionException ignored)
		{
		}
	}

	/**
	 * Returns true when the blacklist is enabled and the asset has been put at least 3 times
	 *
	 * @param assetId
	 */
	public boolean get(final String assetId)
	{
		if (!appProperties.isBlacklistEnabled())
		{
			return false;
		}

		final Integer response = assetBlacklist.getIfPresent(assetId);
		// An asset is reported only once its count reaches 3.
		return response != null && response >= 3;
	}
}
