/*
 * Wraps a full LDAP proxy settings object in a command; XmlSeeAlso on JSAMCommand names this
 * subtype.
 */
package com.pelreren.communication.beans;

/**
 * Sends new LDAP proxy settings.
 */
public class JSAMLpsSettingsUpdateCommand extends JSAMCommand
{
    private JSAMLpsServerSettings lpsServerSettings;

    public void setLpsServerSettings(JSAMLpsServerSettings lpsServerSettings)
    {
        this.lpsServerSettings = lpsServerSettings;
    }
}
