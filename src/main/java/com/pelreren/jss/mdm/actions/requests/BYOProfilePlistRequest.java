/*
 * Builds a BYO profile request from a parsed plist. It wraps the plist in a plist data layer for
 * the superclass, then copies the Status, State and optional RejectionReason values onto the
 * request.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.mdm.actions.MDMRequestPlistLayer;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.PlistInterface;

public class BYOProfilePlistRequest extends BYOProfileRequest<MDMRequestPlistLayer> implements PlistInterface {

    public BYOProfilePlistRequest(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable ac, Plist plist) {
        super(mdmSignature, requestContent, ac, new MDMRequestPlistLayer(plist));
        loadPlist(plist);
    }

	@Override
	public void loadPlist(Plist plist) {
        setStatus(MDMStatus.getTypeForValue(plist.getDict().getString("Status")));
		setState(plist.getDict().getString("State"));
        
        // RejectionReason is set only when present, so the request keeps its prior value when the
        // plist omits it.
        String rejectionReason = plist.getDict().getString("RejectionReason");
        if(rejectionReason != null) {
        	setRejectionReason(rejectionReason);
        }
	}

	@Override
	public Plist buildPlist() {
		return null;		
	}

}
