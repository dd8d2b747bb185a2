package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.user.Account;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The devices one search of an account found, kept with the account under a UUID so that the
 * result list can be shown again. The devices are read again from their IDs when the list is
 * empty.
 */
public class MobileDeviceSearchResult
{
    private final Account user;
    /**
     * Fixed for the life of the result; it is the key the account files it under.
     */
    private final String uuid = UUID.randomUUID().toString();
    private String title;
    private List<String> headings = new ArrayList<String>();
    private List<Integer> mobileDeviceIDs = new ArrayList<Integer>();
    private List<MobileDevice> mobileDevices = new ArrayList<MobileDevice>();

    public MobileDeviceSearchResult(Account user)
    {
        this.user = user;
    }

    /** Takes the found devices, the page title and the columns to show, and files the result with the account. */
    public void initialize(List<MobileDevice> devices, String title, List<String> headings)
    {
        this.title = title;
        this.headings = headings;
        // Copied, so later changes to the caller's list leave the result unchanged; headings is
        // kept as given, not copied.
        mobileDevices = new ArrayList<MobileDevice>(devices);
        mobileDeviceIDs = new ArrayList<Integer>();
        for (MobileDevice device : devices)
        {
            mobileDeviceIDs.add(device.getID());
        }
        // Filed last, once the lists are filled; calling initialize again files the same UUID
        // again.
        user.addMobileDeviceSearchResult(uuid, this);
    }

    /** As initialize, for the devices with these IDs and the columns of these fields. */
    public void initializeWithIDs(Collection<Integer> ids, String title, List<ReconField> fields)
    {
        List<String> names = new ArrayList<String>();
        for (ReconField field : fields)
        {
            names.add(field.getName());
        }
        initialize(MobileDeviceHelper.getDefaultInstance().getDevices(ids), title, names);
    }

    public String getUUID()
    {
        return uuid;
    }

    public void inflateMobileDevices()
    {
        // Replaces the list with devices read again from the IDs kept at initialize.
        mobileDevices = new ArrayList<MobileDevice>(MobileDeviceHelper.getDefaultInstance().getDevices(mobileDeviceIDs));
    }

    public List<MobileDevice> getMobileDevices()
    {
        return mobileDevices;
    }

    public String getTitle()
    {
        return title;
    }
}
