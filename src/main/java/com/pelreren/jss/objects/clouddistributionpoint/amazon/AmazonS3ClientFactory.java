/*
 * Builds AWS S3 and CloudFront clients from a key pair; both share a client configuration made
 * fresh on each call. The configuration carries a retry count read from a settings knob,
 * defaulting to 15, and the external-communication proxy settings when they exist and are enabled.
 */
package com.pelreren.jss.objects.clouddistributionpoint.amazon;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudfront.AmazonCloudFrontClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.utils.externalcomm.ExternalCommunicationSettingsHelper;
import com.pelreren.jss.utils.externalcomm.HttpProxySettings;

/**
 * Factory to create an S3 client.
 *
 */
public class AmazonS3ClientFactory {

    /**
     * Get the client.
     *
     * @param username user
     * @param password pass
     * @return the client
     */
    public AmazonS3Client getAmazonS3Client(String username, String password) {
        // The username and password become the access key and secret key of BasicAWSCredentials.
        return new AmazonS3Client(new BasicAWSCredentials(username, password), getConfig());
    }

    /**
     * Get the client.
     *
     * @param username user
     * @param password pass
     * @return the client
     */
    public AmazonCloudFrontClient getAmazonCloudFrontClient(String username, String password) {
        return new AmazonCloudFrontClient(new BasicAWSCredentials(username, password), getConfig());
    }

    /**
     * Because the configuration is rebuilt per call, changes to the retry knob or proxy settings
     * affect the next client created, not earlier ones.
     */
    private ClientConfiguration getConfig() {
        ClientConfiguration config = new ClientConfiguration();
        config.setMaxErrorRetry(Knobs.getIntegerValue(SettingsKeys.AMAZON_S3_MAX_ERROR_RETRY, 15));
        HttpProxySettings proxySettings = ExternalCommunicationSettingsHelper.getHttpProxySettings();
        // With no proxy settings, or with the proxy disabled, the SDK's default direct connection
        // settings stay in place.
        if (proxySettings != null && proxySettings.isProxyEnabled()) {
            config.setProxyHost(proxySettings.getProxyHost());
            config.setProxyPort(proxySettings.getProxyPort());
            config.setProxyUsername(proxySettings.getAuthUsername());
            config.setProxyPassword(proxySettings.getAuthPassword());
        }
        return config;
    }
}
