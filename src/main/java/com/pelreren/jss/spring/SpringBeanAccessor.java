/*
 * Declares getters through which code holding an implementation reaches shared objects: cache
 * configuration and flushing, messaging, a JDBC data source, and many object helpers and services.
 * The interface holds no state and no behavior. Every member is an abstract no-argument getter,
 * and what it returns depends entirely on the implementing class.
 */
package com.pelreren.jss.spring;

import com.pelreren.jss.core.service.HclSettingsService;
import com.pelreren.jss.core.service.PatchService;
import com.pelreren.jss.dal.cache.service.CacheFlushingService;
import com.pelreren.jss.dal.configuration.helper.MemcachedConnectionHelper;
import com.pelreren.jss.dal.configuration.service.JssCacheConfigurationService;
import com.pelreren.jss.dal.configuration.service.JssCacheConfigurationSynchronizationService;
import com.pelreren.jss.dal.configuration.service.JssCacheTypeVerificationService;
import com.pelreren.jss.mq.configuration.EmbeddedJmsManager;
import com.pelreren.jss.mq.configuration.JSSControlBus;
import com.pelreren.jss.objects.PasswordHelper;
import com.pelreren.jss.objects.appletv.airplay.AirPlayPermissionHelper;
import com.pelreren.jss.objects.appletv.airplay.AirPlayPermissionMappingHelper;
import com.pelreren.jss.objects.appletv.airplay.AirPlayProfileFactory;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.attachmentassignment.AttachmentAssignmentHelper;
import com.pelreren.jss.objects.audit.JSSAuditHelper;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.byoprofile.BYOProfileHelper;
import com.pelreren.jss.objects.byoprofileconfiguration.BYOProfileConfigurationHelper;
import com.pelreren.jss.objects.computer.harddrive.HardDriveHelper;
import com.pelreren.jss.objects.computer.harddrive.HardDrivePartitionHelper;
import com.pelreren.jss.objects.computer.packagereceipt.PackageReceiptHelper;
import com.pelreren.jss.objects.computer.runningservice.RunningServiceHelper;
import com.pelreren.jss.objects.computer.softwareupdate.SoftwareUpdateHelper;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.directorybinding.DirectoryBindingHelper;
import com.pelreren.jss.objects.diskencryption.DiskEncryptionHelper;
import com.pelreren.jss.objects.diskencryption.FileVault2CertificateHelper;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKeyHelper;
import com.pelreren.jss.objects.dockitem.DockItemHelper;
import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXConnectionHelper;
import com.pelreren.jss.objects.globalmanagement.jssserverurl.JSSServerURLHelper;
import com.pelreren.jss.objects.ibeacon.IBeaconHelper;
import com.pelreren.jss.objects.jsam.InfrastructureManagerDisplayService;
import com.pelreren.jss.objects.jsam.JsamCommandFactory;
import com.pelreren.jss.objects.jsam.JsamHelper;
import com.pelreren.jss.objects.jsam.healthcarelistener.HclSettingsHelper;
import com.pelreren.jss.objects.jsam.lpsserversettings.LpsServerSettingsHelper;
import com.pelreren.jss.objects.mobiledevicegroup.IMobileDeviceGroupHelper;
import com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment.AutomatedManagementMonitor;
import com.pelreren.jss.objects.policy.running.PolicyRunningHelper;
import com.pelreren.jss.objects.printer.PrinterHelper;
import com.pelreren.jss.objects.startupmessages.StartupMessageHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.vppservice.mq.VppLicenseUpdaterGateway;
import com.pelreren.jss.objects.webhook.WebhookHelper;
import com.pelreren.jss.service.JssInitializeSystemService;
import com.pelreren.jss.service.mappers.HclSettingsMapper;

import javax.sql.DataSource;

/**
 * Callers depend only on these getter signatures, not on how the implementing class obtains or
 * builds each returned object.
 */
public interface SpringBeanAccessor {
    /**
     * This and the next four getters return types from the dal cache and configuration packages: a
     * connection helper, three configuration services and a flushing service.
     */
    MemcachedConnectionHelper getMemcachedConnectionHelper();

