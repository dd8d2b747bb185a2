package com.pelreren.jss.api;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;

import java.util.List;

/**
 * Helpers shared by the API resources.
 */
public class APIUtils
{
    /** How many of the objects the account may see, as SiteIterable lists them. */
    public static int objectCount(List<? extends CRUDObject> objects, Account user)
    {
        // This applies the same rule as SiteIterable, so the count equals the number of objects a
        // SiteIterable over the same list yields for that account.
        int count = 0;
        for (CRUDObject o : objects)
        {
            if (SiteIterable.isVisible(o, user))
            {
                count++;
            }
        }
        return count;
    }
}
