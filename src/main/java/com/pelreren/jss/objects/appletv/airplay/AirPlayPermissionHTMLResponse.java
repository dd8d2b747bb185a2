/*
 * Serves the AirPlay permissions pages. The constructor sets the URIs, the JSP includes and a
 * blank AirPlayPermission as the target. castObject keeps a typed reference to that target, and
 * prepareListView fills the table from the helper. readObjectChangesFromRequest copies the form
 * fields onto the object and reports validation errors, and getMappingFieldOptions supplies the
 * entries for the mapping field dropdown.
 */
package com.pelreren.jss.objects.appletv.airplay;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.StringUtils;

public class AirPlayPermissionHTMLResponse extends HTMLResponse<AirPlayPermission> {
    
    public static final String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
    public static final String FIELD_MAPPING_FIELD = "FIELD_MAPPING_FIELD";
    public static final String FIELD_RESTRICT_DESTINATIONS = "FIELD_RESTRICT_DESTINATIONS";
    public static final String FIELD_AUTOMATE_PASSWORDS = "FIELD_AUTOMATE_PASSWORDS";
    
    private AirPlayPermission airPlayPermission;

    public AirPlayPermissionHTMLResponse() {
        respondToURI = "airPlayPermissions.html";
        redirectParentURI = "airPlayPermissions.html";
        includePageListObjects = "airPlayPermissions.jsp";
        includePageCRUDForObject = "airPlayPermission.jsp";
        targetObject = new AirPlayPermission();
        parentTabURI = "view/settings/all";
        selectedSideNavigationURI = "view/settings/global";
    }

    @Override
    protected void castObject() {
        // readObjectChangesFromRequest writes through airPlayPermission, which is set only here.
        airPlayPermission = (AirPlayPermission) targetObject;
    }

    @Override
    protected int prepareListView() {
        listHeadings.add("Display Name");
        listHeadings.add("Mapping Field");
        
        final AirPlayPermissionHelper helper = SpringBridge.beans().getAirPlayPermissionHelper();
        
        // Appends each permission's mapping field display string to its display values, so it
        // fills the column under the Mapping Field heading.
        for (final AirPlayPermission permissions : helper.getAirPlayPermissions()) {
            listObjects.add(permissions);
            permissions.getDisplayFieldValues().add(permissions.getMappingField().getDisplayString());
        }
        return 0;
    }

    @Override
    protected int prepareObjectView() {
        return 2;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        // Both checks always run, so a blank name and a missing mapping field are reported
        // together. Each value is still stored on the object even when its check fails.
        boolean ok = true;
        
        final String name = request.getParameter(FIELD_DISPLAY_NAME);
        airPlayPermission.setDisplayName(name);
        if (StringUtils.isBlank(name)) {
            ok = false;
            addErrorToRequest(FIELD_DISPLAY_NAME, "Display name is required");
        }
        
        // A missing or non-numeric parameter makes parseInt throw NumberFormatException instead of
        // adding a form error.
        final int mappingFieldValue = Integer.parseInt(request.getParameter(FIELD_MAPPING_FIELD));
        final MappingField mappingField = MappingField.of(mappingFieldValue);
        airPlayPermission.setMappingField(mappingField);
        if (mappingField == MappingField.None) {
            ok = false;
            addErrorToRequest(FIELD_MAPPING_FIELD, "Must select mapping field");
        }
        
        // Browsers leave an unchecked checkbox out of the request, so the parameter being present
        // is enough to mean true.
        airPlayPermission.setRestrictDestination(request.getParameter(FIELD_RESTRICT_DESTINATIONS) != null);
        airPlayPermission.setAutomatePasswords(request.getParameter(FIELD_AUTOMATE_PASSWORDS) != null);
        
        return ok;
    }

    public static InputField.SelectOptions getMappingFieldOptions() {
        final InputField.SelectOptions options = new InputField.SelectOptions();

        // Every MappingField, None included, becomes an option keyed by its value, which is the
        // same value readObjectChangesFromRequest later parses.
        for (final MappingField mappingField : MappingField.values()) {
            options.addOption(mappingField.getValue(), mappingField.getDisplayString());
        }

        return options;
    }
}
