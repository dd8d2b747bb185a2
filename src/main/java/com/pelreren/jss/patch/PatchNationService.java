/*
 * HTTP client of the patch feed, used through one shared default instance. getSoftwareTitles makes
 * a single GET for many ids and parses a JSON list with Gson. getFullSoftwareDetails first calls
 * verifyServer, which opens its own HEAD connection to check the certificate subject, and only
 * then makes the GET and parses the definition. The base URL and certificate expectations are read
 * from knobs on every call, so changes take effect without building a new instance.
 */
package com.pelreren.jss.patch;

import com.google.common.base.Joiner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.patch.security.PatchSecurityException;

import java.io.IOException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HttpsURLConnection;

import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Client of the patch feed (PatchNation): GET BASE/software/ID,ID,... lists the titles with when
 * each last changed, GET BASE/patch/ID gives a title's full definition (JSON). The base URL can be
 * overridden with the knob JAMF_NATION_PATCH_API_URL_OVERRIDE. Over https the feed's certificate
 * must name the expected organization and country (knobs PATCH_CERT_O_OVERRIDE and
 * PATCH_CERT_C_OVERRIDE) before a definition is taken, unless PATCH_DISABLE_CERT_VERIFICATION is
 * set. Transport errors come out as RestClientException.
 */
public class PatchNationService
{
    private static final String DEFAULT_URL = "https://patch-feed.pelreren.com/v1";
    private static final String EXPECTED_O = "Pelreren";
    private static final String EXPECTED_C = "US";
    /**
     * One shared instance for all callers; RestTemplate and Gson may be used from several threads
     * once they are constructed.
     */
    private static final PatchNationService DEFAULT_INSTANCE = new PatchNationService();

    private final RestTemplate restTemplate = new RestTemplate();
    private final Gson gson = new Gson();

    public static PatchNationService getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    private static String baseUrl()
    {
        return Knobs.getValue(SettingsKeys.JAMF_NATION_PATCH_API_URL_OVERRIDE, DEFAULT_URL).replaceAll("/+$", "");
    }

    public List<SoftwareTitleSummary> getSoftwareTitles(Set<String> softwareIds)
    {
        // The ids are joined into one path variable in the Set's iteration order; for example,
        // {"a","b"} gives ".../software/a,b". An empty set yields ".../software/".
        String json = restTemplate.getForObject(baseUrl() + "/software/{ids}", String.class, Joiner.on(',').join(softwareIds));
        List<SoftwareTitleSummary> titles = gson.fromJson(json, new TypeToken<List<SoftwareTitleSummary>>()
        {
        }.getType());
        // Gson returns null for an empty or "null" body, so callers always get a list rather than
        // null.
        return titles == null ? new ArrayList<SoftwareTitleSummary>() : titles;
    }

    public SoftwareDetailsResponse getFullSoftwareDetails(String softwareId) throws PatchSecurityException
    {
        // The id is appended as it is, without encoding, and the same string is used for the check
        // and for the fetch.
        String url = baseUrl() + "/patch/" + softwareId;
        // The check runs before the fetch, so a failed check means no definition is requested. It
        // is a separate connection from the GET that follows.
        verifyServer(url);
        return gson.fromJson(restTemplate.getForObject(url, String.class), SoftwareDetailsResponse.class);
    }

    private static void verifyServer(String url) throws PatchSecurityException
    {
        // Plain http URLs skip the check entirely, as does any URL when the disable knob is true.
        if (!url.startsWith("https:") || Knobs.getBooleanValue(SettingsKeys.PATCH_DISABLE_CERT_VERIFICATION))
        {
            return;
        }
        String o = Knobs.getValue(SettingsKeys.PATCH_CERT_O_OVERRIDE, EXPECTED_O);
        String c = Knobs.getValue(SettingsKeys.PATCH_CERT_C_OVERRIDE, EXPECTED_C);
        try
        {
            // The cast holds because the URL was just checked to start with "https:".
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.connect();
            // The first certificate in the chain, index 0, is the server's own, and it is the only
            // one whose subject is checked.
            Certificate[] chain = connection.getServerCertificates();
            connection.disconnect();
            String subjectO = null;
            String subjectC = null;
            // If the subject repeats O or C, the last value read wins.
            for (Rdn rdn : new LdapName(((X509Certificate) chain[0]).getSubjectX500Principal().getName()).getRdns())
            {
                if (rdn.getType().equalsIgnoreCase("O"))
                {
                    subjectO = String.valueOf(rdn.getValue());
                }
                else if (rdn.getType().equalsIgnoreCase("C"))
                {
                    subjectC = String.valueOf(rdn.getValue());
                }
            }
            // An O or C missing from the subject leaves that value null, which never equals the
            // expected string, so the check fails. With the defaults, a subject containing
            // O=Pelreren and C=US passes.
            if (!o.equals(subjectO) || !c.equals(subjectC))
            {
                throw new PatchSecurityException("The patch server's certificate names O=" + subjectO + ", C=" + subjectC + " instead of O=" + o + ", C=" + c);
            }
        }
        catch (IOException e)
        {
            // A connection failure is rethrown as a RestClientException subtype, so callers see
            // the same exception family as from the RestTemplate calls.
            throw new ResourceAccessException("Unable to reach the patch server " + url, e);
        }
        catch (InvalidNameException e)
        {
            // An unparseable subject is treated as a failed check, not as a transport error.
            throw new PatchSecurityException("The patch server's certificate subject cannot be read: " + e.getMessage());
        }
    }
}
