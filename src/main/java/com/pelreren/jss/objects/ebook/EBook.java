/*
 * Holds one book's deployment settings and file name, answers whether it can go to a given device,
 * and describes itself for display. A new book starts unsaved with ID -1, empty strings and all
 * flags false. EBookHelper fills it from an ebooks row through the setters. The deployment table
 * and key name where its per-device deployments are kept.
 */
package com.pelreren.jss.objects.ebook;

import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * A book distributed to mobile devices, from the store or in-house (an uploaded file).
 */
public class EBook extends DeployableObject
{
    /**
     * -1 marks a book that is not yet stored; EBookHelper replaces it with the row's ebook_id.
     */
    private int id = -1;
    private String name = "";
    private boolean inHouse = false;
    private boolean installedAutomatically = false;
    private boolean deployAsManagedEbook = false;
    private String fileName = "";

    public EBook()
    {
        // Runs in the constructor so that every new book carries its privilege and display names
        // before any permission check or message reads them.
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create eBooks";
        privilegeRead = "Read eBooks";
        privilegeUpdate = "Update eBooks";
        privilegeDelete = "Delete eBooks";
        humanReadableName = "eBook";
        humanReadableNamePlural = "eBooks";
        siteAware = true;
    }

    @Override
    public String getDeploymentTable()
    {
        return "ebook_deployment";
    }

    @Override
    public String getDeploymentTableKey()
    {
        return "ebook_id";
    }

    /** A book can be installed as managed only on a managed device. */
    public boolean canInstallAsManaged(MobileDevice device)
    {
        // Both conditions must hold. A book flagged managed gives false on an unmanaged device,
        // and a book not flagged managed gives false on any device.
        return deployAsManagedEbook && device.isManaged();
    }

    /** An in-house book is available once its file has been uploaded. */
    public boolean isFileAvailable(MobileDevice device)
    {
        // A store book (inHouse false) is always available. An in-house book needs a non-empty
        // file name, so both a null file_name column and "" give false.
        return !inHouse || (fileName != null && !fileName.isEmpty());
    }

    public boolean isInHouse()
    {
        return inHouse;
    }

    public void setInHouse(boolean inHouse)
    {
        this.inHouse = inHouse;
    }

    public boolean isInstalledAutomatically()
    {
        return installedAutomatically;
    }

    public void setInstalledAutomatically(boolean installedAutomatically)
    {
        this.installedAutomatically = installedAutomatically;
    }

    public boolean isDeployAsManagedEbook()
    {
        return deployAsManagedEbook;
    }

    public void setDeployAsManagedEbook(boolean deployAsManagedEbook)
    {
        this.deployAsManagedEbook = deployAsManagedEbook;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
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

    @Override
    public int getObjectID()
    {
        return 58;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        // Only the name and the three flags are listed; the file name is left out of the
        // description.
        desc.addAttribute("Name", name, false);
        desc.addAttribute("In-House", inHouse);
        desc.addAttribute("Install Automatically", installedAutomatically);
        desc.addAttribute("Deploy as Managed eBook", deployAsManagedEbook);
        return desc.toString();
    }
}
