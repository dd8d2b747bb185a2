/*
 * Stores the settings' keystore as a Certificate record through CertificateHelper, named after the
 * signing certificate's subject, and keeps the returned id so revert deletes exactly that record.
 */
package com.pelreren.jss.objects.system.sso.command;

import com.pelreren.jss.objects.certificate.Certificate;
import com.pelreren.jss.objects.certificate.CertificateHelper;
import com.pelreren.jss.objects.system.sso.SSOKeystore;
import com.pelreren.jss.objects.system.sso.SSOKeystoreHelper;
import com.pelreren.jss.objects.system.sso.SSOSettings;

/**
 * Records the SSO signing identity the server generated among its stored certificates;
 * reverting removes it again.
 */
public class SaveGeneratedCertificateCommand implements ReversibleCommand
{
    private final SSOSettings settings;
    /**
     * -1 means nothing is saved; save also returns -1 when it fails.
     */
    private int savedId = -1;

    public SaveGeneratedCertificateCommand(SSOSettings settings)
    {
        this.settings = settings;
    }

    @Override
    public void execute() throws Exception
    {
        SSOKeystore keystore = settings.getKeystore();
        Certificate certificate = new Certificate();
        // Example: subject CN=host, OU=SSO gives the name "SSO CN=host,OU=SSO".
        certificate.setName("SSO " + new SSOKeystoreHelper(keystore).getSSOCertificate().getSubjectX500Principal().getName());
        certificate.setKeystore(keystore.getKeystoreFile());
        certificate.setPassword(keystore.getKeystorePassword());
        savedId = new CertificateHelper().save(certificate);
        if (savedId == -1)
        {
            throw new IllegalStateException("Unable to store the generated SSO certificate");
        }
    }

    @Override
    public void revert()
    {
        if (savedId != -1)
        {
            new CertificateHelper().delete(savedId);
            // Reset so that a second revert does nothing.
            savedId = -1;
        }
    }
}
