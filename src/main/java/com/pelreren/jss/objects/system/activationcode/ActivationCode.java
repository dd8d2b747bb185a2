package com.pelreren.jss.objects.system.activationcode;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.util.Collections;
import java.util.List;

/**
 * The server's activation code and the institution it was issued to, a single record kept under
 * ID 0.
 */
public class ActivationCode extends CRUDObject
{
    /**
     * The single record always lives under ID 0.
     */
    private int id = 0;
    private String activationCode = "";
    private String institutionName = "";

    public ActivationCode()
    {
        init();
    }

    @Override
    protected void init()
    {
        // Creating and deleting need the update privilege, since there is only one record.
        privilegeCreate = "Update Activation Code";
        privilegeRead = "Read Activation Code";
        privilegeUpdate = "Update Activation Code";
        privilegeDelete = "Update Activation Code";
        humanReadableName = "Activation Code";
        humanReadableNamePlural = "Activation Code";
    }

    /**
     * The validator of this code. No code can be verified, so every code is refused: the
     * validator reports that as its problem and grants no licence type.
     */
    public ActivationCodeInterface getACValidator()
    {
        // The verification scheme of activation codes is not part of this program.
        return new ActivationCodeInterface()
        {
            @Override
            public boolean hasExpired()
            {
                // Never reported as expired. The refusal comes only through getProblems.
                return false;
            }

            @Override
            public List<String> getProblems()
            {
                return Collections.singletonList("The activation code cannot be verified");
            }

            @Override
            public String getLicenseType()
            {
                // No licence type is granted.
                return "";
            }
        };
    }

    public String getActivationCode()
    {
        return activationCode;
    }

    public void setActivationCode(String activationCode)
    {
        this.activationCode = activationCode;
    }

    public String getInstitutionName()
    {
        return institutionName;
    }

    public void setInstitutionName(String institutionName)
    {
        this.institutionName = institutionName;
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
        // The name is always the fixed human-readable name.
        return humanReadableName;
    }

    /**
     * The record has a fixed name, so this does nothing.
     */
    @Override
    public void setName(String name)
    {
    }

    @Override
    public int getObjectID()
    {
        return 77;
    }

    /** The code itself is left out of the description, which goes to logs and history. */
    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Institution Name", institutionName, false);
        return desc.toString();
    }
}
