/*
 * Web form handler for infrastructure manager records, which can only be listed and edited, never
 * created or cloned. The list view puts the display set built by the display service into a
 * request attribute. Saving reads the display name and check-in interval from the request,
 * validates both, and writes them onto the record being edited. Each failed check records an error
 * under its field name.
 */
package com.pelreren.jss.objects.jsam;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.spring.SpringBridge;

import java.util.List;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class JsamHTMLResponse extends HTMLResponse<Jsam>
{
	private static Logger jamfLog = Logger.getLogger(JsamHTMLResponse.class);
	
	public static final String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
	public static final String FIELD_HOSTNAME = "FIELD_HOSTNAME";
	public static final String FIELD_INVENTORY_INFORMATION = "FIELD_INVENTORY_INFORMATION";
	public static final String FIELD_RECURRING_CHECK_IN_FREQUENCY = "FIELD_RECURRING_CHECK_IN_FREQUENCY";
	public static final String INVENTORY_LAST_CHECKIN = "INVENTORY_LAST_CHECKIN";
	public static final String INVENTORY_IP_ADDRESS = "INVENTORY_IP_ADDRESS";
	public static final String INVENTORY_OS = "INVENTORY_OS";
	public static final String INVENTORY_OS_VERSION = "INVENTORY_OS_VERSION";
	public static final String INFRASTRUCTURE_MANAGERS = "INFRASTRUCTURE_MANAGERS";
	
	/**
	 * The bounds written in this message are plain text and must be kept in step with the Jsam
	 * minimum and maximum by hand.
	 */
	public static final String ERROR_CHECK_IN_OUT_OF_RANGE = "Enter the check-in interval, in seconds, with a " +
			"value between 1 and 900";
	public static final String ERROR_DUPLICATE = "Duplicate";
	/**
	 * Range.between is inclusive at both ends, so the minimum and maximum themselves are accepted.
	 */
	public static final Range<Integer> VALID_CHECKIN_SECONDS_RANGE = Range.between(
			Jsam.MINIMUM_CHECKIN_INTERVAL_SECONDS, Jsam.MAXIMUM_CHECKIN_INTERVAL_SECONDS);
	
	private Jsam jsam;
	
	public JsamHTMLResponse()
	{
		respondToURI = "infrastructureManagers.html";
		redirectParentURI = "infrastructureManagers.html";
		includePageListObjects = "infrastructureManagers.jsp";
		includePageCRUDForObject = "infrastructureManager.jsp";
		targetObject = new Jsam();
		parentTabURI = "view/settings/all";
	}
	
	@Override
	protected void castObject()
	{
		// The handlers below work on this typed field, so it must be set from targetObject before
		// any of them runs.
		this.jsam = (Jsam)targetObject;
	}

	@Override
	protected int prepareListView()
	{
		// The JSP reads the displays from this attribute; listObjects is not filled on this path.
		request.setAttribute(INFRASTRUCTURE_MANAGERS, SpringBridge.beans()
				.getInfrastructureManagerDisplayService().getInfrastructureManagersDisplay());
		return 0;
	}	

	protected void addJsamsToListObjects(List<Jsam> jsams) {
		if (jsams != null) {
			this.listObjects.addAll(jsams);
		}
	}
	
	@Override
	protected int prepareObjectView()
	{
		return 2;
	}

	@Override
	public boolean isCreateable()
	{
		return false;
	}

	@Override
	public boolean isCloneable()
	{
		return false;
	}
	
	@Override
	protected boolean readObjectChangesFromRequest()
	{
		jamfLog.debug("Updating object from request...");
		
		// The non-short-circuit &= runs the interval check even when the name fails, so both field
		// errors are reported in one submission.
		boolean ok = handleDisplayNameField();
		ok &= handleRequestIntervalCheckinField();		
		return ok;
	}
	
	protected boolean handleDisplayNameField() {
		boolean ok = true;
		String name = request.getParameter(FIELD_DISPLAY_NAME);
		// Blank covers null, empty and whitespace-only input; the error is recorded with an empty
		// message.
		if (StringUtils.isBlank(name)) {
			ok = false;
			addErrorToRequest(FIELD_DISPLAY_NAME, "");
		} else {
			// The trimmed name is set before the duplicate check, so the lookup compares the new
			// name, and the record keeps it even when that check fails.
			jsam.setName(name.trim());
			JsamHelper jsamHelper = getJsamHelper();
			if (jsamHelper.nameExists(jsam)) {
				ok = false;
				addErrorToRequest(FIELD_DISPLAY_NAME, ERROR_DUPLICATE);
			}
		}
		return ok;
	}
	
	protected boolean handleRequestIntervalCheckinField() {
		boolean ok = true;
		String requestIntervalCheckin = request.getParameter(FIELD_RECURRING_CHECK_IN_FREQUENCY);
		if (StringUtils.isBlank(requestIntervalCheckin)) {
			ok = false;
			addErrorToRequest(FIELD_RECURRING_CHECK_IN_FREQUENCY, "");
		} else {
			try {
				// An interval such as "0" parses but fails the range check, while "abc" throws
				// here; both leave the record at the default interval and return false.
				Integer intervalCheckin = Integer.parseInt(requestIntervalCheckin);
				if (isCheckinIntervalValid(intervalCheckin)) {
					jsam.setCheckinIntervalSeconds(intervalCheckin);
				} else {
					ok = false;
					addErrorToRequest(FIELD_RECURRING_CHECK_IN_FREQUENCY, ERROR_CHECK_IN_OUT_OF_RANGE);
					jsam.setCheckinIntervalSeconds(Jsam.DEFAULT_CHECKIN_INTERVAL_SECONDS);
				}				
			} catch (NumberFormatException e) {
				ok = false;
				jsam.setCheckinIntervalSeconds(Jsam.DEFAULT_CHECKIN_INTERVAL_SECONDS);
			}
		}
		return ok;
	}
	
	protected boolean isCheckinIntervalValid(Integer interval) {
		return VALID_CHECKIN_SECONDS_RANGE.contains(interval);
	}
	
	/**
	 * Fetched through the Spring bridge on each call, since this handler is not a Spring bean.
	 */
	protected JsamHelper getJsamHelper() {
		return SpringBridge.beans().getJsamHelper();
	}

}
