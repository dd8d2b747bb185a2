/*
 * Holds shared cache settings: the classpath locations of the cache property files, the cache type
 * key and its database-applied form, the names of the supported cache types, the default region
 * name, and message parts for reporting unreachable Memcached endpoints.
 */
package com.pelreren.jss.dal.cache;

public final class CacheConstants {

    public static final String CACHE_PROPERTY_FILE_LOCATION = "dal/cache.properties";
    public static final String MEMCACHED_PROPERTY_FILE_LOCATION = "dal/memcached.properties";
    public static final String EHCACHE_PROPERTY_FILE_LOCATION = "dal/ehcache.properties";


    public static final String DBAPPLIED_PROPERTY_KEY_PREFIX = "DBAPPLIED_";
    public static final String CACHE_TYPE_PROPERTY_NAME = "cache.type";
    /**
     * Resolves to "DBAPPLIED_cache.type", the name the cache type key takes once it has been
     * marked as saved to the database.
     */
    public static final String DBAPPLIED_CACHE_TYPE_PROPERTY_NAME = DBAPPLIED_PROPERTY_KEY_PREFIX
		    + CACHE_TYPE_PROPERTY_NAME;

    public static final String EHCACHE_CACHE_TYPE = "Ehcache";
    public static final String MEMCACHED_CACHE_TYPE = "Memcached";

    public static final String DEFAULT_CACHE_REGION = "JSSCache";

    public static final String MEMCACHED_ENDPOINT_FAILURE_SUBJECT = "Memcached Endpoint(s) Were Unreachable";
    public static final String MEMCACHED_ENDPOINT_FAILURE_HEADER_MESSAGE = "Memcached Endpoint(s): \n\n";
    /**
     * Format template that takes the endpoint and the failure cause; each %n inserts the platform
     * line separator.
     */
    public static final String MEMCACHED_ENDPOINT_FAILURE_BODY_MESSAGE = "Endpoint: %s %n%nFailed to connect due to: %s %n%n";
    public static final String MEMCACHED_ENDPOINT_FAILURE_FOOTER_MESSAGE = "Please review the PelreRenServer.log to see a full stacktrace for the endpoint(s).";


    private CacheConstants() {
        // Not intended for instantiation;
    }

}
