package com.pelreren.jss.mdm.actions;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.plist.parsing.Plist;

/**
 * A device message sent as a plist; the subclass reads its own fields from it on construction.
 */
public abstract class MDMRequestPlistAction extends MDMRequestAction
{
    protected MDMRequestPlistAction(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, boolean verifySignature, Plist plist)
    {
        super(mdmSignature, requestContent, device, verifySignature);
        // Runs inside the superclass constructor, before the subclass's field initializers, which
        // can then overwrite what loadPlist set.
        loadPlist(plist);
    }

    public abstract void loadPlist(Plist plist);
}
