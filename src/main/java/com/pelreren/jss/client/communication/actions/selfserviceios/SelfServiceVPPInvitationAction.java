/*
 * Handles a device's self-service request about VPP invitations and answers with the invitations
 * still open for the resolved user. The user comes from the request's user, looked up by username,
 * or else from the user tied to the requesting device. Each requested invitation with a positive
 * ID is loaded. If that user has a usage record for the invitation's admin account, an
 * invite-to-program MDM command is queued for this device, a high-priority push is sent, and the
 * usage's last action is set to MDMSent. The response then lists one invitation per VPP admin
 * account, for each account where the user's VPP account is NotSetup or Registered.
 */
package com.pelreren.jss.client.communication.actions.selfserviceios;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.SelfServiceVPPInvitationRequest;
import com.pelreren.communication.beans.SelfServiceVPPInvitationResponse;
import com.pelreren.communication.beans.VPPInvitation;
import com.pelreren.communication.beans.VPPInvitations;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationLastAction;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsage;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsageHelper;
import com.pelreren.jss.pushnotification.PushCapableEndpoint;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.selfservicevppinvitationsrequest")
public class SelfServiceVPPInvitationAction extends ClientCommunicationAction {
    private static final Logger jamfLog = Logger.getLogger(SelfServiceVPPInvitationAction.class);

    /*
   INPUT:
   <jamf>
       <deviceType>iPhone</deviceType>
       <deviceIdType>1</deviceIdType>
       <deviceId>1</deviceId>
       <command>com.pelreren.jamf.selfservicevppinvitationsrequest</command>
       <commandData>
           <selfServiceVPPInvitations>
               <invitations>
                   <invitation>
                       <invitationId>2</invitationId>
                   </invitation>
               </invitations>
           </selfServiceVPPInvitations>
       </commandData>
   </jamf>

    OUTPUT:
    expected xml
    <jamf>
       <deviceType>iPhone</deviceType>
       <deviceIdType>1</deviceIdType>
       <deviceId>1</deviceId>
       <command>com.pelreren.jamf.selfservicevppinvitationsresponse</command>
       <commandData>
           <selfServiceVPPInvitations>
               <invitations>
                   <invitation>
                       <invitationId>10</invitationId>
                       <orgName>Castor Org</orgName>
                   </invitation>
                   <invitation>
                       <invitationId>11</invitationId>
                       <orgName>Pollux Org</orgName>
                   </invitation>
               </invitations>
           </selfServiceVPPInvitations>
       </commandData>
   </jamf>
     */
    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        // get the request arguments
        SelfServiceVPPInvitationRequest invitationRequest = getRequestContent().getCommandData().getSelfServiceVPPInvitations();
        SelfServiceVPPInvitationResponse invitationResponse = new SelfServiceVPPInvitationResponse();
        // Starts as an empty list so that a request with no invitations element skips the kick-off
        // loop instead of failing on a null list.
        List<VPPInvitation> invitationsToKickOff = new LinkedList<VPPInvitation>();
        if (invitationRequest.getInvitations() != null) {
            invitationsToKickOff = invitationRequest.getInvitations().getInvitation();
        }
        // Resolved once and used both for the usage lookups in the loop and for building the
        // response. It stays null when neither lookup finds a user, and then the response list is
        // left empty.
        User userWeCareAbout = null;
        if (getUser() != null) {
            userWeCareAbout = UserHelper.getUserByUsername(getUser().getName());
        } else {
            // if no user then its a device not associated with a user. lets try to find for the device
            userWeCareAbout = UserHelper.getUserForObject(getDevice());
        }
        jamfLog.debug("VPP Invites for " + userWeCareAbout);

