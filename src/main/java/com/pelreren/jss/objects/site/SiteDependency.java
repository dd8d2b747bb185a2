package com.pelreren.jss.objects.site;

import com.pelreren.jss.objects.CRUDObject;

/**
 * Carries an object's site over to the objects that depend on it, such as the user of a device.
 */
public class SiteDependency
{
    public static enum SiteDependencyTrigger
    {
        SiteRefresh;
    }

    public void processSiteDependencies(CRUDObject dependent, SiteChangeAction action, SiteDependencyTrigger trigger)
    {
        // A null dependent is ignored, and only a site refresh passes the site on.
        if (dependent != null && trigger == SiteDependencyTrigger.SiteRefresh)
        {
            action.apply(dependent);
        }
    }
}
