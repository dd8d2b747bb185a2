package com.pelreren.jss.api;

import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * Writes an object's site as API XML and reads the scope, self service and site sections of a
 * posted object into pairs (an element with child elements holds the list of its children).
 */
public class APIScopeSiteUtils
{
    /**
     * Site elements always have exactly two children, id then name, in that order.
     */
    public static List<XMLObjectPair> getSiteXML(Site site)
    {
        List<XMLObjectPair> siteXML = new ArrayList<XMLObjectPair>();
        siteXML.add(new XMLObjectPair("id", site.getID()));
        siteXML.add(new XMLObjectPair("name", site.getName()));
        return siteXML;
    }

    /**
     * The scope, self service and site sections are all read by the same generic parser; the three
     * methods differ only in which section they are called for.
     */
    public List<XMLObjectPair> parse_scope(NodeList nl)
    {
        return XMLUtils.parseGenericObject(nl);
    }

    public List<XMLObjectPair> parse_self_service(NodeList nl)
    {
        return XMLUtils.parseGenericObject(nl);
    }

    public List<XMLObjectPair> parse_site(NodeList nl)
    {
        return XMLUtils.parseGenericObject(nl);
    }
}
