/*
 * Holds one FileVault 2 disk encryption configuration as a CRUDObject and applies API requests to
 * it. set_disk_encryption walks the request fields in order and hands the nested institutional
 * recovery key to setInstitutionalRecoveryKey, which builds a FileVault2Certificate from Base64
 * data. Each returns "" on success or a message at the first bad field. Create, read, update and
 * delete go to the DiskEncryptionHelper bean from SpringBridge, and getObjectDescription shows the
 * name, the key type text and the target users.
 */
package com.pelreren.jss.objects.diskencryption;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * A FileVault 2 disk encryption configuration: how the recovery key is managed, which user
 * FileVault is enabled for, and the institutional recovery key when one is used. An id of -1
 * marks a configuration that has not been stored.
 */
public class DiskEncryption extends CRUDObject
{
    /**
     * Both labels serve getTargetUsers and the file_vault_enabled_users check in
     * set_disk_encryption, so the text that is shown and the text the API accepts stay the same.
     */
    private static final String MANAGEMENT_ACCOUNT = "Management Account";
    private static final String CURRENT_OR_NEXT_USER = "Current or Next User";

    /**
     * How the recovery key is managed; the value is what the database stores and the text is the
     * name shown and used by the API.
     */
    public enum EncryptionKeyType
    {
        INDIVIDUAL(0, "Individual"),
        INSTITUTIONAL(1, "Institutional"),
        HYBRID(2, "Individual and Institutional");

        private final int value;
        private final String text;

        EncryptionKeyType(int value, String text)
        {
            this.value = value;
            this.text = text;
        }

        public int getValue()
        {
            return value;
        }

        @Override
        public String toString()
        {
            return text;
        }

        /**
         * Matches the display text, ignoring case, so "institutional" gives INSTITUTIONAL and
         * "Individual and Institutional" gives HYBRID. An enum name such as "HYBRID", or a null
         * text, matches nothing and gives null.
         */
        static EncryptionKeyType forText(String text)
        {
            for (EncryptionKeyType type : values())
            {
                if (type.text.equalsIgnoreCase(text))
                {
                    return type;
                }
            }
            return null;
        }
    }

    private int id = -1;
    private String name = "";
    /**
     * New configurations start with individual keys for the current or next user, since
     * managementAccountEnabled defaults to false.
     */
    private EncryptionKeyType keyType = EncryptionKeyType.INDIVIDUAL;
    private boolean managementAccountEnabled;
    private boolean defer;
    /**
     * Null until a key is set, and set back to null when a request sends no key data.
     */
    private FileVault2Certificate fv2Certificate;

