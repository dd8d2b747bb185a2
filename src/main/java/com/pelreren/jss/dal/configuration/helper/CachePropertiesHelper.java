/*
 * Renames keys in the cache property files so that values already pushed to the database carry the
 * DBAPPLIED_ prefix. It also lazily loads and keeps the parsed cache, Ehcache and Memcached files.
 * The public marking method asks the configuration service which cache type is active, then
 * rewrites that type's file, and afterwards always rewrites cache.type in the general cache file.
 * A rewrite copies every key, value, comment and blank-line count into a fresh configuration. It
 * saves the result with a date-stamped header only when some key was renamed.
 */
package com.pelreren.jss.dal.configuration.helper;

import static com.pelreren.jss.dal.cache.CacheConstants.CACHE_PROPERTY_FILE_LOCATION;
import static com.pelreren.jss.dal.cache.CacheConstants.CACHE_TYPE_PROPERTY_NAME;
import static com.pelreren.jss.dal.cache.CacheConstants.DBAPPLIED_PROPERTY_KEY_PREFIX;
import static com.pelreren.jss.dal.cache.CacheConstants.EHCACHE_PROPERTY_FILE_LOCATION;
import static com.pelreren.jss.dal.cache.CacheConstants.MEMCACHED_PROPERTY_FILE_LOCATION;

