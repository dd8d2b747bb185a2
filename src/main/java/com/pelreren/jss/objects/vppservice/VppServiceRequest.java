package com.pelreren.jss.objects.vppservice;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/*
This class defines a VPP Web Service request.  Implementing classes must define
members as appropriate before calling the getContents() method.  Calling the
getContents() method creates the JSON contents that will be sent to the webservice.
*/
public abstract class VppServiceRequest<T extends VppServiceResponse> {
    protected String getContents() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    protected abstract T createResponse(String responseContents);

    /**
     * On a parse failure the raw response text is put into the exception message to aid diagnosis.
     */
    protected T createResponse(String responseContents, Class<T> type) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(responseContents, type);
        }
        catch(JsonSyntaxException e) {
            throw new JsonSyntaxException("Error parsing API response, JSON returned: " + responseContents, e);
        }
    }


    public abstract VppServiceConnection.VppServices getService();
}
