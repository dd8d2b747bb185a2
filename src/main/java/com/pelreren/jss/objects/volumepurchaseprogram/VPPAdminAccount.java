package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.vppservice.parallel.responses.ListLicensesResponse;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A VPP account: the service token the server uses with the VPP web service, the client context
 * that marks this server as the token's manager, and the sync tokens of the last user and licence
 * syncs (a row of vpp_admin_accounts).
 */
public class VPPAdminAccount extends CRUDObject
{
    /**
     * Stays -1 until the row is inserted; the helper's create sets the generated ID.
     */
    private int id = -1;
    private String name = "";
    private String serviceToken = "";
    private String clientContext = "";
    /**
     * Kept beside clientContext so that clientContextMatches can tell whether the context stored
     * with the token is still the one this server set.
     */
    private String localClientContext = "";
    private boolean tokenRevoked = false;
    private boolean notifyDisassociation = true;
    private String usersSinceLastModificationToken = "";
    private String licensesLastBatchToken = "";
    private String licensesSinceLastModificationToken = "";
    private long lastFullLicenseUpdateEpoch = 0;

    public VPPAdminAccount()
    {
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create VPP Admin Accounts";
        privilegeRead = "Read VPP Admin Accounts";
        privilegeUpdate = "Update VPP Admin Accounts";
        privilegeDelete = "Delete VPP Admin Accounts";
        humanReadableName = "VPP Account";
        humanReadableNamePlural = "VPP Accounts";
        siteAware = true;
    }

    /** A new client context: a random GUID that names this server to the VPP service. */
    public static String createClientContext()
    {
        // Gives a JSON object of the form {"guid":"…"} holding a new random UUID, so two calls
        // give different contexts.
        return "{\"guid\":\"" + UUID.randomUUID() + "\"}";
    }

    /** The context stored with the token is the one this server set. */
    public boolean clientContextMatches()
    {
        // False when the stored context is null, even if the local one is null too.
        return clientContext != null && clientContext.equals(localClientContext);
    }

    /**
     * Keeps where a licence sync ended: a final answer with a since-modified token completes it
     * (the next sync asks for changes since then); otherwise the last batch that was read, so the
     * next sync resumes there.
     */
    public void updateBatchTokenWithFinalResponse(ListLicensesResponse resp, String lastBatchToken)
    {
        // A null response counts as unfinished, so only the batch token is kept.
        if (resp != null && resp.getSinceModifiedToken() != null)
        {
            licensesSinceLastModificationToken = resp.getSinceModifiedToken();
            // Clearing the batch token stops the next sync from resuming partway through a list
            // that is already complete.
            licensesLastBatchToken = "";
            lastFullLicenseUpdateEpoch = DateUtils.now();
        }
        else
        {
            // A null batch token is kept as "", so this path never writes null to the column.
            licensesLastBatchToken = lastBatchToken == null ? "" : lastBatchToken;
        }
        // Only the three licence sync columns are written here; other unsaved changes to this
        // account are not saved.
        new VPPAdminAccountHelper().updateLicenseSyncTokens(this);
    }

    @Override
    public boolean create(Account user)
    {
        return new VPPAdminAccountHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return new VPPAdminAccountHelper().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return new VPPAdminAccountHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new VPPAdminAccountHelper().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        return 252;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", name, false);
        return desc.toString();
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    public String getServiceToken()
    {
        return serviceToken;
    }

    public void setServiceToken(String serviceToken)
    {
        this.serviceToken = serviceToken;
    }

    public String getClientContext()
    {
        return clientContext;
    }

    public void setClientContext(String clientContext)
    {
        this.clientContext = clientContext;
    }

    public String getLocalClientContext()
    {
        return localClientContext;
    }

    public void setLocalClientContext(String localClientContext)
    {
        this.localClientContext = localClientContext;
    }

    /**
     * Days until the service token expires (its "expDate"; the token is base64 of a JSON object),
     * rounded down, negative once expired; Long.MAX_VALUE when the token holds no readable date.
     */
    public long getDaysUntilTokenExpires()
    {
        try
        {
            // The MIME decoder skips line breaks and other characters outside the base64 alphabet
            // instead of failing on them.
            String token = new String(Base64.getMimeDecoder().decode(serviceToken), StandardCharsets.UTF_8);
            // Z reads a numeric offset such as -0700; a date that does not fit the pattern ends in
            // Long.MAX_VALUE.
            Date expiry = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(new JSONObject(token).getString("expDate"));
            // Truncates toward zero: 36 hours left gives 1, and 12 hours past expiry still gives
            // 0.
            return TimeUnit.MILLISECONDS.toDays(expiry.getTime() - System.currentTimeMillis());
        }
        catch (ParseException | RuntimeException e)
        {
            return Long.MAX_VALUE;
        }
    }

    public boolean isTokenRevoked()
    {
        return tokenRevoked;
    }

    public void setTokenRevoked(boolean tokenRevoked)
    {
        this.tokenRevoked = tokenRevoked;
    }

    public boolean isNotifyDisassociation()
    {
        return notifyDisassociation;
    }

    public void setNotifyDisassociation(boolean notifyDisassociation)
    {
        this.notifyDisassociation = notifyDisassociation;
    }

    public String getUsersSinceLastModificationToken()
    {
        return usersSinceLastModificationToken;
    }

    public void setUsersSinceLastModificationToken(String usersSinceLastModificationToken)
    {
        this.usersSinceLastModificationToken = usersSinceLastModificationToken;
    }

    public String getLicensesLastBatchToken()
    {
        return licensesLastBatchToken;
    }

    public void setLicensesLastBatchToken(String licensesLastBatchToken)
    {
        this.licensesLastBatchToken = licensesLastBatchToken;
    }

    public String getLicensesSinceLastModificationToken()
    {
        return licensesSinceLastModificationToken;
    }

    public void setLicensesSinceLastModificationToken(String licensesSinceLastModificationToken)
    {
        this.licensesSinceLastModificationToken = licensesSinceLastModificationToken;
    }

    public long getLastFullLicenseUpdateEpoch()
    {
        return lastFullLicenseUpdateEpoch;
    }

    public void setLastFullLicenseUpdateEpoch(long lastFullLicenseUpdateEpoch)
    {
        this.lastFullLicenseUpdateEpoch = lastFullLicenseUpdateEpoch;
    }
}
