/*
 * Periodic job that checks a patch service for changes to locally stored software titles and
 * applies them. run wraps runMonitor and logs REST and runtime failures instead of propagating
 * them. runMonitor groups titles by software id, fetches summaries for those ids, and compares
 * each summary's last-updated time with a cached time. Each id that is newer or not yet cached
 * goes to handleSoftwareUpdate. That method fetches full details and rebuilds every local title
 * sharing the id with new patches, extension attributes and requirements. It then saves each
 * title, sends notifications, and only at the end records the new last-updated time.
 */
package com.pelreren.jss.patch;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.PatchSoftwareTitleUpdated;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computer.ComputerExtensionAttributeHelper;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.patch.jamfnation.Patch;
import com.pelreren.jss.patch.security.PatchSecurityException;
import com.pelreren.jss.usernotification.UserNotificationService;
import com.pelreren.jss.utils.DateUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.Instant;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestClientException;

public class SoftwareTitleMonitor implements Runnable {

	private static final Logger jamfLog = Logger.getLogger(SoftwareTitleMonitor.class);
	/**
	 * The service and helper singletons are fetched once, when the monitor is constructed.
	 */
	private final PatchNationService patchNationService = PatchNationService.getDefaultInstance();
	private final SoftwareTitleHelper softwareTitleHelper = SoftwareTitleHelper.getInstance();
	private final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("MM/dd/yyyy hh:mm a");

	@Override
	public void run() {
		jamfLog.debug("SoftwareTitleMonitor job starting");
		// Start time for the duration logged at the end.
		Instant startTime = new Instant();
		try {
			runMonitor();
		} catch (RestClientException re) {
			jamfLog.error("An error has occuried trying to communicate with the patch nation server",re);
		} catch (RuntimeException e) {
			jamfLog.error("Unexpected error in SoftwareTitleMonitor job.", e);
		}
		// This line runs whether or not runMonitor failed, because both catch blocks swallow the
		// exception.
		jamfLog.debug("SoftwareTitleMonitor job completed after " + DateUtils.prettyPrint(new Period(startTime, Instant.now())));
	}

	public void runMonitor() {
		List<BaseSoftwareTitle> allSoftwareTitles = SoftwareTitleHelper.getInstance().getBaseSoftwareTitles();
		jamfLog.debug("Found " + allSoftwareTitles.size() + " software titles.");
		// With no local titles, the patch service is never contacted.
		if (allSoftwareTitles.isEmpty()) {
			return;
		}

		// Several local titles can share one software id. The index keeps all of them under that
		// key, so one remote fetch serves every title for the id.
		Multimap<String, BaseSoftwareTitle> softwareTitlesBySoftwareId = Multimaps.index(allSoftwareTitles, BaseSoftwareTitle.TO_SOFTWARE_NAME_ID);
		Set<String> softwareIds = softwareTitlesBySoftwareId.keySet();
		jamfLog.debug("Checking PatchNation for " + softwareIds.size() + " software ids: " + softwareIds);
		List<SoftwareTitleSummary> softwareTitles = patchNationService.getSoftwareTitles(softwareIds);
		jamfLog.debug("PatchNation GET /software api response: " + softwareTitles);
		// Last-updated times per software id, used to skip ids that have not changed since they
		// were last processed.
		Map<String, Instant> lastUpdatedCache = SoftwareTitleHelper.getAllLastUpdatedBySoftwareId();
    	Set<String> softwareIdsWithUpdates = getSoftwareIdsWithUpdates(softwareTitles, lastUpdatedCache);
		jamfLog.debug("SoftwareId's with updates: " + softwareIdsWithUpdates);

		for (String softwareId : softwareIdsWithUpdates) {
			handleSoftwareUpdate(softwareTitlesBySoftwareId, softwareId);
		}
	}

