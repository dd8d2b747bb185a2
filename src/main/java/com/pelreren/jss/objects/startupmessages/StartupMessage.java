/*
 * Represents one localized startup message: an id, a language code and a description, either read
 * from a result-set row or built empty and filled through setters. Create, read, update and delete
 * all delegate to a StartupMessageHelper bean fetched from SpringBridge on first use and then kept
 * on the instance. The display name is not stored but derived from the language code, and the
 * object description lists the language and the description.
 */
package com.pelreren.jss.objects.startupmessages;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.LocalizationUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

public class StartupMessage extends CRUDObject {

    /**
     * -1 marks a message with no stored row; the transformers map it to a null entity id and back.
     */
    private int id = -1;
    private String languageCode = "";
    private String description = "";

    /**
     * Both constructors call this right after super(), before any field is filled.
     */
    @Override
    protected void init() {
        privilegeCreate  = "Create Maintenance Pages";
        privilegeRead    = "Read Maintenance Pages";
        privilegeUpdate  = "Update Maintenance Pages";
        privilegeDelete  = "Delete Maintenance Pages";
        humanReadableName = "Maintenance Pages";
        humanReadableNamePlural = "Maintenance Pages";
    }

    
    public StartupMessage() {
        super();
        init();
    }

    /**
     * Columns are read by name; a missing column raises the SQLException to the caller.
     */
    public StartupMessage(ResultSet rs) throws SQLException {
        super();
        init();
        id = rs.getInt("startup_message_localized_id");
        languageCode = rs.getString("language_code");
        description = rs.getString("message_description");
    }

    public int getID() {
        return id;
    }

    /**
     * Derived from the language code, so changing the code changes the name.
     */
    public String getName() {
        return LocalizationUtils.getDisplayLanguageForCode(getLanguageCode());
    }

    public void setID(int newID) {
        id = newID;
    }

    public void setName(String newName) {
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean create(Account user) {
        return this.getStartupMessageHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return this.getStartupMessageHelper().read(this.getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return this.getStartupMessageHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return this.getStartupMessageHelper().delete(this, user);
    }

    @Override
    public int getObjectID() {
        return 166;
    }

    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Language", languageCode, false);
        desc.addAttribute("Description", this.description, false);
        return desc.toString();
    }

    /**
     * The CRUD methods go through this accessor, so the bean is looked up once per instance and
     * reused after a non-null result.
     */
    private StartupMessageHelper getStartupMessageHelper() {
        if (startupMessageHelper == null) {
            startupMessageHelper = SpringBridge.beans().getStartupMessageHelper();
        }
        return startupMessageHelper;
    }

    // Looked up lazily from Spring on first use
    private StartupMessageHelper startupMessageHelper;
}
