package com.pelreren.jss.dal.configuration;

import com.pelreren.jss.dal.cache.CacheConstants;
import com.pelreren.jss.dal.configuration.conditional.EhcacheLoadCondition;

import org.springframework.cache.CacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * The local cache type: one in-memory cache region, JSSCache, that the repositories cache in.
 * Loaded only when dal/cache.properties selects it.
 */
@Configuration
@Conditional(EhcacheLoadCondition.class)
public class EhcacheConfiguration
{
    @Bean
    public CacheManager cacheManager()
    {
        // Given fixed names, this manager is static: only JSSCache exists, asking for another name
        // returns null, and entries never expire.
        return new ConcurrentMapCacheManager(CacheConstants.DEFAULT_CACHE_REGION);
    }
}
