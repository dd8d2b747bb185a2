/*
 * Keeps the stored license and asset records of one admin account in line with the remote service.
 * Each run first stores or updates the account's assets, then pages through license lists, either
 * in parallel by draining a queue of drops or sequentially by following batch tokens. Each license
 * is converted, stored if new or merged into its stored record, and reported to VppLicenseMonitor,
 * and the affected user account ids are collected and returned. A license helper refresh runs at
 * most once per ten minutes while paging, plus once at the end. Full listings without an adam id
 * save a batch token on the account for the next run; performInitialImport also requests
 * assigned-only licenses for each asset in use.
 */
package com.pelreren.jss.objects.vppservice.mq;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;
import com.pelreren.jss.database.exceptions.DuplicateKeyException;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.objects.vppservice.VppLicenseMonitor;
import com.pelreren.jss.objects.vppservice.VppLicenseToVPPAssociatedLicenseTransformer;
import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceException;
import com.pelreren.jss.objects.vppservice.VppServiceHelper;
import com.pelreren.jss.objects.vppservice.beans.Asset;
import com.pelreren.jss.objects.vppservice.beans.License;
import com.pelreren.jss.objects.vppservice.parallel.Drop;
import com.pelreren.jss.objects.vppservice.parallel.ParallelRequestHelper;
import com.pelreren.jss.objects.vppservice.parallel.ParallelizableRequestFactory;
import com.pelreren.jss.objects.vppservice.parallel.VppServiceConnGenerator;
import com.pelreren.jss.objects.vppservice.parallel.requests.ListLicensesRequest;
import com.pelreren.jss.objects.vppservice.parallel.responses.ListLicensesResponse;
import com.pelreren.jss.objects.vppservice.retryafter.RetryAfterStrategy;
import com.pelreren.jss.objects.vppservice.retryafter.WaitToRetryAfterStrategy;
import com.pelreren.jss.utils.DateUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

class VppLicenseUpdater {

    private final Logger jamfLog = Logger.getLogger(VppLicenseUpdater.class);

    /**
     * Minimum gap between license helper refreshes while pages are still arriving.
     */
    private static final long maxTimeBetween = TimeUnit.MINUTES.toMillis(10);

    /**
     * Passed as reenter so a sequential run repeats itself once after a retryable error.
     */
    private static final boolean ATTEMPT_RETRIES = true;

    private VppServiceHelper vppServiceHelper;

    private VPPAdminAccount adminAccount;

    VppLicenseUpdater(VPPAdminAccount adminAccount) {
        this.vppServiceHelper = new VppServiceHelper(adminAccount);
        this.adminAccount = adminAccount;
    }

    Set<Long> updateLicenses(ListLicensesRequest req) {
        jamfLog.debug("Updating VPP licenses for admin account " + adminAccount.getID());
        // The setting defaults to true, so the parallel path runs unless it is explicitly turned
        // off.
        boolean parallel = Knobs.getBooleanValue(SettingsKeys.VPP_Update_Licenses_In_Parallel, true);
        if(parallel) {
            return updateLicensesInParallel(req);
        }
        else {
            return updateLicensesSequentially(req, ATTEMPT_RETRIES, req.getBatchToken());
        }
    }


