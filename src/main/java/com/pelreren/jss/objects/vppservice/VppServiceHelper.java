/*
 * Wraps the remote volume purchase web service for a single admin account, turning its user and
 * license replies into local VPPUserAccount and VPPAssociatedLicense rows. Every request takes its
 * service token and ID from the adminAccount field and goes through one shared
 * VppServiceConnection, usually with a wait-to-retry strategy keyed by that admin ID. Write calls
 * such as batch assign or revoke, register and retire retry once when the exception allows it, by
 * calling themselves with reenter set to false. Batch license calls split their input into
 * service-sized batches and hand each reply to a handler or helper that creates or updates the
 * local license rows. User syncs page through parallel list replies read from a blocking queue,
 * and they persist the since-modified token so the next sync fetches only changes.
 */
package com.pelreren.jss.objects.vppservice;

import com.google.common.collect.Sets;
import com.pelreren.jss.database.exceptions.DuplicateKeyException;
import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.frontend.notification.UINotificationType;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.LicenseAssignment;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppDeviceAssignmentHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsageHelper;
import com.pelreren.jss.objects.vppservice.beans.Asset;
import com.pelreren.jss.objects.vppservice.beans.License;
import com.pelreren.jss.objects.vppservice.beans.User;
import com.pelreren.jss.objects.vppservice.mq.VppLicenseUpdaterGateway;
import com.pelreren.jss.objects.vppservice.parallel.Drop;
import com.pelreren.jss.objects.vppservice.parallel.ParallelRequestHelper;
import com.pelreren.jss.objects.vppservice.parallel.ParallelizableRequestFactory;
import com.pelreren.jss.objects.vppservice.parallel.VppServiceConnGenerator;
import com.pelreren.jss.objects.vppservice.parallel.requests.ListLicensesRequest;
import com.pelreren.jss.objects.vppservice.parallel.requests.ListUsersRequest;
import com.pelreren.jss.objects.vppservice.parallel.responses.ListLicensesResponse;
import com.pelreren.jss.objects.vppservice.parallel.responses.ListUsersResponse;
import com.pelreren.jss.objects.vppservice.reponses.ClientConfigResponse;
import com.pelreren.jss.objects.vppservice.reponses.ErrorCodeHelper;
import com.pelreren.jss.objects.vppservice.reponses.GetUserInfoResponse;
import com.pelreren.jss.objects.vppservice.reponses.ListAssetsResponse;
import com.pelreren.jss.objects.vppservice.reponses.ManageLicensesByAdamIdResponse;
import com.pelreren.jss.objects.vppservice.reponses.RegisterUserResponse;
import com.pelreren.jss.objects.vppservice.reponses.RetireUserResponse;
import com.pelreren.jss.objects.vppservice.reponses.RevokeLicenseResponse;
import com.pelreren.jss.objects.vppservice.requests.ClientConfigRequest;
import com.pelreren.jss.objects.vppservice.requests.GetUserInfoRequest;
import com.pelreren.jss.objects.vppservice.requests.ListAssetsRequest;
import com.pelreren.jss.objects.vppservice.requests.ManageLicensesByAdamIdRequest;
import com.pelreren.jss.objects.vppservice.requests.RegisterUserRequest;
import com.pelreren.jss.objects.vppservice.requests.RetireUserRequest;
import com.pelreren.jss.objects.vppservice.requests.RevokeLicenseRequest;
import com.pelreren.jss.objects.vppservice.retryafter.NonBlockingRetryAfterStrategy;
import com.pelreren.jss.objects.vppservice.retryafter.RetryAfterStrategy;
import com.pelreren.jss.objects.vppservice.retryafter.WaitToRetryAfterStrategy;
import com.pelreren.jss.spring.SpringBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A helper class to interact with Apple's volume purchase program service.
 */
public class VppServiceHelper {

  private static final Logger jamfLog = Logger.getLogger(VppServiceHelper.class);

  /**
   * Source of the service token and admin ID for every request; several methods change this object
   * and persist it with update(null).
   */
  private final VPPAdminAccount adminAccount;
  /**
   * Owned by this helper and created in the constructor; shutdown() closes it, so the helper
   * should not be used after that.
   */
  private final VppServiceConnection connection;

  /**
   * Whether or not to attempt a request retry in cases where a retry may help.
   */
  private static final boolean ATTEMPT_RETRIES = true;


  /**
   * One helper serves one admin account; all state besides that account is the connection made
   * here.
   */
  public VppServiceHelper(VPPAdminAccount adminAccount) {
    this.adminAccount = adminAccount;
    this.connection = new VppServiceConnection();
  }

  public void shutdown() {
    this.connection.shutdown();
  }

  /**
   * Get the user details
   * @param userId The apple user ID
   * @return The VPPUserAccount
   */
  public VPPUserAccount getUserDetails(Long userId) {
    // Looks the user up by numeric service user id; returns null when the reply has no user or the
    // send throws.
    GetUserInfoRequest req = new GetUserInfoRequest();
    req.setsToken(this.adminAccount.getServiceToken());
    req.setUserId(Long.toString(userId));

    VPPUserAccount account = null;

    //by doing this we update the user, and the update will notify monitor if the user has changed state

    try {
      // Unlike the other calls here, this one uses NonBlockingRetryAfterStrategy rather than the
      // per-admin wait strategy.
      GetUserInfoResponse resp = this.connection.send(
          req, new NonBlockingRetryAfterStrategy());
      if (resp.getUser() != null) {
        // The user is saved or updated first (with monitor notifications); the account returned is
        // then a fresh object built from the same reply, not the stored row, so it has no user
        // object ID set.
        this.updateUser(resp.getUser());
        account = this.crudUserFromApiUser(resp.getUser());
      }

    } catch (VppServiceException e) {
      jamfLog.error("Error requesting details for user " + userId, e);

    }

    return account;

  }

  /**
   * Retrieves and updates the licenses for a given VPPUserAccount.
   * <p/>
   * Note that other users sharing the same iTunes account are only updated as well when the VPPUserAccount is marked as
   * {@link com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount.VPPAccountStatus#Associated}.
   * @param clientUserIdStr The global ID refering to the VPPUserAccount (same as JSS accountGuid)
   */
  public void updateUsersLicenses(String clientUserIdStr) {
    VPPUserAccount vua = VPPUserAccountHelper.getVPPUserAccountByClientUserIdStr(clientUserIdStr);
    if (vua == null) {
      return;
    }

    jamfLog.debug("Updating licenes for user " + clientUserIdStr);
    // The target user is always refreshed; other users on the same store account are refreshed
    // only when shouldConsiderItsIdHash passes.
    this.updateUsersLicensesByClientUserIdStr(clientUserIdStr);

    int numUsers = 0;
    if (shouldConsiderItsIdHash(vua)) {
      String itsIdHash = vua.getItunesAccountHash();
      // Every account of this admin account that shares the hash; the list includes the target
      // user itself.
      List<VPPUserAccount> doppelgangers = VPPUserAccountHelper.getVPPUserAccountForItsIdHashAndVPPAdminAccountId(itsIdHash, this.adminAccount);
      for (VPPUserAccount doppelganger : doppelgangers) {
        // Skips the target, whose licenses were already refreshed above; numUsers counts only the
        // others.
        if (!clientUserIdStr.equals(doppelganger.getAccountGuid())) {
          numUsers++;
          this.updateUsersLicensesByClientUserIdStr(doppelganger.getAccountGuid());
        }
      }

      if (numUsers > 0) {
        jamfLog.debug("Updated licenses for " + numUsers + " users that are associated with the same iTunes account as " + clientUserIdStr);
      }
    }
  }

  /**
   * A utility to decide if we should look further for associated users when updating a user
   * @param vua The user to inspect for an itsIdHash
   * @return whether or not we should check for licenses by looking at all users with the same itsIdHash
   */
  public static boolean shouldConsiderItsIdHash(VPPUserAccount vua) {
    // True only for a non-null account whose status is Associated and whose hash is non-null and
    // non-empty; an empty hash would otherwise match every account with no hash.
    if (vua != null && vua.getStatus() == VPPUserAccount.VPPAccountStatus.Associated &&
        vua.getItunesAccountHash() != null &&
        !vua.getItunesAccountHash().isEmpty()) {
      return true;
    } else {
      return false;
    }

  }

