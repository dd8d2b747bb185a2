/*
 * Drives the wizard for adding a mobile device app: choose a type, search the App Store and VPP
 * licenses, pick a result, then go to the app's edit page. processRequest reads userAction and the
 * last step to pick the next step and the button layout. Search results are kept in the session
 * under I_PHONE_RESULTS, I_PAD_RESULTS and VPP_RESULTS so that the results step can resolve the
 * index the user picked. Each exit from the wizard goes through redirectToEdit, which clears those
 * lists, stores the target app in the session and redirects the browser.
 */
package com.pelreren.jss.objects.mobiledeviceapp;

import com.google.common.collect.Lists;
import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.app.NewAppChoice;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.volumepurchaseprogram.PurchaseMethod;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.objects.vppservice.contentlookup.ContentMetadataLookup;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.utils.ITunesStoreUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Assistant for adding a new mobile device app.
 */
public class MobileDeviceAppAssistant extends Assistant<MobileDeviceApp> {

	private static Logger jamfLog = Logger.getLogger(MobileDeviceAppAssistant.class);

	public static final String AJAX_ACTION_MONITOR_CLOUD_TRANSFER = "AJAX_ACTION_MONITOR_CLOUD_TRANSFER";
	public static final String AJAX_ACTION_MONITOR_DISTRIBUTION_SERVER_TRANSFER = "AJAX_ACTION_MONITOR_DISTRIBUTION_SERVER_TRANSFER";
	public static final String AJAX_ACTION_MONITOR_SAVE = "AJAX_ACTION_MONITOR_SAVE";
	public static final String UPLOAD_VPP_CODES_FOR_ASSISTANT = "UPLOAD_VPP_CODES_FOR_ASSISTANT";
	public static final String UPLOAD_IPA_FOR_ASSISTANT = "UPLOAD_IPA_FOR_ASSISTANT";
	
	/**
	 * Session attribute names for the stored result lists; processRequest uses the submitted
	 * resultSet parameter directly as one of these names.
	 */
	public static final String I_PHONE_RESULTS = "iPhoneResults";
	public static final String I_PAD_RESULTS = "iPadResults";
	public static final String VPP_RESULTS = "vppResults";


	public static final String FIELD_SEARCH = "FIELD_SEARCH";
	public static final String FIELD_STORE = "FIELD_STORE";

	public static final String FIELD_HEADING_UPLOAD_VPP = "FIELD_HEADING_UPLOAD_VPP";
	public static final String FIELD_HEADING_UPLOAD_IPA = "FIELD_HEADING_UPLOAD_IPA";
	/**
	 * Wizard stages, each pairing the JSP page that renders it with a stage identifier.
	 */
	private enum Step implements AssistantStep {

		CHOOSE_TYPE("mobileDeviceAppAssistantChooseType.jsp", "STAGE_CHOOSE_TYPE"),
		SEARCH_PROMPT("mobileDeviceAppAssistantPrompt.jsp", "STAGE_SEARCH_PROMPT"),
		SEARCH_RESULTS("mobileDeviceAppSearchResults.jsp", "STAGE_SEARCH_RESULTS"),
		;

		private final String jsp;
		private final String stageIdentifier;

		Step(String jsp, String stageIdentifier) {
			this.jsp = jsp;
			this.stageIdentifier = stageIdentifier;
		}

		@Override
		public String getJsp() {
			return jsp;
		}

		@Override
		public String getStageIdentifier() {
			return stageIdentifier;
		}
	}

	public MobileDeviceAppAssistant()
	{
		this.respondToURI="mobileDeviceAppAssistant.html";
		this.setTargetObject(new MobileDeviceApp());
		this.parentTabURI="mobileDevices.html";
		this.selectedSideNavigationURI="mobileDeviceApps.html";
		this.redirectParentURI="mobileDeviceApps.html";

		// Default step list; prepareStepsForAppStoreApp rebuilds the same three steps later.
		stagesAndPages.add(Step.CHOOSE_TYPE);
		stagesAndPages.add(Step.SEARCH_PROMPT);
		stagesAndPages.add(Step.SEARCH_RESULTS);
		this.showNextButton=true;
	}

