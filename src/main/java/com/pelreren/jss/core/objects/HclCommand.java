package com.pelreren.jss.core.objects;

/**
 * The HL7 ADT messages a Healthcare Listener acts on; the value is the ADT event code.
 */
public enum HclCommand
{
    A02("A02"),
    A03("A03");

    /**
     * The ADT event code, which matches the constant's name.
     */
    private final String value;

    HclCommand(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * The command with this value, or null when there is none.
     */
    public static HclCommand getCommandForValue(String value)
    {
        for (HclCommand command : values())
        {
            // value is never null, so a null argument matches nothing and yields null instead of
            // throwing.
            if (command.value.equals(value))
            {
                return command;
            }
        }
        return null;
    }
}
