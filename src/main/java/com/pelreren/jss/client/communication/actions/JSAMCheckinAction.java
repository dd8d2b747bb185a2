/*
 * Processes a check-in from an infrastructure manager agent. It finds the Jsam record by the
 * sender's UDID, makes it the current device, saves the reported inventory and check-in time, and
 * handles the Healthcare Listener application if it is installed. It then answers with the
 * commands the command factory produces for the reported applications, plus the check-in interval
 * to use. For the Healthcare Listener, default settings are created the first time it is seen, and
 * any reported status JSON is stored. The helper, the clock and the command factory come from
 * protected methods that subclasses can override.
 */
package com.pelreren.jss.client.communication.actions;

import com.google.gson.GsonBuilder;
import com.pelreren.communication.beans.JSAMCheckinRequest;
import com.pelreren.communication.beans.JSAMCheckinResponse;
import com.pelreren.communication.beans.JSAMCommand;
import com.pelreren.communication.beans.JSAMServiceApplicationInstance;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.core.objects.HclFieldType;
import com.pelreren.jss.core.objects.HclSettings;
import com.pelreren.jss.core.objects.HclStatus;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.objects.jsam.Jsam;
import com.pelreren.jss.objects.jsam.JsamCommandFactory;
import com.pelreren.jss.objects.jsam.JsamHelper;
import com.pelreren.jss.objects.jsam.healthcarelistener.UserAndLocationColumn;
import com.pelreren.jss.spring.SpringBridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@ActionMapping(command = "com.pelreren.jamf.jsamcheckinrequest")
public class JSAMCheckinAction extends ClientCommunicationAction {

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        // lookup the JSAM
        Jsam jsam = getJsamHelper().getJsamByUUID(getDevice().getUdid());
        // Replacing the device here is what lets getDevice() later return this Jsam, and the cast
        // when gathering pending commands depends on that.
        setDevice(jsam);
        JSAMCheckinRequest jsamCheckinRequest = getRequestContent().getCommandData().getJsamCheckin();
        // Inventory is saved before the applications are examined, so the check-in time is stored
        // even if the Healthcare Listener handling throws.
        updateInventoryData(jsamCheckinRequest, jsam);
        updateApplicationInventory(jsamCheckinRequest.getInstalledApplications(), jsam);
        getResponseContent().setCommandData(new ResponseCommandData());
        JSAMCheckinResponse response = new JSAMCheckinResponse();
        response.getCommands().addAll(getPendingCommandsForDevice((Jsam) getDevice(), jsamCheckinRequest.getInstalledApplications()));
        assignCheckinInterval(response, jsam);
        getResponseContent().getCommandData().setJsamCheckin(response);
        return Collections.singletonList(getResponseContent());
    }

    private void updateApplicationInventory(List<JSAMServiceApplicationInstance> installedApplications, Jsam jsam) {
        for (JSAMServiceApplicationInstance instance : installedApplications) {
            if ("healthcare-listener".equals(instance.getSymbolicName())) {
                // Settings are created only when none exist for this Jsam, so later check-ins keep
                // whatever has since been configured. The defaults are port 8080 and a Location
                // field type on the Room column, with the bundle version the agent reported.
                if (SpringBridge.beans().getHclSettingsService().getByJsamId(jsam.getID()) == null) {
                    HclSettings hclSettings = new HclSettings();
                    hclSettings.setJsamId(jsam.getID());
                    hclSettings.setVersion(1);
                    hclSettings.setName("Healthcare Listener");
                    hclSettings.setPort(8080);
                    hclSettings.setVersion(1);
                    hclSettings.setHclCommands(new ArrayList<>());
                    hclSettings.setDeviceInventoryField(UserAndLocationColumn.Room.getValue());
                    hclSettings.setHclFieldType(HclFieldType.Location);
                    hclSettings.setBundleVersion((instance.getVersion()));
                    SpringBridge.beans().getHclSettingsService().create(hclSettings, null);
                }
                if (StringUtils.isNotBlank(instance.getStatus())) {
                    // The status is a JSON string parsed with Gson into HclStatus. A blank status
                    // is skipped, and malformed JSON makes Gson throw out of processContent.
                    HclStatus status = new GsonBuilder().create().fromJson(instance.getStatus(), HclStatus.class);
                    SpringBridge.beans().getHclSettingsService().updateHclStatus(status, jsam.getID());
                }
            }
        }
    }

    /**
     * Overridable source of the Jsam helper, used both for the lookup and for saving inventory.
     */
    protected JsamHelper getJsamHelper() {
        return SpringBridge.beans().getJsamHelper();
    }

    /**
     * Updates the inventory information from the data sent in by the agent.
     *
     * @param request The request contents
     * @param jsam    The Jsam being updated
     */
    protected void updateInventoryData(JSAMCheckinRequest request, Jsam jsam) {
        // Fields missing from the request keep their stored values, while the check-in time is set
        // on every call.
        if (request.getOperatingSystem() != null) {
            jsam.setOperatingSystem(request.getOperatingSystem());
        }
        if (request.getOsVersion() != null) {
            jsam.setOsVersion(request.getOsVersion());
        }
        if (request.getLastReportedIp() != null) {
            jsam.setLastReportedIp(request.getLastReportedIp());
        }
        jsam.setLastCheckinEpoch(getNow());
        getJsamHelper().update(jsam, getUser());
    }

    /**
     * Set the polling interval for JSAM, use the default if no value is assigned
     *
     * @param response The JSAMCheckinResponse
     * @param jsam     The Jsam being updated
     */
    protected void assignCheckinInterval(JSAMCheckinResponse response, Jsam jsam) {
        Integer interval = jsam.getCheckinIntervalSeconds();
        if (interval == null) {
            // use the default
            interval = Jsam.DEFAULT_CHECKIN_INTERVAL_SECONDS;
        }
        response.setCheckinIntervalSeconds(interval);
    }

    /**
     * Current time in milliseconds since the epoch, overridable so the stored check-in time can be
     * controlled.
     */
    protected long getNow() {
        return System.currentTimeMillis();
    }

    private Collection<JSAMCommand> getPendingCommandsForDevice(Jsam jsam, List<JSAMServiceApplicationInstance> installedApplications) {
        // collect the commands for this device's installed applications
        List<JSAMCommand> pendingJsamCommands = new ArrayList<JSAMCommand>();
        pendingJsamCommands.addAll(getJsamCommandFactory().getCommands(installedApplications, jsam));
        return pendingJsamCommands;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {

    }

    @Override
    public boolean isValidSignatureRequired() {
        return true;
    }

    protected JsamCommandFactory getJsamCommandFactory() {
        return SpringBridge.beans().getJsamCommandFactory();
    }
}
