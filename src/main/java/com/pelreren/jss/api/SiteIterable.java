package com.pelreren.jss.api;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The objects of a list that an account may see through the API, in list order: all of them for
 * a full-access account or a type without sites, otherwise those of the account's current site.
 */
public class SiteIterable<T extends CRUDObject> implements Iterable<T>
{
    private final List<T> visible = new ArrayList<T>();

    /**
     * Visibility is decided once, here. Later changes to the list or to the account do not change
     * what is iterated.
     */
    public SiteIterable(List<T> objects, Account user)
    {
        for (T o : objects)
        {
            if (isVisible(o, user))
            {
                visible.add(o);
            }
        }
    }

    static boolean isVisible(CRUDObject o, Account user)
    {
        // A null account sees everything. Otherwise a site-aware object must be on the account's
        // current site, unless the account has full access.
        return user == null || !o.isSiteAware() || user.getAccessLevel() == Account.FULL_ACCESS
            || o.getSite().getID() == user.getCurrentSiteID();
    }

    @Override
    public Iterator<T> iterator()
    {
        return visible.iterator();
    }
}
