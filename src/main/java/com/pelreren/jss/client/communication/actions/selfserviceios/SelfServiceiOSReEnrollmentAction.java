/*
 * Handles a self-service re-enrollment request by queueing a managed app configuration settings
 * command for the requesting device. A high-priority push is sent after it, and no response
 * content is returned. It uses the same verifier as the VPP invitation action but does not require
 * a valid signature.
 */
package com.pelreren.jss.client.communication.actions.selfserviceios;

import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.util.LinkedList;
import java.util.List;

@ActionMapping(command = "com.pelreren.jamf.selfserviceiosreenrollmentrequest")
public class SelfServiceiOSReEnrollmentAction extends ClientCommunicationAction {


   /*
   INPUT:
   <jamf>
       <deviceType>iPhone</deviceType>
       <deviceIdType>1</deviceIdType>
       <deviceId>1</deviceId>
       <command>com.pelreren.jamf.selfserviceiosreenrollmentrequest</command>
       <commandData>

       </commandData>
   </jamf>
    OUTPUT:
   empty response
    */
   @Override
   public List<ResponseContent> processContent() throws JSSCommunicationException {

       MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
       mdmc.setCommand(MDMCommand.SettingsManagedAppConfiguration);
       // Profile ID -5 is the same value the focus factory sets on its eyes-up settings commands.
       mdmc.setProfileID(-5);

       // The device is looked up again by the request device's ID to get an AppleMDMCapable shell.
       // Both the queue call and the push use that shell, and the command is queued for this
       // single device with a delay of 0.
       AppleMDMCapable device = MobileDeviceHelper.getDefaultInstance().getDeviceShell(getDevice().getID());
       MDMHelper.addToQueue(mdmc, CollectionUtils.linkedListWithObjects(device), 0);
       PushNotificationUtility.sendHighPriorityPushNotification(device);

       // An empty list means no reply content, which matches the empty response in the sample.
       return new LinkedList<>();
   }

    @Override
    public boolean isValidSignatureRequired() {
        // The signature need not be valid, but its validity is still passed to the verifier, which
        // makes the final decision.
        return false;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        SelfServiceiOSActionRequestVerifier.verify(isSignatureValid, getDevice(), getUser(), isCredentialsProvided());
    }
}
