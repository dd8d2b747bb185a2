/*
 * Receives roster classes in parts through the MultipartCallbackFuture base and hands each part, a
 * list of JSON objects, to the callback service to be saved.
 */
package com.pelreren.jss.edu.sync;

import com.pelreren.applerosterservice.concurrent.MultipartCallbackFuture;

import java.sql.SQLException;
import java.util.List;

import com.google.gson.JsonObject;

/**
 * Stores each page of roster classes as it arrives.
 */
public class AppleClassCallback extends MultipartCallbackFuture<JsonObject>
{
    private final AppleCallbackService callbackService;

    public AppleClassCallback(AppleCallbackService callbackService)
    {
        this.callbackService = callbackService;
    }

    @Override
    protected void onPart(List<JsonObject> classes) throws SQLException
    {
        // An SQLException from saving is not caught here and leaves onPart for the base class to
        // deal with.
        callbackService.saveClasses(classes);
    }
}
