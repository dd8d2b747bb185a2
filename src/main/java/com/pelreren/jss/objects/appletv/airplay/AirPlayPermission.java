/*
 * Holds one AirPlay permission rule: a display name, the MappingField used to pair Apple TVs with
 * mobile devices, and two flags. Create, update and delete each pass this object and the acting
 * account to the AirPlay permission helper, which is looked up through SpringBridge. init() fills
 * the privilege names and readable names used by the CRUDObject base. getObjectDescription renders
 * the four settings.
 */
package com.pelreren.jss.objects.appletv.airplay;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Represents an AirPlay Permission entry.
 */
public class AirPlayPermission extends CRUDObject {

    /**
     * Stays -1 until setID assigns an ID.
     */
    private int id = -1;

    private String displayName = "";

    /**
     * Defaults to None, which the HTML form rejects as no selection.
     */
    private MappingField mappingField = MappingField.None;

    private boolean restrictDestination = false;

    private boolean automatePasswords = false;

    /**
     * init() runs in the constructor, so every new instance carries its privilege names, including
     * the blank target object the HTML response creates.
     */
    public AirPlayPermission() {
        init();
    }

    @Override
    protected void init() {
        privilegeCreate = "Create AirPlay Permissions";
        privilegeRead = "Read AirPlay Permissions";
        privilegeUpdate = "Update AirPlay Permissions";
        privilegeDelete = "Delete AirPlay Permissions";
        humanReadableName = "AirPlay Permissions";
        humanReadableNamePlural = "AirPlay Permissions";
    }

    @Override
    public int getID() {
        return id;
    }

    /**
     * The name the CRUDObject base sees is the display name, so setName and setDisplayName write
     * the same field.
     */
    @Override
    public String getName() {
        return displayName;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public void setName(String name) {
        this.displayName = name;
    }

    @Override
    public boolean create(Account user) {
        return SpringBridge.beans().getAirPlayPermissionHelper().create(this, user);
    }

    /**
     * Only the id is passed to the helper, and the object it reads comes back as the return value.
     */
    @Override
    public CRUDObject read(Account user) {
        return SpringBridge.beans().getAirPlayPermissionHelper().read(id, user);
    }

    @Override
    public boolean update(Account user) {
        return SpringBridge.beans().getAirPlayPermissionHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return SpringBridge.beans().getAirPlayPermissionHelper().delete(this, user);
    }

    @Override
    public int getObjectID() {
        return 273;
    }

    @Override
    public String getObjectDescription(boolean html) {
        // Display name and mapping field use the three-argument addAttribute with false, while the
        // two flags use the boolean overload. The mapping field is shown by its display string,
        // not its enum name.
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

        description.addAttribute("Display Name", displayName, false);
        description.addAttribute("Mapping Field", mappingField.getDisplayString(), false);
        description.addAttribute("Restrict Destination", restrictDestination);
        description.addAttribute("Automate Passwords", automatePasswords);

        return description.toString();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public MappingField getMappingField() {
        return mappingField;
    }

    public void setMappingField(MappingField mappingField) {
        this.mappingField = mappingField;
    }

    public boolean isRestrictDestination() {
        return restrictDestination;
    }

    public void setRestrictDestination(boolean restrictDestination) {
        this.restrictDestination = restrictDestination;
    }

    public boolean isAutomatePasswords() {
        return automatePasswords;
    }

    public void setAutomatePasswords(boolean automatePasswords) {
        this.automatePasswords = automatePasswords;
    }

    /**
     * Compares the base class's equals, the two flags, the display name and the mapping field. The
     * id is not compared here; it only counts if the base class compares it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AirPlayPermission that = (AirPlayPermission) o;

        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(restrictDestination, that.restrictDestination)
                .append(automatePasswords, that.automatePasswords)
                .append(displayName, that.displayName)
                .append(mappingField, that.mappingField)
                .isEquals();
    }

    /**
     * Hashes the same fields that equals compares, starting from 17 and 37 and the base hash, so
     * equal objects hash alike.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(displayName)
                .append(mappingField)
                .append(restrictDestination)
                .append(automatePasswords)
                .toHashCode();
    }

    /**
     * Unlike equals and hashCode, the string form includes the id.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("id", id)
                .append("displayName", displayName)
                .append("mappingField", mappingField)
                .append("restrictDestination", restrictDestination)
                .append("automatePasswords", automatePasswords)
                .toString();
    }

}