	@Override
	protected void processRequest() {
		lastStepDebug(jamfLog, "Processing: " + userAction + "/");
		// Back is checked before the last step, so it takes precedence over normal step handling.
		if (userAction != null && userAction.equals("Back")) {
			if (this.lastStepEquals(Step.SEARCH_PROMPT)) {
				setNextStep(Step.CHOOSE_TYPE);
			} else if (this.lastStepEquals(Step.SEARCH_RESULTS)) {
				// From the results page, Back returns to type choice for the VPP license purchase
				// method and to the search prompt otherwise; a missing or non-numeric parameter
				// counts as not VPP.
				String purchaseMethod = request.getParameter("purchaseMethod");
				PurchaseMethod pm = null;
				if (purchaseMethod != null) {
					try {
						pm = PurchaseMethod.fromValue(Integer.parseInt(purchaseMethod));
					} catch (NumberFormatException e) {
						jamfLog.error("Error parsing purchase method", e);
					}
				}
				if (pm != null && pm == PurchaseMethod.VPPLicense) {
					setNextStep(Step.CHOOSE_TYPE);
				} else {
					setNextStep(Step.SEARCH_PROMPT);
					this.showBackButton = true;
					this.showAuxillaryButton = true;
					this.auxillaryButtonLabel = "Enter Manually";
					prepareStepsForAppStoreApp();
				}
			}
		} else if (userAction != null && userAction.equals("Enter Manually")) {
			this.getTargetObject().setType(App.AppType.AppStore);
			redirectToEdit();
		} else if (lastStepEquals(Step.SEARCH_PROMPT)) {
			// With no button action, the search uses the target app's name instead of the typed
			// search field.
			if (userAction == null) {
				List<AppStoreSearchResult> iPhoneSearchResults = ITunesStoreUtils.performiPhoneAppSearch(
						request.getParameter(FIELD_STORE),
						getTargetObject().getName());
				List<AppStoreSearchResult> iPadSearchResults = ITunesStoreUtils.performiPadAppSearch(
						request.getParameter(FIELD_STORE),
						getTargetObject().getName());
				List<AppStoreSearchResult> iPhoneResults = new ArrayList<>();
				List<AppStoreSearchResult> iPadResults = new ArrayList<>();
				// An empty seller keeps every result; otherwise only results whose company exactly
				// equals the seller are kept.
				if (getTargetObject().getSeller().isEmpty()) {
					iPhoneResults.addAll(iPhoneSearchResults);
					iPadResults.addAll(iPadSearchResults);
				} else {
					for (AppStoreSearchResult result : iPhoneSearchResults) {
						if (result.getCompany().equals(getTargetObject().getSeller())) {
							iPhoneResults.add(result);
						}
					}
					for (AppStoreSearchResult result : iPadSearchResults) {
						if (result.getCompany().equals(getTargetObject().getSeller())) {
							iPadResults.add(result);
						}
					}
				}
				// A single unambiguous match skips the results page: one iPhone and one iPad
				// result with the same URL, or exactly one result on one list and none on the
				// other. For example, one iPhone hit and one iPad hit with different URLs fall
				// through to the results page.
				if (iPhoneResults.size() == 1 && iPadResults.size() == 1) {
					if (iPhoneResults.get(0).getUrl().equals(iPadResults.get(0).getUrl())) {
						setTargetObject(
								new MobileDeviceAppHelper().buildFromAppStoreSearchResult(iPhoneResults.get(0)));
						redirectToEdit();
						return;
					}
				} else if (iPhoneResults.size() == 1 && iPadResults.isEmpty()) {
					setTargetObject(
							new MobileDeviceAppHelper().buildFromAppStoreSearchResult(iPhoneResults.get(0)));
					redirectToEdit();
					return;
				} else if (iPhoneResults.isEmpty() && iPadResults.size() == 1) {
					setTargetObject(
							new MobileDeviceAppHelper().buildFromAppStoreSearchResult(iPadResults.get(0)));
					redirectToEdit();
					return;
				}
				// This path stores iPhone and iPad lists but sets no VPP_RESULTS.
				session.setAttribute(I_PHONE_RESULTS, iPhoneResults);
				session.setAttribute(I_PAD_RESULTS, iPadResults);
				prepareStepsForAppStoreApp();
				setNextStep(Step.SEARCH_RESULTS);
				this.showBackButton = true;
				this.showNextButton = false;
			} else {
				// A button action searches the App Store by the typed FIELD_SEARCH text and also
				// searches the VPP licenses of every admin account for the current site.
				List<AppStoreSearchResult> iPhoneResults =
						ITunesStoreUtils.performiPhoneAppSearch(
								request.getParameter(FIELD_STORE),
								request.getParameter(FIELD_SEARCH));
				List<AppStoreSearchResult> iPadResults =
						ITunesStoreUtils.performiPadAppSearch(
								request.getParameter(FIELD_STORE),
								request.getParameter(FIELD_SEARCH));
				List<VPPAdminAccount> vppAdminAccounts = VPPAdminAccountHelper.getVppAdminAccountsBySite(currentSite);
				List<VPPProgramLicense> vppResults = Lists.newArrayList();
				for (VPPAdminAccount a : vppAdminAccounts) {
					for (VPPProgramLicense l : VPPProgramLicenseHelper.getProgramLicensesByName(
							request.getParameter(FIELD_SEARCH), a.getID())) {
						StoreSearchEntity entity = StoreSearchEntity.getByStoreKind(l.getProductType());
						// Only licenses whose product type maps to an iPad or iPhone app are kept.
						if (entity == StoreSearchEntity.iPadApp || entity == StoreSearchEntity.iPhoneApp) {
							vppResults.add(l);
						}
					}
				}
				session.setAttribute(I_PHONE_RESULTS, iPhoneResults);
				session.setAttribute(I_PAD_RESULTS, iPadResults);
				session.setAttribute(VPP_RESULTS, vppResults);
				setNextStep(Step.SEARCH_RESULTS);
				this.showBackButton = true;
				this.showNextButton = false;
				prepareStepsForAppStoreApp();
			}

		} else if (lastStepEquals(Step.CHOOSE_TYPE)) {
			// VppCodeApp continues to the search prompt as an App Store app; InHouseApp skips
			// searching and goes straight to edit with hosting location -1.
			NewAppChoice type = NewAppChoice.fromValue(Integer.parseInt(request.getParameter("type")));
			switch (type) {
				case VppCodeApp:
					getTargetObject().setType(App.AppType.AppStore);
					setNextStep(Step.SEARCH_PROMPT);
					this.showBackButton = true;
					this.showAuxillaryButton = true;
					this.auxillaryButtonLabel = "Enter Manually";
					prepareStepsForAppStoreApp();

					break;
				case InHouseApp:
					getTargetObject().setType(App.AppType.InHouse);
					getTargetObject().setHostingLocation(-1);
					redirectToEdit();
					break;
			}
		} else if (lastStepEquals(Step.SEARCH_RESULTS)) {

			// arrayIndex indexes into the session list named by resultSet, and any name other than
			// the iPhone or iPad ones is read as the VPP list.
			int arrayIndex = Integer.parseInt(request.getParameter("arrayIndex"));
			String resultSet = request.getParameter("resultSet");
			AppStoreSearchResult result;
			if (I_PHONE_RESULTS.equals(resultSet) || I_PAD_RESULTS.equals(resultSet)) {
				List<AppStoreSearchResult> results = (List<AppStoreSearchResult>) session.getAttribute(resultSet);
				result = results.get(arrayIndex);
			} else {// VPP Result
				List<VPPProgramLicense> results = (List<VPPProgramLicense>) session.getAttribute(resultSet);
				VPPProgramLicense license = results.get(arrayIndex);

				// The license's Adam ID and admin account are used to look up store metadata,
				// which gives the same result type that the App Store lists hold.
				result = ContentMetadataLookup.lookup(Long.toString(license.getAdamID()), SpringBridge.beans().getVppAdminAccountHelper().getVppAdminAccount(license.getAdminAccountID()));
			}
			setTargetObject(new MobileDeviceAppHelper().buildFromAppStoreSearchResult(result));
			redirectToEdit();
		}

	}

