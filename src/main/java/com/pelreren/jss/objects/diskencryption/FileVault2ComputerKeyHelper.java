/*
 * Spring-managed CRUD helper for FileVault 2 computer keys. The CRUDHelper base exposes user-aware
 * create, read, update and delete, and this class supplies the storage-level versions. Every write
 * goes through save, which converts the object to an entity, saves it through the repository and
 * copies the id back. Deletion is a soft delete that sets keyDeleted and saves, so lookups by
 * computer split the records on that flag.
 */
package com.pelreren.jss.objects.diskencryption;

import com.pelreren.jss.dal.entity.FileVault2ComputerKeyEntity;
import com.pelreren.jss.dal.repository.FileVault2ComputerKeyRepository;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.user.Account;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileVault2ComputerKeyHelper extends CRUDHelper<FileVault2ComputerKey> {


    @Autowired
    private FileVault2ComputerKeyRepository fileVault2ComputerKeyRepository;

    @Autowired
    private FileVault2ComputerKeyEntityToFileVault2ComputerKeyTransformer fileVault2ComputerKeyEntityToFileVault2ComputerKeyTransformer;

    @Autowired
    private FileVault2ComputerKeyToFileVault2ComputerKeyEntityTransformer fileVault2ComputerKeyToFileVault2ComputerKeyEntityTransformer;

    /**
     * The base class is given a blank FileVault2ComputerKey instance.
     */
    private FileVault2ComputerKeyHelper() {
        super(new FileVault2ComputerKey());
    }

    protected boolean save(FileVault2ComputerKey object) {
        FileVault2ComputerKeyEntity computerKey = fileVault2ComputerKeyToFileVault2ComputerKeyEntityTransformer.apply(object);
        fileVault2ComputerKeyRepository.save(computerKey);
        // The id is read back from the saved entity, so a new object's -1 is replaced by the key
        // that was stored, and later updates address the same record.
        object.setID(computerKey.getId());
        // Always reports success; repository errors surface as exceptions, not as false.
        return true;
    }

    @Override
    protected boolean create(FileVault2ComputerKey object) {
        // Create and update both go through save; only the id on the object tells them apart.
        return save(object);
    }

    public List<Integer> getFileVault2ComputerKeyIDs(Computer c) {
        return getFileVault2ComputerKeyIDs(c.getID());
    }

    public List<Integer> getDeletedFileVault2ComputerKeyIDs(Integer computerID) {
        return getFileVault2ComputerKeyIDs(computerID, true);
    }

    public List<Integer> getFileVault2ComputerKeyIDs(Integer computerID) {
        return getFileVault2ComputerKeyIDs(computerID, false);
    }

    /**
     * Reads each non-deleted key for the computer through the user-aware read, and skips any key
     * for which read returns null.
     */
    public List<FileVault2ComputerKey> getFileVault2ComputerKeys(Integer computerID, Account user) {
        List<FileVault2ComputerKey> fvKeys = new ArrayList<>();
        List<Integer> fvIDs = getFileVault2ComputerKeyIDs(computerID);
        for (int fvid : fvIDs) {
            FileVault2ComputerKey key = read(fvid, user);
            if (key != null) {
                fvKeys.add(key);
            }
        }

        return fvKeys;
    }

    private List<Integer> getFileVault2ComputerKeyIDs(Integer computerID, boolean deleted) {
        List<Integer> ids = new ArrayList<>();

        // The deleted argument selects live keys (false) or soft-deleted ones (true) for the
        // computer.
        List<FileVault2ComputerKeyEntity> ents = fileVault2ComputerKeyRepository.findAllByComputerIdAndKeyDeleted(computerID, deleted);
        for (FileVault2ComputerKeyEntity ent : ents) {
            ids.add(ent.getId());
        }

        return ids;
    }

    public List<FileVault2ComputerKey> getFileVault2ComputerKeys(Computer c, Account user) {
        return getFileVault2ComputerKeys(c.getID(), user);
    }

    @Override
    protected FileVault2ComputerKey read(int ID) {
        return fileVault2ComputerKeyEntityToFileVault2ComputerKeyTransformer.apply(fileVault2ComputerKeyRepository.findOne(ID));
    }

    @Override
    protected boolean update(FileVault2ComputerKey object) {
        return save(object);
    }

    /**
     * Marks the key as deleted instead of removing it.
     */
    @Override
    protected boolean delete(FileVault2ComputerKey object) {
        // The flag is set on the caller's own object before saving, so that object also stays
        // marked as deleted afterwards.
        object.setKeyDeleted(true);
        return save(object);
    }

    public boolean deleteByComputerID(int id) {
        // Soft-deletes every key for the computer in one repository update without loading them,
        // and always returns true.
        fileVault2ComputerKeyRepository.updateKeyDeletedByComputerId(true, id);
        return true;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // No frequency metric is offered; callers get null, not an empty list.
        return null;
    }
}
