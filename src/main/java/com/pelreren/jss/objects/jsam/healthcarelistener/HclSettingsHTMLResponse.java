/*
 * Serves the hclSettings.html page that views and edits a JSAM's healthcare listener settings. The
 * HTMLResponse base supplies targetObject, which castObject narrows to hclSettings.
 * prepareObjectView fills the page attributes and status errors, and readObjectChangesFromRequest
 * copies the submitted form into that object and validates it. List requests are redirected to the
 * read view, and cloning and deleting are turned off. getUserInventoryFields builds the device
 * inventory choices from the same two sources that HclSettingsHelper accepts when validating.
 */
package com.pelreren.jss.objects.jsam.healthcarelistener;

import com.pelreren.jss.core.objects.HclCommand;
import com.pelreren.jss.core.objects.HclFieldType;
import com.pelreren.jss.core.objects.HclStatusCode;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceExtensionAttribute;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceExtensionAttributeHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * HTMLResponse for Healthcare Settings
 * Responses to view update requests for Healthcare settings
 */
public class HclSettingsHTMLResponse extends HTMLResponse<HclSettings> {

    public static final String TEXT_IM_NAME = "FIELD_IM_NAME";
    public static final String FIELD_HCL_ENABLED = "FIELD_HCL_ENABLED";
    public static final String FIELD_HCL_NAME = "FIELD_HCL_NAME";
    public static final String FIELD_HCL_PORT = "FIELD_HCL_PORT";
    public static final String FIELD_HCL_ADT_TEXT = "FIELD_HCL_ADT_TEXT";
    public static final String FIELD_HCL_ADT_A02 = "FIELD_HCL_ADT_A02";
    public static final String FIELD_HCL_ADT_A03 = "FIELD_HCL_ADT_A03";
    public static final String FIELD_HCL_DEVICE_INVENTORY_FIELD = "FIELD_HCL_DEVICE_INVENTORY_FIELD";
    public static final String FIELD_IM_NAME = "FIELD_IM_NAME";

    /**
     * Typed view of targetObject, set by castObject; the other methods read and write the settings
     * through it.
     */
    private HclSettings hclSettings;


    public HclSettingsHTMLResponse() {
        super();
        respondToURI = "hclSettings.html";
        redirectParentURI = "infrastructureManagers.html";
        includePageCRUDForObject = "hclSettings.jsp";
        targetObject = new HclSettings();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject() {
        hclSettings = (HclSettings) targetObject;
    }

    @Override
    protected int prepareListView() {

        // A list request is turned into a read of a single settings object.
        redirectRequestToRead();
        return 10;

    }

    @Override
    protected int prepareObjectView() {
        // handle errors that show up in the HCL settings page
        if (hclSettings.getHclStatus() != null && hclSettings.getHclStatus().getStatusCode() == HclStatusCode.BIND_ERROR) {
            addErrorToRequest(FIELD_HCL_PORT, "Invalid port number.");
        }

        request.setAttribute(FIELD_IM_NAME, getJsamName());

        return 2;

    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        // Every field is checked even after an earlier one fails, so all errors reach the page in
        // one response. A field that fails validation keeps its previous value in hclSettings.
        boolean result = true;
        // Any non-blank value counts as checked; an absent parameter turns the listener off.
        hclSettings.setEnabled(StringUtils.isNotBlank(request.getParameter(FIELD_HCL_ENABLED)));
        if(StringUtils.isEmpty(request.getParameter(FIELD_HCL_NAME)))
        {
            addErrorToRequest(FIELD_HCL_NAME,"");
            result = false;
        }
        else {
            hclSettings.setName(request.getParameter(FIELD_HCL_NAME));
        }
        if(StringUtils.isEmpty(request.getParameter(FIELD_HCL_PORT)))
        {
            addErrorToRequest(FIELD_HCL_PORT, "");
            result = false;
        }
        else {
            try {
                int port = Integer.parseInt(request.getParameter(FIELD_HCL_PORT));
                // Accepted ports run from 1 to 65534. For example, 8080 is stored, while 0 or
                // 65535 adds the range error and leaves the port unchanged.
                if (port <= 0 || port >= 65535) {
                    addErrorToRequest(FIELD_HCL_PORT, "Port number must be between 0 and 65,535");
                    result = false;
                } else {
                    hclSettings.setPort(port);
                }
            } catch (NumberFormatException e) {
                addErrorToRequest(FIELD_HCL_PORT, "Must be an integer");
                result = false;
            }
        }

        if (!getADTCommands()) {
            addErrorToRequest(FIELD_HCL_ADT_TEXT, "Must add at least one ADT command");
            result = false;
        }

        // The value decides the field type. A UserAndLocationColumn value becomes Location, and
        // any other value that passes isValidDeviceInventoryField is treated as an extension
        // attribute ID.
        Integer field = Integer.parseInt(request.getParameter(FIELD_HCL_DEVICE_INVENTORY_FIELD));
        if(HclSettingsHelper.isValidDeviceInventoryField(field)) {
            hclSettings.setDeviceInventoryField(field);
            UserAndLocationColumn fieldType = UserAndLocationColumn.fromValue(field);
            if (fieldType != null) {
                hclSettings.setHclFieldType(HclFieldType.Location);
            } else {
                hclSettings.setHclFieldType(HclFieldType.ExtensionAttribute);
            }
        }
        else{
            addErrorToRequest(FIELD_HCL_DEVICE_INVENTORY_FIELD, "Selected item for Device Inventory field is not a valid selection for field ");
            result = false;
        }

        return result;
    }

    @Override
    public boolean isCloneable() {
        return false;
    }

    @Override
    public boolean isDeleteable() {
        return false;
    }


    /**
     * Rebuilds the command list from the A02 and A03 checkboxes and reports whether at least one
     * was checked. With only A03 checked, the list ends as [A03] and the result is true.
     */
    private boolean getADTCommands() {
        hclSettings.setHclCommands(new ArrayList<>());
        checkAndAddHclCommand(FIELD_HCL_ADT_A02, HclCommand.A02);
        checkAndAddHclCommand(FIELD_HCL_ADT_A03, HclCommand.A03);
        return !hclSettings.getHclCommands().isEmpty();

    }

    private void checkAndAddHclCommand(String fieldName, HclCommand hclCommand) {
        // getHclCommands returns a read-only view, so the list is copied, extended and set back
        // rather than added to in place.
        List<HclCommand> newCommands = new ArrayList<>(hclSettings.getHclCommands());
        if (StringUtils.isNotBlank(request.getParameter(fieldName))) {
            newCommands.add(hclCommand);
            hclSettings.setHclCommands(newCommands);
        }
    }

    /**
     * Location columns come first, then mobile device extension attributes. Each option is keyed
     * by the value that readObjectChangesFromRequest later stores in deviceInventoryField.
     */
    public static InputField.SelectOptions getUserInventoryFields() {
        InputField.SelectOptions options = new InputField.SelectOptions();

        for (UserAndLocationColumn field : UserAndLocationColumn.values()) {
            options.addOption(field.getValue(), field.getName());
        }

        for (MobileDeviceExtensionAttribute attrib : MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributes()) {
            options.addOption(attrib.getID(), attrib.getName());
        }
        return options;
    }

    private String getJsamName() {
        // Requires jsamId to be set and to match an existing JSAM; otherwise the chained getName
        // call has nothing to read.
        return SpringBridge.beans().getJsamHelper().getJsamById(hclSettings.getJsamId()).getName();
    }

}
