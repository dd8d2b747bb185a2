package com.pelreren.jss.edu.sync;

import java.sql.SQLException;
import java.util.List;

import com.google.gson.JsonObject;

/**
 * Stores the roster lists of one sync as their pages arrive.
 */
public interface AppleCallbackService
{
    /**
     * Each call stores one page. A list may come in several calls, and every identifier stored
     * counts as received for executeDeletes().
     */
    void savePersons(List<JsonObject> persons) throws SQLException;

    void saveClasses(List<JsonObject> classes) throws SQLException;

    void saveCourses(List<JsonObject> courses) throws SQLException;

    void saveLocations(List<JsonObject> locations) throws SQLException;

    /** After a complete sync: drops what the roster no longer holds and updates imported classrooms. */
    void executeDeletes();
}
