package com.pelreren.jss.patch;

import com.google.common.base.Function;

/**
 * An extension attribute a software title's definition brings (its key and script). Patch
 * reporting runs for the title only when an administrator has acknowledged each script.
 */
public class SoftwareTitleExtensionAttribute
{
    /**
     * Maps an attribute to its key, for indexing attributes by key.
     */
    public static final Function<SoftwareTitleExtensionAttribute, String> TO_KEY = new Function<SoftwareTitleExtensionAttribute, String>()
    {
        @Override
        public String apply(SoftwareTitleExtensionAttribute ea)
        {
            return ea.getKey();
        }
    };

    private String key;
    private String scriptContents = "";
    /**
     * False by default, so an attribute new from the feed holds back the title's reporting until
     * it is acknowledged. It is stored as is_acknowledged 1 or 0.
     */
    private boolean acknowledged;

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getScriptContents()
    {
        return scriptContents;
    }

    public void setScriptContents(String scriptContents)
    {
        this.scriptContents = scriptContents;
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged)
    {
        this.acknowledged = acknowledged;
    }
}
