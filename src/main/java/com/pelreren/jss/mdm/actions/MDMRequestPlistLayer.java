/*
 * Serves the MDM request data contract from a parsed plist. It reads the command UUID and the
 * ErrorChain entries from the top-level dict, and it serializes the whole plist back to XML text
 * for raw logging.
 */
package com.pelreren.jss.mdm.actions;

import com.pelreren.jss.mdm.actions.requests.MDMError;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlistParser;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class MDMRequestPlistLayer implements MDMRequestDataLayer {
	

	private static Logger jamfLog = Logger.getLogger(MDMRequestPlistLayer.class);
	private Plist plist;
	
	public MDMRequestPlistLayer(Plist p) {
		plist = p;
	}
	
	@Override
	public String getCommandUUID() {
		return plist.getDict().getString("CommandUUID");
	}

	@Override
	public Collection<? extends MDMError> getErrorChain() {
        // Never returns null: a missing or empty ErrorChain yields an empty list.
        Collection<MDMError> errorChain = new ArrayList<MDMError>();
		Dict dict = plist.getDict();
        Array errorArray = dict.getArray("ErrorChain");
        if (errorArray != null && !errorArray.isEmpty()) {
            for (int i = 0; i < errorArray.size(); i++) {
                // Each entry is read on its own. Any exception, such as an element that is not a
                // Dict failing the cast, is logged at debug level and only that entry is skipped.
                try {
                    Dict error = (Dict) errorArray.get(i);
                    errorChain.add(new MDMError(
                            error.getString("LocalizedDescription"),
                            error.getString("USEnglishDescription"),
                            error.getString("ErrorDomain"),
                            error.getInteger("ErrorCode").longValue(),
                            error.getString("RejectionReason")));
                } catch (Exception e) {
                	jamfLog.debug("Error parsing error chain", e);
                }
            }
        }
        return errorChain;
	}

	@Override
    public String getRawText() {
        StringWriter writer = new StringWriter();
        try {
            JAXBPlistParser.marshallPlist(plist, writer);
        } catch (JAXBException jaxbe) {
            jamfLog.error("Error while getting raw text from PList", jaxbe);
        }
        // If marshalling throws, the text returned is whatever the writer had received, which may
        // be empty.
        return writer.toString();
    }


}
