/*
 * Serves maintenanceScreens.html for startup messages, using a fresh StartupMessage as the target
 * and maintenanceScreen.jsp for the object page. The list view has one heading and is filled with
 * every message from the Spring-provided helper; edits copy the language code and description from
 * two request parameters.
 */
package com.pelreren.jss.objects.startupmessages;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.spring.SpringBridge;

public class StartupMessageHTMLResponse extends HTMLResponse<StartupMessage> {

    public static final String FIELD_LANGUAGE_CODE = "FIELD_LANGUAGE_CODE";
    public static final String FIELD_DESCRIPTION = "FIELD_DESCRIPTION";
    /**
     * Stays null until castObject runs, so readObjectChangesFromRequest depends on castObject
     * having been called first.
     */
    StartupMessage message;

    public StartupMessageHTMLResponse() {
        respondToURI = "maintenanceScreens.html";
        redirectParentURI = "maintenanceScreens.html";
        includePageCRUDForObject = "maintenanceScreen.jsp";
        targetObject = new StartupMessage();
        parentTabURI = "view/settings/all";

    }

    
    protected void castObject() {
        message = (StartupMessage) targetObject;
    }

    protected int prepareListView() {
        StartupMessageHelper startupMessageHelper = SpringBridge.beans().getStartupMessageHelper();
        listHeadings.add( "Language" );
        listObjects.addAll(startupMessageHelper.getMessages());
        return 1;
    }

    protected int prepareObjectView() {
        return 2;
    }

 
    protected boolean readObjectChangesFromRequest(){
        message.setLanguageCode(request.getParameter(FIELD_LANGUAGE_CODE));
        message.setDescription(request.getParameter(FIELD_DESCRIPTION));
        return true;
    }
}
