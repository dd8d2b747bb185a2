/*
 * Handles the MDM Authenticate check-in. loadPlist stores the Topic, and process then chooses a
 * path by device type. Computers and Apple TVs pass when the topic equals the UID in the push
 * certificate's subject DN. Other mobile devices pass either through a matching enrollment-profile
 * invitation or through that topic check plus invitation bookkeeping. On success with a device
 * present, enrollment data is refreshed, a token update is flagged, and a computer's dirty
 * MDM-cert flag is cleared.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.mdm.actions.MDMRequestPlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.enrollment.Enrollment;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.MobileDeviceEnrollmentProfileHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationLastAction;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationUsage;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystore;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystoreHelper;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.DateUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Authenticate extends MDMRequestPlistAction {

	private static final Logger jamfLog = Logger.getLogger(Authenticate.class);
	private String topic;
	/**
	 * Optional invitation string. When it is non-blank it replaces the topic check for
	 * non-Apple-TV mobile enrollment.
	 */
	private final String invitation;

	public Authenticate(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist, String invitation) {
		this(mdmSignature, requestContent, device, plist, false, invitation);
	}
	protected Authenticate(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist,
						   boolean verifySignature, String invitation) {
		super(mdmSignature, requestContent, device, verifySignature, plist);
		this.invitation = invitation;
	}

	@Override
	public boolean process(HttpServletRequest request, HttpServletResponse response) {
		boolean success = false;
		// A non-null device of any type other than IOS or COMPUTER leaves success false. The else
		// branch covers both an IOS device and a null device.
		if(this.getDevice() != null && this.getDevice().getManageableType() != DeviceType.IOS) {
			if(this.getDevice().getManageableType() == DeviceType.COMPUTER) {
				success = authenticate();
			}
		} else {
			// The Apple TV path fills details and checks only the topic. It skips the invitation,
			// enrollment-date and flush steps below.
			if (this.getDevice() instanceof AppleTV) {
				MobileDeviceHelper.getDefaultInstance().fillMobileDeviceDetails((MobileDevice)this.getDevice());
				success = authenticate();
			} else {
				// With an invitation, success depends only on an enrollment profile existing for
				// it. The topic is not compared, and no device is needed.
				if (StringUtils.isNotBlank(this.invitation)) {
					success = MobileDeviceEnrollmentProfileHelper.getInstance().getEnrollmentProfileByInvitation(this.invitation) != null;
				} else if (this.getDevice() != null) {
					MobileDeviceHelper.getDefaultInstance().fillMobileDeviceDetails((MobileDevice)this.getDevice());
					success = authenticate((MobileDevice)this.getDevice());
				}

				// Enrollment settings decide whether command history and location are wiped on
				// each successful re-enrollment.
				if (success && this.getDevice() != null) {
					MobileDeviceShell md = (MobileDeviceShell)this.getDevice();
					md.setLastEnrolledDate(DateUtils.now());
					md.update(null);

					Enrollment enrollment = EnrollmentHelper.getEnrollment();
					if (enrollment.getFlushPolicyHistoryEnabled()) {
						MDMHelper.deleteCommandHistory(md);
					}

					if (enrollment.getFlushLocationInformationEnabled()) {
						LocationInformationHelper.clearLocation(md);
					}
				}
			}
		}

		// Every successful path with a device ends here, so each flags a token update. The
		// dirty-cert flag is cleared only when it is set.
		if (success && this.getDevice() != null) {
			this.getDevice().updateRequiresTokenUpdate(true);
			if(this.getDevice().getManageableType() == DeviceType.COMPUTER){
				ComputerShell computer = (ComputerShell) this.getDevice();
				if (computer.isMdmCertDirty()) {
					ComputerHelper.updateMdmCertDirty(false, computer.getID());
				}
			}
		}

		return success;
	}
	
	/*
	 * Checks that the UID in the push certificate matches the topic passed in.
	 */
	private boolean authenticate() {
		return topic.equals(getPushNotificationUID());
	}
	
	/**
	 * For example, a DN of "CN=x, UID=a.b.c, C=US" becomes "a.b.c, C=US" after "UID=", then
	 * "a.b.c" at the first comma. With no certificate or no "UID=", this returns "". If UID is the
	 * last component, indexOf(",") is -1, so substring throws and the catch returns "".
	 */
	private String getPushNotificationUID() {
		PushNotificationKeystore pns = PushNotificationKeystoreHelper.getMdmKeystore();
		
		try {
			if(pns.getPushCertificate() == null)
				return "";
			String dn = pns.getPushCertificate().getSubjectDN().toString();
			if(dn.indexOf("UID=") == -1) 
				return "";
			else {
				String uid = dn.substring(dn.indexOf("UID=")+4);
				uid = uid.substring(0, uid.indexOf(","));
				return uid;
			}
		} catch (Exception e) {
			jamfLog.error("Error parsing MDM topic - " + e.toString());
			jamfLog.debug("Error parsing MDM topic", e);
			return "";
		}
	}
	
	/**
	 * On a topic match with an invitation record, the record is marked EnrollmentComplete at the
	 * current time. Success then becomes the result of the update, and usage is recorded whether
	 * or not that update succeeded.
	 */
	private boolean authenticate(MobileDevice md) {
		boolean success = topic.equals(getPushNotificationUID());
		MobileDeviceInvitation mdi = MobileDeviceInvitationHelper.getMobileDeviceInvitationByMobileDeviceID(md.getId());
		if (success && mdi != null) {
			mdi.setLastAction(MobileDeviceInvitationLastAction.EnrollmentComplete);
			mdi.setLastActionDateEpoch(System.currentTimeMillis());
			success = mdi.update(null);
			MobileDeviceInvitationUsage.addUsageForDevice(md, mdi);
		}
		return success;
	}
	
	@Override
	public void loadPlist(Plist plist) {
		// Must run before process, because both topic checks read this field.
		topic = plist.getDict().getString("Topic");
	}
	@Override
	public boolean isDeviceRequired() {
		return false;
	}

	protected String getTopic() {
        return topic;
    }

}
