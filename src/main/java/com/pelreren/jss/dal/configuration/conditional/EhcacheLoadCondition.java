package com.pelreren.jss.dal.configuration.conditional;

import com.pelreren.jss.dal.cache.CacheConstants;

/**
 * Matches when dal/cache.properties selects the local (Ehcache) cache type; the Spring
 * configuration defines the local cache manager under this condition.
 */
public class EhcacheLoadCondition extends CacheLoadCondition
{
    @Override
    protected String getCacheType()
    {
        // Only this type name sets the condition apart; CacheLoadCondition does the matching.
        return CacheConstants.EHCACHE_CACHE_TYPE;
    }
}
