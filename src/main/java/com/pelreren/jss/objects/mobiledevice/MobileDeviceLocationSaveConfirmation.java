/*
 * Decides whether saving a mobile device's edited location and extension attributes should first
 * ask the user to confirm, and renders that request as XML. The constructor captures the current
 * and proposed location and extension attribute values. needsConfirmation walks every enabled
 * Healthcare Listener setting and passes Location settings to verifyLocationColumn and
 * ExtensionAttribute settings to verifyExtensionAttributeColumn. Each verifier adds a
 * SaveConfirmation to the shared saveConfirmations map when the watched value differs.
 * attachSaveVerification reads that map, so it reflects changes only after needsConfirmation has
 * been called.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.jsam.healthcarelistener.HclSettings;
import com.pelreren.jss.objects.jsam.healthcarelistener.UserAndLocationColumn;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.XMLUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a confirmation that there are fields being modified on the device that could affect HCL functionality
 */
public class MobileDeviceLocationSaveConfirmation {
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceLocationSaveConfirmation.class);

    LocationInformation currentLocation;
    LocationInformation newLocation;
    Collection<MobileDeviceExtensionAttribute> currentExtensionAttributes;
    /**
     * Proposed extension attributes keyed by attribute ID; verifyExtensionAttributeColumn looks up
     * the new value here using the ID of the matching current attribute.
     */
    Map<Integer, MobileDeviceExtensionAttribute> newExtensionAttributes;
    /**
     * Result of the last needsConfirmation call, recomputed from false on every call.
     */
    private boolean needsConfirmation = false;

    /**
     * Pending confirmations keyed by a column value or an extension attribute ID, where a repeated
     * key overwrites the earlier entry; needsConfirmation replaces the map on every call.
     */
    Map<Integer, SaveConfirmation> saveConfirmations;

    /**
     * One changed field, holding its display name and its previous and proposed values, as written
     * out by attachSaveVerification.
     */
    private static class SaveConfirmation {
        String confirmField;
        String currentValue;
        String newValue;

        public SaveConfirmation(String confirmField, String currentValue, String newValue) {
            this.confirmField = confirmField;
            this.currentValue = currentValue;
            this.newValue = newValue;
        }
    }

    public MobileDeviceLocationSaveConfirmation(LocationInformation currentLocation, LocationInformation newLocation,
                                                Collection<MobileDeviceExtensionAttribute> currentExtensionAttributes,
                                                Map<Integer, MobileDeviceExtensionAttribute> newExtensionAttributes) {
        this.currentLocation = currentLocation;
        this.newLocation = newLocation;
        this.currentExtensionAttributes = currentExtensionAttributes;
        this.newExtensionAttributes = newExtensionAttributes;
        this.saveConfirmations = new HashMap<>();
    }

    /**
     * Returns true if a confirmation needs to be attached to the save result being prepared.
     */
    public boolean needsConfirmation() {
        // Reset each time this is called.
        needsConfirmation = false;
        // Without a fresh map, changes recorded by an earlier call would still be attached after
        // the user reverted them.
        saveConfirmations = new HashMap<>();
        for (HclSettings hclSettings : SpringBridge.beans().getHclSettingsHelper().getAllEnabledHclSettings()) {
            switch (hclSettings.getHclFieldType()) {
                case Location: {
                    UserAndLocationColumn userAndLocationColumn = UserAndLocationColumn.fromValue(hclSettings.getDeviceInventoryField());
                    // The |= operator keeps the flag true once any setting reports a change, and
                    // it still runs every verifier so every changed field gets recorded.
                    needsConfirmation |= verifyLocationColumn(userAndLocationColumn);
                    break;
                }
                case ExtensionAttribute:
                    needsConfirmation |= verifyExtensionAttributeColumn(hclSettings.getDeviceInventoryField());
                    break;
                default:
                    // Field types without a verifier are only logged and count as unchanged.
                    jamfLog.warn("No verifier for " + hclSettings.getHclFieldType());
                    break;
            }
        }
        return needsConfirmation;
    }

    protected boolean verifyLocationColumn(UserAndLocationColumn column) {
        boolean columnNeedsConfirmation = false;
        // Only the Room column is compared; a null or any other column is logged and returns
        // false.
        if (column == null || column != UserAndLocationColumn.Room) {
            jamfLog.warn(String.format("Invalid user/location column: [%s]", column == null ? "null" : column.toString()));
            // TODO - What to do in this case?
        } else {
            // For example, room "101" changed to "102" stores a confirmation under the Room
            // column's value with previous "101" and new "102".
            if (!currentLocation.getRoom().equals(newLocation.getRoom())) {
                saveConfirmations.put(column.getValue(), new SaveConfirmation(column.getName(), currentLocation.getRoom(), newLocation.getRoom()));
                columnNeedsConfirmation = true;
            }
        }
        return columnNeedsConfirmation;
    }

    protected boolean verifyExtensionAttributeColumn(int field) {
        boolean columnNeedsConfirmation = false;
            // field is the extension attribute ID from the setting; if no current attribute has
            // that ID, nothing is recorded and the method returns false.
            for (MobileDeviceExtensionAttribute cea : currentExtensionAttributes) {
                if (cea.getID() == field) {
                    MobileDeviceExtensionAttribute nea = newExtensionAttributes.get(cea.getID());
                    if (!cea.getValueOnClient().equals(nea.getValueOnClient())) {
                        saveConfirmations.put(cea.getID(), new SaveConfirmation(cea.getName(), cea.getValueOnClient(), nea.getValueOnClient()));
                        columnNeedsConfirmation = true;
                    }
                }
            }
        return columnNeedsConfirmation;
    }

    /**
     * Attaches the current verification requests to an XML document.
     *
     * @param xmldoc  Master document variable for the response.
     * @param root the root tag for the confirmation fields that need to be added
     */
    public void attachSaveVerification(Document xmldoc, Element root) {
        // Adds one Warning verification per recorded change, each holding a name, previous, new
        // and a fixed action message; the order follows HashMap iteration, and an empty map adds
        // nothing.
        for (SaveConfirmation saveConfirmation : saveConfirmations.values()) {
            Element contentElement = xmldoc.createElementNS(null, "SAVE_VERIFICATION_CONTENT");
            Element fieldElement = xmldoc.createElementNS(null, "field");
            contentElement.appendChild(fieldElement);
            Element nameElement = xmldoc.createElementNS(null, "name");
            nameElement.appendChild(xmldoc.createTextNode(saveConfirmation.confirmField));
            fieldElement.appendChild(nameElement);
            Element previousValueElement = xmldoc.createElementNS(null, "previous");
            previousValueElement.appendChild(xmldoc.createTextNode(saveConfirmation.currentValue));
            fieldElement.appendChild(previousValueElement);
            Element currentValueElement = xmldoc.createElementNS(null, "new");
            currentValueElement.appendChild(xmldoc.createTextNode(saveConfirmation.newValue));
            fieldElement.appendChild(currentValueElement);
            Element actionElement = xmldoc.createElementNS(null, "action");
            actionElement.appendChild(xmldoc.createTextNode("Could prevent the mobile device from automatically receiving remote commands from the Healthcare Listener."));
            fieldElement.appendChild(actionElement);
            XMLUtils.addSaveVerificationToXml(xmldoc, root, "Warning", contentElement);
        }


    }
}
