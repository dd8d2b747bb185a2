/*
 * Keeps one row of metrics settings in the jss_metrics table, caches it in the static metric
 * field, and builds the metrics request that can be marshalled to XML under a "metrics" root.
 * refresh reads the row, stores it, and then reschedules the periodic JSSMetricsRunnable through
 * ThreadPool, cancelling any earlier task first. buildMetricsRequest always fills the version,
 * UUID, license type and device counts. At the Full collection level it also adds per-object
 * frequency distributions and a long list of named settings. The static fields are shared by every
 * instance, and scheduling needs refresh to have loaded metric first; until then it does nothing.
 */
package com.pelreren.jss.objects.metrics;

import com.pelreren.communication.beans.FrequencyDistributions;
import com.pelreren.communication.beans.JSSMetricsRequest;
import com.pelreren.communication.beans.JSSSettings;
import com.pelreren.communication.beans.JSSSummaryRequest;
import com.pelreren.communication.beans.MetricHolder;
import com.pelreren.communication.beans.RequestCommandData;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.jss.core.objects.HclCommand;
import com.pelreren.jss.core.objects.HclSettings;
import com.pelreren.jss.dal.configuration.service.JssCacheConfigurationService;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.edu.settings.EduFeatureSettingsHelper;
import com.pelreren.jss.frontend.landingpages.JSSSummaryHelper;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computermanagementframework.clientcheckin.ClientCheckIn;
import com.pelreren.jss.objects.computermanagementframework.clientcheckin.ClientCheckInHelper;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurity;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollection;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollectionHelper;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.objects.jsam.Jsam;
import com.pelreren.jss.objects.jsam.healthcarelistener.UserAndLocationColumn;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollection;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollectionHelper;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.objects.pushproxy.PushProxySettingsHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.objects.system.clustering.Clustering;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.objects.system.sso.SSOProviders;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;
import com.pelreren.jss.objects.system.tomcat.TomcatSettingsHelper;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCodeHelper;
import com.pelreren.jss.security.certificateauthority.renewal.RenewalReportingHelper;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.ServerUtils;

import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Helper for JSSMetrics
 */
public class JSSMetricsHelper extends CRUDHelper<JSSMetrics>
{
    private static Logger jamfLog = Logger.getLogger(JSSMetricsHelper.class);
    /**
     * Set only by refresh and null before the first refresh, so getJSSMetrics and everything built
     * on it see null until then.
     */
    private static JSSMetrics metric = null;
    /**
     * Handle of the last task returned by ThreadPool.submitSchedule. It is cancelled before each
     * reschedule and is left holding the cancelled future when collection is off.
     */
    private static Future<?> scheduledMetricsTask = null;
    /**
     * Loaded on the first getDBValue call and never reloaded afterwards, so later changes to
     * database variables are not seen.
     */
    private static Map<String, String> dbValues = null;

    public JSSMetricsHelper()
    {
        super(new JSSMetrics());
    }

    @Override
    protected boolean create(JSSMetrics metric)
    {
        // Always returns false without touching the database; the single row is written only by
        // update, which truncates and then inserts.
        return false;
    }

    /**
     * Replaces the stored metrics row with the passed metric, generating a UUID when none is set.
     */
    @Override
    protected boolean update(JSSMetrics metric)
    {
        PreparedStatement ps = null;
        boolean output = false;

        try {
            // A null, empty or whitespace-only UUID is replaced on the passed object itself, so
            // the caller's object carries the generated value after the call.
            if (StringUtils.isBlank(metric.getJssUuid())) {
                metric.setJssUuid(UUID.randomUUID().toString());
            }

            // Truncating before the insert keeps at most one row in the table, which read and
            // updateLastSubmissionTime depend on. If the insert then throws, the table stays empty
            // and false is returned.
            String STATEMENT_TRUNCATE = "TRUNCATE jss_metrics";
            ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
            DataSource.execute(ps);

            String STATEMENT_INSERT = "INSERT INTO jss_metrics(collection_level,jss_uuid,run_every_millis,last_successful_submission,last_successful_submission_data,jn_dev)VALUES (?,?,?,?,?,?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            // The collection level is stored as its int value, not its name.
            ps.setInt(1, metric.getMetricsCollectionLevel().getValue());
            ps.setString(2, metric.getJssUuid());
            ps.setLong(3, metric.getRunInterval());
            // Stored as epoch milliseconds; a null calendar throws here, which the catch below
            // logs, and the method returns false.
            ps.setLong(4, metric.getLastSuccessfulSubmission().getTimeInMillis());
            ps.setBytes(5, metric.getLastSuccessfulSubmissionData());
            // The boolean is stored as 1 or 0 in an int column.
            ps.setInt(6, metric.isJnDev() ? 1 : 0);
            DataSource.execute(ps);
            // Reached only when both the truncate and the insert ran without an exception.
            output = true;
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }

        return output;
    }

