/*
 * Loads the admin account named by the payload, then either runs the first import or builds a
 * ListLicensesRequest for the updater. It answers with the user IDs the updater reports as
 * changed. A missing account or a failed initial import is logged and answered with an empty set.
 */
package com.pelreren.jss.objects.vppservice.mq;

import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.vppservice.VppServiceException;
import com.pelreren.jss.objects.vppservice.parallel.requests.ListLicensesRequest;
import com.pelreren.jss.spring.SpringBridge;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Component;

/**
 * Takes the licence updates that VppLicenseUpdaterGateway puts on the jss.vpp.licenseUpdater
 * queue and runs them with a VppLicenseUpdater for the admin account (the payload): a full
 * update, the update of one app (header adamId) or the first import (header vppAction
 * "initialImport"). Answers the VPP user account IDs whose licences changed.
 */
@Component("vppLicenseUpdaterListener")
public class VppLicenseUpdaterListener
{
    private static final Logger jamfLog = Logger.getLogger(VppLicenseUpdaterListener.class);

    public static final String INITIAL_IMPORT = "initialImport";

    public HashSet<Long> handle(@Payload Integer adminId, @Header(value = "adamId", required = false) Long adamId,
            @Header(value = "vppAction", required = false) String action)
    {
        HashSet<Long> updated = new HashSet<Long>();
        VPPAdminAccount account = SpringBridge.beans().getVppAdminAccountHelper().getVppAdminAccount(adminId);
        if (account == null)
        {
            jamfLog.error("No VPP admin account " + adminId + " to update licences for");
            return updated;
        }
        VppLicenseUpdater updater = new VppLicenseUpdater(account);
        // The initial import is checked first, so an adamId header sent with it is ignored.
        if (INITIAL_IMPORT.equals(action))
        {
            try
            {
                updater.performInitialImport();
            }
            catch (VppServiceException e)
            {
                jamfLog.error("Initial import of VPP admin account " + adminId + " failed", e);
            }
            return updated;
        }
        ListLicensesRequest req = new ListLicensesRequest();
        req.setsToken(account.getServiceToken());
        // The request scope is chosen in this order: one app when adamId is given, else resume
        // from the last batch token, else a delta from the since-modified token. With none of
        // these, the request carries only the service token.
        if (adamId != null)
        {
            req.setAdamId(adamId);
        }
        else if (StringUtils.isNotEmpty(account.getLicensesLastBatchToken()))
        {
            req.setBatchToken(account.getLicensesLastBatchToken());
        }
        else if (StringUtils.isNotEmpty(account.getLicensesSinceLastModificationToken()))
        {
            req.setSinceModifiedToken(account.getLicensesSinceLastModificationToken());
        }
        // Anything updateLicenses throws reaches the caller, unlike the initial import's
        // VppServiceException, which is caught and logged.
        Set<Long> changed = updater.updateLicenses(req);
        updated.addAll(changed);
        return updated;
    }
}