  /**
   * Reconciles one user's local license rows with what the service reports; returns early when the
   * GUID has no local account.
   */
  private void updateUsersLicensesByClientUserIdStr(String clientUserIdStr) {
    VPPUserAccount vppUser = VPPUserAccountHelper.getVPPUserAccountByClientUserIdStr(clientUserIdStr);
    if (vppUser == null) {
      return;
    }

    GetUserInfoRequest req = new GetUserInfoRequest();
    req.setsToken(this.adminAccount.getServiceToken());
    // Queries by client user id string (the account GUID), not by numeric user id.
    req.setClientUserIdStr(clientUserIdStr);


    try {
      GetUserInfoResponse resp = this.connection.send(req, WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID()));
      // On a failed status only the error number is logged; local licenses are left as they are.
      if (resp.isSuccess()) {
        List<License> reportedLicenses = resp.getUser().getLicenses();
        List<VPPAssociatedLicense> localLicenses = VPPLicenseHelper.getLicensesForUser(vppUser);

        Map<Long, License> reportedByLisenseId = new HashMap<>();
        // A null license list counts as empty, so every local license of the user is then freed
        // below.
        if(reportedLicenses != null){
          for (License l : reportedLicenses) {
            reportedByLisenseId.put(l.getLicenseId(), l);
          }
        }

        Map<Long, VPPAssociatedLicense> localByLicenseId = new HashMap<>();
        for (VPPAssociatedLicense val : localLicenses) {
          // Keyed by Apple license ID; if two local rows share an ID, the later one wins.
          localByLicenseId.put(val.getAppleLicenseID(), val);
        }

        Set<Long> reported = reportedByLisenseId.keySet();
        Set<Long> local = localByLicenseId.keySet();
        // Guava views over the two key sets; e.g. reported {1,2,3} and local {2,4} give needToAdd
        // {1,3} and needToFree {4}, and license 2 is left alone.
        Set<Long> needToAdd = Sets.difference(reported, local);
        Set<Long> needToFree = Sets.difference(local, reported);

        // One transformer is reused for every added license in this pass.
        VppLicenseToVPPAssociatedLicenseTransformer transformer = new VppLicenseToVPPAssociatedLicenseTransformer();
        for (Long licenseId : needToAdd) {
          addLicenseForUser(licenseId, reportedByLisenseId, transformer);
        }

        for (Long licenseId : needToFree) {
          // Licenses held locally but no longer reported are released by Apple license ID.
          VPPLicenseHelper.markLicenseAvailable(licenseId);
        }

      } else {
        jamfLog.error("Failed to update licenses for user " + clientUserIdStr + ". ErrorNumber:"+resp.getErrorNumber());
      }

    } catch (VppServiceException e) {
      jamfLog.error("Failed to update licenses for user " + clientUserIdStr, e);

    } catch (Exception e) {
      jamfLog.error("Failed to update licenses for user " + clientUserIdStr, e);
    }
  }

  /**
   * Looks up an existing row for the license ID; if none exists it stores a new one from the
   * reported data, and on a duplicate key it reloads the row that is already there.
   */
  private void addLicenseForUser(long licenseId, Map<Long, License> reportedByLisenseId, VppLicenseToVPPAssociatedLicenseTransformer transformer) {
    License reportedLicense = reportedByLisenseId.get(licenseId);
    VPPAssociatedLicense license = VPPLicenseHelper.getVppLicenseByAppleLicenseId(licenseId);
    if (license == null) {
      try {
        License l = reportedByLisenseId.get(licenseId);
        VPPLicenseHelper.storeNewLicense(transformer.transform(l), this.adminAccount);
      } catch (DuplicateKeyException e) {
        //Already there? We'll just update below?
        license = VPPLicenseHelper.getVppLicenseByAppleLicenseId(licenseId);
      }
    }

    // An existing or reloaded row is marked Associated to the reported user, and its serial number
    // is cleared because a user license is not tied to a device.
    if (license != null) {
      license.setStatus(VPPAssociatedLicense.LicenseStatus.Associated);
      license.setSerialNumber("");
      license.setVppUserAccountID(reportedLicense.getUserId());
      license.update(null);
    }
  }

  /**
   * Builds a VPPUserAccount from a user reported by Apple.
   * @param u The user reported by Apple
   */
  private VPPUserAccount crudUserFromApiUser(User u) {
    // Each string field goes through blankNull so no null reaches the database; status is parsed
    // from the service's status string.
    VPPUserAccount vua = new VPPUserAccount();

    vua.setAccountGuid(this.blankNull(u.getClientUserIdStr()));
    vua.setAdminAccountID(this.adminAccount.getID());
    vua.setAppleUserID(u.getUserId());
    vua.setEmail(this.blankNull(u.getEmail()));
    vua.setItunesAccountHash(this.blankNull(u.getItsIdHash()));
    vua.setItunesInviteURL(this.blankNull(u.getInviteUrl()));
    vua.setStatus(VPPUserAccount.VPPAccountStatus.fromString(u.getStatus()));

    return vua;
  }

  /**
   * Registers a new user in Apple's data center and updates the local DB with the new VPPUserAccount.
   * @param u The jss side user account to use/match.
   * @return A newly created VPPUserAccount
   * @throws RegisterUserException
   */
  public VPPUserAccount registerNewUser(com.pelreren.jss.objects.users.User u) throws RegisterUserException {
    // Registers with a new random client user id and allows one retry on a retryable failure.
    RegisterUserRequest request = this.userRequestFromJssUser(u);
    return this.registerNewUser(request, ATTEMPT_RETRIES);
  }

  public VPPUserAccount registerManagedUser(com.pelreren.jss.objects.users.User u) throws RegisterUserException {
    // A managed user must have a roster user with a non-empty managed Apple ID; otherwise it fails
    // before any request is sent.
    if (null == u.getRosterUser() || StringUtils.isEmpty(u.getRosterUser().getManagedAppleId())) {
      throw new RegisterUserException("Invalid JSS User account");
    }

    RegisterUserRequest request = this.userRequestFromJssUser(u);
    request.setManagedAppleId(u.getRosterUser().getManagedAppleId());
    return this.registerNewUser(request, ATTEMPT_RETRIES);
  }
  
  /**
   * Builds the shared part of a registration request from the local user.
   */
  private RegisterUserRequest userRequestFromJssUser(com.pelreren.jss.objects.users.User u) {
	  RegisterUserRequest request = new RegisterUserRequest();
	    request.setsToken(this.adminAccount.getServiceToken());
	    request.setEmail(u.getEmail());
	    // A fresh random UUID per registration; a retry resends the same request object and so
	    // reuses the same id.
	    request.setClientUserIdStr(UUID.randomUUID().toString());
	    request.setJssUserId(u.getID());
	    
	    return request;
  }

  /**
   * reenter is true on the first call and false on the retry, so a registration is tried at most
   * twice.
   */
  private VPPUserAccount registerNewUser(RegisterUserRequest request, boolean reenter) throws RegisterUserException {

    VPPUserAccount vua = null;

    try {
      RegisterUserResponse response = this.connection.send(request, WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID()));
      if (!response.isSuccess()) {
        // A reply with a failure status becomes a RegisterUserException carrying the error message
        // and code from the reply.
        throw new RegisterUserException(response.getErrorMessage(), ErrorCodeHelper.getErrorCode(response));
      }

      vua = this.crudUserFromApiUser(response.getUser());
      // The reply's user has no local user link, so the local user ID carried on the request is
      // copied before create persists the row.
      vua.setUserObjectId(request.getJssUserId());
      vua.create(null);

      // The license monitor is told about the new account only after it has been created.
      VppLicenseMonitor.getInstance().notifyNewUser(this.adminAccount, vua);


    } catch (RegisterUserException e) {
      // Rethrown unchanged so the handling below for service exceptions does not swallow it.
      throw e;

    } catch (VppServiceException e) {
      // Retries once only when the exception reports a retry is possible; the retry's result
      // (possibly null) replaces vua.
      if (e.isRetryPossible() && reenter) {
        jamfLog.debug("Error registering new user, retrying", e);
        vua = this.registerNewUser(request, false);

      } else {
        jamfLog.error("Error registering new user", e);
      }

    }

    // Null when the send failed without a retry or the retry failed too; the caller must handle
    // null.
    return vua;

  }

  /**
   * Retire an existing user.
   * Note that if retiring the user is successful, the resulting changes done by apple with respect to the retired
   * user will be caught when we resync the users.
   * @param vppUser The user to be retired
   * @return Whether or not the operation was successful
   */
  public boolean retireUser(VPPUserAccount vppUser) {
    jamfLog.debug("Retiring user: " + vppUser);
    // Retire requests identify the user by numeric service user id, not by GUID.
    long userId = vppUser.getAppleUserID();

    RetireUserRequest request = new RetireUserRequest();
    request.setsToken(this.adminAccount.getServiceToken());
    request.setUserId(userId);

    return this.retireUser(request, ATTEMPT_RETRIES);
  }

  /**
   * Returns true only for status 0; exceptions give false after at most one retry, as with
   * registration.
   */
  private boolean retireUser(RetireUserRequest request, boolean reenter) {
    boolean success = false;

    try {
      RetireUserResponse response = this.connection.send(request, WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID()));
      success = response.getStatus() == 0;

    } catch (VppServiceException e) {
      if (e.isRetryPossible() && reenter) {
        jamfLog.debug("Error retiring user, retrying", e);
        success = this.retireUser(request, false);

      } else {
        jamfLog.error("Error retiring user", e);
      }

    }

    return success;
  }


  /**
   * Updates the licenses for an account.
   * @return A list of AppleLicenseIDs which were seen, but not able to be set to available legally
   */
  public Set<Long> updateLicenses() {
    VppLicenseUpdaterGateway vppLicenseUpdaterGateway = SpringBridge.beans().getVppLicenseUpdaterGateway();
    
    // With no batch token, no since-modified token and no full-update time recorded (epoch below
    // 1), the account has never been synced, so a full initial import is started and an empty set
    // is returned.
    if (StringUtils.isEmpty(adminAccount.getLicensesLastBatchToken())
        && StringUtils.isEmpty(adminAccount.getLicensesSinceLastModificationToken())
        && adminAccount.getLastFullLicenseUpdateEpoch() < 1) {
      vppLicenseUpdaterGateway.performInitialImport(adminAccount.getID());
      return Sets.newHashSet();
      
    } else {
      try {
        // Blocks until the gateway's future completes and returns its set of license IDs.
        return vppLicenseUpdaterGateway.updateLicenses(adminAccount.getID()).get();
      } catch (InterruptedException | ExecutionException e) {
        // Both interruption and a failed future are logged here, and the empty set below is
        // returned.
        jamfLog.error("Timeout trying to update licenses for VPP admin account " + adminAccount.getID(), e);
      }
      
    }
    return Sets.newHashSet();
  }

  /**
   * Delegates the refresh for one app to the gateway, then recomputes the account's license
   * counts.
   */
  public void updateLicensesForApp(long adamId) {
    VppLicenseUpdaterGateway vppLicenseUpdaterGateway = SpringBridge.beans().getVppLicenseUpdaterGateway();
    vppLicenseUpdaterGateway.updateLicensesForApp(this.adminAccount.getID(), adamId);
    VPPProgramLicenseHelper.updateLicenseCountsForVPPUserAccount(this.adminAccount);
  }




  /**
   * Collects every license the service reports, transformed to local objects; nothing here
   * persists them.
   */
  public List<VPPAssociatedLicense> getAllLicenses() {
    List<VPPAssociatedLicense> licenses = new ArrayList<>();

    ListLicensesRequest req = new ListLicensesRequest();
    req.setsToken(this.adminAccount.getServiceToken());

    try {
      VppServiceConnGenerator generator = new VppServiceConnGenerator();
      RetryAfterStrategy retryAfterStrategy = WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID());
      ParallelRequestHelper<ListLicensesResponse> parallelRequestHelper = new ParallelRequestHelper<>(generator, retryAfterStrategy);

      BlockingQueue<Drop> licenseQueue = parallelRequestHelper.makeParallelRequest(req, new ParallelizableRequestFactory<>());

      // take() blocks until the parallel requests put the next drop on the queue.
      Drop d = licenseQueue.take();

      // responses keep arriving as response pills until a different drop ends the stream
      while (d instanceof Drop.ResponsePill) {
        Drop.ResponsePill responsePill = (Drop.ResponsePill) d;
        ListLicensesResponse resp = (ListLicensesResponse) responsePill.getResp();
        List<License> respLicenses = resp.getLicenses();
        if (respLicenses != null) {
          VppLicenseToVPPAssociatedLicenseTransformer transformer = new VppLicenseToVPPAssociatedLicenseTransformer();
          for (License l : respLicenses) {
            VPPAssociatedLicense vl = transformer.transform(l);
            licenses.add(vl);
          }
        }

        d = licenseQueue.take();
      }


    } catch (InterruptedException e) {
      jamfLog.error("Error requesting licenses", e);
      // Restores the interrupt flag; the licenses gathered so far are still returned.
      Thread.currentThread().interrupt();
    }

    return licenses;
  }

  /**
   * A method to get all known assets for the given VppAdminAccount
   * @return A list of assets from apple
   */
  public List<Asset> getAllAssets() throws VppServiceException {
    ListAssetsRequest assetRequest = new ListAssetsRequest();
    assetRequest.setsToken(this.adminAccount.getServiceToken());
    // Asks the service to include license counts with each asset.
    assetRequest.setIncludeLicenseCounts(true);

    ListAssetsResponse assetsResponse = this.connection.send(assetRequest, WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID()));

    return assetsResponse.getAssets();
  }

  /**
   * Fetches the full asset list on each call and picks the one for adamId through VppAssetHelper.
   */
  public Asset getAssetForApp(long adamId) throws VppServiceException {
    List<Asset> assets = this.getAllAssets();
    VppAssetHelper helper = new VppAssetHelper(assets);

    return helper.getAsset(adamId);

  }


  /**
   * A method to batch revoke licenses to devices.
   * @param adamId the adam ID of the app in question
   * @param toRevoke a set of DeviceLicenseAssignments to revoke
   * @return a list of the serials which actually had successful revocations from Apple
   */
  public List<String> batchRevokeLicensesToDevices(long adamId, Set<VppDeviceAssignmentHelper.DeviceLicenseAssignment> toRevoke) {
    // Revokes in batches and returns only the serials the handler confirmed and freed locally; an
    // empty input sends nothing.
    List<String> assignedSerials = new ArrayList<>();

    if (toRevoke.isEmpty()) {
      return assignedSerials;
    }

    // Must be positive: idx % batchSize with zero would throw ArithmeticException.
    int batchSize = VppServicesDirectory.getMaxBatchDisassociateLicenseCount();
    // Shared by every batch's handler so a disassociated serial can be mapped back to its license
    // ID; a repeated serial keeps the last license ID.
    Map<String, Long> serialToLicenseId = new HashMap<>();
    List<List<String>> batches = new ArrayList<>();
    List<String> batch = new ArrayList<>();
    int idx = 0;
    for (VppDeviceAssignmentHelper.DeviceLicenseAssignment dla : toRevoke) {
      serialToLicenseId.put(dla.getSerialNumber(), dla.getLicenseId());

      // Closes the current batch before adding the next serial; e.g. batchSize 3 and 7 serials
      // give [s1,s2,s3], [s4,s5,s6] and then [s7] added after the loop.
      if (idx > 0 && idx % batchSize == 0) {
        batches.add(batch);
        batch = new ArrayList<>();
      }

      idx++;

      batch.add(dla.getSerialNumber());
    }

    // The last batch is added after the loop; it is never empty because the input was checked to
    // be non-empty.
    batches.add(batch);

    for (List<String> b : batches) {
      ManageLicensesByAdamIdRequest req = new ManageLicensesByAdamIdRequest();
      req.setsToken(this.adminAccount.getServiceToken());
      // Only the disassociation paths set the notify flag from the admin account.
      req.setNotifyDisassociation(this.adminAccount.isNotifyDisassociation());
      req.setAdamIdStr(String.valueOf(adamId));
      // The pricing param is looked up again for each batch from the admin ID and adamId.
      req.setPricingParam(VPPProgramLicenseHelper.getPurchasingParam(this.adminAccount.getID(), adamId));
      req.setDisassociateSerialNumbers(b);

      // A new handler per batch, so each batch's revoked serials are collected separately and then
      // appended.
      BatchDeviceAssignResponseHandler handler = new BatchDeviceAssignResponseHandler(this, this.adminAccount, serialToLicenseId);

      this.batchAssignLicenses(req, handler, this.adminAccount, adamId, ATTEMPT_RETRIES);

      assignedSerials.addAll(handler.getRevokedSerials());


    }
    return assignedSerials;
  }

  /**
   * A method to batch assign licenses to devices
   * @param adamId the adam ID of the app in question
   * @param serials the serials of the devices this should be valid for
   * @return a list of serials for which the license assignment was successful.
   */
  public List<String> batchAssignLicensesToDevices(long adamId, List<String> serials) {
    // Assigns apps to device serials in batches and returns the serials whose license rows were
    // created or updated.
    List<String> assignedSerials = new ArrayList<>();

    if (serials.isEmpty()) {
      return assignedSerials;
    }

    int batchSize = VppServicesDirectory.getMaxBatchAssociateLicenseCount();
    List<List<String>> batches = new ArrayList<>();
    List<String> batch = new ArrayList<>();
    int idx = 0;
    for (String serial : serials) {

      if (idx > 0 && idx % batchSize == 0) {
        batches.add(batch);
        batch = new ArrayList<>();
      }

      idx++;

      batch.add(serial);
    }

    batches.add(batch);

    for (List<String> b : batches) {
      ManageLicensesByAdamIdRequest req = new ManageLicensesByAdamIdRequest();
      req.setsToken(this.adminAccount.getServiceToken());
      req.setAdamIdStr(String.valueOf(adamId));
      req.setPricingParam(VPPProgramLicenseHelper.getPurchasingParam(this.adminAccount.getID(), adamId));
      req.setAssociateSerialNumbers(b);

      // The two-argument constructor leaves serialToLicenseId null; that map is read only when
      // disassociations are handled.
      BatchDeviceAssignResponseHandler handler = new BatchDeviceAssignResponseHandler(this, this.adminAccount);

      this.batchAssignLicenses(req, handler, this.adminAccount, adamId, ATTEMPT_RETRIES);

      assignedSerials.addAll(handler.getAssignedSerials());


    }
    return assignedSerials;
  }

  /**
   * Assigns by account GUID in batches; the returned accounts follow the order of the service's
   * successful associations, and batchProgress is called once per batch.
   */
  public List<VPPUserAccount> batchAssignLicensesToUsers(long adamId, List<VPPUserAccount> users, IBatchAssignmentProgress batchProgress) {
    List<VPPUserAccount> assignedUsers = new ArrayList<>(users.size());
    if (users.isEmpty()) {
      return assignedUsers;
    }

    // Maps each GUID back to its account; a repeated GUID appears twice in a batch but only once
    // in the map.
    Map<String, VPPUserAccount> uuidToUser = new HashMap<>();

    int batchSize = VppServicesDirectory.getMaxBatchAssociateLicenseCount();
    List<List<String>> batches = new ArrayList<>();
    List<String> batch = new ArrayList<>();
    int idx = 0;
    for (VPPUserAccount vua : users) {
      uuidToUser.put(vua.getAccountGuid(), vua);

      if (idx > 0 && idx % batchSize == 0) {
        batches.add(batch);
        batch = new ArrayList<>();
      }

      idx++;

      batch.add(vua.getAccountGuid());
    }

    batches.add(batch);

    for (List<String> b : batches) {
      ManageLicensesByAdamIdRequest req = new ManageLicensesByAdamIdRequest();
      req.setsToken(this.adminAccount.getServiceToken());
      req.setAdamIdStr(String.valueOf(adamId));
      req.setPricingParam(VPPProgramLicenseHelper.getPurchasingParam(this.adminAccount.getID(), adamId));
      req.setAssociateClientUserIdStrs(b);

      // The Map argument selects the user overload, which builds the assigned GUID list from
      // handleAssociations.
      List<String> userUuidsAssigned = this.batchAssignLicenses(req, uuidToUser, this.adminAccount, adamId, ATTEMPT_RETRIES);

      for (String s : userUuidsAssigned) {
        // A GUID the service returned that is not in the map adds null to the result.
        assignedUsers.add(uuidToUser.get(s));
      }

      batchProgress.batchAssigned(userUuidsAssigned);

    }
    return assignedUsers;
  }

  /**
   * Revokes user licenses in batches; the batches hold license IDs, while results come back as
   * account GUIDs.
   */
  public List<VPPUserAccount> batchRevokeLicensesFromUsers(long adamId, List<LicenseAssignment> toRevoke, IBatchAssignmentProgress batchProgress) {
    List<VPPUserAccount> revokedUsers = new ArrayList<>(toRevoke.size());
    if (toRevoke.isEmpty()) {
      return revokedUsers;
    }

    Map<String, VPPUserAccount> uuidToUser = new HashMap<>();
    // Lets handleDisassociations turn each GUID in the reply back into the license ID to free.
    Map<String, Long> uuidToLicenseId = new HashMap<>();

    int batchSize = VppServicesDirectory.getMaxBatchDisassociateLicenseCount();
    List<List<String>> batches = new ArrayList<>();
    List<String> batch = new ArrayList<>();
    int idx = 0;
    for (LicenseAssignment la : toRevoke) {
      uuidToUser.put(la.getUser().getAccountGuid(), la.getUser());
      uuidToLicenseId.put(la.getUser().getAccountGuid(), la.getLicenseId());

      if (idx > 0 && idx % batchSize == 0) {
        batches.add(batch);
        batch = new ArrayList<>();
      }

      idx++;

      // Requests name licenses by ID as strings, not by user.
      batch.add(String.valueOf(la.getLicenseId()));
    }

    batches.add(batch);

    for (List<String> b : batches) {
      ManageLicensesByAdamIdRequest req = new ManageLicensesByAdamIdRequest();
      req.setsToken(this.adminAccount.getServiceToken());
      req.setNotifyDisassociation(this.adminAccount.isNotifyDisassociation());
      req.setAdamIdStr(String.valueOf(adamId));
      req.setPricingParam(VPPProgramLicenseHelper.getPurchasingParam(this.adminAccount.getID(), adamId));
      req.setDisassociateLicenseIdStrs(b);

      List<String> userUuidsAssigned = this.batchRevokeLicenses(req, uuidToLicenseId, this.adminAccount, adamId, ATTEMPT_RETRIES);

      for (String s : userUuidsAssigned) {
        revokedUsers.add(uuidToUser.get(s));
      }

      // The progress callback receives the revoked GUIDs through the same batchAssigned method
      // used for assignment.
      batchProgress.batchAssigned(userUuidsAssigned);


    }
    return revokedUsers;
  }

  /**
   * Fills a device license: sets app and license IDs, merges pricing and product data, marks it
   * Associated and copies the serial from the association; it does not persist.
   */
  private void crudLicenseFromApiBatchLicense(ManageLicensesByAdamIdResponse resp, ManageLicensesByAdamIdResponse.Associations a, VPPAssociatedLicense prev, long adamId, long appleLicenseId) {


    VPPAssociatedLicense val = prev;
    val.setAdamID(adamId);
    val.setAppleLicenseID(appleLicenseId);
    this.mergeLicenseFromResponse(resp, val);
    val.setStatus(VPPAssociatedLicense.LicenseStatus.Associated);
    val.setSerialNumber(a.getSerialNumber());

  }

  /**
   * Fills a user license like the device variant but stores the matched account's Apple user ID,
   * or -1 when the association's GUID is not in uuidToUser; it does not persist.
   */
  private void crudLicenseFromApiBatchLicense(ManageLicensesByAdamIdResponse resp, ManageLicensesByAdamIdResponse.Associations a, Map<String, VPPUserAccount> uuidToUser, VPPAssociatedLicense prev, long adamId, long appleLicenseId) {

    VPPAssociatedLicense val = prev;
    val.setAdamID(adamId);
    val.setAppleLicenseID(appleLicenseId);
    this.mergeLicenseFromResponse(resp, val);
    val.setStatus(VPPAssociatedLicense.LicenseStatus.Associated);

    long vppUserAccountId = -1;
    VPPUserAccount account = uuidToUser.get(a.getClientUserIdStr());
    if (account != null) {
      vppUserAccountId = account.getAppleUserID();
    }
    val.setVppUserAccountID(vppUserAccountId);

  }

  /**
   * Only non-null reply fields overwrite the license, so values already stored survive a reply
   * that omits them.
   */
  private void mergeLicenseFromResponse(ManageLicensesByAdamIdResponse resp, VPPAssociatedLicense prev) {
    VPPAssociatedLicense val = prev;
    if (resp.getPricingParam() != null) {
      val.setPriceParameter(resp.getPricingParam());

    }

    if (resp.getProductTypeId() != null) {
      val.setProductTypeID(resp.getProductTypeId());

    }

    if (resp.getProductTypeName() != null) {
      val.setProductTypeName(resp.getProductTypeName());

    }

    if (resp.getIsIrrevocable() != null) {
      // The reply reports irrevocability, so it is inverted to set the revokable flag.
      val.setRevokable(!resp.getIsIrrevocable());
    }
  }

  /**
   * Common type for batch reply handlers that batchAssignLicenses calls with the reply and the
   * app's adamId.
   */
  private static abstract class BatchAssignResponseHandler {
    public abstract void handleResponse(ManageLicensesByAdamIdResponse resp, long adamId);
  }

  /**
   * Applies a device batch reply to local license rows and records which serials were assigned and
   * which were revoked; getAssignedSerials and getRevokedSerials are read after
   * batchAssignLicenses returns.
   */
  private static class BatchDeviceAssignResponseHandler extends BatchAssignResponseHandler {

    private VppServiceHelper vsh = null;
    private VPPAdminAccount adminAccount = null;
    private Map<String, Long> serialToLicenseId = null;
    private List<String> assignedSerials = null;
    private List<String> revokedSerials = null;

    public BatchDeviceAssignResponseHandler(VppServiceHelper vsh, VPPAdminAccount adminAccount) {
      this(vsh, adminAccount, null);
    }

    public BatchDeviceAssignResponseHandler(VppServiceHelper vsh, VPPAdminAccount adminAccount, Map<String, Long> serialToLicenseId) {
      super();
      this.vsh = vsh;
      this.adminAccount = adminAccount;
      this.serialToLicenseId = serialToLicenseId;
      this.assignedSerials = new ArrayList<>();
      this.revokedSerials = new ArrayList<>();
    }

    @Override
    public void handleResponse(ManageLicensesByAdamIdResponse resp, long adamId) {
      boolean hasError = false;

      if (resp.getAssociations() != null) {
        for (ManageLicensesByAdamIdResponse.Associations a : resp.getAssociations()) {
          boolean associationHasError = ErrorCodeHelper.hasError(a);
          if (associationHasError) {
            hasError = true;
          }

          // An already-assigned error is not treated as a failure: the row is still brought up to
          // date from the license ID the reply reports.
          if (associationHasError &&
              !ErrorCodeHelper.hasErrorCode(a, VppServiceConnection.ErrorCodes.LicenseAlreadyAssigned)) {
            jamfLog.error("Error assigning license for adam ID: " + adamId +
                " to device: " + a.getSerialNumber() +
                ", ErrorNumber: " + ErrorCodeHelper.getErrorCode(a) +
                ", ErrorMessage: " + a.getErrorMessage());


          } else {
            // -1 marks that no license ID was found; a direct licenseIdStr takes priority over the
            // already-assigned details.
            long appleLicenseId = -1;
            try {
              if (a.getLicenseIdStr() != null) {
                appleLicenseId = Long.parseLong(a.getLicenseIdStr());

              } else if (a.getLicenseAlreadyAssigned() != null) {
                String appleLicenseIdStr = a.getLicenseAlreadyAssigned().getLicenseIdStr();
                // An empty ID string in the already-assigned details leaves the ID at -1, so the
                // entry is logged and skipped below.
                if (!appleLicenseIdStr.isEmpty()) {
                  jamfLog.debug("VPP License: " + appleLicenseIdStr + " already assigned for app: " + adamId + ". Updating...");
                  appleLicenseId = Long.parseLong(appleLicenseIdStr);
                }
              }

              if (appleLicenseId == -1) {
                String errorCode = "";
                if (associationHasError) {
                  errorCode += " Error code: " + ErrorCodeHelper.getErrorCode(a) + " Error Message: " + a.getErrorMessage();
                }
                jamfLog.error("Error extracting VPP License ID from response." + errorCode);
                continue;
              }

            } catch (Exception e) {
              jamfLog.error("Error parsing license ID", e);
              continue;

            }

            // Reuses the existing row when there is one, so create runs only for licenses not yet
            // stored.
            VPPAssociatedLicense val = VPPLicenseHelper.getVppLicenseByAppleLicenseId(appleLicenseId);
            boolean existed = val != null;
            if (val == null) {
              val = new VPPAssociatedLicense();
            }

            this.vsh.crudLicenseFromApiBatchLicense(resp, a, val, adamId, appleLicenseId);
            // The admin account is set after the crud step on both new and existing rows.
            val.setAdminAccountID(this.adminAccount.getID());

            if (!existed) {
              val.create(null);

            } else {
              val.update(null);

            }

            // The serial counts as assigned only after the row has been written.
            this.assignedSerials.add(a.getSerialNumber());

          }
        }
      }

      if (resp.getDisassociations() != null) {
        for (ManageLicensesByAdamIdResponse.Disassociations d : resp.getDisassociations()) {
          boolean disassociationHasError = ErrorCodeHelper.hasError(d);
          if (disassociationHasError) {
            hasError = true;
          }

          if (disassociationHasError) {

            jamfLog.error("Error revoking license for adam ID: " + adamId +
                " from device: " + d.getSerialNumber() +
                ", ErrorNumber: " + ErrorCodeHelper.getErrorCode(d) +
                ", ErrorMessage: " + d.getErrorMessage());

            //if they got a licenseNotAssociated on the revoke but they gave us the licenseIdStr in the response
            // we will mark this license available so that it can be found later for assignments.
            if (ErrorCodeHelper.hasErrorCode(d, VppServiceConnection.ErrorCodes.LicenseNotAssociated)) {
              if (d.getLicenseIdStr() != null) {
                VPPLicenseHelper.markLicenseAvailable(d.getLicenseIdStr());
              }
            }

          } else {
            // The reply names only the serial, so the license ID comes from the map built by the
            // revoke caller.
            Long appleLicenseId = this.serialToLicenseId.get(d.getSerialNumber());

            VPPAssociatedLicense val = null;
            if (appleLicenseId != null) {
              val = VPPLicenseHelper.getVppLicenseByAppleLicenseId(appleLicenseId);

            }

            // A serial missing from the map or a license ID with no stored row is logged and not
            // counted as revoked.
            if (val == null) {
              jamfLog.error("Could not find existing license for " + appleLicenseId);


            } else {
              // Clears the device and user links and marks the row Available before merging the
              // reply fields and saving.
              val.setAdamID(adamId);
              val.setAppleLicenseID(appleLicenseId.longValue());
              val.setAdminAccountID(this.adminAccount.getID());
              val.setVppUserAccountID(-1);
              val.setSerialNumber("");
              val.setStatus(VPPAssociatedLicense.LicenseStatus.Available);
              this.vsh.mergeLicenseFromResponse(resp, val);
              val.update(null);

              this.revokedSerials.add(d.getSerialNumber());

            }

          }
        }
      }

      // Dumps the whole reply at debug level once if any entry had an error.
      if (hasError) {
        jamfLog.debug(resp.toString());
      }
    }

    public List<String> getAssignedSerials() {
      return this.assignedSerials;
    }

    public List<String> getRevokedSerials() {
      return this.revokedSerials;
    }

  }

  private static class BatchUserAssignResponseHandler extends BatchAssignResponseHandler {
    private VppServiceHelper vsh = null;
    private VPPAdminAccount adminAccount = null;
    private Map<String, VPPUserAccount> uuidToUser = null;
    private Map<String, Long> uuidToLicenseId = null;
    private List<String> usersAssigned = null;
    private List<String> usersRevoked = null;

    public BatchUserAssignResponseHandler() {
      super();
    }

    @Override
    public void handleResponse(ManageLicensesByAdamIdResponse resp, long adamId) {
      if (resp.getAssociations() != null) {
        for (ManageLicensesByAdamIdResponse.Associations a : resp.getAssociations()) {
          if (!ErrorCodeHelper.hasError(a)) {

            long appleLicenseId = -1;
            try {
              appleLicenseId = Long.parseLong(a.getLicenseIdStr());

            } catch (Exception e) {
              jamfLog.error("Error parsing license ID", e);
              continue;

            }

            VPPAssociatedLicense val = VPPLicenseHelper.getVppLicenseByAppleLicenseId(appleLicenseId);
            boolean existed = val != null;
            if (val == null) {
              val = new VPPAssociatedLicense();
            }

            this.vsh.crudLicenseFromApiBatchLicense(resp, a, this.uuidToUser, val, adamId, appleLicenseId);
            val.setAdminAccountID(this.adminAccount.getID());

            if (!existed) {
              val.create(null);

            } else {
              val.update(null);

            }

            this.usersAssigned.add(a.getClientUserIdStr());


          } else {
            jamfLog.error("Error assigning license to user: " + a.getClientUserIdStr() +
                ", ErrorNumber: " + ErrorCodeHelper.getErrorCode(a) +
                ", ErrorMessage: " + a.getErrorMessage());
          }
        }
      }

      if (resp.getDisassociations() != null) {
        for (ManageLicensesByAdamIdResponse.Disassociations d : resp.getDisassociations()) {
          if (!ErrorCodeHelper.hasError(d)) {
            Long licenseIdObj = this.uuidToLicenseId.get(d.getClientUserIdStr());
            long appleLicenseId = licenseIdObj != null ? licenseIdObj.longValue() : -1;
            VPPAssociatedLicense val = VPPLicenseHelper.getVppLicenseByAppleLicenseId(appleLicenseId);
            if (val == null) {
              jamfLog.error("Could not find existing license for " + licenseIdObj);


            } else {
              val.setAdamID(adamId);
              val.setAppleLicenseID(appleLicenseId);
              val.setAdminAccountID(this.adminAccount.getID());
              val.setVppUserAccountID(-1);
              val.setSerialNumber("");
              val.setStatus(VPPAssociatedLicense.LicenseStatus.Available);
              this.vsh.mergeLicenseFromResponse(resp, val);
              val.update(null);

              this.usersRevoked.add(d.getClientUserIdStr());

            }


          } else {
            jamfLog.error("Error revoking license from user: " + d.getClientUserIdStr() +
                ", ErrorNumber: " + ErrorCodeHelper.getErrorCode(d) +
                ", ErrorMessage: " + d.getErrorMessage());

          }
        }
      }
    }
  }

  /**
   * Sends one batch and passes the reply to the handler; reenter allows one retry, either after
   * refreshing the services directory or after a retryable exception.
   */
  private void batchAssignLicenses(ManageLicensesByAdamIdRequest request, BatchAssignResponseHandler handler, VPPAdminAccount adminAccount, long adamId, boolean reenter) {
    try {
      ManageLicensesByAdamIdResponse resp = this.connection.send(request, WaitToRetryAfterStrategy.forAdminId(adminAccount.getID()));

      // Only statuses 0, -1 and -3 are handled; any other status falls through the switch, and the
      // handler never sees the reply.
      switch (resp.getStatus()) {
        case -3:
          handler.handleResponse(resp, adamId);
          break;

        case -1:
          // An invalid-argument error on the first try refreshes the services directory and
          // resends the same request once; the retried reply goes to the same handler.
          if (reenter && ErrorCodeHelper.hasErrorCode(resp, VppServiceConnection.ErrorCodes.InvalidArgument)) {
            jamfLog.debug("Error managing licenses, updating service info and retrying. Error Message: " + resp.getErrorMessage());
            VppServicesDirectory.updateServicesDirectory();
            this.batchAssignLicenses(request, handler, adminAccount, adamId, false);

          } else {
            // Other -1 replies are still given to the handler, so any per-entry results they carry
            // are applied before the error is logged.
            handler.handleResponse(resp, adamId);
            jamfLog.error("Error managing licenses. ErrorNumber: " +
                ErrorCodeHelper.getErrorCode(resp) + " , ErrorMessage:" + resp.getErrorMessage());

          }
          break;

        case 0:
          handler.handleResponse(resp, adamId);
          break;

      }

    } catch (VppServiceException e) {
      if (e.isRetryPossible() && reenter) {
        jamfLog.debug("Error managing licenses, retrying", e);
        this.batchAssignLicenses(request, handler, adminAccount, adamId, false);


      } else {
        jamfLog.error("Error managing license", e);

      }

    } catch (Exception e) {
      jamfLog.error("Error managing licenses", e);

    }

  }

  /**
   * A method for assigning a list of users to an app's licenses
   * @param request the prepopulated request. must contain only INDIVIDIUALLY OWNED USERS
   * @param uuidToUser a map of the user global ids (JSS accountGuid) to the VPPUserAccount
   * @param adminAccount the VPPAdminAccount in play
   * @param adamId the adam ID of the app in question
   * @param reenter whether or not this method may be recursively called should retries be needed
   */
  private List<String> batchAssignLicenses(ManageLicensesByAdamIdRequest request, Map<String, VPPUserAccount> uuidToUser, VPPAdminAccount adminAccount, long adamId, boolean reenter) {
    List<String> usersAssigned = new ArrayList<>();

    try {
      ManageLicensesByAdamIdResponse resp = this.connection.send(request, WaitToRetryAfterStrategy.forAdminId(adminAccount.getID()));

      switch (resp.getStatus()) {
        case -3:
          this.handleAssociations(resp, usersAssigned, uuidToUser, adamId);
          break;

        case -1:
          if (reenter && ErrorCodeHelper.hasErrorCode(resp, VppServiceConnection.ErrorCodes.InvalidArgument)) {
            jamfLog.debug("Error batch assigning, updating service info and retrying. Error Message: " + resp.getErrorMessage());
            VppServicesDirectory.updateServicesDirectory();
            // The retry's list replaces the empty one, so this call's result is whatever the retry
            // returned.
            usersAssigned = this.batchAssignLicenses(request, uuidToUser, adminAccount, adamId, false);

          } else {
            jamfLog.error("Error batch assigning licenses for App with adam ID: " + resp.getAdamIdStr());
            this.handleAssociations(resp, usersAssigned, uuidToUser, adamId);

          }
          break;

        case 0:
          this.handleAssociations(resp, usersAssigned, uuidToUser, adamId);
          break;

      }

    } catch (VppServiceException e) {
      if (e.isRetryPossible() && reenter) {
        jamfLog.debug("Error batch assigning license, retrying", e);
        usersAssigned = this.batchAssignLicenses(request, uuidToUser, adminAccount, adamId, false);

      } else {
        jamfLog.error("Error assigning license", e);

      }

    } catch (Exception e) {
      jamfLog.error("Error assigning licenses", e);

    }

    return usersAssigned;
  }

  /**
   * Writes a local license row for each association that succeeded or was already assigned, adds
   * its GUID to usersAssigned, and refreshes the user's licenses when an entry cannot be used.
   */
  private void handleAssociations(ManageLicensesByAdamIdResponse resp, List<String> usersAssigned, Map<String, VPPUserAccount> uuidToUser, long adamId) {
    for (ManageLicensesByAdamIdResponse.Associations a : resp.getAssociations()) {
      //If the license is already assigned, we want to update our data with that info
      if (!ErrorCodeHelper.hasError(a) ||
          ErrorCodeHelper.hasErrorCode(a, VppServiceConnection.ErrorCodes.LicenseAlreadyAssigned)) {
        long appleLicenseId = -1;
        try {
          // when a batch assignment is performed Apple will return this licenseIdStr in the response
          if (a.getLicenseIdStr() != null) {
            appleLicenseId = Long.parseLong(a.getLicenseIdStr());
            // if the license is already assigned, licenseIdStr won't be in the response body
          } else if (a.getLicenseAlreadyAssigned() != null) {
            String appleLicenseIdStr = a.getLicenseAlreadyAssigned().getLicenseIdStr();
            if (!appleLicenseIdStr.isEmpty()) {
              jamfLog.debug("VPP License: " + appleLicenseIdStr + " already assigned for app: " + adamId + ". Updating...");
              appleLicenseId = Long.parseLong(appleLicenseIdStr);
            }
          }

          if (appleLicenseId == -1) {
            String errorCode = "";
            if (ErrorCodeHelper.hasError(a)) {
              errorCode += " Error code: " + ErrorCodeHelper.getErrorCode(a) + " Error Message: " + a.getErrorMessage();
            }
            jamfLog.error("Error extracting VPP License ID from response. " + errorCode);
            jamfLog.debug("Refreshing licenses for user: " + a.getClientUserIdStr());
            // When no license ID can be read, the user's licenses are resynced from the service
            // instead, and the user is not counted as assigned.
            this.updateUsersLicenses(a.getClientUserIdStr());
            continue;
          }

        } catch (Exception e) {
          jamfLog.error("Error parsing license ID", e);
          continue;

        }

        // Reuses the stored row when one exists, so create runs only for a new license ID.
        VPPAssociatedLicense val = VPPLicenseHelper.getVppLicenseByAppleLicenseId(appleLicenseId);
        boolean existed = val != null;
        if (val == null) {
          val = new VPPAssociatedLicense();
        }

        this.crudLicenseFromApiBatchLicense(resp, a, uuidToUser, val, adamId, appleLicenseId);
        val.setAdminAccountID(adminAccount.getID());

        if (!existed) {
          val.create(null);

        } else {
          val.update(null);

        }

        usersAssigned.add(a.getClientUserIdStr());


      } else {
        jamfLog.error("Error assigning license to user: " + a.getClientUserIdStr() +
            ", ErrorNumber: " + ErrorCodeHelper.getErrorCode(a) +
            ", ErrorMessage: " + a.getErrorMessage());
        jamfLog.debug("Refreshing licenses for user: " + a.getClientUserIdStr());
        // A failed association also triggers a resync of that user's licenses so local rows match
        // the service.
        this.updateUsersLicenses(a.getClientUserIdStr());
      }
    }
  }

  /**
   * A method for revoking a list of users to an app's licenses
   * @param request the prepopulated request. must contain only INDIVIDIUALLY OWNED USERS
   * @param uuidToLicenseId a map of the user global ids (JSS accountGuid) to the apple licenseId
   * @param adminAccount the VPPAdminAccount in play
   * @param adamId the adam ID of the app in question
   * @param reenter whether or not this method may be recursively called should retries be needed
   */
  private List<String> batchRevokeLicenses(ManageLicensesByAdamIdRequest request, Map<String, Long> uuidToLicenseId, VPPAdminAccount adminAccount, long adamId, boolean reenter) {
    List<String> usersAssigned = new ArrayList<>();

    try {
      ManageLicensesByAdamIdResponse resp = this.connection.send(request, WaitToRetryAfterStrategy.forAdminId(adminAccount.getID()));

      switch (resp.getStatus()) {
        case -3:
          this.handleDisassociations(resp, usersAssigned, uuidToLicenseId, adamId);
          break;

        case -1:
          if (reenter && ErrorCodeHelper.hasErrorCode(resp, VppServiceConnection.ErrorCodes.InvalidArgument)) {
            jamfLog.debug("Error batch revoking, updating service info and retrying. Error Message: " + resp.getErrorMessage());
            VppServicesDirectory.updateServicesDirectory();
            usersAssigned = this.batchRevokeLicenses(request, uuidToLicenseId, adminAccount, adamId, false);

          } else {
            jamfLog.error("Error batch revoking licenses. ErrorNumber: " +
                ErrorCodeHelper.getErrorCode(resp) + " , ErrorMessage:" + resp.getErrorMessage());
            this.handleDisassociations(resp, usersAssigned, uuidToLicenseId, adamId);

          }
          break;

        case 0:
          this.handleDisassociations(resp, usersAssigned, uuidToLicenseId, adamId);
          break;

      }

    } catch (VppServiceException e) {
      if (e.isRetryPossible() && reenter) {
        jamfLog.debug("Error batch revoking license, retrying", e);
        usersAssigned = this.batchRevokeLicenses(request, uuidToLicenseId, adminAccount, adamId, false);

      } else {
        jamfLog.error("Error revoking license", e);

      }

    } catch (Exception e) {
      jamfLog.error("Error revoking licenses", e);

    }

    return usersAssigned;
  }

  /**
   * Frees the local row for each successful disassociation and collects its GUID; failed entries
   * are logged, and a license-not-associated error that names an ID frees that license.
   */
  private void handleDisassociations(ManageLicensesByAdamIdResponse resp, List<String> usersAssigned, Map<String, Long> uuidToLicenseId, long adamId) {
    for (ManageLicensesByAdamIdResponse.Disassociations d : resp.getDisassociations()) {
      if (!ErrorCodeHelper.hasError(d)) {
        Long licenseIdObj = uuidToLicenseId.get(d.getClientUserIdStr());
        // A GUID missing from the map looks up license ID -1, which leads to the not-found log
        // below.
        long appleLicenseId = licenseIdObj != null ? licenseIdObj.longValue() : -1;
        VPPAssociatedLicense val = VPPLicenseHelper.getVppLicenseByAppleLicenseId(appleLicenseId);
        if (val == null) {
          jamfLog.error("Could not find existing license for " + licenseIdObj);


        } else {
          // Clears the user and serial links and marks the row Available, then merges the reply
          // fields before saving.
          val.setAdamID(adamId);
          val.setAppleLicenseID(appleLicenseId);
          val.setAdminAccountID(adminAccount.getID());
          val.setVppUserAccountID(-1);
          val.setSerialNumber("");
          val.setStatus(VPPAssociatedLicense.LicenseStatus.Available);
          this.mergeLicenseFromResponse(resp, val);
          val.update(null);

          usersAssigned.add(d.getClientUserIdStr());

        }


      } else {
        jamfLog.error("Error revoking license to user: " + d.getClientUserIdStr() +
            ", ErrorNumber: " + ErrorCodeHelper.getErrorCode(d) +
            ", ErrorMessage: " + d.getErrorMessage());
        if (ErrorCodeHelper.hasErrorCode(d, VppServiceConnection.ErrorCodes.LicenseNotAssociated)) {
          if (d.getLicenseIdStr() != null) {
            VPPLicenseHelper.markLicenseAvailable(d.getLicenseIdStr());
          }

        }
      }
    }
  }

  /**
   * [Re]Syncs the users from Apple to the JSS
   * @return A unique set of users
   */
  public Set<VPPUserAccount> updateUsers() {
    ListUsersRequest req = new ListUsersRequest();
    req.setsToken(this.adminAccount.getServiceToken());
    // Asks for retired users too, so retirements reach local accounts during a sync.
    req.setIncludeRetired("1");

    //we had a stored sinceModifiedToken, so lets attach it so we can get just the delta
    if (!StringUtils.isEmpty(this.adminAccount.getUsersSinceLastModificationToken())) {
      req.setSinceModifiedToken(this.adminAccount.getUsersSinceLastModificationToken());
    }

    return this.updateUsers(req);
  }

  /**
   * Reads reply pages from the parallel request queue, creating or updating each user, and saves
   * the last since-modified token seen once the queue is drained.
   */
  private Set<VPPUserAccount> updateUsers(ListUsersRequest req) {
    Set<VPPUserAccount> updatedAccounts = new HashSet<>();

    VppServiceConnGenerator generator = new VppServiceConnGenerator();
    RetryAfterStrategy retryAfterStrategy = WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID());
    ParallelRequestHelper<ListUsersResponse> parallelRequestHelper = new ParallelRequestHelper<>(generator, retryAfterStrategy);

    BlockingQueue<Drop> responseQueue = parallelRequestHelper.makeParallelRequest(req, new ParallelizableRequestFactory<>());

    ListUsersResponse finalResp = null;
    try {

      Drop d = responseQueue.take();
      while (d instanceof Drop.ResponsePill) {
        Drop.ResponsePill responsePill = (Drop.ResponsePill) d;
        ListUsersResponse resp = (ListUsersResponse) responsePill.getResp();

        List<User> respUsers = resp.getUsers();

        if (respUsers != null) {
          jamfLog.debug("Received " + respUsers.size() + " users from webservice");

          for (User u : respUsers) {
            jamfLog.debug("Monitor Update " + u);
            // Collected in a set, so a user that appears in more than one page is returned once,
            // given VPPUserAccount's equality.
            updatedAccounts.add(this.updateUser(u));
          }

          // Triggers a refresh after each page that carried users.
          new VPPUserAccountHelper().triggerRefresh();
        }

        // Keeps the latest page with a token, so the token saved below comes from the last such
        // page read.
        if (resp.getSinceModifiedToken() != null) finalResp = resp;

        d = responseQueue.take();
      }

    } catch (InterruptedException e) {
      jamfLog.error("Error updating licenses", e);
      // Restores the interrupt flag; pages already read are kept and their token is still saved
      // below.
      Thread.currentThread().interrupt();
    }

    if (finalResp != null) {
      this.adminAccount.setUsersSinceLastModificationToken(finalResp.getSinceModifiedToken() == null ? "" : finalResp.getSinceModifiedToken());
      // Persists the token on the admin account so the next updateUsers call asks only for
      // changes.
      this.adminAccount.update(null);
    }

    return updatedAccounts;
  }

  /**
   * A method for creation or updating a user that is passed in. Updating a user will trigger an user monitor, and possibly a license monitor
   * @param u The user to create or update
   * @return the activated VPPUserAccount;
   */
  private VPPUserAccount updateUser(User u) {
    // Matches on the service's numeric user id, not on the GUID.
    VPPUserAccount vua = VPPUserAccountHelper.getVPPUserAccountByVPPUserId(u.getUserId());

    if (vua == null) {
      //no match create a new user
      vua = this.crudUserFromApiUser(u);
      // A new account is created and announced to the license monitor as a new user.
      VPPUserAccountHelper.createNewUser(vua);
      VppLicenseMonitor.getInstance().notifyNewUser(this.adminAccount, vua);

    } else {
      // Loaded before vua is changed and passed to the monitor as the prior state.
      VPPUserAccount oldUser = VPPUserAccountHelper.getVPPUserAccountByVPPUserId(u.getUserId());
      //house the new fields
      vua.updateWithNewDetailsFromApple(u);

      //if this user is invited, then lets assign any invitations that may require setting to inactive
      VPPInvitationUsageHelper.updateInvitationsForUser(vua);

      //update the user in the db
      VPPUserAccountHelper.updateUser(vua);

      VppLicenseMonitor.getInstance().notifyUserStateChanged(this.adminAccount, oldUser, vua);

    }

    return vua;

  }

  /**
   * A helper function to return a blank string if we have a null string. This prevents null values from being attempted to be stored in our DB
   * @param s the source string
   * @return the default string (blank)
   */
  private String blankNull(String s) {
    // StringUtils.defaultString turns null into an empty string and returns any other string as
    // is.
    return StringUtils.defaultString(s);
  }

  /**
   * Revokes a license.
   * @param val the license to revoke
   * @return whether or not giving back the license was successful
   */
  @Deprecated
  public boolean revokeLicense(VPPAssociatedLicense val) {
    boolean success = true;
    // A license that is not revokable returns false at once, without contacting the service.
    if (!val.isRevokable()) {
      return false;

    } else {
      RevokeLicenseRequest req = new RevokeLicenseRequest();
      req.setsToken(adminAccount.getServiceToken());
      req.setLicenseId(val.getAppleLicenseID());
      success = this.revokeLicense(req, val, ATTEMPT_RETRIES);

    }

    return success;
  }

  /**
   * On status 0 the returned license replaces the stored row: setting val's ID makes update
   * overwrite that row; the method retries once on a retryable exception.
   */
  private boolean revokeLicense(RevokeLicenseRequest request, VPPAssociatedLicense val, boolean reenter) {
    boolean success = false;

    try {
      RevokeLicenseResponse resp = this.connection.send(request, WaitToRetryAfterStrategy.forAdminId(adminAccount.getID()));

      if (resp.getStatus() == 0) {
        VPPAssociatedLicense vl = new VppLicenseToVPPAssociatedLicenseTransformer().transform(resp.getLicense());
        vl.setAdminAccountID(this.adminAccount.getID());
        vl.setID(val.getID());
        vl.update(null);

        success = true;
      }

    } catch (VppServiceException e) {
      if (e.isRetryPossible() && reenter) {
        jamfLog.debug("Error revoking license, retrying", e);
        success = this.revokeLicense(request, val, false);

      } else {
        jamfLog.error("Error revoking license", e);
      }

    }


    return success;
  }

  /**
   * Check the local and clientContext variables
   */
  public void checkClientConfig() {
    // A missing or empty local client context is generated and saved first, because
    // setClientConfig sends it.
    if (this.adminAccount.getLocalClientContext() == null ||
        this.adminAccount.getLocalClientContext().isEmpty()) {
      this.adminAccount.setLocalClientContext(VPPAdminAccount.createClientContext());
      this.adminAccount.update(null);
    }

    // this will have update the clientContext (if it hasn't been set before)
    this.getClientConfig();

    // Runs after getClientConfig so the comparison uses the context the service just returned; an
    // empty context is claimed with the local one.
    if (this.adminAccount.getClientContext().isEmpty()) {
      this.setClientConfig();

    } else if (!this.adminAccount.clientContextMatches()) {
      // A context that differs from the local one raises a UI notification for this admin account.
      String msg = "The service token may be in use by another server. " +
          "The service token can be reclaimed below for this JSS.";
      UINotification notification = new UINotification(UINotificationType.VPP_CLIENT_CONTEXT_MATCH, msg);
      UINotificationHelper.saveNotification(notification, this.adminAccount.getObjectID(), this.adminAccount.getID());
      jamfLog.error("Client context for admin account " + this.adminAccount.getID() + " doesn't match");

    }
  }

  /**
   * Get the clientConfig for this token and update clientContext if necessary
   * @return Whether or not the retrieuval was successful
   */
  public boolean getClientConfig() {
    boolean success = true;
    String clientContext = "";

    ClientConfigRequest request = new ClientConfigRequest();
    request.setsToken(adminAccount.getServiceToken());

    try {
      ClientConfigResponse resp = this.connection.send(request, WaitToRetryAfterStrategy.forAdminId(adminAccount.getID()));

      // Only status 0 counts as success.
      success = resp.getStatus() == 0;

      if (success) {
        // If we got a clientContext back, check it against what we have on the adminAccount object
        clientContext = resp.getClientContext();
        // A changed non-null context from the service is logged, stored on the admin account and
        // persisted.
        if (clientContext != null && !clientContext.equals(this.adminAccount.getClientContext())) {

          jamfLog.error("Client context has changed from " + this.adminAccount.getClientContext() + " to " + clientContext +
              " . This may indicate that a server other than the JSS, such as Profile Manager, " +
              "is managing VPP Account " + this.adminAccount.getID() + " and the JSS may be unable to properly make VPP Assignments.");

          this.adminAccount.setClientContext(clientContext);
          this.adminAccount.update(null);

        }

      } else {
        // A revoked-token error flags the admin account and persists the flag.
        if (ErrorCodeHelper.hasErrorCode(resp, VppServiceConnection.ErrorCodes.sTokenRevoked)) {
          this.adminAccount.setTokenRevoked(true);
          this.adminAccount.update(null);
        }

      }

    } catch (VppServiceException e) {
      success = false;
      jamfLog.error("Error updating clientContext", e);

    }

    return success;
  }

  /**
   * Set the local context in the clientConfig an overwrite whatever is stored in the clientContext
   * @return Whether or not the operation was successful
   */
  public boolean setClientConfig() {
    boolean success = true;
    String clientContext = "";

    ClientConfigRequest request = new ClientConfigRequest();
    request.setsToken(adminAccount.getServiceToken());
    // Sends the local context so it overwrites the one held by the service.
    request.setClientContext(this.adminAccount.getLocalClientContext());

    try {
      ClientConfigResponse resp = this.connection.send(request, WaitToRetryAfterStrategy.forAdminId(adminAccount.getID()));

      success = resp.getStatus() == 0;

      if (success) {
        // If we got a clientContext back, check it against what we have on the adminAccount object
        clientContext = resp.getClientContext();
        // Stores the context the service echoes back when it differs from the one on record.
        if (clientContext != null && !clientContext.equals(this.adminAccount.getClientContext())) {
          this.adminAccount.setClientContext(clientContext);
          this.adminAccount.update(null);

        }

        // On success any client context mismatch notification for this admin account is cleared.
        UINotificationHelper.clearErrors(UINotificationType.VPP_CLIENT_CONTEXT_MATCH, this.adminAccount.getObjectID(), this.adminAccount.getID());

      }

    } catch (VppServiceException e) {
      success = false;
      jamfLog.error("Error updating clientContext", e);

    }

    return success;
  }

}
