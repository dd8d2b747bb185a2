/*
 * Downloads identity provider metadata over HTTP and hands the bytes to the shared metadata check,
 * which adds its errors to the same result. A failed download ends validation with one error on
 * the source URL field. The settings are not changed here.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHTMLResponse;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * Fetches the identity provider metadata from the submitted URL (or the stored one) and checks
 * it.
 */
public class HttpMetadataSSOSettingsValidator extends MetadataSSOSettingsValidator
{
    private static final int TIMEOUT_MILLIS = 10000;

    @Override
    public ValidationResult validate(SSOSettings settings, HttpServletRequest request)
    {
        ValidationResult.Builder result = new ValidationResult.Builder();
        String url = parameter(request, SSOSettingsHTMLResponse.FIELD_SOURCE_URL);
        // An empty field falls back to the URL already saved in the settings, so a form sent
        // without a new URL rechecks the stored source.
        if (url.isEmpty())
        {
            url = settings.getIdpURL();
        }
        byte[] metadata;
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The ten-second limit applies to connecting and to each read separately.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream())
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole body into memory in 8 KB chunks until read returns -1 at the end
                // of the stream.
                for (int n; (n = in.read(buffer)) != -1; )
                {
                    out.write(buffer, 0, n);
                }
                metadata = out.toByteArray();
            }
        }
        catch (Exception e)
        {
            // Any failure is reported as unavailable metadata, and the content is then not
            // checked. This includes a malformed URL, a timeout, or an HTTP error status that
            // makes getInputStream throw.
            return result.addError(SSOSettingsHTMLResponse.FIELD_SOURCE_URL, message(SSOSettingsHTMLResponse.FIELD_METADATA_UNAVAILABLE_ERROR, request)).build();
        }
        checkMetadata(metadata, SSOSettingsHTMLResponse.FIELD_SOURCE_URL, result, request);
        return result.build();
    }
}
