/*
 * Describes a Mac App Store app on top of App: it sets its own privilege and display names, names
 * the table and key column its scope rows use, and reads a mac_application posted to the API
 * section by section into the inherited setters. Create, read, update and delete each hand the app
 * to a new MacAppHelper.
 */
package com.pelreren.jss.objects.macapp;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.util.List;

/**
 * A Mac App Store app deployed to computers (a row of mac_apps; its scope is in
 * mac_app_deployment).
 */
public class MacApp extends App
{
    public MacApp()
    {
        init();
    }

    @Override
    protected void init()
    {
        // super.init runs first, so any of these fields it also sets end up with the Mac app
        // values.
        super.init();
        privilegeCreate = "Create Mac App Store Apps";
        privilegeRead = "Read Mac App Store Apps";
        privilegeUpdate = "Update Mac App Store Apps";
        privilegeDelete = "Delete Mac App Store Apps";
        humanReadableName = "Mac App";
        humanReadableNamePlural = "Mac Apps";
    }

    @Override
    protected boolean isMacApp()
    {
        return true;
    }

    @Override
    public String getDeploymentTable()
    {
        return "mac_app_deployment";
    }

    @Override
    public String getDeploymentTableKey()
    {
        return "mac_app_id";
    }

    @Override
    public MacApp getCopy()
    {
        // The cast holds only while copyApp returns a MacApp.
        return (MacApp) copyApp();
    }

    /**
     * Applies the sections of a mac_application posted to the API (general, scope, self_service,
     * vpp); returns "" when they were applied, otherwise the problem.
     */
    @SuppressWarnings("unchecked")
    public String set_mac_app(List<XMLObjectPair> fields)
    {
        for (XMLObjectPair section : fields)
        {
            // Sections given as plain text rather than a nested list are skipped without error.
            if (!(section.getSecond() instanceof List))
            {
                continue;
            }
            List<XMLObjectPair> values = (List<XMLObjectPair>) section.getSecond();
            // Only a general section can stop the loop; sections before it are already applied.
            // Example: scope followed by general with is_free "yes" applies the scope, then
            // returns "Invalid is_free: yes".
            if ("general".equals(section.getFirst()))
            {
                String worked = setGeneral(values);
                if (!worked.isEmpty())
                {
                    return worked;
                }
            }
            else if ("scope".equals(section.getFirst()))
            {
                setScopeFromApi(values);
            }
            else if ("self_service".equals(section.getFirst()))
            {
                setSelfServiceFromApi(values);
            }
            else if ("vpp".equals(section.getFirst()))
            {
                setVppFromApi(values);
            }
        }
        // Section names other than the four handled are ignored.
        return "";
    }

    @SuppressWarnings("unchecked")
    private String setGeneral(List<XMLObjectPair> fields)
    {
        for (XMLObjectPair f : fields)
        {
            String n = f.getFirst();
            // Nested lists are handled only for category and site; other names with a list value,
            // and a category or site given as text, are ignored.
            if (f.getSecond() instanceof List)
            {
                if ("category".equals(n))
                {
                    setCategoryFromApi((List<XMLObjectPair>) f.getSecond());
                }
                else if ("site".equals(n))
                {
                    setSiteFromApi((List<XMLObjectPair>) f.getSecond());
                }
            }
            else if ("name".equals(n))
            {
                setName(text(f));
            }
            else if ("version".equals(n))
            {
                setVersion(text(f));
            }
            else if ("bundle_id".equals(n))
            {
                setBundleID(text(f));
            }
            else if ("url".equals(n))
            {
                setiTunesStoreURL(text(f));
            }
            else if ("is_free".equals(n))
            {
                // Any letter case of true or false is accepted, so "TRUE" sets true; "1" returns
                // an error, leaving fields earlier in the section already set.
                if (!"true".equalsIgnoreCase(text(f)) && !"false".equalsIgnoreCase(text(f)))
                {
                    return "Invalid is_free: " + text(f);
                }
                setFree(Boolean.parseBoolean(text(f)));
            }
        }
        return "";
    }

    @Override
    public boolean create(Account user)
    {
        // A new helper is created for each call.
        return new MacAppHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return new MacAppHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new MacAppHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new MacAppHelper().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        return 350;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // The description lists name, version and bundle ID in that order.
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", getName(), false);
        desc.addAttribute("Version", getVersion(), false);
        desc.addAttribute("Bundle ID", getBundleID(), false);
        return desc.toString();
    }
}