import com.google.common.collect.Sets;
import com.pelreren.jss.dal.configuration.service.JssCacheConfigurationService;
import com.pelreren.jss.dal.configuration.util.CachePropertiesFileAccessor;
import com.pelreren.jss.dal.exception.CacheConfigurationException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CachePropertiesHelper
{
	private static final Logger logger = Logger.getLogger(CachePropertiesHelper.class);

	@Autowired
	private JssCacheConfigurationService jssCacheConfigurationService;

	private CachePropertiesFileAccessor cachePropertiesFileAccessor = CachePropertiesFileAccessor.getInstance();

	/**
	 * These are filled by the matching getters on first use and never reset, so a later rewrite
	 * through this class is not reflected in them.
	 */
	private PropertiesConfiguration ehcachePropertiesConfiguration;
	private PropertiesConfiguration memcachedPropertiesConfiguration;
	private PropertiesConfiguration cachePropertiesConfiguration;

	public CachePropertiesHelper()
	{
	}

	public void markPropertiesAsSavedToDatabase()
	{
		String fileLocation = StringUtils.EMPTY;
		Set<String> propertyNames = null;

		// Ehcache is checked first; when neither type is active, propertyNames stays null and only
		// the cache type key gets marked.
		if (jssCacheConfigurationService.isEhcache()) {
			fileLocation = EHCACHE_PROPERTY_FILE_LOCATION;
			propertyNames = jssCacheConfigurationService.getAllEhcachePropertyNames();
		}
		else if (jssCacheConfigurationService.isMemcached()) {
			fileLocation = MEMCACHED_PROPERTY_FILE_LOCATION;
			propertyNames = jssCacheConfigurationService.getAllMemcachedPropertyNames();
		}

		if (propertyNames != null) {
			markPropertiesAsSavedToDatabase(fileLocation, propertyNames);
		}
		markCacheTypePropertyAsSavedToDatabase();
	}

	private void markCacheTypePropertyAsSavedToDatabase()
	{
		Set<String> propertyNames = Sets.newHashSet(CACHE_TYPE_PROPERTY_NAME);
		markPropertiesAsSavedToDatabase(CACHE_PROPERTY_FILE_LOCATION, propertyNames);
	}

	/**
	 * Rebuilds the file key by key rather than renaming in place, keeping each key's comment and
	 * the blank lines before it. A key is renamed when it starts with any of the given names and
	 * not already with the prefix; with names {"cache.type"}, "cache.type" becomes
	 * "DBAPPLIED_cache.type" and "DBAPPLIED_cache.type" is kept. Matching is by prefix, so
	 * "cache.typeX" would be renamed too.
	 */
	private void markPropertiesAsSavedToDatabase(final String propertyFileLocation,
												 final Set<String> propertyNamesToChange)
	{
		logMarkingProperties(propertyFileLocation);

		try {
			final String dbAppliedPrefix = DBAPPLIED_PROPERTY_KEY_PREFIX;
			final String[] propNamesToChangeArray = propertyNamesToChange.toArray(new String[propertyNamesToChange.size()]);

			final PropertiesConfiguration existingConfig = cachePropertiesFileAccessor.getProperties(propertyFileLocation);
			final PropertiesConfigurationLayout existingLayout = existingConfig.getLayout();

			final PropertiesConfiguration newConfig = new PropertiesConfiguration();
			final PropertiesConfigurationLayout newLayout = new PropertiesConfigurationLayout();
			newConfig.setLayout(newLayout);

			boolean shouldSave = false;
			for (String key : existingLayout.getKeys()) {
				// Reading through the duplicate check throws CacheConfigurationException when a
				// key repeats or its prefixed form also exists, and this aborts the rewrite before
				// anything is saved.
				final String value = getConfigurationValue(existingConfig, key);
				final String comment = existingLayout.getComment(key);
				final int blankLines = existingLayout.getBlancLinesBefore(key);

				final boolean updatablePropertyName = StringUtils.startsWithAny(key, propNamesToChangeArray);
				final boolean hasNotBeenUpdated = !StringUtils.startsWith(key, dbAppliedPrefix);
				if (updatablePropertyName && hasNotBeenUpdated) {
					key = dbAppliedPrefix + key;
					shouldSave = true;
				}

				newConfig.addProperty(key, value);
				newLayout.setComment(key, comment);
				newLayout.setBlancLinesBefore(key, blankLines);
			}

			// A file with nothing to rename is left untouched, so repeated calls neither rewrite
			// nor re-stamp it.
			if (shouldSave) {
				final String headerWithDateStamp = getHeaderWithDateStamp(existingLayout);
				final String footerComment = existingLayout.getFooterComment();
				cachePropertiesFileAccessor.saveConfig(newConfig, headerWithDateStamp, footerComment, propertyFileLocation);
			}

		}
		catch (ConfigurationException | IOException e) {
			String errorMessage = "There was a problem updating the %s file.";
			errorMessage = String.format(errorMessage, propertyFileLocation);
			logDebug(errorMessage, e);
			throw new CacheConfigurationException(errorMessage, e);
		}
	}

	/**
	 * Puts "Updated by JSS from DB sync on <timestamp>." at the top of the header. It replaces the
	 * first line when that line already carries the text and inserts a new first line otherwise,
	 * so repeated syncs keep one stamp. The timestamp uses the default locale and time zone with
	 * 12-hour time and AM/PM, and a null or blank header yields only the stamp line.
	 */
	private String getHeaderWithDateStamp(PropertiesConfigurationLayout layout)
	{
		final String existingHeader = StringUtils.defaultString(layout.getHeaderComment(), StringUtils.EMPTY);

		final String updatedByText = "Updated by JSS from DB sync";
		final String dateStampFormat = updatedByText + " on %s.";
		final String updatedDate = new SimpleDateFormat("MMM dd, yyyy - hh:mm:ss a").format(new Date());
		final String updatedDateStamp = String.format(dateStampFormat, updatedDate);

		final List<String> parsedHeader = new ArrayList<>();
		if (StringUtils.isNotBlank(existingHeader)) {
			final Scanner scanner = new Scanner(existingHeader);
			while (scanner.hasNextLine()) {
				parsedHeader.add(scanner.nextLine());
			}
		}

		if (parsedHeader.isEmpty() || !parsedHeader.get(0).contains(updatedByText)) {
			parsedHeader.add(0, updatedDateStamp);
		}
		else {
			parsedHeader.set(0, updatedDateStamp);
		}

		// Lines are joined again with the platform line separator, whatever endings the original
		// header used.
		return StringUtils.join(parsedHeader, System.lineSeparator());
	}

	/**
	 * Loads the file on the first call and returns that same object afterwards; a read failure
	 * throws and leaves the field null, so the next call tries again.
	 */
	public PropertiesConfiguration getCacheProperties()
	{
		if (cachePropertiesConfiguration == null) {
			cachePropertiesConfiguration = cachePropertiesFileAccessor
					.getProperties(CACHE_PROPERTY_FILE_LOCATION);
		}
		return cachePropertiesConfiguration;
	}

	/**
	 * Uses the same lazy load-once pattern as getCacheProperties, for the Ehcache file.
	 */
	public PropertiesConfiguration getEhcacheProperties()
	{
		if (ehcachePropertiesConfiguration == null) {
			ehcachePropertiesConfiguration = cachePropertiesFileAccessor
					.getProperties(EHCACHE_PROPERTY_FILE_LOCATION);
		}
		return ehcachePropertiesConfiguration;
	}

	/**
	 * Uses the same lazy load-once pattern as getCacheProperties, for the Memcached file.
	 */
	public PropertiesConfiguration getMemcachedProperties()
	{
		if (memcachedPropertiesConfiguration == null) {
			memcachedPropertiesConfiguration = cachePropertiesFileAccessor
					.getProperties(MEMCACHED_PROPERTY_FILE_LOCATION);
		}
		return memcachedPropertiesConfiguration;
	}

	/**
	 * Delegates to the shared accessor, so the duplicate and prefixed-key check applies here as
	 * well.
	 */
	public String getConfigurationValue(PropertiesConfiguration config,
										String key)
	{
		return cachePropertiesFileAccessor.getConfigurationValue(config, key);
	}

	private void logMarkingProperties(final String cachePropertyFileLocation)
	{
		logDebug("Marking properties in %s as saved to the database.", cachePropertyFileLocation);
	}

	/**
	 * Formats the message only when debug is enabled, which avoids the String.format work
	 * otherwise.
	 */
	private void logDebug(final String format, final Object... args)
	{
		if (logger.isDebugEnabled()) {
			logger.debug(String.format(format, args));
		}
	}
}
