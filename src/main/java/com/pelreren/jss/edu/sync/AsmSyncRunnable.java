/*
 * Runs one full roster sync for a single ASM instance. It first marks the instance's active-sync
 * record as Active, creating the record if there is none. It then starts asynchronous requests for
 * persons, courses, locations and classes, and waits on all four callbacks. Deletes are applied
 * and the sync is saved as successful only when every wait and every callback succeed; otherwise
 * it is saved as failed. Afterwards the active-sync record is removed and, unless the thread was
 * interrupted, the next sync for the instance is queued.
 */
package com.pelreren.jss.edu.sync;

import com.pelreren.applerosterservice.client.OAuthTokenProvider;
import com.pelreren.applerosterservice.client.RosterClient;
import com.pelreren.applerosterservice.client.RosterClientImpl;
import com.pelreren.applerosterservice.concurrent.MultipartCallbackFuture;
import com.pelreren.jss.edu.EducationProfileMonitorImpl;
import com.pelreren.jss.edu.settings.AppleSchoolManagerInstance;
import com.pelreren.jss.edu.settings.AppleSchoolManagerInstanceHelper;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstance;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstanceHelper;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.OAuthorizer;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.externalcomm.ExternalCommunicationSettingsHelper;
import com.pelreren.jss.utils.externalcomm.HttpProxySettings;

import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.util.StringUtils;

/**
 * Fires off a single instance of a sync for a given ASM.
 *     This is a runnable, so it is best to submit this to a ThreadPool
 */
public class AsmSyncRunnable extends  PriorityRunnable {

	private final static Logger log = Logger.getLogger(AsmSyncRunnable.class);

	private final AppleSchoolManagerInstance asm;
	private final AsmSyncType asmSyncType;
	/**
	 * Set by updateAsmActiveSync at the start of run, and read by the finally block and by
	 * cancelAll to delete the record.
	 */
	private AsmActiveSync asmActiveSync = null;

	/**
	 * Constructor for this object
	 * @param asm The ASM instance to be run against for this task
	 * @param asmSyncType The way that this task was triggered
	 */
	public AsmSyncRunnable(AppleSchoolManagerInstance asm, AsmSyncType asmSyncType) {
		this.asm = asm;
		this.asmSyncType = asmSyncType;
	}

	@Override
	public void run() {
		// Runs before the try, so the record exists before any fetch starts. If this call throws,
		// the finally block does not run.
		updateAsmActiveSync();
		try {
			AppleDataMap appleDataMap = new AppleDataMap();
			// All four callbacks below share this one callback service and its data map.
			AppleCallbackService callbackService = new AppleCallbackServiceImpl(appleDataMap,
					asm.getDeviceEnrollmentProgramInstanceId(),
					EducationProfileMonitorImpl.getInstance());

			RosterClient rosterClient = RosterClientImpl.getInstance();

			//Set the base url
			rosterClient.setBaseUrl(Knobs.getValue(SettingsKeys.ASM_API_URL, "https://mdmenrollment.apple.com/roster/"));

			final HttpProxySettings settings = ExternalCommunicationSettingsHelper.getHttpProxySettings();
			if (settings != null && settings.isProxyEnabled()) {
				rosterClient.initializeProxy(
					settings.getProxyHost(),
					settings.getProxyPort(),
					settings.getAuthUsername(),
					settings.getAuthPassword()
				);
			}

			// Async with callback
			ApplePersonCallBack personCallback = new ApplePersonCallBack(callbackService);
			AppleClassCallback classCallback = new AppleClassCallback(callbackService);
			AppleCourseCallback courseCallback = new AppleCourseCallback(callbackService);
			AppleLocationCallback locationCallback = new AppleLocationCallback(callbackService);

			OAuthTokenProvider oAuthTokenProvider = getOAuthTokenProvider();

			// Each call only starts an asynchronous request that reports to its callback. The
			// waiting happens in getAll.
			rosterClient.getPersons(personCallback, ThreadPool.getInstance(), ThreadPool.getScheduleInstance(), oAuthTokenProvider);
			rosterClient.getCourses(courseCallback, ThreadPool.getInstance(), ThreadPool.getScheduleInstance(), oAuthTokenProvider);
			rosterClient.getLocations(locationCallback, ThreadPool.getInstance(), ThreadPool.getScheduleInstance(), oAuthTokenProvider);
			rosterClient.getClasses(classCallback, ThreadPool.getInstance(), ThreadPool.getScheduleInstance(), oAuthTokenProvider);

			// status reflects the waits; the isSuccess checks below also require each callback to
			// report success.
			boolean status = getAll(personCallback, classCallback, courseCallback, locationCallback);

			if (status && personCallback.isSuccess() && classCallback.isSuccess() && courseCallback.isSuccess() && locationCallback.isSuccess()) {
				// Deletes run only when all four fetches succeeded. A partial sync skips them and
				// is saved as failed.
				callbackService.executeDeletes();
				AppleSchoolManagerInstanceHelper
						.getInstance()
						.saveSyncForAsmInstance(asm, DateTime.now(), true);
			} else {
				AppleSchoolManagerInstanceHelper
						.getInstance()
						.saveSyncForAsmInstance(asm, DateTime.now(), false);
			}
		} finally {
			//Delete the old ASM Active Sync object
			AsmActiveSyncRepoImpl.getInstance().deleteAsmActiveSync(asmActiveSync);
			//Queue the next ASM sync for this instance, making sure we are not interrupted
			if(!Thread.currentThread().isInterrupted()) {
				// The next sync is handed to the pool as its own task rather than started inline,
				// with true as the second argument to startSyncTask.
				ThreadPool.submit(new PriorityRunnable() {
					@Override
					public void run() {
						AsmSyncJob.startSyncTask(asm, true);
					}
				});
			}
		}
	}