    @Override
    protected boolean delete(JSSMetrics metric)
    {
        return false;
    }

    /**
     * Reads the metrics row; the id is ignored since only one row is kept.
     */
    @Override
    protected JSSMetrics read(int id)
    {
        // Returned unchanged when the table is empty or the query fails, so callers get an empty
        // JSSMetrics rather than null.
        JSSMetrics metric = new JSSMetrics();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM jss_metrics";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            rs = DataSource.executeQuery(ps);
            // If the table ever held several rows, the loop would leave the last one read.
            while (rs.next()) {
                metric = new JSSMetrics(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return metric;
    }

    /**
     * Stores the time and data of the last successful submission
     */
    public static void updateLastSubmissionTime(GregorianCalendar gregorianCalendar, String string)
    {
        PreparedStatement ps = null;

        try {
            // Has no WHERE clause, so it changes every row. The table holds at most one row, and
            // when it is empty nothing is written and no error is raised.
            String SQL_STRING = "UPDATE jss_metrics SET last_successful_submission = ?, last_successful_submission_data = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setLong(1, gregorianCalendar.getTimeInMillis());
            // The data is stored as bytes in EncodingUtils.DEFAULT_CHARSET. A null string throws
            // here, and the exception is only logged.
            ps.setBytes(2, string.getBytes(EncodingUtils.DEFAULT_CHARSET));
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Refresh the metric
     *
     */
    @Override
    public void refresh()
    {
        // A fresh helper is used because read is a protected instance method; the 0 is ignored
        // since read selects the whole table.
        metric = new JSSMetricsHelper().read(0);

        super.refresh();

        // Runs after metric is replaced, so the new task uses the freshly read run interval and
        // collection level.
        scheduleMetricsSubmission();

        // The scheduled futures are listed only when the debug option is on, and any error from
        // the listing is swallowed so it cannot break refresh.
        if (ServerUtils.getJAMFDebugOption(ServerUtils.DebugOptions.DebugOn)) {
            try {
                ThreadPool.listCurrentScheduledFutures();
            } catch (Exception e) {
                //Ignored
            }
        }
    }

    /**
     * Gets the JSSMetrics object
     *
     * @return JSSMetrics
     */
    public static synchronized JSSMetrics getJSSMetrics()
    {
        // Returns the cached object without reading the database; null until refresh has run.
        return metric;
    }

    /**
     * Get all the object counts for all objects in External XML Metrics
     *
     * @return FrequencyDistribution
     */
    public static FrequencyDistributions getAllObjectCounts()
    {
        FrequencyDistributions counts = new FrequencyDistributions();
        List<FreqWrapper> metricTemp = new ArrayList<FreqWrapper>();

        // Each registered CRUD helper contributes its own list. Helpers that return null, such as
        // this class at its own getFrequencyDistributionMetric, add nothing.
        for (CRUDHelper<?> helper : getCRUDHelpers()) {
            //Do not collect any One-To-One objects
            if (!helper.getParentObject().isOneToOneObject()) {
                metricTemp = helper.getFrequencyDistributionMetric();
                if (metricTemp != null) {
                    counts.getFrequencyDistribution().addAll(metricTemp);
                }
            }
        }

        // Volume purchase code counts are added after the loop, in every case.
        counts.getFrequencyDistribution().addAll(VolumePurchaseCodeHelper.getFrequencyDistributionMetric());
        return counts;
    }

    /**
     * Build the request content holding the JSSMetricsRequest object
     *
     * @return RequestContent
     */
    public static RequestContent buildRequestContent()
    {
        RequestContent requestContent = new RequestContent();
        RequestCommandData requestCommandData = new RequestCommandData();
        // The metrics request is built from the cached metric at the time of this call.
        requestCommandData.setJssMetrics(buildMetricsRequest());
        requestContent.setCommandData(requestCommandData);

        return requestContent;
    }

    /**
     * Builds a metrics request based on the current JSSMetrics object.
     *
     * @return JSSMetricsRequest
     */
    public static JSSMetricsRequest buildMetricsRequest()
    {
        // If refresh has not run yet, getJSSMetrics is null and the overload below throws a
        // NullPointerException at its first use of metric.
        return buildMetricsRequest(getJSSMetrics());
    }

    /**
     * Build metrics request based on a passed JSSMetrics object.
     *
     * @param metric JSSMetrics object to use to build the request
     * @return JSSMetricsRequest
     */
    public static JSSMetricsRequest buildMetricsRequest(JSSMetrics metric)
    {
        JSSMetricsRequest metricRequest = new JSSMetricsRequest();

        metricRequest.setJssVersion(Versions.getJssVersion());
        metricRequest.setJssUuid(metric.getJssUuid());
        // License type comes from the current activation code's validator.
        metricRequest.setLicenseType(ActivationCodeHelper.getActivationCode().getACValidator().getLicenseType());
        metricRequest.setManagedDevices(MobileDeviceHelper.getManagedMobileDeviceCount());
        metricRequest.setManagedPersonalDevices(MobileDeviceHelper.getManagedPersonalDeviceCount());
        metricRequest.setManagedMacs(ComputerHelper.getManagedComputerCount());
        metricRequest.setInventoryOnlyDevices(MobileDeviceHelper.getInventoryOnlyMobileDeviceCount());
        metricRequest.setInventoryOnlyMacs(ComputerHelper.getUnmanagedComputerCount());

        // Only Full adds the distributions and settings. Any other level sends just the counts and
        // identifiers set above.
        if (metric.getMetricsCollectionLevel() == JSSMetrics.CollectionLevel.Full) {
            metricRequest.setFrequencyDistributions(JSSMetricsHelper.getAllObjectCounts());
            metricRequest.setJssSettings(buildJSSSettings());
        }

        return metricRequest;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Returning null makes getAllObjectCounts skip this helper instead of counting metrics
        // rows.
        return null;
    }

    /**
     * NOTE: This is only to be filled when COLLECTION_LEVEL is full
     */
    private static JSSSettings buildJSSSettings()
    {
        // Entries are appended to the list owned by jssSettings, so the returned object already
        // holds every value added below.
        JSSSettings jssSettings = new JSSSettings();
        List<MetricHolder> metricHolderList = jssSettings.getJssObjectCount();
        JssCacheConfigurationService jssCacheConfigurationService = SpringBridge.beans().getJssCacheConfigurationService();

        // Several of the OS, Java, database and device-count values below come from this minimal
        // summary, not from separate queries.
        JSSSummaryRequest jssSummaryRequest = new JSSSummaryHelper().buildSummaryRequestMinimal();

        //SYSTEM
        metricHolderList.add(MetricWrapper.createString("Operating_System", jssSummaryRequest.getOperatingSystem()));
        metricHolderList.add(MetricWrapper.createString("Tomcat Version", jssSummaryRequest.getTomcatVersion()));
        metricHolderList.add(MetricWrapper.createString("Tomcat_URI_Encoding", TomcatSettingsHelper.getTomcatSettings().getUriEncoding()));

        //JAVA
        metricHolderList.add(MetricWrapper.createString("Java_Version", jssSummaryRequest.getJavaVersion()));
        metricHolderList.add(MetricWrapper.createString("Java_Vendor", jssSummaryRequest.getJavaVendor()));
        metricHolderList.add(MetricWrapper.createString("Java_Home", jssSummaryRequest.getJavaHome()));

        //DATABASE
        metricHolderList.add(MetricWrapper.createString("Database_Type", jssSummaryRequest.getDatabaseType()));
        metricHolderList.add(MetricWrapper.createString("Database_Driver", jssSummaryRequest.getDatabaseDriver()));
        // Reads the "version" entry from the cached database variables; null if the map has no
        // such key.
        metricHolderList.add(MetricWrapper.createString("Database Version", getDBValue("version")));
        // Reports whether the DataSource can store 4-byte UTF-8 characters.
        metricHolderList.add(MetricWrapper.createBool("4-Byte_Characters_Supported", DataSource.isUtf84byteCapable()));

        metricHolderList.add(MetricWrapper.createInt("Managed_Computer_Count", jssSummaryRequest.getManagedComputerCount()));
        metricHolderList.add(MetricWrapper.createInt("Managed_Mobile_Device_Count", jssSummaryRequest.getManagedMobileDeviceCount()));

        //JSS SETTINGS
        //Push Notifications
        metricHolderList.add(MetricWrapper.createBool("Push_Certificates_Enabled",
                jssSummaryRequest.getClientSecuritySettings().isPushNotificationEnabled()));

        //SSO
        SSOSettings ssoSettings = SSOSettingsHelper.getSsoSettings();
        metricHolderList.add(MetricWrapper.createBool("SSO_Is_Enabled", ssoSettings.isEnabledJss()));
        // When SSO is enabled with the Other provider, the custom type name is prefixed. For
        // example, type name "Acme" gives "Other: Acme". When SSO is disabled, no provider entry
        // is added at all.
        if (ssoSettings.isEnabledJss() && SSOProviders.Other.providerName().equals(ssoSettings.getProviderName())) {
            metricHolderList.add(MetricWrapper.createString("SSO_Provider_Name", "Other: " + ssoSettings.getOtherProviderTypeName()));
        } else if (ssoSettings.isEnabledJss()) {
            metricHolderList.add(MetricWrapper.createString("SSO_Provider_Name", ssoSettings.getProviderName()));
        }

        //Clustering
        Clustering clustering = ClusteringHelper.getClustering();
        metricHolderList.add(MetricWrapper.createBool("Clustering_Enabled", clustering.isClusteringEnabled()));

        //Computer Inventory Collection Settings
        ComputerInventoryCollection computerInventoryCollection = ComputerInventoryCollectionHelper.getComputerInventoryCollection();
        metricHolderList.add(MetricWrapper.createBool("Collect_Application_Usage", computerInventoryCollection.isMonitorApplicationUsage()));
        metricHolderList.add(MetricWrapper.createBool("Collect_SWID", computerInventoryCollection.isIncludeSWID()));
        metricHolderList.add(MetricWrapper.createBool("Collect_Fonts", computerInventoryCollection.isIncludeFonts()));
        metricHolderList.add(MetricWrapper.createBool("Collect_Plugins", computerInventoryCollection.isIncludePlugins()));
        metricHolderList.add(MetricWrapper.createBool("Collect_Package_Receipts", computerInventoryCollection.isIncludePackages()));
        metricHolderList.add(MetricWrapper.createBool("Collect_Software_Updates", computerInventoryCollection.isIncludeSWU()));
        metricHolderList.add(MetricWrapper.createBool("Collect_Accounts", computerInventoryCollection.isIncludeAccounts()));
        metricHolderList.add(MetricWrapper.createBool("Collect_Home_Directory_Sizes", computerInventoryCollection.isCalculateSizes()));
        metricHolderList.add(MetricWrapper.createBool("Collect_Hidden_Accounts", computerInventoryCollection.isIncludeHiddenAccounts()));
        metricHolderList.add(MetricWrapper.createBool("Collect_Printers", computerInventoryCollection.isIncludePrinters()));
        metricHolderList.add(MetricWrapper.createBool("Collect_Services", computerInventoryCollection.isIncludeServices()));
        metricHolderList.add(MetricWrapper.createBool("Collect_Synced_Mobile_Devices", computerInventoryCollection.isCollectSycnedMobileDeviceInfo()));
        metricHolderList.add(MetricWrapper.createBool("Update_Location_From_LDAP", computerInventoryCollection.isUpdateLDAPInfoOnComputerInventorySubmissions()));

        //Client Checkin
        ClientCheckIn checkin = ClientCheckInHelper.getClientCheckIn();
        // The check-in frequency is sent as an int, and the hook and startup flags that follow are
        // sent as booleans.
        metricHolderList.add(MetricWrapper.createInt("Checkin_Frequency", checkin.getCheckInFrequency()));
        metricHolderList.add(MetricWrapper.createBool("Login_Logout_Hooks", checkin.isCreateHooks()));
        metricHolderList.add(MetricWrapper.createBool("Hook_Log", checkin.isHookLog()));
        metricHolderList.add(MetricWrapper.createBool("Hook_Check_For_Policies", checkin.isHookPolicies()));
        metricHolderList.add(MetricWrapper.createBool("Hook_Hide_Restore", checkin.isHookHideRestore()));
        metricHolderList.add(MetricWrapper.createBool("Hook_Enforce_Managed_Preferences", checkin.isHookMCX()));
        metricHolderList.add(MetricWrapper.createBool("Run_In_Background", checkin.isBackgroundHooks()));
        metricHolderList.add(MetricWrapper.createBool("Hook_Display_Status", checkin.isHookDisplayStatus()));
        metricHolderList.add(MetricWrapper.createBool("Create_Startup_Script", checkin.isCreateStartupScript()));
        metricHolderList.add(MetricWrapper.createBool("Startup_Log", checkin.isStartupLog()));
        metricHolderList.add(MetricWrapper.createBool("Startup_Check_For_Policies", checkin.isStartupPolicies()));
        metricHolderList.add(MetricWrapper.createBool("Enable_SSH", checkin.isStartupSSH()));
        metricHolderList.add(MetricWrapper.createBool("Startup_Enforce_Managed_Preferences", checkin.isStartupMCX()));
        metricHolderList.add(MetricWrapper.createBool("Flush_History_On_ReEnroll", checkin.isFlushManagementHistoryOnRemanage()));
        metricHolderList.add(MetricWrapper.createBool("Flush_Location_Information_On_ReEnroll", checkin.isFlushLocationInformationOnRemanage()));

        // The client security settings are read once and reused for the four entries below.
        ClientSecurity clientSecurity = ClientSecurityHelper.getJSSClientSecurity();
        //Client Security
        metricHolderList.add(MetricWrapper.createBool("Certificate_Based_Communication_Enabled", clientSecurity.isEnableCertificateCommunication()));
        metricHolderList.add(MetricWrapper.createBool("Push_Notifications_Enabled", clientSecurity.isEnablePushNotifications()));
        metricHolderList.add(MetricWrapper.createBool("Certificate_Must_Be_Valid", clientSecurity.isCertificateValid()));
        metricHolderList.add(MetricWrapper.createInt("Max_Clock_Skew", clientSecurity.getMaxClockSkew()));

        // The self-service type is sent as its enum constant name.
        metricHolderList.add(MetricWrapper.createString("Mobile Device Self Service Type", MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().getSelfServiceType().name()));

        metricHolderList.add(MetricWrapper.createBool("Push_Proxy_Enabled", PushProxySettingsHelper.isConfigured()));
        // Reads the GSX flag through the Spring bean of the GSX connection helper.
        metricHolderList.add(MetricWrapper.createBool("GSX_Enabled", SpringBridge.beans().getGSXConnectionHelper().getGSXConnection().isEnableGSX()));

        MobileDeviceInventoryCollection mobileDeviceInventoryCollection = MobileDeviceInventoryCollectionHelper.getInventoryCollection();
        // The mobile device inventory frequency is sent as a string, unlike the computer check-in
        // frequency.
        metricHolderList.add(MetricWrapper.createString("Mobile_Device_Inventory_Frequency", mobileDeviceInventoryCollection.getFrequency()));
        metricHolderList.add(MetricWrapper.createBool("Mobile_Device_Collect_Unmanaged", mobileDeviceInventoryCollection.isCollectUnmanagedApps()));
        metricHolderList.add(MetricWrapper.createBool("Mobile_Device_Update_User_From_LDAP", mobileDeviceInventoryCollection.isUpdateLDAPInfoOnMobileDeviceInventorySubmissions()));
        metricHolderList.add(MetricWrapper.createBool("Mobile_Device_Monitor_iBeacons", mobileDeviceInventoryCollection.isMonitorBeacons()));

        metricHolderList.add(MetricWrapper.createBool("Education_Profile_Feature_Status", EduFeatureSettingsHelper.getInstance().getSettings().isEnableEducationProfile()));

        metricHolderList.add(MetricWrapper.createBool("Ehcache", jssCacheConfigurationService.isEhcache()));
        metricHolderList.add(MetricWrapper.createBool("Memcached", jssCacheConfigurationService.isMemcached()));

        SelfServiceHelper.NetworkUserLoginOptions loginType = SelfServiceHelper.getSelfService().getUserLoginLevelType();
        metricHolderList.add(MetricWrapper.createString("Self_Service_Login_Level", loginType.name()));

        List<Jsam> jsams = SpringBridge.beans().getJsamHelper().getJsamServers();
        // The count includes every server returned. The versions below are de-duplicated through a
        // HashSet, so their joined order is not fixed.
        metricHolderList.add(MetricWrapper.createInt("Infrastructure_Manager_Instances", jsams.size()));
        Set<String> jsamVersions = new HashSet<String>();
        for (Jsam jsam : jsams) {
            jsamVersions.add(jsam.getOsVersion());
        }
        // For example, three servers running two distinct OS versions give a count of 3 and a
        // string with two comma-separated values. No servers give 0 and an empty string.
        metricHolderList.add(MetricWrapper.createString("Infrastructure_Manager_Versions", StringUtils.join(jsamVersions, ",")));

        metricHolderList.add(MetricWrapper.createInt("LDAP_Proxy_Instances", SpringBridge.beans().getLpsServerSettingsHelper().getAllLpsServerSettings().size()));

        // Only enabled listener settings are counted and inspected below.
        List<HclSettings> hclSettingsList = SpringBridge.beans().getHclSettingsService().getAllEnabled();
        metricHolderList.add(MetricWrapper.createInt("Healthcare_Listener_Instances", hclSettingsList.size()));

        // Takes the union of the commands of all enabled listeners, so a command shared by several
        // listeners appears once in the joined string.
        Set<HclCommand> hclCommands = new HashSet<HclCommand>();
        for (HclSettings hcl : hclSettingsList) {
            hclCommands.addAll(hcl.getHclCommands());
        }
        metricHolderList.add(MetricWrapper.createString("Healthcare_Listener_Messages", StringUtils.join(hclCommands, ",")));

        Set<String> mappingField = new HashSet<String>();
        for (HclSettings hcl : hclSettingsList) {
            // A device inventory field that maps to no known column is reported as "Extension
            // Attribute". Repeated names collapse in the set.
            UserAndLocationColumn userAndLocationColumn = UserAndLocationColumn.fromValue(hcl.getDeviceInventoryField());
            if (userAndLocationColumn != null) {
                mappingField.add(userAndLocationColumn.getName());
            } else {
                mappingField.add("Extension Attribute");
            }
        }
        metricHolderList.add(MetricWrapper.createString("Healthcare_Listener_Mapping_Fields", StringUtils.join(mappingField, ",")));
        // Counts audit entries for the mobile device object type whose actor is recorded as
        // "Healthcare Listener".
        metricHolderList.add(MetricWrapper.createInt("Healthcare_Listener_Commands_Sent", SpringBridge.beans().getJSSAuditHelper().findCountByChildObjectTypeIdAndWho(Site.MOBILE_DEVICE_OBJECT_TYPE, "Healthcare Listener")));

        // Certificate-renewal metrics are appended after all other settings.
        metricHolderList.addAll(new RenewalReportingHelper().getMetrics());

        return jssSettings;
    }

    /**
     * Get a particular database variable value
     */
    private static String getDBValue(String name)
    {
        // The first call loads all database variables at once, and later calls reuse the map for
        // any name.
        if (dbValues == null) {
            dbValues = VerifyDatabaseSchema.getDatabaseVariables();
        }
        return dbValues.get(name);
    }

    /**
     * Schedule metrics submissions after 10 seconds, replacing any existing scheduled task.
     */
    public static void scheduleMetricsSubmission()
    {
        // The first run is delayed 10000 ms, that is 10 seconds.
        scheduleMetricsSubmission(10000);
    }

    /**
     * Schedule when metrics will be submitted. This method will cancel the previous scheduled task and reschedule it to
     * the passed in milliseconds.
     *
     * @param delayMillis When the JSSMetrics will get submitted
     */
    protected static synchronized void scheduleMetricsSubmission(long delayMillis)
    {
        // Does nothing until refresh has loaded metric. This check also keeps isCollectionEnabled
        // from dereferencing null.
        if (getJSSMetrics() != null) {
            try {
                // The old task is cancelled even when collection is now off, which is what stops
                // submissions after the level changes to Off.
                removeExistingMetricsTask();

                if (isCollectionEnabled()) {
                    // The runnable first runs after delayMillis and then repeats every run
                    // interval from the stored row, both in milliseconds.
                    scheduledMetricsTask = ThreadPool.submitSchedule(new JSSMetricsRunnable(), delayMillis, getJSSMetrics().getRunInterval(), TimeUnit.MILLISECONDS);
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
            }
        }
    }

    /**
     * Helper method to remove the current JSSMetricsRunnable task from the ThreadPool.
     *
     * @return <code>true</code> if the existing <code>scheduledMetricsTask</code> was cancelled
     */
    private static boolean removeExistingMetricsTask()
    {
        boolean isCanceled = false;

        try {
            //Cancel existing task
            if (scheduledMetricsTask != null) {
                // Passing true interrupts the task if it is running at that moment; false is
                // returned when no task existed or cancel failed.
                isCanceled = scheduledMetricsTask.cancel(true);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            // Runs in finally, so cancelled tasks are purged from the pool even when cancel threw.
            ThreadPool.purgeCancelledTasks();
        }

        return isCanceled;
    }

    /**
     * Marshals the JSSMetricsRequest object to an XML string
     *
     * @param jssMetricsRequest The object to marshal
     * @return XML string representation of the JSSMetricsRequest object
     * @throws Exception Thrown when marshalling failed
     */
    public static String marshalJSSMetricsRequest(JSSMetricsRequest jssMetricsRequest) throws Exception
    {
        // A new JAXBContext is built on every call, covering String and JSSMetricsRequest.
        JAXBContext jc = JAXBContext.newInstance(String.class, JSSMetricsRequest.class);
        Marshaller marshaller = jc.createMarshaller();
        // Formatted output adds line breaks and indentation to the XML string.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

        StringWriter stringWriter = new StringWriter();
        // Wrapping the request in a JAXBElement named "metrics" sets the XML root element name.
        JAXBElement jaxbElement = new JAXBElement(new QName("metrics"), Object.class, jssMetricsRequest);
        marshaller.marshal(jaxbElement, stringWriter);

        return stringWriter.toString();
    }

    /**
     * Is the collection level enabled
     *
     * @return <code>true</code> when the collection level is not <code>JSSMetrics.CollectionLevel.Off</code> and will
     *         only return true if clustering is disabled or this is the master cluster node.
     */
    public static boolean isCollectionEnabled()
    {
        // Needs a loaded metric, or this line throws. Example: level Full with clustering enabled
        // on a non-master node gives false, so only one node in a cluster schedules submissions.
        return getJSSMetrics().getMetricsCollectionLevel() != JSSMetrics.CollectionLevel.Off &&
                (!ClusteringHelper.isClusteringEnabled() || ClusteringHelper.isMasterClusterNode());
    }
}
