/*
 * Maps each setting constant to the exact property-name string it is stored under, and maps such
 * strings back to their constants. The constructor stores each key on its constant. After all
 * constants exist, a static map is built from values() keyed by those strings. getForKey reads
 * that map and returns Unknown for any string it does not hold.
 */
package com.pelreren.jss.knobs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum SettingsKeys {
	
	VPP_Monitor_Frequency("com.pelreren.jss.objects.vppservice.VPP_Monitor_Frequency"),
	VPP_Assignment_Skip_Resume_Installs("com.pelreren.jss.objects.vppservice.VPP_Assignment_Skip_Resume_Installs"),
	VPP_Service_URL_Override("com.pelreren.jss.objects.vppservice.VPP_Service_URL_Override"),
	VPP_Update_Licenses_In_Parallel("com.pelreren.jss.objects.vppservice.VPP_Update_Licenses_In_Parallel"),
	VPP_Assignment_Num_Threads("com.pelreren.jss.objects.volumepurchaseprogramassignments.VPP_Assignment_Num_Threads"),
	VPP_Assignment_Batch_Size("com.pelreren.jss.objects.volumepurchaseprogramassignments.VPP_Assignment_Batch_Size"),
	VPP_Assignment_Batch_Lookup_Failover_Enabled("com.pelreren.jss.objects.volumepurchaseprogramassignments.VPP_Assignment_Batch_Lookup_Failover_Enabled"),
	
	DEP_Service_URL_Override("com.pelreren.jss.objects.streamlinedenrollment.service.comm.DEP_Service_URL_Override"),
	
	Initial_Inventory_Watcher_quickPushPeriod("com.pelreren.jss.objects.mobiledevicemanagement.InitialInventoryWatcher.quickPushPeriod"),
	Initial_Inventory_Watcher_quickPushInterval("com.pelreren.jss.objects.mobiledevicemanagement.InitialInventoryWatcher.quickPushInterval"),
	Initial_Inventory_Watcher_slowPushPeriod("com.pelreren.jss.objects.mobiledevicemanagement.InitialInventoryWatcher.slowPushPeriod"),
	Initial_Inventory_Watcher_slowPushInterval("com.pelreren.jss.objects.mobiledevicemanagement.InitialInventoryWatcher.slowPushInterval"),
	Initial_Inventory_Watcher_quickDepPushInterval("com.pelreren.jss.objects.mobiledevicemanagement.InitialInventoryWatcher.quickDepPushInterval"),
	Initial_Inventory_Watcher_FailedToNotNowPeriod("com.pelreren.jss.objects.mobiledevicemanagement.Initial_Inventory_Watcher_FailedToNotNowPeriod"),
	Deleted_Profile_Cleanup_Interval("com.pelreren.jss.objects.mobiledevicemanagement.UpdateMDMCommandQueue.Deleted_Profile_Cleanup_Interval"),
	Deleted_Profile_Cleanup_Hour("com.pelreren.jss.objects.mobiledevicemanagement.UpdateMDMCommandQueue.Deleted_Profile_Cleanup_Hour"),

	/**
	 * Unlike most entries, this key is a bare package-style prefix. Lookup compares whole strings,
	 * so it does not clash with the longer patch keys that begin with the same text.
	 */
	JAMF_NATION_PATCH_API_URL_OVERRIDE("com.pelreren.jss.patch"),
	PATCH_MONITOR_RUN_PERIOD_SECONDS("com.pelreren.jss.patch.monitor.period"),
	
	SOFTWARE_TITLE_NUM_DEVICES_OPTIMIZATION_THRESHOLD("com.pelreren.jss.patch.SOFTWARE_TITLE_NUM_DEVICES_OPTIMIZATION_THRESHOLD"),
	
	PATCH_CALCULATION_BATCH_THRESHOLD("com.pelreren.jss.patch.PATCH_CALCULATION_BATCH_THRESHOLD"),
	PATCH_QUERY_BATCH_THRESHOLD("com.pelreren.jss.patch.PATCH_QUERY_BATCH_THRESHOLD"),
	
	PATCH_CALCULATION_MONITOR_RUN_PERIOD("com.pelreren.jss.patch.PATCH_CALCULATION_MONITOR_RUN_PERIOD"),
	PATCH_CALCULATION_MONITOR_MAX_THREADS("com.pelreren.jss.patch.PATCH_CALCULATION_MONITOR_MAX_THREADS"),
	PATCH_CALCULATION_MONITOR_MAX_SOFTWARE_TITLES("com.pelreren.jss.patch.PATCH_CALCULATION_MONITOR_MAX_SOFTWARE_TITLES"),
	PATCH_CALCULATION_MONITOR_MAX_COMPUTERS("com.pelreren.jss.patch.PATCH_CALCULATION_MONITOR_MAX_COMPUTERS"),

	PATCH_DISABLE_CERT_VERIFICATION("com.pelreren.jss.patch.PatchNationService.DISABLE_CERT"),
	PATCH_CERT_O_OVERRIDE("com.pelreren.jss.patch.security.o"),
	PATCH_CERT_C_OVERRIDE("com.pelreren.jss.patch.security.c"),
	PATCH_CERT_CRL_OVERRIDE("com.pelreren.jss.patch.security.crl"),
	
	Cache_Max_Inactive_Seconds("com.pelreren.jss.objects.deployable.caching.DeployableObjectDataCache.interval"),
	Cache_Expiration_Interval("com.pelreren.jss.objects.deployable.caching.DeployableObjectDataCacheManager.interval"),

	CRL_LIFETIME("com.pelreren.jss.security.certificateauthority.CRLUtility.crlLifetime"),
	FOCUS_MONITOR_ENABLE("com.pelreren.jss.focus.monitorEnable"),
	FOCUS_MONITOR_RUN_INTERVAL("com.pelreren.jss.focus.runInterval"),
	FOCUS_MONITOR_GRACE_PERIOD_AFTER_LAST_PUSH("com.pelreren.jss.focus.gracePeriodAfterLastPush"),
	FOCUS_MONITOR_MAX_ALLOWABLE_MONITOR_DURATION("com.pelreren.jss.focusMonitorMaxAllowableMonitorDuration"),
	/**
	 * This key has no dotted prefix. Matching is exact and case-sensitive, so only the literal
	 * "gsx_csr_type" resolves to this constant.
	 */
	GSX_CSR_TYPE("gsx_csr_type"),
	
	EDU_PROFILE_CLUSTER_MONITOR_SECONDS("com.pelreren.jss.edu.eduProfileClusterMonitorSeconds"),
	EDU_PROFILE_DEVICE_PUSH_DELAY_SECONDS("com.pelreren.jss.edu.eduProfileDevicePushDelaySeconds"),

	APP_USAGE_LARGE_DATA_THRESHOLD("com.pelreren.jss.objects.computer.ComputerHelper.appUsageLargeDataThreshold"),
	
	DEPLOYABLE_OBJECT_DEFERRED_SCOPE_CALC("com.pelreren.jss.object.deployable.deployableObjectDeferredScopeCalc"),
	
	MDM_ERROR_RETRY_DELAY_SECONDS("com.pelreren.jss.objects.mobiledevicemanagement.mdmErrorRetryDelaySeconds"),

	ASM_USER_MATCH_MEMORY_LIMIT_PERCENT("com.pelreren.jss.edu.rosterimport.memoryLimitPercent"),
	
	ASM_API_URL("com.pelreren.jss.edu.asm.serviceUrl"),

	ASM_SESSION_TOKEN("com.pelreren.jss.asm.sessionToken"),
	
	ASM_SYNC_MONITOR_REFRESH("com.pelreren.jss.asm.sync.monitor.refresh"),

	POLICY_MAX_LOG_BYTES("com.pelreren.jss.objects.policy.maxLogBytes"),

	MAX_DEVICES_TO_RECEIVE_IMMEDIATE_PUSH("com.pelreren.jss.MaxDevicesToReceiveImmediatePush"),

	HCL_ACTION_DEFAULT("com.pelreren.jss.hcl.action.default"),
	
	AMAZON_S3_MAX_ERROR_RETRY("com.pelreren.jss.objects.clouddistributionpoint.amazon.maxErrorRetry"),
	JCDS_MAX_ERROR_RETRY("com.pelreren.jss.objects.clouddistributionpoint.ccm.maxErrorRetry"),

	/**
	 * Unknown is the fallback that getForKey returns for unmatched strings. Its own key "NA" is
	 * also put in the map, so getForKey("NA") returns it through the normal lookup.
	 */
	Unknown("NA");

	/**
	 * Assigned once per constant by the constructor and only read afterwards in this enum.
	 */
	private String key = null;

	SettingsKeys(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Enum constants are built before other static fields, so values() is complete when this runs.
	 * For the same reason the constructor must not touch this map, because it is still null while
	 * the constants are created.
	 */
	private static final Map<String, SettingsKeys> byValueMap = getByValueMap();
	
	/**
	 * If two constants shared a key, put would keep the later constant in declaration order. The
	 * unmodifiable wrapper makes any put on byValueMap throw.
	 */
	private static Map<String, SettingsKeys> getByValueMap() {
		Map<String, SettingsKeys> map = new HashMap<String, SettingsKeys>();
		for(SettingsKeys sk : SettingsKeys.values()) {
			map.put(sk.getKey(), sk);
		}
		return Collections.unmodifiableMap(map);
	}

	/**
	 * For example, "com.pelreren.jss.patch.monitor.period" gives PATCH_MONITOR_RUN_PERIOD_SECONDS,
	 * while "com.pelreren.jss.Patch" gives Unknown. null also gives Unknown, because HashMap
	 * accepts a null lookup and no constant has a null key.
	 */
	public static SettingsKeys getForKey(String forKey) {
		if (byValueMap.containsKey(forKey)) return byValueMap.get(forKey);
		else return Unknown;
	}
}
