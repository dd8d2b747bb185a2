/*
 * Holds optional values for a queued MDM command and converts them to and from JSON by field name
 * with a shared Gson instance. serialize writes the instance fields. deserialize rebuilds an
 * object from stored text, yielding null for blank or malformed input. Fields that have only
 * setters here are read back only through that JSON.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Extra values a command carries, stored as JSON in the command_attributes column.
 */
public class MDMCommandAttributes
{
    private static final Logger jamfLog = Logger.getLogger(MDMCommandAttributes.class);
    /**
     * Gson skips static fields, so the logger and this instance never enter the JSON.
     */
    private static final Gson GSON = new Gson();

    /**
     * Field names are the JSON keys. Renaming one leaves earlier stored JSON with a key Gson
     * ignores, so that value reads back as null or false.
     */
    private String iosDeviceLockMessage;
    private String iosDeviceLockPhoneNumber;
    private String deleteUserName;
    private boolean deleteUserForce;
    private boolean clearActivationLock;
    private String deviceName;
    /** Hash of the education payload an education profile install carries. */
    private String eduHash;
    /** Name shown in the command history instead of the account that queued the command. */
    private String userNameDisplayOverride;
    private String casperFocusTransitionState;
    private String casperFocusEyesUpState;
    private String casperFocusEyesUpMessage;

    public String serialize()
    {
        // Gson omits null fields by default, so unset strings are absent, while the three booleans
        // always appear as true or false.
        return GSON.toJson(this);
    }

    /**
     * Returns null for blank or unreadable JSON.
     */
    public static MDMCommandAttributes deserialize(String json)
    {
        if (StringUtils.isBlank(json))
        {
            return null;
        }
        try
        {
            // Malformed text throws JsonSyntaxException, a JsonParseException subclass, which the
            // catch below handles.
            return GSON.fromJson(json, MDMCommandAttributes.class);
        }
        catch (JsonParseException e)
        {
            // The full text goes into the warning to show what failed to parse.
            jamfLog.warn("Unreadable command attributes: " + json);
            return null;
        }
    }

    public String getIosDeviceLockMessage()
    {
        return iosDeviceLockMessage;
    }

    public void setIosDeviceLockMessage(String iosDeviceLockMessage)
    {
        this.iosDeviceLockMessage = iosDeviceLockMessage;
    }

    public String getIosDeviceLockPhoneNumber()
    {
        return iosDeviceLockPhoneNumber;
    }

    public void setIosDeviceLockPhoneNumber(String iosDeviceLockPhoneNumber)
    {
        this.iosDeviceLockPhoneNumber = iosDeviceLockPhoneNumber;
    }

    public void setDeleteUserName(String deleteUserName)
    {
        this.deleteUserName = deleteUserName;
    }

    public void setDeleteUserForce(boolean deleteUserForce)
    {
        this.deleteUserForce = deleteUserForce;
    }

    public boolean isClearActivationLock()
    {
        return clearActivationLock;
    }

    public void setClearActivationLock(boolean clearActivationLock)
    {
        this.clearActivationLock = clearActivationLock;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public void setUserNameDisplayOverride(String userNameDisplayOverride)
    {
        this.userNameDisplayOverride = userNameDisplayOverride;
    }

    public void setCasperFocusTransitionState(String casperFocusTransitionState)
    {
        this.casperFocusTransitionState = casperFocusTransitionState;
    }

    public void setCasperFocusEyesUpState(String casperFocusEyesUpState)
    {
        this.casperFocusEyesUpState = casperFocusEyesUpState;
    }

    public void setCasperFocusEyesUpMessage(String casperFocusEyesUpMessage)
    {
        this.casperFocusEyesUpMessage = casperFocusEyesUpMessage;
    }

    public String getEduHash()
    {
        return eduHash;
    }

    public void setEduHash(String eduHash)
    {
        this.eduHash = eduHash;
    }
}
