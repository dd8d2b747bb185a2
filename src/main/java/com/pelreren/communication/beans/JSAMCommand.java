package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * A command for one application on an infrastructure manager, addressed by its symbolic name.
 */
@XmlSeeAlso({JSAMHclSettingsUpdateCommand.class, JSAMLpsSettingsUpdateCommand.class})
public class JSAMCommand
{
    // Nothing ties type to the subclass sent; callers set both.
    private JSAMCommandType type;
    private String symbolicName;

    public void setType(JSAMCommandType type)
    {
        this.type = type;
    }

    public void setSymbolicName(String symbolicName)
    {
        this.symbolicName = symbolicName;
    }
}
