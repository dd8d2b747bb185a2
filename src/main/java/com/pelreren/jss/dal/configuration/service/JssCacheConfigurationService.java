package com.pelreren.jss.dal.configuration.service;

import static com.pelreren.jss.dal.cache.CacheConstants.CACHE_PROPERTY_FILE_LOCATION;
import static com.pelreren.jss.dal.cache.CacheConstants.CACHE_TYPE_PROPERTY_NAME;
import static com.pelreren.jss.dal.cache.CacheConstants.DBAPPLIED_CACHE_TYPE_PROPERTY_NAME;
import static com.pelreren.jss.dal.cache.CacheConstants.DBAPPLIED_PROPERTY_KEY_PREFIX;
import static com.pelreren.jss.dal.cache.CacheConstants.EHCACHE_CACHE_TYPE;
import static com.pelreren.jss.dal.cache.CacheConstants.EHCACHE_PROPERTY_FILE_LOCATION;
import static com.pelreren.jss.dal.cache.CacheConstants.MEMCACHED_CACHE_TYPE;
import static com.pelreren.jss.dal.cache.CacheConstants.MEMCACHED_PROPERTY_FILE_LOCATION;

import com.pelreren.jss.dal.configuration.util.CachePropertiesFileAccessor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Answers which cache type dal/cache.properties selects and which properties each type's file
 * holds. The files are read on every call, since they are rewritten while the server runs.
 */
@Service
public class JssCacheConfigurationService
{
    /**
     * One shared accessor instance, obtained once per service.
     */
    private final CachePropertiesFileAccessor cachePropertiesFileAccessor = CachePropertiesFileAccessor.getInstance();

    public boolean isEhcache()
    {
        // Case is ignored, so "EHCACHE" and "ehcache" both select the local cache.
        return StringUtils.equalsIgnoreCase(getCacheType(), EHCACHE_CACHE_TYPE);
    }

    public boolean isMemcached()
    {
        return StringUtils.equalsIgnoreCase(getCacheType(), MEMCACHED_CACHE_TYPE);
    }

    public Set<String> getAllEhcachePropertyNames()
    {
        return getPropertyNames(EHCACHE_PROPERTY_FILE_LOCATION);
    }

    public Set<String> getAllMemcachedPropertyNames()
    {
        return getPropertyNames(MEMCACHED_PROPERTY_FILE_LOCATION);
    }

    /**
     * The cache type, read from "cache.type" or, once that key has been marked as saved to the
     * database, from "DBAPPLIED_cache.type"; surrounding whitespace is removed.
     */
    private String getCacheType()
    {
        PropertiesConfiguration properties = cachePropertiesFileAccessor.getProperties(CACHE_PROPERTY_FILE_LOCATION);
        String cacheType = cachePropertiesFileAccessor.getConfigurationValue(properties, CACHE_TYPE_PROPERTY_NAME);
        // The DBAPPLIED_ key is read only when getConfigurationValue returns null for the plain
        // key, so a plain key that is present always wins.
        if (cacheType == null)
        {
            cacheType = cachePropertiesFileAccessor.getConfigurationValue(properties, DBAPPLIED_CACHE_TYPE_PROPERTY_NAME);
        }
        // Null becomes an empty string, so with neither key present isEhcache and isMemcached both
        // return false.
        return StringUtils.stripToEmpty(cacheType);
    }

    /**
     * The keys of a property file, each without its DBAPPLIED_ prefix.
     */
    private Set<String> getPropertyNames(String propertyFileLocation)
    {
        // A set, so a key and its DBAPPLIED_ form collapse to one name: "cache.type" and
        // "DBAPPLIED_cache.type" both give "cache.type". Order is not kept.
        Set<String> names = new HashSet<>();
        Iterator<String> keys = cachePropertiesFileAccessor.getProperties(propertyFileLocation).getKeys();
        while (keys.hasNext())
        {
            // Only a leading prefix is removed; the same text later in a key stays.
            names.add(StringUtils.removeStart(keys.next(), DBAPPLIED_PROPERTY_KEY_PREFIX));
        }
        return names;
    }
}