    private Set<Long> updateLicensesInParallel(ListLicensesRequest req) {
        Set<Long> updatedVuaLicenses = new HashSet<>();
        try {
            List<Asset> assetList = vppServiceHelper.getAllAssets();
            storeAndUpdateAssets(assetList);
        }
        catch(VppServiceException e) {
            jamfLog.error("Error getting all assets.", e);
            return updatedVuaLicenses;
        }

        long lastRefreshTime = DateUtils.now();
        boolean needsRefresh = false;
        ListLicensesResponse finalResp = null;
        try {
            BlockingQueue<Drop> licenseQueue = getDrops(req);
            // take blocks until the next drop arrives; the first drop that is not a ResponsePill
            // ends the loop.
            Drop d = licenseQueue.take();
            while(d instanceof Drop.ResponsePill) {
                Drop.ResponsePill responsePill = (Drop.ResponsePill) d;
                ListLicensesResponse resp = (ListLicensesResponse) responsePill.getResp();
                List<License> respLicenses = resp.getLicenses();
                if(respLicenses != null) {
                    needsRefresh = true;
                    jamfLog.debug("Received " + respLicenses.size() + " licenses from webservice");
                    updatedVuaLicenses.addAll(updateLicenses(respLicenses));
                }
                // The timer starts when the method starts, so a page that arrives 11 minutes later
                // triggers a refresh and restarts the timer, while pages within the next 10
                // minutes only set needsRefresh.
                if(needsRefresh && DateUtils.now() - lastRefreshTime > maxTimeBetween) {
                    new VPPLicenseHelper().refresh();
                    lastRefreshTime = DateUtils.now();
                    needsRefresh = false;
                }

                // Only responses carrying a since-modified token are kept as the final response
                if(resp.getSinceModifiedToken() != null) {
                    // Queue order decides here: a later response with a token replaces an earlier
                    // one.
                    finalResp = resp;
                }

                d = licenseQueue.take();
            }

            // Covers licenses received since the last throttled refresh.
            if(needsRefresh) {
                new VPPLicenseHelper().refresh();
            }
        }
        catch(InterruptedException e) {
            jamfLog.error("Error updating licenses", e);
            // The interrupt flag is restored; licenses already handled stay in the result and the
            // batch token update below still runs with whatever final response was recorded,
            // possibly null.
            Thread.currentThread().interrupt();
        }
        // Per-app requests carry an adam id and must not move the account's batch token.
        if(req.getAdamId() == null) {
            adminAccount.updateBatchTokenWithFinalResponse(finalResp, req.getBatchToken());
        }
        return updatedVuaLicenses;
    }

    private BlockingQueue<Drop> getDrops(ListLicensesRequest req) {
        // Each call builds its own connection generator and a retry-after strategy scoped to this
        // admin account; the helper fills the returned queue.
        VppServiceConnGenerator generator = new VppServiceConnGenerator();
        RetryAfterStrategy retryAfterStrategy = WaitToRetryAfterStrategy.forAdminId(adminAccount.getID());

        ParallelRequestHelper<ListLicensesResponse> parallelRequestHelper =
                new ParallelRequestHelper<>(generator,
                        retryAfterStrategy);
        return parallelRequestHelper.makeParallelRequest(req, new ParallelizableRequestFactory<>());
    }

    /**
     * Two-step import: the first listing either finishes at once with a since-modified token, or
     * returns a batch token and total batch count that are put on the request for one more
     * listing. The account's batch token is then updated with an empty last token, and assigned
     * licenses are fetched per asset whenever the first listing succeeded, even if the second one
     * returned null.
     */
    void performInitialImport() throws VppServiceException {
        jamfLog.debug("Performing initial import of VPP licenses for admin account " + adminAccount.getID());
        VppServiceConnection conn = new VppServiceConnection();
        // Each listing below gets up to five attempts through sendWithRetries.
        final int NUM_RETRIES = 5;

        List<Asset> assetList = vppServiceHelper.getAllAssets();
        storeAndUpdateAssets(assetList);

        ListLicensesRequest req = new ListLicensesRequest();
        req.setsToken(adminAccount.getServiceToken());

        ListLicensesResponse resp = conn.sendWithRetries(req, WaitToRetryAfterStrategy.forAdminId(adminAccount.getID()), NUM_RETRIES);
        if(resp != null) {
            if(resp.getSinceModifiedToken() != null) {
                // The first response already carries the since-modified token, so no second
                // listing is needed.
                adminAccount.updateBatchTokenWithFinalResponse(resp, "");
            }
            else {
                String batchToken = resp.getBatchToken();
                Integer totalBatchCount = resp.getTotalBatchCount();
                req.setBatchToken(batchToken);
                // The override index is set to the total batch count reported by the first
                // listing.
                req.setOverrideIndex(totalBatchCount);
                resp = conn.sendWithRetries(req, WaitToRetryAfterStrategy.forAdminId(adminAccount.getID()), NUM_RETRIES);
                if(resp != null) {
                    adminAccount.updateBatchTokenWithFinalResponse(resp, "");
                }
                else {
                    jamfLog.error("Error performing initial import of VPP Admin Account " + adminAccount.getID());
                }
            }

            grabAssignedLicenses(assetList);
        }
        else {
            jamfLog.error("Error performing initial import of VPP Admin Account " + adminAccount.getID());
        }

        conn.shutdown();
    }

