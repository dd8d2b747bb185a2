/*
 * Wraps a full healthcare listener settings object in a command; XmlSeeAlso on JSAMCommand names
 * this subtype.
 */
package com.pelreren.communication.beans;

/**
 * Sends new healthcare listener settings.
 */
public class JSAMHclSettingsUpdateCommand extends JSAMCommand
{
    private JSAMHclServerSettings hclServerSettings;

    public void setHclServerSettings(JSAMHclServerSettings hclServerSettings)
    {
        this.hclServerSettings = hclServerSettings;
    }
}
