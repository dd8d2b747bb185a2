/*
 * Data object for one patch software title, holding an id, a display name and the title's software
 * id in the patch feed. The create, read, update and delete overrides forward this object and the
 * acting Account to the SoftwareTitleHelper singleton. init fills in the inherited privilege and
 * display names. TO_SOFTWARE_NAME_ID extracts the feed id for Guava collection utilities.
 */
package com.pelreren.jss.patch;

import com.google.common.base.Function;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * A software title whose versions patch reporting tracks, a row of patch_software_titles.
 */
public class BaseSoftwareTitle extends CRUDObject
{
    /** Groups titles by the id of their software in the patch feed. */
    public static final Function<BaseSoftwareTitle, String> TO_SOFTWARE_NAME_ID = new Function<BaseSoftwareTitle, String>()
    {
        @Override
        public String apply(BaseSoftwareTitle title)
        {
            // Returns the nameId string as stored; it is "" for a title whose nameId was never
            // set, so such titles all map to the same key.
            return title.getNameId();
        }
    };

    /**
     * Stays -1 until set; read looks the title up by this value, so it must hold a stored id
     * first.
     */
    private int id = -1;
    private String name = "";
    private String nameId = "";

    public BaseSoftwareTitle()
    {
        // Runs after the field initializers, so every new title has its privilege strings set.
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Patch Management Software Titles";
        privilegeRead = "Read Patch Management Software Titles";
        privilegeUpdate = "Update Patch Management Software Titles";
        privilegeDelete = "Delete Patch Management Software Titles";
        humanReadableName = "Patch Management Software Title";
        humanReadableNamePlural = "Patch Management Software Titles";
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

    /** The id of the title's software in the patch feed. */
    public String getNameId()
    {
        return nameId;
    }

    public void setNameId(String nameId)
    {
        this.nameId = nameId;
    }

    @Override
    public boolean create(Account user)
    {
        // Passes this object and the acting account on; whatever the helper returns is returned
        // unchanged.
        return SoftwareTitleHelper.getInstance().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Looks up by this object's id and returns what the helper gives back, as a CRUDObject.
        return SoftwareTitleHelper.getInstance().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return SoftwareTitleHelper.getInstance().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return SoftwareTitleHelper.getInstance().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        // A constant for the type, the same for every title whatever its id.
        return 604;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        // Only the name is described; nameId and id are left out of the text.
        desc.addAttribute("Name", name, false);
        return desc.toString();
    }
}
