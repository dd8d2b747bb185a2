package com.pelreren.jss.objects.mobiledeviceapp;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.MethodSelector;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * A managed app for mobile devices, a row of mobile_device_apps; its scope is kept in
 * mobile_device_app_deployment.
 */
public class MobileDeviceApp extends DeployableObject
{
    public static final MethodSelector<MobileDeviceApp, Integer> ID_SELECTOR = new MethodSelector<MobileDeviceApp, Integer>()
    {
        @Override
        public Integer performMethod(MobileDeviceApp o)
        {
            return o.getID();
        }
    };

    private int id = -1;
    private String name = "";
    private String version = "";
    private String bundleID = "";

    public MobileDeviceApp()
    {
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Mobile Device Apps";
        privilegeRead = "Read Mobile Device Apps";
        privilegeUpdate = "Update Mobile Device Apps";
        privilegeDelete = "Delete Mobile Device Apps";
        humanReadableName = "Mobile Device App";
        humanReadableNamePlural = "Mobile Device Apps";
    }

    @Override
    public String getDeploymentTable()
    {
        return "mobile_device_app_deployment";
    }

    @Override
    public String getDeploymentTableKey()
    {
        return "mobile_device_app_id";
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getBundleID()
    {
        return bundleID;
    }

    public void setBundleID(String bundleID)
    {
        this.bundleID = bundleID;
    }

    @Override
    public boolean create(Account user)
    {
        return MobileDeviceAppHelper.getInstance().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return MobileDeviceAppHelper.getInstance().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return MobileDeviceAppHelper.getInstance().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return MobileDeviceAppHelper.getInstance().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        return 23;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", name, false);
        desc.addAttribute("Version", version, false);
        desc.addAttribute("Bundle ID", bundleID, false);
        return desc.toString();
    }
}
