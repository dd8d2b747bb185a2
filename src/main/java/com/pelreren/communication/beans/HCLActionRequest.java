package com.pelreren.communication.beans;

/**
 * A healthcare listener asks to act on the devices at a location: the action and the location
 * value (hclAttribute).
 */
public class HCLActionRequest
{
    /**
     * There are no setters; both fields stay null when the request omits them.
     */
    private HCLActionType hclActionType;
    private String hclAttribute;

    public HCLActionType getHclActionType()
    {
        return hclActionType;
    }

    public String getHclAttribute()
    {
        return hclAttribute;
    }
}