	private void handleSoftwareUpdate(Multimap<String, BaseSoftwareTitle> softwareTitlessBySoftwareId, String softwareId) {
		try {
			// Failures are caught per id below, so one failing id does not stop the others in
			// runMonitor's loop.
			SoftwareDetailsResponse softwareDetailsResposne = patchNationService.getFullSoftwareDetails(softwareId);
			jamfLog.debug("PatchNation GET /patch api response: " + softwareDetailsResposne);
			Software updatedSoftware = softwareDetailsResposne.getSoftware();
			Collection<BaseSoftwareTitle> softwareTitles = softwareTitlessBySoftwareId.get(softwareId);
			jamfLog.debug("Updating the following software titles for software: " + softwareId +" " + softwareTitles);
			boolean isUpdateEAs = false;
			for(BaseSoftwareTitle baseSoftwareTitle : softwareTitles){
				// A fresh SoftwareTitle holding only the existing record's id is filled from the
				// remote details. setNewPatches reads its current patches through getPatches
				// before replacing them.
				SoftwareTitle softwareTitle = new SoftwareTitle();
				softwareTitle.setID(baseSoftwareTitle.getID());
				softwareTitle.setSoftwareTitleSummary(updatedSoftware.getSoftwareTitleSummary());
				setNewPatches(softwareTitle, updatedSoftware.getPatches());
				softwareTitle.setExtensionAttributes(softwareDetailsResposne.getExtensionAttributes());
				softwareTitle.setRequirements(softwareDetailsResposne.getRequirements());
				// If any title received extension attributes, the recon fields are refreshed once
				// after the loop rather than once per title.
				if(!softwareTitle.getExtensionAttributes().isEmpty()){
					isUpdateEAs = true;
				}
				// This must run before update, so the acknowledged flags and deletions come from
				// comparing against the stored attributes.
				tagModifiedExtensionAttributes(softwareTitle);
				softwareTitle.update(null, CRUDHelper.UpdateCriteria.RECALCULATE);
				// The notifications and the event come after update, so they are skipped for a
				// title whose update threw.
				sendEmailNotification(softwareTitle);
				PatchNotificationHelper.create(softwareTitle);
				// The event object is built only when some monitor is registered for this event
				// type.
				if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.PatchSoftwareTitleUpdated)) {
					JAMFEventNotificationCenter.getInstance().eventOccurred(new PatchSoftwareTitleUpdated(softwareTitle.getEventObject()));
				}
			}
			if(isUpdateEAs){
				ReconFieldHelper.updateExtensionAttributesInReconFields(ReconFieldHelper.ReconFieldType.COMPUTER);
			}
			// Saved last, so if any earlier step throws, the cache keeps the old time and
			// isUpdateAvailable reports the id again on the next run.
			SoftwareTitleHelper.saveLastUpdated(softwareId, updatedSoftware.getSoftwareTitleSummary().getLastUpdated());
		} catch (HttpServerErrorException e) {
			jamfLog.error("Unable to retrieve software update information from Patch Nation. Will try again when job runs next. Error: " + e.getMessage());
			jamfLog.debug("Unable to retrieve software update information from Patch Nation. Will try again when job runs next. ", e);
		} catch (PatchSecurityException e) {
			jamfLog.error("Unable to retrieve software update from PatchNation. " + e.getMessage());
		} catch (RuntimeException e) {
			jamfLog.error("Unable to update software titles for software: " + softwareId + ". Will try again when job runs next.", e);
		}
	}

	private void setNewPatches(SoftwareTitle softwareTitle, List<Patch> newPatches) {
		// uniqueIndex throws IllegalArgumentException when two existing patches share a version.
		// That exception falls to the RuntimeException handler in handleSoftwareUpdate.
		Map<String, Patch> patchesByVersion = Maps.uniqueIndex(softwareTitle.getPatches(), Patch.TO_VERSION);
		// Package ids carry over by version. If an existing 1.2 patch has package 7, the new 1.2
		// patch gets 7. New versions keep the remote value, and stored versions missing from the
		// new list are gone once the list is replaced.
		for (Patch newPatch : newPatches) {
			Patch existingPatch = patchesByVersion.get(newPatch.getVersion());
			if (existingPatch != null) {
				newPatch.setPackageId(existingPatch.getPackageId());
			}
		}
		softwareTitle.setPatches(newPatches);
	}

	private void tagModifiedExtensionAttributes(SoftwareTitle softwareTitle){
		List<SoftwareTitleExtensionAttribute> existingEas = SoftwareTitleHelper.getInstance().readExtensionAttributes(softwareTitle.getID());
		Map<String,SoftwareTitleExtensionAttribute> existingEasByKey = Maps.uniqueIndex(existingEas, SoftwareTitleExtensionAttribute.TO_KEY);
		for(SoftwareTitleExtensionAttribute newEa : softwareTitle.getExtensionAttributes()){
			SoftwareTitleExtensionAttribute existingEa = existingEasByKey.get(newEa.getKey());
			// A new attribute whose key exists with identical script contents is marked
			// acknowledged. New keys and changed scripts keep their default flag.
			if(existingEa != null && existingEa.getScriptContents().equals(newEa.getScriptContents())){
				newEa.setAcknowledged(true);
			}
		}
		ImmutableMap<String,SoftwareTitleExtensionAttribute> currentSoftwareTitleEAs = Maps.uniqueIndex(softwareTitle.getExtensionAttributes(), SoftwareTitleExtensionAttribute.TO_KEY);
		// Keys that are stored but absent from the new list. For each one, the computer extension
		// attribute found by patch name is deleted, and if none is found nothing is deleted.
		Sets.SetView<String> patchEAToDelete = Sets.difference(existingEasByKey.keySet(), currentSoftwareTitleEAs.keySet());
		for(String patchEaKey : patchEAToDelete){
			ComputerExtensionAttribute ea = ComputerExtensionAttributeHelper.getComputerExtensionAttributesByPatchName(patchEaKey);
			if(ea != null){
				ea.delete(null);
			}
		}
	}
	
	private void sendEmailNotification(final SoftwareTitle softwareTitle) {
		// Only titles flagged for update emails produce a notification.
		if (!softwareTitle.isEmailNotificationForUpdatedSoftware()) {
			return;
		}
		UserNotificationService.notify(UserNotifications.UserNotificationEvent.PATCH_OS_X_SOFTWARE_UPDATE_AVAILABLE, softwareTitle, new UserNotificationService.UserNotificationCallback() {
			@Override
			public String getSubject() {
				// A title named "Editor" with latest version "3.1" gets the subject "Editor v3.1
				// is available".
				String latestVersion = softwareTitle.getLatestVersion();
				return softwareTitle.getName() + " v" + latestVersion + " is available";
			}

			@Override
			public String getMessage() {
				StringBuilder message = new StringBuilder();
				message.append("Updates for ").append(softwareTitle.getName()).append(" are available.\n");
				message.append("Title: ").append(softwareTitle.getName()).append("\n");
				message.append("Version: ").append(softwareTitle.getLatestVersion()).append("\n");
				message.append("Publisher: ").append(softwareTitle.getPublisher()).append("\n");

				return message.toString();
			}
		});
	}

	private Set<String> getSoftwareIdsWithUpdates(List<SoftwareTitleSummary> softwareTitles, Map<String, Instant> lastUpdatedCache) {
		// A set, so a software id reported more than once is handled only once.
		Set<String> softwareWithUpdates = Sets.newHashSet();
		for(SoftwareTitleSummary softwareTitleSummary : softwareTitles){
			if(isUpdateAvailable(softwareTitleSummary, lastUpdatedCache)){
				softwareWithUpdates.add(softwareTitleSummary.getNameId());
			}
		}
		return softwareWithUpdates;
	}

	private boolean isUpdateAvailable(SoftwareTitleSummary softwareTitleSummary, Map<String, Instant> lastUpdatedCache) {
		// An update counts when there is no cached time or the cached time is strictly before the
		// remote one. With both at 10:00 the result is false, and with a remote time of 10:05 it
		// is true.
		Instant previousLastUpdate = lastUpdatedCache.get(softwareTitleSummary.getNameId());
		if(previousLastUpdate != null && !previousLastUpdate.isBefore(softwareTitleSummary.getLastUpdated())){
			return false;
		}
		return true;
	}

}
