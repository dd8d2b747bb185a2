/*
 * Singleton that reads and writes cache property files found on the classpath, keeping their
 * comments and layout through Commons Configuration layouts. Files are located with
 * CachePropertiesHelper's class loader and turned into a file-system path, so they must exist as
 * plain files rather than entries inside a jar. getProperties parses a file into a configuration
 * with an attached layout. saveConfig writes a configuration back to the same path with new header
 * and footer comments. getConfigurationValue reads one value and rejects duplicated keys.
 */
package com.pelreren.jss.dal.configuration.util;

import static com.pelreren.jss.dal.cache.CacheConstants.DBAPPLIED_PROPERTY_KEY_PREFIX;

import com.pelreren.jss.dal.configuration.helper.CachePropertiesHelper;
import com.pelreren.jss.dal.exception.CacheConfigurationException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.log4j.Logger;
import org.apache.tika.io.IOUtils;

public class CachePropertiesFileAccessor
{

    private static final Logger logger = Logger
            .getLogger(CachePropertiesFileAccessor.class);

    /**
     * The instance is created eagerly, and the private constructor makes getInstance the only way
     * to obtain it.
     */
    private static final CachePropertiesFileAccessor instance = new CachePropertiesFileAccessor();

    /**
     * Resources are looked up through this class loader, so locations are relative to the
     * classpath root and carry no leading slash.
     */
    private ClassLoader classLoader = CachePropertiesHelper.class.getClassLoader();

    private CachePropertiesFileAccessor()
    {

    }

    public static CachePropertiesFileAccessor getInstance()
    {
        return instance;
    }

    /**
     * Returns the value of the given key from the PropertiesConfiguration.
     * Throws a {@link CacheConfigurationException} if more than 1 value exists for a given key,
     * counting its DBAPPLIED_ prefixed variant.
     *
     * @param config the PropertiesConfiguration to retrieve the configuration value from
     * @param key    the configuration key to evaluate
     * @return the configuration value, otherwise null
     * @throws CacheConfigurationException if more than one value exists for a given key
     */
    public String getConfigurationValue(PropertiesConfiguration config,
                                        final String key)
    {
        // getStringArray returns every value stored under a key, so a key repeated in the file
        // yields more than one.
        final String[] values = config.getStringArray(key);
        final String[] dbAppliedValues = config.getStringArray(DBAPPLIED_PROPERTY_KEY_PREFIX + key);

        final int valuesLength = values != null ? values.length : 0;
        final int dbAppliedValuesLength = dbAppliedValues != null ? dbAppliedValues.length : 0;

        // For example, cache.type=Ehcache together with DBAPPLIED_cache.type=Ehcache gives a total
        // of 2 and throws, while either key alone gives 1 and passes.
        final int totalValues = valuesLength + dbAppliedValuesLength;

        if (totalValues > 1) {
            throw new CacheConfigurationException(String.format(
                    "Duplicate property keys are not allowed. Duplicate key is %s.",
                    key));
        }

        // Only the unprefixed key's value is returned, so when just the DBAPPLIED_ form exists the
        // check passes but the result is null.
        return config.getString(key, null);
    }

    /**
     * Opens the resolved file with a strict UTF-8 decoder, so malformed bytes make reading fail
     * with an IOException instead of being replaced; the caller must close the reader.
     */
    public InputStreamReader getInputStreamReader(final String propertyFileLocation)
            throws FileNotFoundException
    {

        // A resource that cannot be found surfaces as CacheConfigurationException from
        // getResourcePath; the declared FileNotFoundException arises only when the path exists but
        // cannot be opened.
        final String filePath = getResourcePath(propertyFileLocation);

        return new InputStreamReader(new FileInputStream(
                filePath), Charset.forName("UTF-8").newDecoder());
    }

    private OutputStreamWriter getOutputStreamWriter(final String propertyFileLocation)
            throws FileNotFoundException
    {
        String filePath = getResourcePath(propertyFileLocation);

        return new OutputStreamWriter(new FileOutputStream(filePath), Charset
                .forName("UTF-8").newEncoder());
    }

    /**
     * Loads the file through a fresh layout so that comments and blank lines are recorded, then
     * attaches the layout so a later save reproduces them. Read and parse failures are rethrown as
     * CacheConfigurationException naming the file.
     */
    public PropertiesConfiguration getProperties(
            final String propertiesFileLocation)
    {
        logDebug("Reading property file at %s", propertiesFileLocation);

        InputStreamReader inputStreamReader = null;
        try {
            PropertiesConfiguration config = new PropertiesConfiguration();

            final PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();

            inputStreamReader = getInputStreamReader(propertiesFileLocation);
            layout.load(config, inputStreamReader);
            config.setLayout(layout);

            return config;
        }
        catch (ConfigurationException | IOException e) {
            final String errorMessage = String.format(
                    "There was a problem reading the %s file. Verify it exists and has valid contents.",
                    propertiesFileLocation);
            throw new CacheConfigurationException(errorMessage, e);
        }
        finally {
            // The reader is closed whether loading succeeded or failed, and errors raised while
            // closing are ignored.
            IOUtils.closeQuietly(inputStreamReader);
        }
    }

    /**
     * Writes the configuration through its own layout after replacing that layout's header and
     * footer comments. The target file is opened, and so emptied, before the layout is changed or
     * written.
     */
    public void saveConfig(final PropertiesConfiguration config,
                           final String headerComment,
                           final String footerComment,
                           String fileLocation)
            throws FileNotFoundException, ConfigurationException
    {
        logDebug("Saving property file at %s", fileLocation);

        final OutputStreamWriter outputStreamWriter = getOutputStreamWriter(fileLocation);
        PropertiesConfigurationLayout layout = config.getLayout();
        layout.setHeaderComment(headerComment);
        layout.setFooterComment(footerComment);

        try {
            layout.save(config, outputStreamWriter);
        }
        finally {
            IOUtils.closeQuietly(outputStreamWriter);
        }
    }

    /**
     * Turns a classpath location into a file-system path; toURI decodes escapes such as %20, so a
     * directory containing spaces still yields a usable path.
     */
    private String getResourcePath(final String propertyFileLocation)
            throws CacheConfigurationException
    {
        final URL url = classLoader.getResource(propertyFileLocation);
        try {
            if (url == null) {
                final String errorMessage = String.format(
                        "%s file cannot be found.",
                        propertyFileLocation);
                // This exception is thrown only to be caught just below, so a missing resource and
                // a bad URI are wrapped the same way as CacheConfigurationException.
                throw new FileNotFoundException(errorMessage);
            }

            return url.toURI().getPath();
        }
        catch (FileNotFoundException | URISyntaxException e) {
            throw new CacheConfigurationException(
                    "Problem getting resource path.", e);
        }
    }

    private void logDebug(final String format, final Object... args)
    {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(format, args));
        }
    }
}
