/*
 * Serves the Android management app package from a file resolved under the server's bin path, and
 * accepts every request as valid. When a download finishes, it records ManagementAppDownloaded on
 * the invitation and removes the Android enrollment invitation and login entries from the session.
 */
package com.pelreren.jss.frontend.download;

import com.pelreren.jss.core.objects.UserLoginType;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationLastAction;
import com.pelreren.jss.utils.ServerUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public class AndroidManagementAppDownloadable implements Downloadable {

	/**
	 * Package-private and never assigned in this class, so it must be set before downloadFinished
	 * runs or that call throws NullPointerException.
	 */
	MobileDeviceInvitation invite;

	@Override
	public boolean isValid(HttpServletRequest request) {
		return true;
	}

	@Override
	public void downloadFinished(HttpServletRequest request) {
		invite.setLastAction(MobileDeviceInvitationLastAction.ManagementAppDownloaded);
		// Persists by ID the last action just set on the in-memory invitation.
		MobileDeviceInvitationHelper.updateInvitationLastAction(invite.getID(), invite.getLastAction());

		request.getSession().removeAttribute("androidEnrollmentInvitation");

		request.getSession().removeAttribute(UserLoginType.AndroidEnrollLogin.toString());

	}

	@Override
	public InputStream getContent(String version) throws IOException {
		String filePath = ServerUtils.getPathOfFile("bin/byoandroid.apk");

		// Ignores version; the caller owns the returned stream and must close it.
		return new FileInputStream(filePath);
	}

	@Override
	public String getContentType() {
		return "application/vnd.android.package-archive";
	}

	@Override
	public String getFileName() {
		return "byoandroid.apk";
	}

}
