/*
 * Exposes a set of Spring-managed beans through plain getter methods, so code holding a
 * SpringBeanAccessor can reach cache configuration, messaging, data source and many object helper
 * beans without being injected itself. Spring builds this class as a component and fills each
 * private field by field injection after construction, and each getter then returns the field it
 * names with no further logic. The fields are the only state: the container writes them once, and
 * the getters only read them. Getters are meant to be called after the container has finished
 * injecting this bean; before that, or on an instance made with new, they return null.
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SpringBeanAccessorImpl implements SpringBeanAccessor {

    @Autowired
    private MemcachedConnectionHelper memcachedConnectionHelper;
    @Autowired
    private JssCacheConfigurationService jssCacheConfigurationService;
    @Autowired
    private JssCacheTypeVerificationService jssCacheTypeVerificationService;
    @Autowired
    private JssCacheConfigurationSynchronizationService jssCacheConfigurationSynchronizationService;
    @Autowired
    private CacheFlushingService cacheFlushingService;
    /**
     * Injected by type as javax.sql.DataSource. If the context holds more than one DataSource bean
     * and none is marked primary, injection is ambiguous and startup fails, so adding a second
     * data source needs a qualifier here or a primary bean.
     */
    @Autowired
    private DataSource dataSource;
    @Autowired
    private PasswordHelper passwordHelper;

    @Autowired
    private BuildingHelper buildingHelper;

    @Autowired
    private IBeaconHelper iBeaconHelper;

    @Autowired
    private DepartmentHelper departmentHelper;

    @Autowired
    private DirectoryBindingHelper directoryBindingHelper;

    @Autowired
    private JSSAuditHelper jssAuditHelper;

    @Autowired
    private FileAttachmentHelper fileAttachmentHelper;

    @Autowired
    private FileVault2ComputerKeyHelper fileVault2ComputerKeyHelper;

    @Autowired
    private RunningServiceHelper runningServiceHelper;

    @Autowired
    private DiskEncryptionHelper diskEncryptionHelper;

    @Autowired
    private FileVault2CertificateHelper fileVault2CertificateHelper;

    @Autowired
    private DockItemHelper dockItemHelper;

    @Autowired
    private PrinterHelper printerHelper;

    @Autowired
    private WebhookHelper webhookHelper;

    @Autowired
    private AttachmentAssignmentHelper attachmentAssignmentHelper;

    @Autowired
    private BYOProfileHelper byoProfileHelper;

    @Autowired
    private GSXConnectionHelper gsxConnectionHelper;

    @Autowired
    private BYOProfileConfigurationHelper byoProfileConfigurationHelper;

    @Autowired
    private JSSServerURLHelper jssServerURLHelper;

    @Autowired
    private HardDriveHelper hardDriveHelper;

    @Autowired
    private PackageReceiptHelper packageReceiptHelper;

    @Autowired
    private HardDrivePartitionHelper hardDrivePartitionHelper;

    @Autowired
    private JsamHelper jsamHelper;

    @Autowired
    private JsamCommandFactory jsamCommandFactory;

    @Autowired
    private LpsServerSettingsHelper lpsServerSettingsHelper;

    @Autowired
    private SoftwareUpdateHelper softwareUpdateHelper;

    @Autowired
    private StartupMessageHelper startupMessageHelper;

    @Autowired
    private HclSettingsHelper hclSettingsHelper;

    @Autowired
    private HclSettingsService hclSettingsService;

    @Autowired
    private HclSettingsMapper hclSettingsMapper;

    @Autowired
    private AirPlayPermissionHelper airPlayPermissionHelper;

    @Autowired
    private AirPlayPermissionMappingHelper airPlayPermissionMappingHelper;

    @Autowired
    private PatchService patchService;

    @Autowired
    private AutomatedManagementMonitor automatedManagementMonitor;

    /**
     * The field name drops the Jss prefix of its type. Injection here matches by type, so the
     * field name does not select the bean.
     */
    @Autowired
    private JssInitializeSystemService initializeSystemService;

    /**
     * The qualifier narrows injection to the bean named SmartMobileDeviceGroupHelper among the
     * IMobileDeviceGroupHelper beans. Without it, two or more implementations in the context would
     * make injection by type ambiguous. The match is by name and is not checked at compile time,
     * so renaming that bean means changing this string too.
     */
    @Autowired
    @Qualifier("SmartMobileDeviceGroupHelper")
    private IMobileDeviceGroupHelper smartMobileDeviceGroupHelper;

    @Autowired
    private VPPAdminAccountHelper vppAdminAccountHelper;

    @Autowired
    private VppLicenseUpdaterGateway vppLicenseUpdaterGateway;

    @Autowired
    private EmbeddedJmsManager embeddedJmsManager;

    @Autowired
    private JSSControlBus jssControlBus;

    @Autowired
    private InfrastructureManagerDisplayService infrastructureManagerDisplayService;

    @Autowired
    private PolicyRunningHelper policyRunningHelper;

    @Autowired
    private AirPlayProfileFactory airPlayProfileFactory;

    @Override
    public MemcachedConnectionHelper getMemcachedConnectionHelper() {
        return memcachedConnectionHelper;
    }

    @Override
    public JssCacheConfigurationService getJssCacheConfigurationService() {
        return jssCacheConfigurationService;
    }

    @Override
    public JssCacheTypeVerificationService getJssCacheTypeVerificationService() {
        return jssCacheTypeVerificationService;
    }

    @Override
    public JssCacheConfigurationSynchronizationService getJssCacheConfigurationSynchronizationService() {
        return jssCacheConfigurationSynchronizationService;
    }

    @Override
    public CacheFlushingService getCacheFlushingService() {
        return cacheFlushingService;
    }

    /**
     * Returns the injected reference itself rather than a wrapper, so callers share the DataSource
     * object that the field holds.
     */
    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public PasswordHelper getPasswordHelper() {
        return passwordHelper;
    }

    @Override
    public PackageReceiptHelper getPackageReceiptHelper() {
        return packageReceiptHelper;
    }

    @Override
    public BYOProfileHelper getBYOProfileHelper() {
        return byoProfileHelper;
    }

    @Override
    public BYOProfileConfigurationHelper getBYOProfileConfigurationHelper() {
        return byoProfileConfigurationHelper;
    }

    @Override
    public JSSServerURLHelper getJSSServerURLHelper() {
        return jssServerURLHelper;
    }

    @Override
    public IBeaconHelper getIBeaconHelper() {
        return iBeaconHelper;
    }

    @Override
    public BuildingHelper getBuildingHelper() {
        return buildingHelper;
    }

    @Override
    public DirectoryBindingHelper getDirectoryBindingHelper() {
        return directoryBindingHelper;
    }

    @Override
    public DepartmentHelper getDepartmentHelper() {
        return departmentHelper;
    }

    @Override
    public PrinterHelper getPrinterHelper() {
        return printerHelper;
    }

    @Override
    public WebhookHelper getWebhookHelper() {
        return webhookHelper;
    }

    @Override
    public JSSAuditHelper getJSSAuditHelper() {
        return jssAuditHelper;
    }

    @Override
    public JsamHelper getJsamHelper() {
        return jsamHelper;
    }

    @Override
    public FileAttachmentHelper getFileAttachmentHelper() {
        return fileAttachmentHelper;
    }

    @Override
    public FileVault2ComputerKeyHelper getFileVault2ComputerKeyHelper() {
        return fileVault2ComputerKeyHelper;
    }

    /**
     * The method name differs from the field name initializeSystemService. Callers see only the
     * interface method name, so renaming the field does not affect them.
     */
    @Override
    public JssInitializeSystemService getInitializeSystemService() {
        return initializeSystemService;
    }

    @Override
    public RunningServiceHelper getRunningServiceHelper() {
        return runningServiceHelper;
    }

    @Override
    public JsamCommandFactory getJsamCommandFactory() {
        return jsamCommandFactory;
    }

    @Override
    public AttachmentAssignmentHelper getAttachmentAssignmentHelper() {
        return attachmentAssignmentHelper;
    }

    @Override
    public DiskEncryptionHelper getDiskEncryptionHelper() {
        return diskEncryptionHelper;
    }

    @Override
    public FileVault2CertificateHelper getFileVault2CertificateHelper() {
        return fileVault2CertificateHelper;
    }

    @Override
    public DockItemHelper getDockItemHelper() {
        return dockItemHelper;
    }

    @Override
    public HardDriveHelper getHardDriveHelper() {
        return hardDriveHelper;
    }

    @Override
    public HardDrivePartitionHelper getHardDrivePartitionHelper() {
        return hardDrivePartitionHelper;
    }

    @Override
    public GSXConnectionHelper getGSXConnectionHelper() {
        return gsxConnectionHelper;
    }

    @Override
    public LpsServerSettingsHelper getLpsServerSettingsHelper() {
        return lpsServerSettingsHelper;
    }

    @Override
    public PolicyRunningHelper getPolicyRunningHelper() {
        return policyRunningHelper;
    }

    @Override
    public SoftwareUpdateHelper getSoftwareUpdateHelper() {
        return softwareUpdateHelper;
    }

    /**
     * Returns the qualified bean typed as the IMobileDeviceGroupHelper interface, so callers can
     * use only the interface methods, not those of the concrete class chosen by the qualifier.
     */
    @Override
    public IMobileDeviceGroupHelper getSmartMobileDeviceGroupHelper() {
        return smartMobileDeviceGroupHelper;
    }

    @Override
    public VPPAdminAccountHelper getVppAdminAccountHelper() {
        return vppAdminAccountHelper;
    }

    @Override
    public StartupMessageHelper getStartupMessageHelper() {
        return startupMessageHelper;
    }

    @Override
    public AirPlayPermissionHelper getAirPlayPermissionHelper() {
        return airPlayPermissionHelper;
    }

    @Override
    public AirPlayPermissionMappingHelper getAirPlayPermissionMappingHelper() {
        return airPlayPermissionMappingHelper;
    }

    @Override
    public HclSettingsHelper getHclSettingsHelper() {
        return hclSettingsHelper;
    }

    @Override
    public HclSettingsService getHclSettingsService() {
        return hclSettingsService;
    }

    @Override
    public HclSettingsMapper getHclSettingsMapper() {
        return hclSettingsMapper;
    }

    @Override
    public PatchService getPatchService() {
        return patchService;
    }

    @Override
    public AutomatedManagementMonitor getAutomatedManagementMonitor() {
        return automatedManagementMonitor;
    }

    @Override
    public VppLicenseUpdaterGateway getVppLicenseUpdaterGateway() {
        return vppLicenseUpdaterGateway;
    }

    /**
     * The this. prefix in these three getters has the same effect as the bare field reads
     * elsewhere, since no local variable or parameter shadows the field.
     */
    @Override
    public EmbeddedJmsManager getEmbeddedJmsManager() {
        return this.embeddedJmsManager;
    }

    @Override
    public JSSControlBus getJSSControlBus() {
        return this.jssControlBus;
    }

    @Override
    public AirPlayProfileFactory getAirPlayProfileFactory() {
        return this.airPlayProfileFactory;
    }

    /**
     * Like the other getters, this one performs no lookup when called: the reference was fixed
     * when the field was injected, and the method only reads it back.
     */
    @Override
    public InfrastructureManagerDisplayService getInfrastructureManagerDisplayService() {
        return infrastructureManagerDisplayService;
    }
}
