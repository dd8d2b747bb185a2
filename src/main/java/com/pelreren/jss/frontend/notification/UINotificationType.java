/*
 * Lists the notification kinds, each tied to the UID string that the helper writes to and matches
 * against the type column, and to a flag that lets saveNotification skip its duplicate check. Only
 * VPP_ADMIN_ACCOUNT_LICENSE_SYNC sets that flag, so saveNotification will not create a second
 * notification of any other type on the same object.
 */
package com.pelreren.jss.frontend.notification;

public enum UINotificationType {
	DEP_LIST_DEVICES ("com.pelreren.objects.streamlinedenrollment.DEP_LIST_DEVICES", false  ),
	DEP_ASSIGN_DEVICES ("com.pelreren.objects.streamlinedenrollment.DEP_ASSIGN_DEVICES", false  ),
	DEP_REMOVE_DEVICES ("com.pelreren.objects.streamlinedenrollment.DEP_REMOVE_DEVICES", false  ),
	DEP_DEFINE_PROFILE ("com.pelreren.objects.streamlinedenrollment.DEP_DEFINE_PROFILE", false  ),
	USER_MIGRATE ("com.pelreren.objects.user.migration.USER_MIGRATION", false  ),
	VPP_ADMIN_ACCOUNT_ASSIGNMENT_RECALC ("com.pelreren.jss.objects.volumepurchaseprogram.VPP_ADMIN_ACCOUNT_ASSIGNMENT_RECALC", false  ),
	VPP_ADMIN_ACCOUNT_LICENSE_SYNC ("com.pelreren.jss.objects.volumepurchaseprogram.VPP_ADMIN_ACCOUNT_LICENSE_SYNC", true  ),
	OLD_BINARY_PATH_IN_SCRIPT ("com.pelreren.jss.objects.script.OLD_BINARY_PATH_IN_SCRIPT", false  ),
	OLD_BINARY_PATH_IN_COMPUTER_EXT_ATTR ("com.pelreren.jss.objects.extensionattribute.OLD_BINARY_PATH_IN_COMPUTER_EXT_ATTR", false  ),
	OLD_BINARY_PATH_IN_POLICY ("com.pelreren.jss.objects.policy.OLD_BINARY_PATH_IN_POLICY", false  ),
	VPP_INSUFFICIENT_LICENSES("com.pelreren.jss.objects.volumepurchaseprogram.VPP_INSUFFICIENT_LICENSES", false),
	VPP_CLIENT_CONTEXT_MATCH("com.pelreren.jss.objects.volumepurchaseprogram.VPP_CLIENT_CONTEXT_MATCH", false),
	GSX_EXPIRED_CERTIFICATE("com.pelreren.objects.keystores.GSX_EXPIRED_CERTIFICATE", false),
	HCL_ERROR("com.pelreren.objects.jsam.healthcarelistener.HCL_ERROR", false);
    
	private String uid;
        /**
         * True only for the constant whose notifications may be stored more than once per object.
         */
        boolean allowsDuplicates;
        
	UINotificationType(String uid, boolean allowsDuplicates) { 
		this.uid = uid;
                this.allowsDuplicates = allowsDuplicates;
	}
	
	/**
	 * Compares ignoring case and returns null when no constant matches, including for a null uid;
	 * the UINotification constructor keeps that null as its type.
	 */
	public static UINotificationType getNotificationForUID(String uid) {
		for (UINotificationType type : values()) {
			if (type.uid.equalsIgnoreCase(uid)) {
				return type;
			}
		}
		return null;
	}
	
	public String getUID() {
		return this.uid;
	}
        
        public boolean isAllowsDuplicates() {
            return this.allowsDuplicates;
        }
	
}
