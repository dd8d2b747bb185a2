/*
 * Handles a Healthcare Listener action sent by an infrastructure manager. For a non-blank
 * attribute it finds the mobile devices whose configured inventory field matches that value,
 * queues a lock or erase MDM command for each, and sends each a check-in notification. The reply
 * is HCL_ACK once this runs, even if no device matched, and HCL_ERROR for a blank attribute.
 * Device matching depends on the Healthcare Listener settings stored for the requesting manager;
 * missing or disabled settings mean no commands are queued.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.HCLActionRequest;
import com.pelreren.communication.beans.HCLActionResponse;
import com.pelreren.communication.beans.HCLActionType;
import com.pelreren.communication.beans.HCLResponseCode;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.jsam.Jsam;
import com.pelreren.jss.objects.jsam.healthcarelistener.HclSettings;
import com.pelreren.jss.objects.jsam.healthcarelistener.UserAndLocationColumn;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.hclactionrequest")
public class HCLAction extends ClientCommunicationAction {

    private static final Logger jamfLog = Logger.getLogger(HCLAction.class);

    /**
     * Used both as the name of the account recorded as issuing the commands and as the user name
     * displayed for them.
     */
    public static final String HEALTHCARE_LISTENER = "Healthcare Listener";

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        // Intentionally left blank
    }

    @Override
    public boolean isValidSignatureRequired() {
        return true;
    }

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        HCLActionRequest request = getRequestContent().getCommandData().getHclAction();
        jamfLog.debug("Received HCL Action: " + request.getHclActionType() + " with Attribute: " + request.getHclAttribute());
        HCLActionResponse response = new HCLActionResponse();

        // The attribute is the location value to match; blank or whitespace-only values are
        // rejected without touching any device.
        if (StringUtils.isNotBlank(request.getHclAttribute())) {
            queueMDMCommand(request.getHclActionType(), request.getHclAttribute());
            response.setResponseCode(HCLResponseCode.HCL_ACK);

        } else {
            jamfLog.warn("Blank HCL Attribute received. Responding with error code.");
            response.setResponseCode(HCLResponseCode.HCL_ERROR);
        }

        getResponseContent().setCommandData(new ResponseCommandData());
        getResponseContent().getCommandData().setHclAction(response);
        return Collections.singletonList(getResponseContent());
    }

    /**
     * Queues a lock or wipe MDM command for every device at the location and
     * sends the devices a check-in notification.
     *
     * @param commandType the requested action type
     * @param location    the location value to match devices against
     */
    private void queueMDMCommand(HCLActionType commandType, String location) {
        // This setting chooses the command for every matched device alike: true queues DeviceLock,
        // false queues EraseDevice.
        boolean isLock = Knobs.getBooleanValue(SettingsKeys.HCL_ACTION_DEFAULT);
        List<Integer> deviceIds = getDeviceIds(location);
        jamfLog.debug("Device Ids for room: " + location + " : " + deviceIds.toString());
        for (Integer deviceId : deviceIds) {
            MobileDevice mobileDevice = MobileDeviceHelper.getDefaultInstance().getDevice(deviceId);
            // A new Account named after the listener is built for each device and given only the
            // privilege matching the chosen command, and insertCommand receives it as the issuing
            // user.
            Account user = new Account();
            user.setName(HEALTHCARE_LISTENER);
            AbstractCommand cmd;
            if (isLock) {
                // The command is created for the device's MDM-capable type, so each device gets
                // the variant built for its kind.
                cmd = CommandFactory.createCommand(mobileDevice.getMDMCapableType(), MDMCommand.DeviceLock, deviceId);
                user.addPrivilege(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_LOCK);
            } else {
                cmd = CommandFactory.createCommand(mobileDevice.getMDMCapableType(), MDMCommand.EraseDevice, deviceId);
                user.addPrivilege(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_WIPE);
            }
            cmd.getCommandAttributes().setUserNameDisplayOverride(HEALTHCARE_LISTENER);
            CommandFactory.insertCommand(cmd, user);
            // Sent after the insert, so the device finds the command already queued when it checks
            // in.
            PushNotificationUtility.sendCheckInNotification(mobileDevice);
        }
    }

    /**
     * Gets the ids of the mobile devices whose inventory field, as configured in the
     * Healthcare Listener settings, matches the given location.
     *
     * @param location the location value to match
     * @return the matching device ids, empty if the settings are missing or disabled
     */
    private List<Integer> getDeviceIds(String location) {
        List<Integer> toReturn = new ArrayList<Integer>();
        // The requesting device is the infrastructure manager. Its UDID locates the Jsam record,
        // and that record's id keys the settings lookup.
        Jsam jsam = SpringBridge.beans().getJsamHelper().getJsamByUUID(getDevice().getUdid());
        HclSettings hclSettings = SpringBridge.beans().getHclSettingsHelper().findForJsamId(jsam.getID());
        if (hclSettings == null || !hclSettings.isEnabled()) {
            jamfLog.error("Healthcare Listener Settings could not be found for Infrastructure Manager id: " + getDevice().getUdid());
            return toReturn;
        }
        // Location maps the configured field to a user-and-location column (such as Room) and
        // matches the value there. ExtensionAttribute treats the configured field as the extension
        // attribute whose value must match. Any other type is logged and leaves the list empty.
        switch (hclSettings.getHclFieldType()) {
            case Location:
                UserAndLocationColumn userAndLocationColumn = UserAndLocationColumn.fromValue(hclSettings.getDeviceInventoryField());
                toReturn = MobileDeviceHelper.getDefaultInstance().getMobileDeviceIdForGeneralLocation(userAndLocationColumn, location);
                break;
            case ExtensionAttribute:
                toReturn = MobileDeviceHelper.getDefaultInstance().getMobileDeviceIdsForExtensionAttributeValue(location, hclSettings.getDeviceInventoryField());
                break;
            default:
                jamfLog.error("Unknown Heathcare Listener field type: " + hclSettings.getHclFieldType().getValue());
                break;
        }
        return toReturn;
    }
}
