/*
 * Holds one uploaded PKCS#12 keystore with its file name and password, along with the privilege
 * names, labels and type number that the CRUDObject base uses. The file name doubles as the
 * object's name.
 */
package com.pelreren.jss.objects.computermanagementframework.enrollment;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * The keystore (PKCS#12) whose identity signs the packages of computer enrollment, with the file
 * name it was uploaded under and its password.
 */
public class DeveloperCertificateIdentity extends CRUDObject
{
    /**
     * Stays -1 until the helper stores the identity and sets the generated key.
     */
    private int id = -1;
    private String filename = "";
    /**
     * Null until set, so a fresh identity has no keystore.
     */
    private byte[] identityKeystore;
    private String keystorePassword = "";

    public DeveloperCertificateIdentity()
    {
        init();
    }

    @Override
    protected void init()
    {
        // Creating, updating and deleting all require this same update privilege; only reading has
        // its own.
        privilegeCreate = "Update User-Initiated Enrollment";
        privilegeRead = "Read User-Initiated Enrollment";
        privilegeUpdate = "Update User-Initiated Enrollment";
        privilegeDelete = "Update User-Initiated Enrollment";
        humanReadableName = "Developer Certificate Identity";
        humanReadableNamePlural = "Developer Certificate Identities";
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
        // getName returns the file name, so setName and setFilename write the same field.
        return filename;
    }

    @Override
    public void setName(String name)
    {
        this.filename = name;
    }

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public byte[] getIdentityKeystore()
    {
        return identityKeystore;
    }

    public void setIdentityKeystore(byte[] identityKeystore)
    {
        this.identityKeystore = identityKeystore;
    }

    public String getKeystorePassword()
    {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword)
    {
        this.keystorePassword = keystorePassword;
    }

    @Override
    public int getObjectID()
    {
        return 82;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        // Only the file name appears; the keystore bytes and the password stay out of the
        // description.
        desc.addAttribute("Filename", filename, false);
        return desc.toString();
    }
}
