/*
 * Holds one FileVault 2 key record for a computer disk and passes its create, read, update and
 * delete calls to FileVault2ComputerKeyHelper, which it fetches lazily through SpringBridge.
 * Objects are built either empty (id -1, status UNKNOWN) or straight from a database row, whose
 * encrypted key column is decrypted on load. Fields marked @Audit feed auditing, with computerId
 * as the child object ID under a fixed parent type. Privilege names stay blank and a Computer is
 * set as the object to inherit privileges from.
 */
package com.pelreren.jss.objects.diskencryption;

import com.pelreren.jss.audit.Audit;
import com.pelreren.jss.audit.AuditChildObjectID;
import com.pelreren.jss.audit.AuditChildObjectType;
import com.pelreren.jss.audit.Auditable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

@Auditable
public class FileVault2ComputerKey extends CRUDObject {

    /**
     * Filled on first use by getFileVault2ComputerKeyHelper rather than injected, since these
     * objects are created with new.
     */
    private FileVault2ComputerKeyHelper fileVault2ComputerKeyHelper;

    @Audit
    private int id = -1;
    @Audit
    private int fileVault2Id;
    @Audit
    @AuditChildObjectID
    private int computerId;
    @Audit
    private int fileVault2CertificateId;
    /**
     * Left out of auditing, unlike the record's identifying fields.
     */
    private String individualKey;
    @Audit
    private String disk;
    @Audit
    private Computer.FileVault2ValidStatus status;
    @Audit
    private boolean institutionalKeyPresent;
    /**
     * Soft-delete flag that the helper's delete sets; it is also not audited.
     */
    private boolean keyDeleted;

    @AuditChildObjectType
    private int parentObjectType = 1;


    public FileVault2ComputerKey() {
        this.init();
        // Status is set after init so a new key starts as UNKNOWN instead of null. The entity
        // transformer relies on this when it calls getStatus().getId().
        status = Computer.FileVault2ValidStatus.UNKNOWN;
    }

    public FileVault2ComputerKey(ResultSet rs) throws SQLException {
        // this() runs init and sets the UNKNOWN default before the row values overwrite the
        // fields.
        this();
        this.id = rs.getInt("id");
        this.fileVault2Id = rs.getInt("file_vault_2_id");
        this.computerId = rs.getInt("computer_id");
        this.fileVault2CertificateId = rs.getInt("file_vault_2_certificate_id");
        this.individualKey = PasswordService.decrypt(rs.getString("individual_key_encrypted"));
        this.disk = StringUtils.ifEmpty(rs.getString("disk"), "");
        this.status = Computer.FileVault2ValidStatus.findById(rs.getInt("individual_key_verified"));
        // The flag columns are integers: only 1 counts as true, so 0 or any other value reads as
        // false.
        this.institutionalKeyPresent = rs.getInt("institutional_key_present") == 1;
        this.keyDeleted = rs.getInt("key_deleted") == 1;
    }

    protected void init() {
        // Privilege names are emptied and a Computer is set as the object whose privileges apply.
        this.setInheritPrivilegesFromObject(new Computer());
        this.privilegeCreate = "";
        this.privilegeRead = "";
        this.privilegeUpdate = "";
        this.privilegeDelete = "";
        this.humanReadableName = "";
        this.humanReadableNamePlural = "";
    }

    public int getFileVault2Id() {
        return fileVault2Id;
    }

    public void setFileVault2Id(int fileVault2Id) {
        this.fileVault2Id = fileVault2Id;
    }

    public int getComputerId() {
        return computerId;
    }

    public void setComputerId(int computerId) {
        this.computerId = computerId;
    }

    public int getFileVault2CertificateId() {
        return fileVault2CertificateId;
    }

    public void setFileVault2CertificateId(int fileVault2CertificateId) {
        this.fileVault2CertificateId = fileVault2CertificateId;
    }

    public String getIndividualKey() {
        return individualKey;
    }

    public void setIndividualKey(String individualKey) {
        this.individualKey = individualKey;
    }

    public String getDisk() {
        return disk;
    }

    public void setDisk(String disk) {
        this.disk = disk;
    }

    public Computer.FileVault2ValidStatus getStatus() {
        return status;
    }

    public void setStatus(Computer.FileVault2ValidStatus status) {
        this.status = status;
    }

    public boolean isInstitutionalKeyPresent() {
        return institutionalKeyPresent;
    }

    public void setInstitutionalKeyPresent(boolean institutionalKeyPresent) {
        this.institutionalKeyPresent = institutionalKeyPresent;
    }

    public boolean isKeyDeleted() {
        return keyDeleted;
    }

    public void setKeyDeleted(boolean keyDeleted) {
        this.keyDeleted = keyDeleted;
    }

    public int getID() {
        return id;
    }

    public int getObjectID() {
        // Fixed type code returned for every instance.
        return 105;
    }

    /**
     * Keys have no name: getName returns null and setName ignores its argument.
     */
    public String getName() {
        return null;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setName(String name) {

    }

    public boolean create(Account user) {
        return getFileVault2ComputerKeyHelper().create(this, user);
    }

    public FileVault2ComputerKey read(Account user) {
        // Returns a newly read object for this id; the fields of this instance are not refreshed.
        return getFileVault2ComputerKeyHelper().read(this.id, user);
    }

    public boolean update(Account user) {
        return getFileVault2ComputerKeyHelper().update(this, user);
    }

    public boolean delete(Account user) {
        return getFileVault2ComputerKeyHelper().delete(this, user);
    }

    public String getObjectDescription(boolean outputHTML) {
        // The description shows only the FileVault 2 ID and the computer ID, never the key itself.
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(outputHTML);
        desc.addAttribute("File Vault 2 ID", this.getFileVault2Id());
        desc.addAttribute("Computer ID", this.getComputerId());
        return desc.toString();
    }

    private FileVault2ComputerKeyHelper getFileVault2ComputerKeyHelper() {
        // The helper is fetched from Spring on the first CRUD call and reused afterwards.
        if (fileVault2ComputerKeyHelper == null) {
            fileVault2ComputerKeyHelper = SpringBridge.beans().getFileVault2ComputerKeyHelper();
        }
        return fileVault2ComputerKeyHelper;
    }


}