	@Override
	protected int processCancel() {
		return 10;
	}

	@Override
	public int respondToAJAXRequest(Document xmldoc, Element root) {
		return 400;
	}

	/**
	 * Called on each move into the search flow so that the step list holds exactly these three
	 * steps, whatever it held before.
	 */
	private void prepareStepsForAppStoreApp() {
		//reset steps to the App Store/VPP search steps
		this.stagesAndPages.clear();
		this.stagesAndPages.add(Step.CHOOSE_TYPE);
		this.stagesAndPages.add(Step.SEARCH_PROMPT);
		this.stagesAndPages.add(Step.SEARCH_RESULTS);
	}

	private void redirectToEdit()
	{
		// Records the current site ID on the app for editing when a site is selected.
		if (currentSite != null) {
			getTargetObject().setSiteForEdit(currentSite.getID());
		}
		// Clears the search lists so a later wizard run cannot reuse stale results.
		session.removeAttribute(I_PHONE_RESULTS);
		session.removeAttribute(I_PAD_RESULTS);
		session.removeAttribute(VPP_RESULTS);
		// The edit page receives the app through the session under its own identifier, and the URL
		// carries its ID.
		session.setAttribute(getTargetObject().getSessionIdentifier(), getTargetObject());

		try {
			response.sendRedirect(new MobileDeviceAppHTMLResponse().getRespondToURI() + "?id=" + getTargetObject().getID() + "&o=u&rfs");

		} catch (Exception e) {
		}

		responseAlreadyWritten = true;
	}

	/**
	 * Options for the choose-type page; their values are what processRequest parses from the type
	 * parameter.
	 */
	public static InputField.SelectOptions getNewAppChoices() {
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption(NewAppChoice.VppCodeApp.getValue(), "App Store app or VPP store app");
		options.addOption(NewAppChoice.InHouseApp.getValue(), "In-house app");
		return options;
	}

}