    /*
    Updates licenses, though if a retryable VppServiceException occurs it will retry once.
     */
    private Set<Long> updateLicensesSequentially(ListLicensesRequest req, boolean reenter,  String lastBatchToken) {
        String lastSuccessfulBatchToken = lastBatchToken;
        Set<Long> updatedVuaLicenses = new HashSet<>();
        VppServiceConnection conn = new VppServiceConnection();
        long lastRefreshTime = DateUtils.now();
        boolean needsRefresh = false;
        ListLicensesResponse resp = null;
        try {
            List<Asset> assetList = vppServiceHelper.getAllAssets();
            storeAndUpdateAssets(assetList);
            do {
                resp = conn.send(req, WaitToRetryAfterStrategy.forAdminId(adminAccount.getID()));
                List<License> respLicenses = resp.getLicenses();
                if(respLicenses != null) {
                    needsRefresh = true;
                    jamfLog.debug("Received " + respLicenses.size() + " licenses from webservice");
                    updatedVuaLicenses.addAll(updateLicenses(respLicenses));
                }
                if(needsRefresh && DateUtils.now() - lastRefreshTime > maxTimeBetween) {
                    new VPPLicenseHelper().refresh();
                    lastRefreshTime = DateUtils.now();
                    needsRefresh = false;
                }

                // Records the token that was sent with a status-0 request, not the one returned;
                // the first request, sent without a token, leaves the starting value in place.
                if(resp.getStatus() == 0 && req.getBatchToken() != null) {
                    lastSuccessfulBatchToken = req.getBatchToken();
                }

                // A non-zero status is only logged; paging still continues with whatever batch
                // token the response returned.
                if(resp.getStatus() != 0) {
                    jamfLog.error("Error received from VPP webservice. Status: " + resp.getStatus()
                            + ". Error Number: " + resp.getErrorNumber()
                            + ". Error Message: " + resp.getErrorMessage());
                }
                // A null token returned here ends the loop at the while check.
                req.setBatchToken(resp.getBatchToken());

            }
            while(resp.getBatchToken() != null);


            if(needsRefresh) {
                new VPPLicenseHelper().refresh();
            }
        }
        catch(VppServiceException e) {
            if(e.isRetryPossible() && reenter) {
                jamfLog.debug("Error updating licenses, retrying", e);
                updatedVuaLicenses.addAll(updateLicensesSequentially(req, false, lastSuccessfulBatchToken));
            }
            else {
                jamfLog.error("Error updating licenses", e);
            }
        }
        conn.shutdown();
        // resp is the last response received, or null if the first send threw.
        if(req.getAdamId() == null) {
            adminAccount.updateBatchTokenWithFinalResponse(resp, lastSuccessfulBatchToken);
        }
        return updatedVuaLicenses;
    }



    /**
     * Only assets with at least one assigned license are queried; an adam id string that does not
     * parse is logged and that asset skipped, while the rest continue.
     */
    private void grabAssignedLicenses(List<Asset> assetList) {
        for(Asset a:assetList) {
            if(a.getAssignedCount() > 0) {
                try {
                    Long adamId = Long.parseLong(a.getAdamIdStr());
                    updateAssignedLicensesForApp(adamId);
                }
                catch(NumberFormatException e) {
                    jamfLog.error("Error requesting assigned licenses", e);
                }
            }
        }
    }

    /**
     * Builds an assigned-only request for one app and runs it through updateLicenses, so the
     * parallel setting applies. Because the adam id is set, the account's batch token is untouched
     * and the returned id set is discarded.
     */
    private void updateAssignedLicensesForApp(long adamId) {
        ListLicensesRequest req = new ListLicensesRequest();
        req.setsToken(adminAccount.getServiceToken());
        req.setAdamId(adamId);
        req.setAssignedOnly(true);

        updateLicenses(req);
    }