    JssCacheConfigurationService getJssCacheConfigurationService();

    JssCacheTypeVerificationService getJssCacheTypeVerificationService();

    JssCacheConfigurationSynchronizationService getJssCacheConfigurationSynchronizationService();

    CacheFlushingService getCacheFlushingService();

    AttachmentAssignmentHelper getAttachmentAssignmentHelper();

    HardDriveHelper getHardDriveHelper();

    BuildingHelper getBuildingHelper();

    BYOProfileConfigurationHelper getBYOProfileConfigurationHelper();

    BYOProfileHelper getBYOProfileHelper();

    DepartmentHelper getDepartmentHelper();

    DirectoryBindingHelper getDirectoryBindingHelper();

    DiskEncryptionHelper getDiskEncryptionHelper();

    FileVault2CertificateHelper getFileVault2CertificateHelper();

    DockItemHelper getDockItemHelper();

    FileAttachmentHelper getFileAttachmentHelper();

    FileVault2ComputerKeyHelper getFileVault2ComputerKeyHelper();

    GSXConnectionHelper getGSXConnectionHelper();

    IBeaconHelper getIBeaconHelper();

    JSSAuditHelper getJSSAuditHelper();

    JSSServerURLHelper getJSSServerURLHelper();

    PackageReceiptHelper getPackageReceiptHelper();

    PrinterHelper getPrinterHelper();

    PasswordHelper getPasswordHelper();

    RunningServiceHelper getRunningServiceHelper();

    /**
     * The one getter whose return type is a standard library type, the JDBC DataSource from
     * javax.sql, rather than a project type.
     */
    DataSource getDataSource();

    HardDrivePartitionHelper getHardDrivePartitionHelper();

    LpsServerSettingsHelper getLpsServerSettingsHelper();

    JsamHelper getJsamHelper();

    /**
     * JsamHelper and JsamCommandFactory are distinct types from the objects.jsam package, so the
     * helper and the factory come from separate getters.
     */
    JsamCommandFactory getJsamCommandFactory();

    WebhookHelper getWebhookHelper();

    StartupMessageHelper getStartupMessageHelper();

    /**
     * The getter name omits the Jss prefix carried by its JssInitializeSystemService return type.
     */
    JssInitializeSystemService getInitializeSystemService();

    PolicyRunningHelper getPolicyRunningHelper();

    SoftwareUpdateHelper getSoftwareUpdateHelper();

    /**
     * Declared to return the IMobileDeviceGroupHelper interface type, so callers see only that
     * interface's methods, whatever concrete class the implementation supplies.
     */
    IMobileDeviceGroupHelper getSmartMobileDeviceGroupHelper();

    VPPAdminAccountHelper getVppAdminAccountHelper();

    /**
     * This and the next two getters return types from the objects.appletv.airplay package: two
     * helpers and a factory.
     */
    AirPlayPermissionHelper getAirPlayPermissionHelper();

    AirPlayPermissionMappingHelper getAirPlayPermissionMappingHelper();

    AirPlayProfileFactory getAirPlayProfileFactory();

    /**
     * The HclSettings helper, service and mapper are three distinct types with separate getters,
     * so a concrete implementation has to provide each one.
     */
    HclSettingsHelper getHclSettingsHelper();

    HclSettingsService getHclSettingsService();

    HclSettingsMapper getHclSettingsMapper();

    PatchService getPatchService();

    AutomatedManagementMonitor getAutomatedManagementMonitor();

    InfrastructureManagerDisplayService getInfrastructureManagerDisplayService();

    /**
     * Together with the two getters after it, this returns a type from an mq package: the license
     * updater gateway sits under vppservice.mq, and the JMS manager and control bus sit under
     * mq.configuration.
     */
    VppLicenseUpdaterGateway getVppLicenseUpdaterGateway();

    EmbeddedJmsManager getEmbeddedJmsManager();

    JSSControlBus getJSSControlBus();
}
