package com.pelreren.jss.objects.site;

import com.pelreren.jss.objects.CRUDObject;

/**
 * The change of one object's site, to be carried over to the objects that depend on it.
 */
public class SiteChangeAction
{
    /**
     * The object whose site is carried over; it is read again on every apply.
     */
    private final CRUDObject source;

    public SiteChangeAction(CRUDObject source)
    {
        this.source = source;
    }

    /**
     * Adds the source's current site to the dependent object; nothing happens when the source
     * belongs to no site.
     */
    public void apply(CRUDObject dependent)
    {
        // The site is looked up when the action is applied, not when it is made, so each dependent
        // gets the source's site as stored at that moment.
        Site site = SiteHelper.getSiteForObject(source);
        if (site.isAssigned())
        {
            SiteHelper.addSiteToObject(dependent, site.getID());
        }
    }
}
