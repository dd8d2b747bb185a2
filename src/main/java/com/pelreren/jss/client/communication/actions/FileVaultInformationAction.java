/*
 * Answers a client's FileVault information request by reporting one FileVault 2 individual key for
 * the requesting device. It reads the device's stored keys through the Spring-managed helper and
 * takes the first key, or an empty string if there are none. It returns the result as a single
 * response content. The request must carry a valid signature, while the content check itself does
 * nothing.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.FileVaultInformationResponse;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKey;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKeyHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.filevaultinformationrequest")
public class FileVaultInformationAction extends ClientCommunicationAction {

    private static final Logger jamfLog = Logger.getLogger(FileVaultInformationAction.class);

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        // Intentionally left blank
    }

    @Override
    public boolean isValidSignatureRequired() {
        return true;
    }

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        jamfLog.debug("Requsting file vault info for computer: " + getDevice().getID());

        FileVaultInformationResponse fileVaultInformationResponse = new FileVaultInformationResponse();

        // Stays empty when the device has no stored key, so the response still carries a key
        // field, blank in that case.
        String fileVaultKey = "";
        // only the first key is reported
        FileVault2ComputerKeyHelper fileVault2ComputerKeyHelper = SpringBridge.beans().getFileVault2ComputerKeyHelper();
        List<FileVault2ComputerKey> fileVault2ComputerKeys = fileVault2ComputerKeyHelper.getFileVault2ComputerKeys(getDevice().getID(), null);
        if (!fileVault2ComputerKeys.isEmpty()) {
            fileVaultKey = fileVault2ComputerKeys.get(0).getIndividualKey();
        }
        fileVaultInformationResponse.setFileVaultKey(fileVaultKey);
        // A fresh command data object replaces any existing one, so the response carries only the
        // FileVault information.
        getResponseContent().setCommandData(new ResponseCommandData());
        getResponseContent().getCommandData().setFileVaultInformation(fileVaultInformationResponse);
        return CollectionUtils.arrayListWithObjects(new ResponseContent[]{getResponseContent()});
    }
}
