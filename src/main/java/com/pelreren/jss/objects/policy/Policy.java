package com.pelreren.jss.objects.policy;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * A policy run on computers (a row of policies): what it does, when it is triggered and how often.
 */
public class Policy extends CRUDObject
{
    private int id = -1;
    private String name = "";
    private boolean triggerCheckin;
    private boolean updateInventory;
    private boolean allComputers;
    private String executionFrequency = "";

    public Policy()
    {
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Policies";
        privilegeRead = "Read Policies";
        privilegeUpdate = "Update Policies";
        privilegeDelete = "Delete Policies";
        humanReadableName = "Policy";
        humanReadableNamePlural = "Policies";
    }

    /**
     * True for a policy that collects inventory at every check-in (Ongoing), which loads the server
     * with inventory reports.
     */
    public boolean isInventoryDanger()
    {
        return updateInventory && triggerCheckin && "Ongoing".equalsIgnoreCase(executionFrequency);
    }

    /** The events that run the policy, comma separated ("" when none does). */
    public String getPossibleTriggers()
    {
        return triggerCheckin ? "CHECKIN" : "";
    }

    /** Whether the policy runs when a computer checks in. */
    public boolean isTriggerCheckin()
    {
        return triggerCheckin;
    }

    public void setTriggerCheckin(boolean triggerCheckin)
    {
        this.triggerCheckin = triggerCheckin;
    }

    /** Whether the computer submits its inventory when the policy runs. */
    public boolean isUpdateInventory()
    {
        return updateInventory;
    }

    public void setUpdateInventory(boolean updateInventory)
    {
        this.updateInventory = updateInventory;
    }

    /** Whether the policy is scoped to all computers. */
    public boolean isAllComputers()
    {
        return allComputers;
    }

    public void setAllComputers(boolean allComputers)
    {
        this.allComputers = allComputers;
    }

    /** How often the policy runs on a computer, such as "Once every week". */
    public String getExecutionFrequency()
    {
        return executionFrequency;
    }

    public void setExecutionFrequency(String executionFrequency)
    {
        this.executionFrequency = executionFrequency;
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
        return 5;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", name, false);
        desc.addAttribute("Check-in Trigger", triggerCheckin);
        desc.addAttribute("Update Inventory", updateInventory);
        desc.addAttribute("All Computers", allComputers);
        desc.addAttribute("Execution Frequency", executionFrequency, false);
        return desc.toString();
    }
}
