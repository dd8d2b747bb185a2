/*
 * Declares the conversions between the object-layer and core-layer account, group and site types
 * as abstract methods for MapStruct to generate. Two hand-written helpers flatten privilege
 * collections into their names. Callers reach the generated implementation through the shared
 * INSTANCE.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.AccountGroup;
import com.pelreren.jss.core.objects.Site;
import com.pelreren.jss.objects.privilege.Privilege;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Maps accounts, account groups and sites between the object layer and the core layer; the
 * implementation is CoreJssMapperImpl.
 */
@Mapper
public abstract class CoreJssMapper
{
    /**
     * Mappers.getMapper loads the generated implementation class by name when this class
     * initialises, so that class must exist at run time.
     */
    public static final CoreJssMapper INSTANCE = Mappers.getMapper(CoreJssMapper.class);

    public abstract Account toAccount(com.pelreren.jss.objects.user.Account account);

    public abstract com.pelreren.jss.objects.site.Site toSiteCrudObject(Site site);

    public abstract Site toSite(com.pelreren.jss.objects.site.Site site);

    /**
     * Package-private single-group mapping that the generated code of the list version below can
     * apply to each element.
     */
    abstract AccountGroup toAccountGroup(com.pelreren.jss.objects.user.AccountGroup accountGroup);

    public abstract List<AccountGroup> toAccountGroup(List<com.pelreren.jss.objects.user.AccountGroup> accountGroup);

    /**
     * Privileges by site id, each privilege as its name; null stays null.
     */
    protected Map<Integer, List<String>> toStringMap(Map<Integer, ? extends Collection<Privilege>> privilegesBySiteID)
    {
        if (privilegesBySiteID == null)
        {
            return null;
        }

        Map<Integer, List<String>> names = new HashMap<>();
        // Keys are copied unchanged into a new HashMap. For example, {3: [privilege "Read
        // Computers", null]} becomes {3: ["Read Computers", null]}, because toString passes a null
        // privilege through as null.
        for (Map.Entry<Integer, ? extends Collection<Privilege>> entry : privilegesBySiteID.entrySet())
        {
            List<String> siteNames = new ArrayList<>();
            for (Privilege privilege : entry.getValue())
            {
                siteNames.add(toString(privilege));
            }
            names.put(entry.getKey(), siteNames);
        }
        return names;
    }

    protected String toString(Privilege privilege)
    {
        return privilege == null ? null : privilege.getPrivilege();
    }
}