    /**
     * Stores new Assets <strong>AND</strong> updates existing assets with the latest data.
     * @param assets  The assets to store
     */
    private void storeAndUpdateAssets(Collection<Asset> assets) {
        // A null collection is ignored; an empty one does nothing.
        if(assets == null) {
            return;
        }
        VPPProgramLicenseHelper licenseHelper = new VPPProgramLicenseHelper();
        for(Asset asset: assets) {
            VPPProgramLicenseHelper.VppAssetIdentifier assetId = new VPPProgramLicenseHelper.VppAssetIdentifier(asset);
            if(VPPProgramLicenseHelper.isNewLicense(assetId, adminAccount.getID())) {
                try {
                    licenseHelper.storeNewUnassociatedLicense(asset, adminAccount);
                }
                catch(DuplicateKeyException e) {
                    VPPProgramLicenseHelper.updateLicenseCountsAndDeviceAssignable(assetId, adminAccount.getID(), asset);
                }
            }
            else {
                VPPProgramLicenseHelper.updateLicenseCountsAndDeviceAssignable(assetId, adminAccount.getID(), asset);
            }
        }
    }

    /**
     * Handles a list of licenses from the VPP web service.
     * @param licenses  The list of licenses to handle
     * @return The set of user ids impacted by any updates, or an empty set if no licenses were updated.
     */
    private Set<Long> updateLicenses(final List<License> licenses) {
        // Each license is converted, handled, and the resulting id sets are merged; toSet triggers
        // the lazy pipeline, so all database work happens there, and duplicates collapse, so two
        // licenses for user 42 yield {42}.
        return FluentIterable.from(licenses)
                .transform(new VppLicenseToVPPAssociatedLicenseTransformer())
                .transformAndConcat(handleLicenses()).toSet();
    }

    private Function<VPPAssociatedLicense, Set<Long>> handleLicenses() {
        return new Function<VPPAssociatedLicense, Set<Long>>() {
            @Override
            public Set<Long> apply(VPPAssociatedLicense val) {
                // A DuplicateKeyException while storing a license that looked new sends it down
                // the existing-license path instead.
                if(VPPLicenseHelper.isNewLicense(
                        val.getAppleLicenseID(),
                        val.getAdamID(),
                        adminAccount.getID())) {
                    try {
                        return handleNewLicense(val);
                    }
                    catch(DuplicateKeyException e) {
                        return handleExistingLicense(val);
                    }
                }
                return handleExistingLicense(val);
            }
        };
    }

    /**
     * A new license is stored only when it is Associated or has a user account id other than -1;
     * otherwise nothing is stored or reported and an empty set is returned.
     */
    private Set<Long> handleNewLicense(VPPAssociatedLicense val) {
        Set<Long> updatedVuaLicenses = Sets.newHashSetWithExpectedSize(1);
        if(val.getStatus() == VPPAssociatedLicense.LicenseStatus.Associated || val.getVppUserAccountID() != -1) {
            VPPLicenseHelper.storeNewLicense(val, adminAccount);
            if(val.getVppUserAccountID() != -1) {
                updatedVuaLicenses.add(val.getVppUserAccountID());
            }
            VppLicenseMonitor.getInstance().notifyNewLicense(adminAccount, val);
        }
        return updatedVuaLicenses;
    }

    /**
     * The stored record's id and admin account id are copied onto the incoming license so doUpdate
     * targets that row. Both the new and old user ids are reported, so a license moving from user
     * 5 to user 9 yields {5, 9}; with no stored record only an error is logged.
     */
    private Set<Long> handleExistingLicense(VPPAssociatedLicense val) {
        Set<Long> updatedVuaLicenses = Sets.newHashSetWithExpectedSize(2);
        VPPAssociatedLicense oldLicense = VPPLicenseHelper.getVppLicense(val.getAppleLicenseID(), adminAccount);
        if(oldLicense != null) {
            val.setID(oldLicense.getID());
            val.setAdminAccountID(oldLicense.getAdminAccountID());
            VPPLicenseHelper.doUpdate(val);
            VppLicenseMonitor.getInstance().notifyLicenseStateChanged(adminAccount, oldLicense, val);
            if(val.getVppUserAccountID() != -1) {
                updatedVuaLicenses.add(val.getVppUserAccountID());
            }
            if(oldLicense.getVppUserAccountID() != -1) {
                updatedVuaLicenses.add(oldLicense.getVppUserAccountID());
            }
        }
        else {
            jamfLog.error("oldLicense is null when trying to save existing license");
        }
        return updatedVuaLicenses;
    }
}