    public DiskEncryption()
    {
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Disk Encryption Configurations";
        privilegeRead = "Read Disk Encryption Configurations";
        privilegeUpdate = "Update Disk Encryption Configurations";
        privilegeDelete = "Delete Disk Encryption Configurations";
        humanReadableName = "Disk Encryption Configuration";
        humanReadableNamePlural = "Disk Encryption Configurations";
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    public EncryptionKeyType getKeyType()
    {
        return keyType;
    }

    public void setKeyType(EncryptionKeyType keyType)
    {
        this.keyType = keyType;
    }

    public boolean isManagementAccountEnabled()
    {
        return managementAccountEnabled;
    }

    public void setManagementAccountEnabled(boolean managementAccountEnabled)
    {
        this.managementAccountEnabled = managementAccountEnabled;
    }

    public boolean isDefer()
    {
        return defer;
    }

    public void setDefer(boolean defer)
    {
        this.defer = defer;
    }

    public FileVault2Certificate getFv2Certificate()
    {
        return fv2Certificate;
    }

    public void setFv2Certificate(FileVault2Certificate fv2Certificate)
    {
        this.fv2Certificate = fv2Certificate;
    }

    /**
     * Who FileVault is enabled for: the management account or the current or next user.
     */
    public String getTargetUsers()
    {
        return managementAccountEnabled ? MANAGEMENT_ACCOUNT : CURRENT_OR_NEXT_USER;
    }

    /**
     * The subject of the institutional recovery key's certificate, or "" when there is none.
     */
    public String getPublicCertificateName()
    {
        // Either a missing certificate object or one whose public certificate cannot be read gives
        // "".
        X509Certificate certificate = fv2Certificate == null ? null : fv2Certificate.getPublicCertificate();
        return certificate == null ? "" : certificate.getSubjectX500Principal().getName();
    }

    /**
     * A copy that can be changed without changing this configuration; the certificate is shared.
     */
    public DiskEncryption getCopy()
    {
        DiskEncryption copy = new DiskEncryption();
        copy.id = id;
        copy.name = name;
        copy.keyType = keyType;
        copy.managementAccountEnabled = managementAccountEnabled;
        copy.defer = defer;
        copy.fv2Certificate = fv2Certificate;
        return copy;
    }

    /**
     * Applies the fields of an API request (name, key_type, file_vault_enabled_users,
     * institutional_recovery_key). Returns "" when every field was applied, otherwise the
     * problem; the id is never taken from the request.
     */
    @SuppressWarnings("unchecked")
    public String set_disk_encryption(List<XMLObjectPair> fields)
    {
        // Fields are applied in request order and the method stops at the first bad one, so the
        // fields before it stay applied on this object. For example, a valid name followed by
        // key_type "Triple" changes the name and returns "Invalid key_type: Triple".
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ("name".equals(fieldName))
                {
                    // The name is stored trimmed, so "  Lab Macs " becomes "Lab Macs".
                    setName(((String) fieldValue).trim());
                }
                else if ("key_type".equals(fieldName))
                {
                    EncryptionKeyType type = EncryptionKeyType.forText((String) fieldValue);
                    if (type == null)
                    {
                        return "Invalid key_type: " + fieldValue;
                    }
                    setKeyType(type);
                }
                else if ("file_vault_enabled_users".equals(fieldName))
                {
                    // Matched without regard to case against the same labels that getTargetUsers
                    // returns; anything else, null included, is rejected.
                    if (MANAGEMENT_ACCOUNT.equalsIgnoreCase((String) fieldValue))
                    {
                        setManagementAccountEnabled(true);
                    }
                    else if (CURRENT_OR_NEXT_USER.equalsIgnoreCase((String) fieldValue))
                    {
                        setManagementAccountEnabled(false);
                    }
                    else
                    {
                        return "Invalid file_vault_enabled_users: " + fieldValue;
                    }
                }
                else if ("institutional_recovery_key".equals(fieldName) && fieldValue instanceof List)
                {
                    String worked = setInstitutionalRecoveryKey((List<XMLObjectPair>) fieldValue);
                    if (StringUtils.isNotBlank(worked))
                    {
                        return worked;
                    }
                }
            }
            catch (ClassCastException e)
            {
                return "Invalid value for " + fieldName;
            }
        }
        return "";
    }

    /**
     * Replaces the institutional recovery key with the one in the request (key, certificate_type
     * PKCS12 or DER, password, Base64 data); no data removes the key.
     */
    private String setInstitutionalRecoveryKey(List<XMLObjectPair> fields)
    {
        // Built fresh on each call, so any key name, type or password left out of the request is
        // not carried over from the current key.
        FileVault2Certificate certificate = new FileVault2Certificate();
        String data = "";
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            String fieldValue = (String) field.getSecond();
            if ("key".equals(fieldName))
            {
                certificate.setName(fieldValue);
            }
            else if ("certificate_type".equals(fieldName))
            {
                // A blank type counts as PKCS12, content type 0; DER is content type 1.
                if ("DER".equalsIgnoreCase(fieldValue))
                {
                    certificate.setContentType(1);
                }
                else if ("PKCS12".equalsIgnoreCase(fieldValue) || StringUtils.isBlank(fieldValue))
                {
                    certificate.setContentType(0);
                }
                else
                {
                    return "Invalid certificate_type: " + fieldValue;
                }
            }
            else if ("password".equals(fieldName))
            {
                certificate.setKeystorePassword(fieldValue);
            }
            else if ("data".equals(fieldName))
            {
                data = fieldValue;
            }
        }

        // Without data the key is removed, even when a key name, type or password was sent.
        if (StringUtils.isBlank(data))
        {
            setFv2Certificate(null);
            return "";
        }
        certificate.setContents(Base64.decodeBase64(data));
        // When the decoded bytes do not yield a certificate, the current key is left in place and
        // the message is returned.
        if (certificate.getPublicCertificate() == null)
        {
            return "The institutional recovery key could not be read";
        }
        setFv2Certificate(certificate);
        return "";
    }

    @Override
    public int getObjectID()
    {
        return 104;
    }

    @Override
    public boolean create(Account user)
    {
        return getDiskEncryptionHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // The helper reads by this id and its result is returned; this instance is not refreshed.
        return getDiskEncryptionHelper().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return getDiskEncryptionHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return getDiskEncryptionHelper().delete(this, user);
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", name, false);
        // toString gives the display text, such as "Individual and Institutional" for HYBRID.
        desc.addAttribute("Key Type", keyType.toString(), false);
        desc.addAttribute("Enabled For", getTargetUsers(), false);
        return desc.toString();
    }

    private DiskEncryptionHelper getDiskEncryptionHelper()
    {
        return SpringBridge.beans().getDiskEncryptionHelper();
    }
}
