/*
 * Stores mobile device extension attribute definitions in the database and keeps an in-memory
 * cache of them. create inserts an empty row to get the generated id, then update writes the
 * columns, replaces the popup choices and renames references to the stored name in smart group
 * criteria, saved searches and user preferences. delete removes the choices, the stored values and
 * the definition, then removes preference and display-field references. refresh reloads every row
 * into a list and into maps keyed by id and by lower-cased name, and the static getters read that
 * cache. update and delete both finish by refreshing the advanced search and smart group helpers.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearchHelper;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevicegroup.SmartMobileDeviceGroupHelper;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollectionHelper;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Helper class for the MobileDeviceExtensionAttribute class
 *
 */
@DependsOn(MobileDeviceInventoryCollectionHelper.class)
public class MobileDeviceExtensionAttributeHelper extends CRUDHelper<MobileDeviceExtensionAttribute>
{

    /**
     * Simple logger for this class
     */
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceExtensionAttributeHelper.class);

    /**
     * Filled by refresh() in display_name order and null until the first refresh. refresh replaces
     * this list and the two maps with new objects rather than changing them in place.
     */
    private static List<MobileDeviceExtensionAttribute> mobileDeviceExtensionAttributes = null;
    private static Map<Integer, MobileDeviceExtensionAttribute> mobileDeviceExtensionAttributesByID = null;
    /**
     * Keys are lower-cased names, so name lookups ignore case. If two rows differ only by case,
     * the one later in display_name order overwrites the earlier one.
     */
    private static Map<String, MobileDeviceExtensionAttribute> mobileDeviceExtensionAttributesByName = null;
    /**
     * Reset to false at the start of each refresh. It is set true only if some attribute is
     * LDAP-typed and inventory collection updates LDAP info on mobile device inventory
     * submissions.
     */
    private static boolean haveLDAPMobileDeviceExtensionAttributes = false;

    public MobileDeviceExtensionAttributeHelper()
    {
        super(new MobileDeviceExtensionAttribute());
    }

    /**
     * Returns true only when both the empty-row insert and the following update succeed.
     */
    @Override
    protected boolean create(MobileDeviceExtensionAttribute extensionAttribute)
    {
        PreparedStatement ps = null;
        try
        {
            final String STATEMENT_INSERT = "INSERT INTO mobile_device_extension_attributes () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // The id must be set before update runs, because update's WHERE clause and the
            // popup-choice rows use getID().
            extensionAttribute.setID(DataSource.executeInsertAndReturnAutoID(ps));
            if (!update(extensionAttribute))
            {
                return false;
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Error inserting extension_attributes", t);
            // Returns false when the insert or update failed, so callers can tell from the
            // result.
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Returns null when no row has this id. For popup-menu attributes the choices are added in
     * alphabetical order. If an error occurs, it returns whatever was built so far, which may lack
     * its choices.
     */
    @Override
    protected MobileDeviceExtensionAttribute read(int id)
    {
        MobileDeviceExtensionAttribute extensionAttribute = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String SQL_STRING = "SELECT * FROM mobile_device_extension_attributes WHERE mobile_device_extension_attribute_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                extensionAttribute = new MobileDeviceExtensionAttribute(rs);
            }
            // The first query is closed here because ps and rs are reassigned for the choices
            // query. The finally block closes whichever pair is current.
            DataSource.closeResultSet(ps, rs);

            if (extensionAttribute != null && extensionAttribute.getType() == MobileDeviceExtensionAttribute.TYPE_POPUP_MENU)
            {
                SQL_STRING = "SELECT choice FROM mobile_device_extension_attribute_popup_choices WHERE mobile_device_extension_attribute_id=? ORDER BY choice";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, id);
                rs = DataSource.executeQuery(ps);
                extensionAttribute.addPopupMenuValues(rs);
                DataSource.closeResultSet(ps, rs);
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Error reading mobile_device_extension_attributes", t);
            return extensionAttribute;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return extensionAttribute;
    }

    /**
     * Failure of the main UPDATE or of the choice delete returns false at once. A failure in a
     * later step sets success to false but lets the remaining steps run. Popup choices are
     * replaced as a whole: every existing choice is deleted, then the current list is inserted.
     */
    @Override
    protected boolean update(MobileDeviceExtensionAttribute extensionAttribute)
    {

        PreparedStatement ps = null;
        boolean success = true;

        // This read must come before the UPDATE. Read afterwards, it would return the new name,
        // and the renames below would replace the new name with itself.
        MobileDeviceExtensionAttribute oldExtensionAttribute = read(extensionAttribute.getID());

        try
        {
            final String STATEMENT_UPDATE = "UPDATE mobile_device_extension_attributes SET display_name=?, description=?, type=?, "
                    + "display_in_section=?," + "checked=?, data_type=?, ldap_attribute_mapping=? "
                    + "WHERE mobile_device_extension_attribute_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(1, extensionAttribute.getName());
            ps.setString(2, extensionAttribute.getDescription());
            ps.setInt(3, extensionAttribute.getType());
            ps.setString(4, extensionAttribute.getDisplayInSection());
            ps.setInt(5, extensionAttribute.getCheckedInt());
            ps.setInt(6, extensionAttribute.getDataType());
            ps.setString(7, extensionAttribute.getLDAPAttributeMapping());
            ps.setInt(8, extensionAttribute.getID());

            DataSource.execute(ps);
        }
        catch (Exception t)
        {
            jamfLog.error("Error updating extension_attributes", t);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        try
        {
            final String STATEMENT_DELETE = "DELETE FROM mobile_device_extension_attribute_popup_choices WHERE mobile_device_extension_attribute_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, extensionAttribute.getID());
            DataSource.execute(ps);

        }
        catch (Exception t)
        {
            jamfLog.error("Error deleting mobile_device_extension_attribute_popup_choices", t);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        try
        {
            final String STATEMENT_INSERT = "INSERT INTO mobile_device_extension_attribute_popup_choices(mobile_device_extension_attribute_id, choice) VALUES (?, ?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            // Choices are inserted for every attribute type, not only popup menus. An empty choice
            // list adds nothing to the batch.
            for (String choice : extensionAttribute.getPopupMenuValues())
            {
                ps.setInt(1, extensionAttribute.getID());
                ps.setString(2, choice);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        }
        catch (Exception t)
        {
            jamfLog.error("Error inserting mobile_device_extension_attribute_popup_choices", t);
            success = false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        //carry the new name over to smart groups, saved searches and preferences that use the old one


        if (oldExtensionAttribute != null)
        {
            try
            {

                final String STATEMENT_UPDATE = "UPDATE smart_mobile_device_group_criteria SET search_field=? WHERE search_field=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setString(1, extensionAttribute.getName());
                ps.setString(2, oldExtensionAttribute.getName());
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("Error updating extension attribute in smart_mobile_device_group_criteria", t);
                success = false;
            }
            finally
            {
                DataSource.closeStatement(ps);
            }

            try
            {

                final String STATEMENT_UPDATE = "UPDATE saved_search_criteria SET search_field=? WHERE search_field=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setString(1, extensionAttribute.getName());
                ps.setString(2, oldExtensionAttribute.getName());

                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("Error updating extension attribute in saved_search_criteria", t);
                success = false;
            }
            finally
            {
                DataSource.closeStatement(ps);
            }

            try
            {

                final String STATEMENT_UPDATE = "UPDATE saved_search_display_fields SET field_name=? WHERE field_name=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setString(1, extensionAttribute.getName());
                ps.setString(2, oldExtensionAttribute.getName());

                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("Error updating extension attribute in saved_search_display_fields", t);
                success = false;
            }
            finally
            {
                DataSource.closeStatement(ps);
            }


            try
            {

                // Only preference rows named mobileDeviceDisplayHeadings whose value equals the
                // old name are changed.
                final String STATEMENT_UPDATE = "UPDATE user_preferences SET key_pair_value=? WHERE key_pair_value=? AND key_pair_name=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setString(1, extensionAttribute.getName());
                ps.setString(2, oldExtensionAttribute.getName());
                ps.setString(3, "mobileDeviceDisplayHeadings");
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("Error updating extension attribute in user_preferences", t);
                success = false;
            }
            finally
            {
                DataSource.closeStatement(ps);
            }

        }

        // The dependent search and smart group caches are rebuilt so they pick up the new name and
        // choices.
        new AdvancedMobileDeviceSearchHelper().refresh();
        new SmartMobileDeviceGroupHelper().refresh();

        return success;
    }

    /**
     * Deletes run in child-to-parent order, and the loop stops at the first failing table, which
     * lastTable names in the log. The result is true only if all three deletes succeed. Reference
     * cleanup below runs either way.
     */
    @Override
    protected boolean delete(MobileDeviceExtensionAttribute extensionAttribute)
    {
        // Read before the deletes, because afterwards the row and its name are gone and the
        // cleanup below would be skipped.
        MobileDeviceExtensionAttribute oldExtensionAttribute = read(extensionAttribute.getID());

        PreparedStatement ps = null;
        boolean output = false;
        List<String> tables = new ArrayList<String>();
        tables.add("mobile_device_extension_attribute_popup_choices");
        tables.add("mobile_device_extension_attribute_values");
        tables.add("mobile_device_extension_attributes");

        String lastTable = null;
        try
        {
            for (String tableName : tables)
            {
                lastTable = tableName;
                String SQL_STRING = "DELETE FROM " + tableName + " WHERE mobile_device_extension_attribute_id=?";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                ps.setInt(1, extensionAttribute.getID());
                DataSource.execute(ps);
            }
            output = true;
        }
        catch (Exception t)
        {
            jamfLog.error("Error deleting from table " + lastTable, t);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }


        // remove references to the deleted attribute from preferences and saved search display fields
        if (oldExtensionAttribute != null)
        {

            try
            {
                // Removes each mobileDeviceDisplayHeadings preference entry that names the deleted
                // attribute.
                String STATEMENT_UPDATE = "DELETE FROM user_preferences WHERE key_pair_value=? AND key_pair_name=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setString(1, oldExtensionAttribute.getName());
                ps.setString(2, "mobileDeviceDisplayHeadings");
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("Error deleting extension attribute in user_preferences", t);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }


            try
            {
                // Limited to display fields of saved searches with type 'Mobile Devices', so a
                // field with the same name on other kinds of saved search is kept.
                String STATEMENT_UPDATE = "DELETE FROM saved_search_display_fields WHERE field_name=? AND saved_search_id "
                        + "IN (SELECT saved_search_id FROM saved_searches WHERE type='Mobile Devices')";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setString(1, oldExtensionAttribute.getName());
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("Error deleting extension attribute in saved_search_display_fields", t);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }
        }


        // Rebuilds dependent caches so they no longer offer the deleted attribute.
        new AdvancedMobileDeviceSearchHelper().refresh();
        new SmartMobileDeviceGroupHelper().refresh();

        return output;
    }

    /**
     * Builds new collections in temporaries and assigns the static fields only after both loading
     * steps, so readers keep seeing the previous cache until then. If the main select fails, the
     * error is logged and the partial or empty temporaries still become the cache. Choices take
     * one query per attribute: three attributes mean one select plus three choice queries.
     */
    @Override
    public void refresh()
    {

        PreparedStatement ps = null;
        ResultSet rs = null;

        MobileDeviceExtensionAttributeHelper.haveLDAPMobileDeviceExtensionAttributes = false;

        try
        {
            List<MobileDeviceExtensionAttribute> mobileDeviceExtensionAttributesTmp = new ArrayList<MobileDeviceExtensionAttribute>();
            Map<Integer, MobileDeviceExtensionAttribute> mobileDeviceExtensionAttributesByIDTmp = new HashMap<Integer, MobileDeviceExtensionAttribute>();
            Map<String, MobileDeviceExtensionAttribute> mobileDeviceExtensionAttributesByNameTmp = new HashMap<String, MobileDeviceExtensionAttribute>();

            try
            {
                String STATEMENT_SELECT_ALL = "SELECT * FROM mobile_device_extension_attributes ORDER BY display_name";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
                rs = DataSource.executeQuery(ps);

                while (rs.next())
                {
                    MobileDeviceExtensionAttribute cea = new MobileDeviceExtensionAttribute(rs);
                    mobileDeviceExtensionAttributesTmp.add(cea);
                    mobileDeviceExtensionAttributesByIDTmp.put(cea.getID(), cea);
                    // toLowerCase on a null display name would throw here. The outer catch would
                    // log it and skip the swap below.
                    mobileDeviceExtensionAttributesByNameTmp.put(cea.getName().toLowerCase(), cea);

                    // One qualifying attribute is enough to set the flag. It stays false when
                    // inventory collection does not update LDAP info, even if LDAP-typed
                    // attributes exist.
                    if ((cea.getType() == MobileDeviceExtensionAttribute.TYPE_LDAP) &&
                            MobileDeviceInventoryCollectionHelper.getInventoryCollection().isUpdateLDAPInfoOnMobileDeviceInventorySubmissions())
                    {
                        MobileDeviceExtensionAttributeHelper.haveLDAPMobileDeviceExtensionAttributes = true;
                    }
                }
            }
            catch (Exception t)
            {
                jamfLog.error("Error loading extension_attributes", t);
            }
            finally
            {
                DataSource.closeResultSet(ps, rs);
            }

            // Unlike read, choices are loaded for every attribute regardless of type. A failure
            // for one attribute is logged and the loop moves on to the next.
            for (MobileDeviceExtensionAttribute cea : mobileDeviceExtensionAttributesTmp)
            {

                try
                {
                    String SQL_STRING = "SELECT choice FROM mobile_device_extension_attribute_popup_choices WHERE mobile_device_extension_attribute_id=? ORDER BY choice";
                    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                    ps.setInt(1, cea.getID());
                    ResultSet popupValuesResultSet = DataSource.executeQuery(ps);
                    cea.addPopupMenuValues(popupValuesResultSet);
                }
                catch (Exception t)
                {
                    jamfLog.error("Error loading mobile_device_extension_attribute_popup_choices", t);
                }
                finally
                {
                    DataSource.closeResultSet(ps, rs);
                }
            }

            // The three fields are assigned one after another, not as a single step.
            MobileDeviceExtensionAttributeHelper.mobileDeviceExtensionAttributes = mobileDeviceExtensionAttributesTmp;

            MobileDeviceExtensionAttributeHelper.mobileDeviceExtensionAttributesByID = mobileDeviceExtensionAttributesByIDTmp;
            MobileDeviceExtensionAttributeHelper.mobileDeviceExtensionAttributesByName = mobileDeviceExtensionAttributesByNameTmp;

            // Runs only after the new cache is in place, and is skipped if an exception reaches
            // the outer catch.
            super.refresh();
        }
        catch (Exception e)
        {
            jamfLog.error(e.toString());
        }
        finally
        {

            DataSource.closeResultSet(ps, rs);

        }

        // Outside the try block, so recon fields are updated even when loading failed, using
        // whatever cache is current.
        ReconFieldHelper.updateExtensionAttributesInReconFields(ReconFieldHelper.ReconFieldType.MOBILE_DEVICE);
    }

    private static Map<String, MobileDeviceExtensionAttribute> getMobileDeviceExtensionAttributesByName()
    {
        return mobileDeviceExtensionAttributesByName;
    }

    public static List<MobileDeviceExtensionAttribute> getMobileDeviceExtensionAttributes()
    {
        return mobileDeviceExtensionAttributes;
    }

    public static boolean isHaveLDAPMobileDeviceExtensionAttributes()
    {
        return haveLDAPMobileDeviceExtensionAttributes;
    }

    /**
     * Returns clones, in display_name order, of cached attributes whose type equals the argument.
     * It relies on refresh() having filled the cache.
     */
    public static List<MobileDeviceExtensionAttribute> getMobileDeviceExtensionAttributes(int type)
    {
        List<MobileDeviceExtensionAttribute> attributes = new ArrayList<MobileDeviceExtensionAttribute>();
        for (MobileDeviceExtensionAttribute attribute : getMobileDeviceExtensionAttributes())
        {
            if (attribute.getType() == type)
            {
                attributes.add(attribute.getClone());
            }
        }
        return attributes;
    }


    /**
     * Returns clones of the cached extension attribute objects
     */
    public static List<MobileDeviceExtensionAttribute> getCloneOfMobileDeviceExtensionAttributes()
    {
        // Gives an empty list when refresh() has not filled the cache yet.
        List<MobileDeviceExtensionAttribute> clones = new ArrayList<MobileDeviceExtensionAttribute>();
        if (mobileDeviceExtensionAttributes != null)
        {
            for (MobileDeviceExtensionAttribute original : mobileDeviceExtensionAttributes)
            {
                clones.add(original.getClone());
            }
        }
        return clones;
    }

    private static Map<Integer, MobileDeviceExtensionAttribute> getMobileDeviceExtensionAttributesByID()
    {
        return mobileDeviceExtensionAttributesByID;
    }

    /**
     * Returns the cached object itself, not a clone, or null when no attribute has that id.
     */
    public static MobileDeviceExtensionAttribute getMobileDeviceExtensionAttributeByID(int id)
    {
        return getMobileDeviceExtensionAttributesByID().get(id);
    }

    public static MobileDeviceExtensionAttribute getMobileDeviceExtensionAttributeByID(String StringID)
    {

        int id = -1;
        try
        {
            id = Integer.parseInt(StringID);
        }
        catch (NumberFormatException e)
        {
            // unparsable IDs are looked up as -1
        }

        // For example, "12" looks up id 12. Both "abc" and null cause NumberFormatException in
        // parseInt, so they look up -1 instead.
        return getMobileDeviceExtensionAttributeByID(id);
    }

    public static MobileDeviceExtensionAttribute getMobileDeviceExtensionAttributeByName(String name)
    {
        // The argument is lower-cased to match the map keys, so "Asset Tag" and "asset tag" find
        // the same attribute. A null name throws NullPointerException.
        return getMobileDeviceExtensionAttributesByName().get(name.toLowerCase());
    }

    public static InputField.SelectOptions getDataTypeOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(MobileDeviceExtensionAttribute.DATA_TYPE_STRING, "String");
        options.addOption(MobileDeviceExtensionAttribute.DATA_TYPE_INTEGER, "Integer");
        // The label shows users the date format expected for this data type.
        options.addOption(MobileDeviceExtensionAttribute.DATA_TYPE_DATE, "Date (YYYY-MM-DD hh:mm:ss)");
        return options;
    }

    public static InputField.SelectOptions getInputTypeOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(MobileDeviceExtensionAttribute.TYPE_TEXT, "Text Field");
        options.addOption(MobileDeviceExtensionAttribute.TYPE_POPUP_MENU, "Pop–up Menu");

        // The LDAP mapping input type is offered only while at least one LDAP server is
        // configured.
        if (LDAPServerHelper.haveLDAPServersConfigured())
        {
            options.addOption(MobileDeviceExtensionAttribute.TYPE_LDAP, "LDAP Attribute Mapping");
        }

        return options;
    }

    public static InputField.SelectOptions getDisplayLocationOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(MobileDeviceExtensionAttribute.DISPLAY_SECTION_GENERAL);
        options.addOption(MobileDeviceExtensionAttribute.DISPLAY_SECTION_HARDWARE);
        options.addOption(MobileDeviceExtensionAttribute.DISPLAY_SECTION_LOCATION);
        options.addOption(MobileDeviceExtensionAttribute.DISPLAY_SECTION_PURCHASING);
        options.addOption(MobileDeviceExtensionAttribute.DISPLAY_SECTION_EXTENSION_ATTRIBUTES);
        return options;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // This helper supplies no frequency distribution and returns null.
        return null;
    }
}
