/*
 * Serves a computer through the API. getObject finds the computer named in the URI, and
 * mapObjectToXML writes the loaded computer's general fields as XML pairs. The lookup tries the
 * identifiers in a fixed order, resolves the first non-blank one to a computer_id, and then loads
 * the full computer through ComputerHelper. No XML is mapped into an object, and create and update
 * both give null.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
 * A computer in the API, named in the URI by its id, name, udid, serial number or MAC address.
 */
public class ComputerResource extends APIResource<Computer>
{
    /** The URI variables a computer can be named by, with their columns of computers_denormalized. */
    private static final String[][] IDENTIFIERS = {{"id", "computer_id"}, {"name", "computer_name"}, {"udid", "udid"}, {"serialnumber", "serial_number"}, {"macaddress", "mac_address"}};

    public ComputerResource()
    {
        super(new Computer(), ComputerHelper.getInstance());
    }

    /** The computer the first identifier present names, or null. */
    @Override
    protected Computer getObject(Map<String, Object> uriVariables)
    {
        // Order matters: when both id and name are given, only id is used, even if it matches
        // nothing.
        for (String[] identifier : IDENTIFIERS)
        {
            String value = (String) uriVariables.get(identifier[0]);
            if (StringUtils.isNotBlank(value))
            {
                try
                {
                    // The value is URL-decoded and then trimmed, so "Lab%20Mac " becomes "Lab
                    // Mac". A malformed escape leaves the raw value untrimmed.
                    value = URLDecoder.decode(value, "UTF-8").trim();
                }
                catch (UnsupportedEncodingException | IllegalArgumentException e)
                {
                    // the value stands as sent
                }
                // The column comes from IDENTIFIERS, not from the request, and only the value is
                // bound. When several computers match, the first row returned is taken.
                Integer id = DataSource.runSelect("SELECT computer_id FROM computers_denormalized WHERE " + identifier[1] + "=?", jamfLog, new RsFunction<Integer>()
                {
                    @Override
                    public Integer apply(ResultSet rs) throws SQLException
                    {
                        return rs != null && rs.next() ? rs.getInt(1) : null;
                    }
                }, value);
                return id == null ? null : ComputerHelper.lookupDetailedComputer(id);
            }
        }
        return null;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
    {
        List<XMLObjectPair> objectXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("computer", objectXML));
        List<XMLObjectPair> generalXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("general", generalXML));
        // crudObject is the computer this resource holds, presumably the one getObject loaded.
        generalXML.add(new XMLObjectPair("id", crudObject.getID()));
        generalXML.add(new XMLObjectPair("name", crudObject.getName()));
        generalXML.add(new XMLObjectPair("udid", crudObject.getUdid()));
        generalXML.add(new XMLObjectPair("serial_number", crudObject.getSerialNumber()));
        generalXML.add(new XMLObjectPair("mac_address", crudObject.getMacAddress()));
        return objectXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root)
    {
        // Request bodies are not mapped; the result is always an empty list.
        return Collections.emptyList();
    }

    /** Computers are created by enrollment, not through this resource. */
    @Override
    protected CRUDStatus<Computer> createObject(List<XMLObjectPair> elements)
    {
        return null;
    }

    /** Computers are changed by their inventory, not through this resource. */
    @Override
    protected CRUDStatus<Computer> updateObject(Computer crudObject, List<XMLObjectPair> elements)
    {
        return null;
    }
}
