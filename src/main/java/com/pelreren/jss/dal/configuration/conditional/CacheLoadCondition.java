/*
 * Base Spring condition that decides whether a cache configuration applies. It compares the cache
 * type read from dal/cache.properties with the type each subclass returns from getCacheType. The
 * plain cache.type key is read first and then its DBAPPLIED_ form, so the check still works after
 * the key has been marked as saved to the database. A duplicated key or a missing value makes the
 * condition not match rather than throw.
 */
package com.pelreren.jss.dal.configuration.conditional;

import static com.pelreren.jss.dal.cache.CacheConstants.CACHE_PROPERTY_FILE_LOCATION;
import static com.pelreren.jss.dal.cache.CacheConstants.CACHE_TYPE_PROPERTY_NAME;
import static com.pelreren.jss.dal.cache.CacheConstants.DBAPPLIED_CACHE_TYPE_PROPERTY_NAME;

import com.pelreren.jss.dal.configuration.util.CachePropertiesFileAccessor;
import com.pelreren.jss.dal.exception.CacheConfigurationException;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.core.type.AnnotatedTypeMetadata;

public abstract class CacheLoadCondition implements ConfigurationCondition {

    private static final Logger logger = Logger.getLogger(CacheLoadCondition.class);

    /**
     * This is the shared singleton accessor, so reading here gets the same classpath lookup and
     * duplicate-key check as the helper.
     */
    private CachePropertiesFileAccessor cachePropertiesFileAccessor = CachePropertiesFileAccessor.getInstance();

    @Override
    public ConfigurationPhase getConfigurationPhase() {
      // The condition is evaluated while configuration classes are parsed, so a configuration
      // class that does not match is skipped as a whole.
      return ConfigurationPhase.PARSE_CONFIGURATION;
    }

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // This read sits outside the try, so a missing or unreadable file propagates as
        // CacheConfigurationException instead of returning false.
        PropertiesConfiguration properties = cachePropertiesFileAccessor.getProperties(CACHE_PROPERTY_FILE_LOCATION);

        String cacheType = null;
        try {
            cacheType = cachePropertiesFileAccessor.getConfigurationValue(properties,
                    CACHE_TYPE_PROPERTY_NAME);

            // Only reached when the plain key is absent, because a file that holds both forms has
            // already failed the duplicate check in the first call.
            if (cacheType == null) {
                cacheType = cachePropertiesFileAccessor.getConfigurationValue(properties,
                        DBAPPLIED_CACHE_TYPE_PROPERTY_NAME);
            }
        } catch (CacheConfigurationException e) {
            logger.error("There was a problem loading the cache configuration. Unable to determine cache type.", e);
            return false;
        }

        if (cacheType == null) {
            logger.debug(String.format("Configuration value %s not found, verify that it exists and its value " +
                            "spelled correctly.",
                    CACHE_TYPE_PROPERTY_NAME));
            return false;
        }

        // Surrounding whitespace is stripped and case is ignored, so a file value of " memcached "
        // matches a subclass that returns "Memcached".
        return StringUtils.equalsIgnoreCase(StringUtils.stripToEmpty(cacheType), getCacheType());
	}

    /**
     * Each derived class must provide the name of the type of cache they are responsible for loading. The value is used in {@link
     * CacheLoadCondition}.
     * 
     * @return the name of the cache for this condition
     */
    protected abstract String getCacheType();

}
