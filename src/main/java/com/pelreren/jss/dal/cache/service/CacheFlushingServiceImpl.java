/*
 * Spring service that clears every cache the optional cache manager knows about, or only logs at
 * debug level when no manager was injected.
 */
package com.pelreren.jss.dal.cache.service;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

@Service
public class CacheFlushingServiceImpl implements CacheFlushingService
{

	private static final Logger logger = Logger.getLogger(CacheFlushingServiceImpl.class);

	/**
	 * This injection is optional, so the field stays null when no CacheManager bean exists, and
	 * flushAllCache checks for that.
	 */
	@Autowired(required = false)
	private CacheManager cacheManager;

	@Override
	public void flushAllCache()
	{
		if (cacheManager != null) {
			final Collection<String> cacheNames = cacheManager.getCacheNames();
			for (String cacheName : cacheNames) {
				cacheManager.getCache(cacheName).clear();
			}
			logger.debug("Cache flushed.");
		}
		else {
			logger.debug("Unable to flush cache as no cache manager is defined.");
		}
	}
}
