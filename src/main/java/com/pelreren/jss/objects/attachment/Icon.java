package com.pelreren.jss.objects.attachment;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * An image (app or profile icon, wallpaper) stored as a file attachment. An id of -1 marks an
 * image that has not been stored.
 */
public class Icon extends CRUDObject
{
    /** Path under the server URL that serves an icon by id. */
    private static final String DOWNLOAD_PATH = "iconservlet/?id=";

    private int id = -1;
    private String name = "";
    /**
     * Stays null when the no-argument constructor is used, until setContents is called.
     */
    private byte[] contents;

    public Icon()
    {
        init();
    }

    public Icon(String name, byte[] contents)
    {
        // Runs the no-argument constructor first so init() sets the display names before the
        // fields are filled.
        this();
        this.name = name;
        this.contents = contents;
    }

    @Override
    protected void init()
    {
        humanReadableName = "Icon";
        humanReadableNamePlural = "Icons";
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

    /**
     * The file name of the image.
     */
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

    public byte[] getContents()
    {
        return contents;
    }

    public void setContents(byte[] contents)
    {
        this.contents = contents;
    }

    /**
     * The URL this server serves the image at.
     */
    public String getDownloadURL()
    {
        String serverURL = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();
        // Adds the separator only when it is missing, so a server URL with or without a trailing
        // slash gives exactly one slash before DOWNLOAD_PATH.
        if (!serverURL.endsWith("/"))
        {
            serverURL += "/";
        }
        // An icon that has not been stored gets a URL ending in -1.
        return serverURL + DOWNLOAD_PATH + id;
    }

    @Override
    public int getObjectID()
    {
        // The object type code; JSSAuditHelper files this icon's audit entries under it.
        return 108;
    }

    @Override
    public boolean create(Account user)
    {
        return new IconHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return new IconHelper().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return new IconHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new IconHelper().delete(this, user);
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Filename", name, false);
        return desc.toString();
    }
}
