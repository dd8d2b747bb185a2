package com.pelreren.communication.beans;

/**
 * The FileVault 2 individual recovery key stored for the computer that asked.
 */
public class FileVaultInformationResponse
{
    /**
     * The class has no getter; the key is set here and read only through serialisation.
     */
    private String fileVaultKey;

    public void setFileVaultKey(String fileVaultKey)
    {
        this.fileVaultKey = fileVaultKey;
    }
}