	/**
	 * Waits on each future in turn and ANDs the results, so one failed future makes the result
	 * false while the rest are still awaited. On interrupt it cancels every future, restores the
	 * interrupt flag for the check in run's finally block, and stops waiting.
	 */
	private boolean getAll(MultipartCallbackFuture<?>... futures) {
		boolean status = true;
		for (MultipartCallbackFuture<?> future : futures) {
			try {
				status &= get(future);
			} catch (InterruptedException e) {
				status = false;
				cancelAll(futures);
				Thread.currentThread().interrupt();
				break;
			}
		}
		return status;
	}

	private void cancelAll(MultipartCallbackFuture<?> [] futures) {
		for (MultipartCallbackFuture<?> future: futures) {
			future.cancel(true);
		}
		//delete the ASM Active Sync if this was force cancelled.
		if(asmActiveSync != null) {
			AsmActiveSyncRepoImpl.getInstance().deleteAsmActiveSync(asmActiveSync);
		}
	}

	/**
	 * Returns true only when the future completes normally. An execution failure is logged and
	 * gives false, and an already-interrupted thread gives false without waiting.
	 */
	private boolean get(MultipartCallbackFuture<?> callback) throws InterruptedException {
		if(!Thread.currentThread().isInterrupted()) {
			try {
				callback.get();

				return true;
			} catch (ExecutionException e) {
				log.error(e.getMessage(), e);
			}
		}

		return false;
	}

	/**
	 * A non-empty ASM_SESSION_TOKEN setting serves as both the session and the renewal token.
	 * Otherwise tokens come from an OAuthorizer built for the instance's device enrollment program
	 * instance.
	 */
	private OAuthTokenProvider getOAuthTokenProvider() {
		String sessionToken = Knobs.getValue(SettingsKeys.ASM_SESSION_TOKEN);

		if(!StringUtils.isEmpty(sessionToken)) {
			return new OAuthStringTokenProvider(sessionToken, sessionToken);
		} else {
			DeviceEnrollmentProgramInstance instance = DeviceEnrollmentProgramInstanceHelper.getInstanceByID(this.asm.getDeviceEnrollmentProgramInstanceId());
			return new OAuthorizerTokenProvider(new OAuthorizer(instance));
		}
	}

	/**
	 * If there is already a pending sync with this ASM's id, set the status for it to Active;
	 * if there is none, create and store a new one
	 */
	private void updateAsmActiveSync() {
		this.asmActiveSync = AsmActiveSyncRepoImpl.getInstance().getAsmActiveSync(asm.getID());

		if(this.asmActiveSync == null) {
			// A new record keeps the default Active status. Its sync id is filled in by the insert
			// callback, and the later delete by sync id depends on it.
			this.asmActiveSync = new AsmActiveSync(asm.getID(), asmSyncType);
			AsmActiveSyncRepoImpl.getInstance().addAsmActiveSync(asmActiveSync);
		} else if(this.asmActiveSync.getSyncStatus() == AsmActiveSync.AsmSyncStatus.Pending) {
			this.asmActiveSync.setSyncStatus(AsmActiveSync.AsmSyncStatus.Active);
			AsmActiveSyncRepoImpl.getInstance().updateAsmActiveSyncStatus(this.asmActiveSync);
		}
	}

	private static class OAuthorizerTokenProvider implements OAuthTokenProvider {

		private final OAuthorizer oAuthorizer;

		public OAuthorizerTokenProvider(OAuthorizer oAuthorizer) {
			this.oAuthorizer = oAuthorizer;
		}

		@Override
		public String getSessionToken() {
			// With a null authorizer this returns an empty string instead of calling it.
			return oAuthorizer == null ? "" : oAuthorizer.getSessionToken();
		}

		@Override
		public String renewSessionToken() {
			return oAuthorizer == null ? "" : oAuthorizer.resetSessionToken();
		}
	}

	/**
	 * Returns fixed tokens. getOAuthTokenProvider passes the same value for both, so renewal gives
	 * back the session token.
	 */
	private static class OAuthStringTokenProvider implements OAuthTokenProvider {

		private final String sessionToken;
		private final String renewToken;

		public OAuthStringTokenProvider(String sessionToken, String renewToken) {
			this.sessionToken = sessionToken;
			this.renewToken = renewToken;
		}

		@Override
		public String getSessionToken() {
			return sessionToken;
		}

		@Override
		public String renewSessionToken() {
			return renewToken;
		}
	}
}
