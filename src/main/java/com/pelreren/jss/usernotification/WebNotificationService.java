/*
 * Gathers the web notifications shown to an account by polling many independent sources: MDM and
 * push-proxy certificates, the GSX keystore, enrollment-program and VPP tokens, old binary path
 * references, Tomcat and SSO certificates, patch software titles, HCL settings and policies.
 * getNotifications calls each private collector in a fixed order and concatenates the lists they
 * return. Each collector builds a fresh list, so collectors share nothing but the injected
 * services and static helpers. The GSX collector also clears and rewrites a stored UI notification
 * as a side effect. deleteNotification dismisses only patch notifications, by their id.
 */
package com.pelreren.jss.usernotification;

import com.google.common.collect.Lists;
import com.pelreren.jss.core.exception.ReasonCode;
import com.pelreren.jss.core.exception.ValidationException;
import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.HclSettings;
import com.pelreren.jss.core.objects.HclStatusCode;
import com.pelreren.jss.core.objects.Site;
import com.pelreren.jss.core.objects.WebNotification;
import com.pelreren.jss.core.service.HclSettingsService;
import com.pelreren.jss.core.service.NotificationService;
import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.frontend.notification.UINotificationType;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.jsam.Jsam;
import com.pelreren.jss.objects.jsam.JsamHelper;
import com.pelreren.jss.objects.keystores.JSSKeystoreException;
import com.pelreren.jss.objects.keystores.JSSKeystoreHelper;
import com.pelreren.jss.objects.keystores.KeystoreType;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystore;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystoreHelper;
import com.pelreren.jss.objects.script.Script;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstance;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstanceHelper;
import com.pelreren.jss.objects.system.sso.SSOCertificateExpirationCalculator;
import com.pelreren.jss.objects.system.sso.SSOKeystoreHelper;
import com.pelreren.jss.objects.system.sso.SSOKeystoreType;
import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;
import com.pelreren.jss.objects.system.tomcat.TomcatSettings;
import com.pelreren.jss.objects.system.tomcat.TomcatSettingsHelper;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.patch.PatchNotification;
import com.pelreren.jss.patch.PatchNotificationHelper;
import com.pelreren.jss.patch.SoftwareTitleHelper;
import com.pelreren.jss.service.CoreServiceImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WebNotificationService extends CoreServiceImpl implements NotificationService {
    /**
     * Used only by the GSX collector to log keystore failures.
     */
    private static Logger log = Logger.getLogger(WebNotificationService.class);

    /**
     * Supplies the enabled HCL settings whose status is checked for error codes.
     */
    @Autowired
    private HclSettingsService hclSettingsService;
    /**
     * Queried lazily, only when an HCL setting in an error state needs its server name.
     */
    @Autowired
    private JsamHelper jsamHelper;

    /**
     * Converts the core account and site into object-layer types with the inherited getAccount and
     * getSite, then appends every collector's output. The result is grouped by category in call
     * order, with MDM first and policy inventory warnings last. The converted user is used
     * directly here and by several collectors, while a null site is tolerated and handled by the
     * old-binary collector.
     */
    public List<WebNotification> getNotifications(Account account, Site coreSite) {
        List<WebNotification> webNotifications = Lists.newArrayList();
        com.pelreren.jss.objects.user.Account user = getAccount(account);
        com.pelreren.jss.objects.site.Site site = getSite(coreSite);
        webNotifications.addAll(getMdmNotifications());
        webNotifications.addAll(getGsxNotifications());
        webNotifications.addAll(getPushNotifications());
        webNotifications.addAll(getDepNotifications());
        webNotifications.addAll(getVppNotifications());
        webNotifications.addAll(getOldBinaryWarningNotifications(user, site));
        webNotifications.addAll(getCertificateExpiringNotification());
        webNotifications.addAll(getSsoExpiringNotification());
        webNotifications.addAll(getPatchManagementNotifications(user));
        webNotifications.addAll(getHclNotifications());
        // Policy inventory warnings are added only for users who may update policies; the new
        // Policy instance serves only to look up that privilege.
        if (user.isPrivileged(new Policy().getPrivilegeUpdate())) {
            webNotifications.addAll(getPolicyInventoryWarningNotifications());
        }
        return webNotifications;
    }

    /**
     * Emits HCL_BIND_ERROR or HCL_ERROR for each enabled HCL setting whose status carries that
     * code. Settings with a null status or any other code are skipped.
     */
    private Collection<? extends WebNotification> getHclNotifications() {
        List<WebNotification> webNotifications = Lists.newArrayList();
        Collection<HclSettings> settings = hclSettingsService.getAllEnabled();
        // Stays null until the first setting in an error state appears, so the JSAM server list is
        // fetched at most once per call, and not at all when no setting reports an error.
        Map<Integer, Jsam> jsams = null;
        for (HclSettings hclSettings : settings) {
            if (hclSettings.getHclStatus() != null
                    && (hclSettings.getHclStatus().getStatusCode() == HclStatusCode.BIND_ERROR
                    || hclSettings.getHclStatus().getStatusCode() == HclStatusCode.ERROR)) {
                if (jsams == null) {
                    jsams = loadJsams();
                }
                // An id with no matching server gives null, which the next lines show as
                // "Unknown".
                Jsam jsam = jsams.get(hclSettings.getJsamId());
                Map<String, Object> params = new HashMap<>();
                params.put("id", hclSettings.getId());
                params.put("hclName", hclSettings.getName());
                params.put("jsamName", jsam != null ? jsam.getName() : "Unknown");
                // The outer condition guarantees the code is one of these two, so exactly one
                // notification is added per erroring setting.
                if (hclSettings.getHclStatus().getStatusCode() == HclStatusCode.BIND_ERROR) {
                    webNotifications.add(new WebNotification(WebNotification.Type.HCL_BIND_ERROR, params));
                } else if (hclSettings.getHclStatus().getStatusCode() == HclStatusCode.ERROR) {
                    webNotifications.add(new WebNotification(WebNotification.Type.HCL_ERROR, params));
                }
            }
        }
        return webNotifications;
    }

    /**
     * Indexes the JSAM servers by ID for name lookups; if two servers share an ID, the one
     * returned later replaces the earlier entry.
     */
    private Map<Integer, Jsam> loadJsams() {
        Map<Integer, Jsam> jsams = new HashMap<>();
        for (Jsam jsam : jsamHelper.getJsamServers()) {
            jsams.put(jsam.getID(), jsam);
        }
        return jsams;
    }

    /**
     * Adds at most one Tomcat certificate notification. The expired type takes precedence and
     * carries empty params, while the will-expire type carries the remaining days.
     */
    private List<? extends WebNotification> getCertificateExpiringNotification() {
        List<WebNotification> webNotifications = Lists.newArrayList();
        TomcatSettings tomcatSettings = TomcatSettingsHelper.getTomcatSettings();
        if (tomcatSettings.isCertificateExpiring()) {
            int expireDays;
            WebNotification.Type type;
            Map<String, Object> params = new HashMap<>();
            // Reached only when the settings report the certificate as expiring, so an expired
            // certificate produces a notification only if isCertificateExpiring is also true for
            // it.
            if (tomcatSettings.isCertificateExpired()) {
                type = WebNotification.Type.TOMCAT_SSL_CERT_EXPIRED;
                webNotifications.add(new WebNotification(type, params));
            } else {
                expireDays = tomcatSettings.getDaysUntilCertificateExpired();
                type = WebNotification.Type.TOMCAT_SSL_CERT_WILL_EXPIRE;
                params.put("days", expireDays);
                webNotifications.add(new WebNotification(type, params));
            }
        }

        return webNotifications;
    }

    /**
     * Checks the SSO certificate only when SSO is enabled for this server and a keystore type
     * other than NONE is configured. The && short-circuits, so the SSO settings are read only once
     * SSO is known to be enabled. As with Tomcat, expired wins and sends empty params, while
     * will-expire sends days.
     */
    private List<? extends WebNotification> getSsoExpiringNotification() {
        List<WebNotification> webNotifications = Lists.newArrayList();
        if (SSOSettingsHelper.isSsoEnabledForJss() &&
                SSOSettingsHelper.getSsoSettings().getKeystore().getType() != SSOKeystoreType.NONE) {
            // The calculator wraps whatever keystore is current at call time, so a changed
            // keystore is picked up on the next call.
            SSOCertificateExpirationCalculator ssoCertExpireCalculator =
                    new SSOCertificateExpirationCalculator(SSOKeystoreHelper.forCurrentKeystore());
            if (ssoCertExpireCalculator.isSSOCertificateExpiring()) {
                WebNotification.Type type;
                Map<String, Object> params = new HashMap<>();
                if (ssoCertExpireCalculator.isSSOCertificateExpired()) {
                    type = WebNotification.Type.SSO_CERT_EXPIRED;
                } else {
                    type = WebNotification.Type.SSO_CERT_WILL_EXPIRE;
                    params.put("days", ssoCertExpireCalculator.getDaysUntilSSOCertificateExpired());
                }
                webNotifications.add(new WebNotification(type, params));
            }
        }
        return webNotifications;
    }

    /**
     * Clears the stored GSX UI notification on every call, then rechecks the keystore against a
     * 30-day window and saves a new one only if the certificate is still expiring. The stored
     * record therefore mirrors the latest check. If the keystore throws, the error is logged and
     * an empty list is returned, and the stored record stays cleared because clearing happens
     * before the check.
     */
    private List<WebNotification> getGsxNotifications() {
        List<WebNotification> webNotifications = Lists.newArrayList();
        // The same two identifiers are passed to both clearErrors and saveNotification, so the
        // record saved here is the one removed on the next call.
        int GSXinstanceId = 0;
        int GSXinstanceObjectId = 124;
        UINotificationHelper.clearErrors(UINotificationType.GSX_EXPIRED_CERTIFICATE, GSXinstanceObjectId,
                GSXinstanceId);
        // Warn when the GSX certificate expires within the next 30 days
        long gracePeriod = TimeUnit.DAYS.toMillis(30);
        // The cutoff is now plus 30 × 86,400,000 = 2,592,000,000 ms. A certificate expiring in 10
        // days falls before it and triggers a notification, while one expiring in 45 days does
        // not.
        long expiration = System.currentTimeMillis() + gracePeriod;
        try {
            if (JSSKeystoreHelper.getInstance().isExpiringBefore(KeystoreType.gsx, expiration)) {
                WebNotification.Type type;
                Map<String, Object> params = new HashMap<>();
                // An expired certificate gets GSX_CERT_EXPIRED with empty params and a fixed
                // stored message. Otherwise the remaining days are reported.
                if (JSSKeystoreHelper.getInstance().isExpired(KeystoreType.gsx)) {
                    webNotifications.add(new WebNotification(WebNotification.Type.GSX_CERT_EXPIRED, params));
                    UINotificationHelper.saveNotification(
                            new UINotification(UINotificationType.GSX_EXPIRED_CERTIFICATE, "GSX Certificate Expired"),
                            GSXinstanceObjectId, GSXinstanceId);
                } else {
                    int days = JSSKeystoreHelper.getInstance().getDaysUntilExpires(KeystoreType.gsx);
                    params.put("days", days);
                    type = WebNotification.Type.GSX_CERT_WILL_EXPIRE;
                    webNotifications.add(new WebNotification(type, params));
                    // Both branches store under the same UI notification type; only the message
                    // differs, and here it is the enum name.
                    UINotificationHelper.saveNotification(
                            new UINotification(UINotificationType.GSX_EXPIRED_CERTIFICATE, type.name()),
                            GSXinstanceObjectId, GSXinstanceId);
                }
            }
        } catch (JSSKeystoreException e) {
            log.error(e.getMessage(), e);
        }
        return webNotifications;
    }

    /**
     * Looks up notification counts by type for the site, using an empty Site when none is given.
     * One notification is added for each of scripts, extension attributes and policies, but only
     * when the user may read that kind of object and its old-binary-path count is above zero.
     */
    private List<WebNotification> getOldBinaryWarningNotifications(
            com.pelreren.jss.objects.user.Account user, com.pelreren.jss.objects.site.Site currentSite) {
        List<WebNotification> webNotifications = Lists.newArrayList();
        if (currentSite == null) {
            currentSite = new com.pelreren.jss.objects.site.Site();
        }
        Map<UINotificationType, Integer> notificationCounts = UINotificationHelper
                .getNotificationCountsByType(currentSite);
        if (user.isPrivileged(new Script().getPrivilegeRead()) && notificationCounts
                .get(UINotificationType.OLD_BINARY_PATH_IN_SCRIPT) > 0) {
            webNotifications.add(new WebNotification(WebNotification.Type.INVALID_REFERENCES_SCRIPTS));
        }
        if (user.isPrivileged(new ComputerExtensionAttribute().getPrivilegeRead())
                && notificationCounts.get(UINotificationType.OLD_BINARY_PATH_IN_COMPUTER_EXT_ATTR) > 0) {
            webNotifications.add(new WebNotification(WebNotification.Type.INVALID_REFERENCES_EXT_ATTR));
        }
        if (user.isPrivileged(new Policy().getPrivilegeRead()) && notificationCounts
                .get(UINotificationType.OLD_BINARY_PATH_IN_POLICY) > 0) {
            webNotifications.add(new WebNotification(WebNotification.Type.INVALID_REFERENCES_POLICIES));
        }
        return webNotifications;
    }

    /**
     * Checks every VPP account, and revocation takes precedence over expiry. For example, 31 days
     * left gives VPP_ACCOUNT_WILL_EXPIRE with days 31; 0 or fewer gives VPP_ACCOUNT_EXPIRED
     * without days; 32 leaves type null, so nothing is added.
     */
    private List<WebNotification> getVppNotifications() {
        List<WebNotification> webNotifications = Lists.newArrayList();
        List<VPPAdminAccount> vppAccounts = VPPAdminAccountHelper.getVPPAccounts();
        for (VPPAdminAccount vppAccount : vppAccounts) {
            WebNotification.Type type = null;
            long days;
            Map<String, Object> params = new HashMap<>();
            params.put("id", vppAccount.getID());
            params.put("name", vppAccount.getName());
            if (vppAccount.isTokenRevoked()) {
                type = WebNotification.Type.VPP_TOKEN_REVOKED;
            } else if ((days = vppAccount.getDaysUntilTokenExpires()) <= 31) {
                if (days <= 0) {
                    type = WebNotification.Type.VPP_ACCOUNT_EXPIRED;
                } else {
                    type = WebNotification.Type.VPP_ACCOUNT_WILL_EXPIRE;
                    params.put("days", days);
                }
            }
            if (type != null) {
                webNotifications.add(new WebNotification(type, params));
            }
        }
        return webNotifications;
    }

    /**
     * Uses the same 31-day window as VPP but has no revocation case. The name is sent in both
     * branches, and days only while the count is positive. For example, -3 days gives
     * DEP_INSTANCE_EXPIRED, and 5 days gives DEP_INSTANCE_WILL_EXPIRE with days 5.
     */
    private List<WebNotification> getDepNotifications() {
        List<WebNotification> webNotifications = Lists.newArrayList();
        List<DeviceEnrollmentProgramInstance> deps = DeviceEnrollmentProgramInstanceHelper.getInstances();
        for (DeviceEnrollmentProgramInstance dep : deps) {
            long days = dep.getDaysUntilAccessTokenExpires();
            if (days <= 31) {
                WebNotification.Type type;
                Map<String, Object> params = new HashMap<>();
                params.put("id", dep.getID());
                if (days <= 0) {
                    type = WebNotification.Type.DEP_INSTANCE_EXPIRED;
                    params.put("name", dep.getName());
                } else {
                    type = WebNotification.Type.DEP_INSTANCE_WILL_EXPIRE;
                    params.put("name", dep.getName());
                    params.put("days", days);
                }
                webNotifications.add(new WebNotification(type, params));
            }
        }
        return webNotifications;
    }

    /**
     * The push proxy certificate has no warning period; a notification appears only once it has
     * expired.
     */
    private List<WebNotification> getPushNotifications() {
        List<WebNotification> webNotifications = Lists.newArrayList();
        if (PushNotificationKeystoreHelper.isExpired(PushNotificationKeystore.PushNotificationKeystoreType.PROXY)) {
            webNotifications.add(new WebNotification(WebNotification.Type.PUSH_PROXY_CERT_EXPIRED));
        }
        return webNotifications;
    }

    /**
     * The expired check is nested inside the expiring check, so an MDM certificate that the helper
     * reports as expired but not expiring yields nothing. The day count comes from
     * getDaysUntilExpires, which takes no keystore type.
     */
    private List<WebNotification> getMdmNotifications() {
        List<WebNotification> webNotifications = Lists.newArrayList();
        if (PushNotificationKeystoreHelper.isExpiring(PushNotificationKeystore.PushNotificationKeystoreType.MDM)) {
            WebNotification.Type type;
            Map<String, Object> params = new HashMap<>();
            if (PushNotificationKeystoreHelper.isExpired(PushNotificationKeystore.PushNotificationKeystoreType.MDM)) {
                type = WebNotification.Type.PUSH_CERT_EXPIRED;
            } else {
                type = WebNotification.Type.PUSH_CERT_WILL_EXPIRE;
                int days = PushNotificationKeystoreHelper.getDaysUntilExpires();
                params.put("days", days);
            }
            webNotifications.add(new WebNotification(type, params));
        }
        return webNotifications;
    }

    /**
     * Extension-attribute notifications from SoftwareTitleHelper are added whatever the account's
     * settings. General patch update notifications are added only if the account has enabled the
     * patch-update web notification event.
     */
    private List<WebNotification> getPatchManagementNotifications(com.pelreren.jss.objects.user.Account user) {
        boolean showPatchWebNotifications = AccountHelper
                .isWebNotificationEventEnabledForAccount(user, UserNotifications.UserNotificationEvent.PATCH_OS_X_SOFTWARE_UPDATE_AVAILABLE);
        List<WebNotification> webNotifications = Lists.newArrayList();
        webNotifications.addAll(SoftwareTitleHelper.getPatchSoftwareTitleEANotifs());
        if (showPatchWebNotifications) {
            webNotifications.addAll(getPatchSoftwareTitleGeneralNotifs());
        }
        return webNotifications;
    }

    /**
     * Joins the stored patch notifications with the titles that have web notifications enabled,
     * and drops any notification whose title is not in that map. For example, a notification for
     * title 7 is kept only if key 7 is present, and then takes its softwareTitleName from the map.
     * The notification's own id is passed on so the client can dismiss it through
     * deleteNotification.
     */
    private List<WebNotification> getPatchSoftwareTitleGeneralNotifs() {
        List<WebNotification> webNotifications = Lists.newArrayList();
        List<PatchNotification> patchNotifications = PatchNotificationHelper.read();
        Map<Integer, String> softwareTitleIdToSoftwareTitleName = SoftwareTitleHelper
                .readSoftwareTitleIdToSoftwareTitleNameWithWebNotificationsEnabled();
        for (PatchNotification notification : patchNotifications) {
            if (softwareTitleIdToSoftwareTitleName.containsKey(notification.getSoftwareTitleId())) {
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("id", notification.getSoftwareTitleId());
                parameters.put("softwareTitleName",
                        softwareTitleIdToSoftwareTitleName.get(notification.getSoftwareTitleId()));
                parameters.put("latestVersion", notification.getLatestVersion());
                parameters.put("publishedDate", notification.getPublishedDate());
                webNotifications.add(new WebNotification(WebNotification.Type.PATCH_UPDATE, notification.getId(), parameters));
            }
        }
        return webNotifications;
    }

    /**
     * Rejects id -1 as not dismissable and otherwise deletes the patch notification with that id.
     * An unknown id makes the helper return false, which becomes a ValidationException with
     * INVALID_ID.
     */
    @Override
    public void deleteNotification(int id, Account account, Site currentSite) {
        if (id == -1) {
            throw new ValidationException(ReasonCode.INVALID_ID, "alert id=" + id + " is not dismissable");
        }
        boolean deleted = PatchNotificationHelper.delete(id);
        if (!deleted) {
            throw new ValidationException(ReasonCode.INVALID_ID, "alert id=" + id + " does not exist");
        }
    }

    /**
     * Adds one FREQUENT_INVENTORY_COLLECTION_POLICY notification, with the policy's id and name,
     * for each policy flagged as an inventory danger.
     */
    private List<WebNotification> getPolicyInventoryWarningNotifications() {
        List<WebNotification> webNotifications = Lists.newArrayList();
        List<Policy> policies = PolicyHelper.getPolicies();
        for (Policy policy : policies) {
            if (policy.isInventoryDanger()) {
                WebNotification.Type type = WebNotification.Type.FREQUENT_INVENTORY_COLLECTION_POLICY;
                Map<String, Object> params = new HashMap<>();
                params.put("id", policy.getID());
                params.put("name", policy.getName());
                webNotifications.add(new WebNotification(type, params));
            }
        }
        return webNotifications;
    }

}