        // lets kick off any code necessary for the requested invitations
        for (VPPInvitation invite : invitationsToKickOff) {
            jamfLog.debug("Attempt to send invite " + invite.getInvitationId());
            // IDs of zero or below get no lookup and no command, so a request holding invitationId
            // 0 only gets the response listing.
            if (invite.getInvitationId() > 0) {
                // The stored invitation type has the same simple name as the message bean, so it
                // is written out in full here. Setting the ID and then calling read loads the
                // stored invitation, whose admin account the usage lookup needs.
                com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitation vppInvite = new com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitation();
                vppInvite.setID(invite.getInvitationId());
                vppInvite = vppInvite.read(null);
                jamfLog.debug("Found invite " + vppInvite);
                // The usage record links this user to the invitation's admin account. Without one
                // there is no VPP user account ID to send, so the invitation is skipped.
                VPPInvitationUsage usage = VPPInvitationUsageHelper.getInvitationForUser(userWeCareAbout, vppInvite.getVppAdminAccount());
                jamfLog.debug("Found user invite " + usage);
                if (usage == null) {
                    continue;
                }
                // The user's VPP account ID travels in the command's profile ID field. The command
                // is queued for this one device with a delay of 0, and the push that follows
                // prompts the device to fetch it.
                MobileDeviceManagementCommand inviteCommand = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
                inviteCommand.setCommand(MDMCommand.InviteToProgram);
                inviteCommand.setProfileID(usage.getVppUserAccountId());
                jamfLog.debug("Sending invite to " + getDevice());
                List<MobileDevice> deviceAsList = Arrays.asList((MobileDevice) getDevice());
                MDMHelper.addToQueue(inviteCommand, deviceAsList, 0);
                PushNotificationUtility.sendHighPriorityPushNotification((PushCapableEndpoint) getDevice());
                // Runs only after the command is queued and the push is sent, so MDMSent is
                // recorded only for invitations that actually reached the queue.
                VPPInvitationUsageHelper.updateInvitationLastAction(usage, VPPInvitationLastAction.MDMSent);
            }
        }

        // get all the invitations related to the user to respond appropriately.
        List<VPPInvitation> invitationBeans = new LinkedList < VPPInvitation > ();
        // One variable is reused across iterations, but every entry added to the list is a newly
        // built bean.
        VPPInvitation invitationBean = null;
        if (userWeCareAbout != null) {
            for (VPPAdminAccount vppAccount : VPPAdminAccountHelper.getVPPAccounts()) {
                VPPUserAccount vppUser = VPPUserAccountHelper.getVPPUserAccountForUserIdAndVPPAdminAccountID(userWeCareAbout.getID(), vppAccount.getID());
                // A missing VPP user account, or any status other than NotSetup or Registered,
                // leaves that admin account out of the response.
                boolean checkThisUserForAnInvite = vppUser != null && (vppUser.getStatus() == VPPUserAccount.VPPAccountStatus.NotSetup || vppUser.getStatus() == VPPUserAccount.VPPAccountStatus.Registered);
                if (checkThisUserForAnInvite) {
                    VPPInvitationUsage usage = VPPInvitationUsageHelper.getInvitationForVPPUser(vppUser);
                    // A usage with no invitation adds nothing. For example, two admin accounts
                    // named Castor Org and Pollux Org, each with a Registered user account whose
                    // usage points to invitation 10 or 11, produce the two entries in the sample
                    // output above.
                    if (usage != null && usage.getInvitation() != null) {
                        invitationBean = new VPPInvitation();
                        invitationBean.setInvitationId(usage.getInvitation().getID());
                        invitationBean.setOrgName(vppAccount.getName());
                        invitationBeans.add(invitationBean);
                    }
                }
            }
        }
        // The wrapper is attached before the entries are added, and the entries go in through the
        // list that the wrapper's own getter returns.
        VPPInvitations invitationListWrapper = new VPPInvitations();
        invitationResponse.setInvitations(invitationListWrapper);
        invitationResponse.getInvitations().getInvitation().addAll(invitationBeans);


        // Fills the base class's response content with the response command type and a new command
        // data that holds the invitation list. That content is returned as a one-element list.
        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_SELFSERVICEVPPINVITATIONSRESPONSE);
        getResponseContent().setCommandData(new ResponseCommandData());
        getResponseContent().getCommandData().setSelfServiceVPPInvitations(invitationResponse);
        return Arrays.asList(getResponseContent());
    }

    @Override
    public boolean isValidSignatureRequired() {
        // A valid signature is required here, unlike the re-enrollment action, which returns
        // false.
        return true;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        // Uses the same verifier as the re-enrollment action, passing signature validity, the
        // device, the user and whether credentials were provided.
        SelfServiceiOSActionRequestVerifier.verify(isSignatureValid, getDevice(), getUser(), isCredentialsProvided());
    }
}
