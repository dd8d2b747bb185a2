/*
 * Maps disk encryption configurations between the domain model and the repository, and serves them
 * to the UI, API and metrics code. The create, read, update and delete overrides convert each
 * DiskEncryption with the two injected transformers before calling DiskEncryptionRepository, then
 * copy generated ids back onto the model. The list-style getters all go through
 * getDiskEncryptions, which loads every stored entity and converts it. Key-type choices depend on
 * the caller holding the privilege to create institutional certificates.
 */
package com.pelreren.jss.objects.diskencryption;

import com.google.common.collect.Collections2;
import com.pelreren.jss.dal.entity.DiskEncryptionEntity;
import com.pelreren.jss.dal.repository.DiskEncryptionRepository;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.Tuple;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiskEncryptionHelper extends CRUDHelper<DiskEncryption>
{
	private static final Logger jamfLog = Logger.getLogger(DiskEncryptionHelper.class);

	@Autowired
	private DiskEncryptionRepository diskEncryptionRepository;

	@Autowired
	private DiskEncryptionEntityToDiskEncryptionTransformer diskEncryptionEntityToDiskEncryptionTransformer;

	@Autowired
	private DiskEncryptionToDiskEncryptionEntityTransformer diskEncryptionToDiskEncryptionEntityTransformer;

	private DiskEncryptionHelper()
	{
		super(new DiskEncryption());
	}

	@Override
	protected boolean create(DiskEncryption object)
	{
		// The transformer turns an id of -1 into a null id, so the repository stores a new row and
		// assigns the id that is copied back below.
		DiskEncryptionEntity diskEncryptionEntity = diskEncryptionToDiskEncryptionEntityTransformer.apply(object);
		DiskEncryptionEntity savedEntity = diskEncryptionRepository.save(diskEncryptionEntity);
		object.setID(savedEntity.getId());

		// The nested certificate is saved with the parent, so its generated id is read from the
		// saved entity's certificate entity. This assumes a non-null certificate always produces a
		// certificate entity.
		if (object.getFv2Certificate() != null)
		{
			object.getFv2Certificate().setID(savedEntity.getFileVault2CertificateEntity().getId());
		}

		jamfLog.trace("Disk Encryption created: " + object);

		return true;
	}

	@Override
	protected DiskEncryption read(int id)
	{
		return diskEncryptionEntityToDiskEncryptionTransformer.apply(diskEncryptionRepository.findOne(id));
	}

	@Override
	protected boolean update(DiskEncryption object)
	{
		// Only when a stored row exists is it passed to evictCacheItem, before a freshly converted
		// entity with the same id is saved over it.
		int diskEncryptionId = object.getID();
		DiskEncryptionEntity existingDiskEncryptionEntity = diskEncryptionRepository.findOne(diskEncryptionId);
		if (existingDiskEncryptionEntity != null)
		{
			diskEncryptionRepository.evictCacheItem(existingDiskEncryptionEntity);
		}

		DiskEncryptionEntity diskEncryptionEntity = diskEncryptionToDiskEncryptionEntityTransformer.apply(object);
		diskEncryptionRepository.save(diskEncryptionEntity);
		jamfLog.trace("Disk Encryption updated: " + object);
		return true;
	}

	@Override
	protected boolean delete(DiskEncryption object)
	{
		// The entity is rebuilt from the model rather than loaded, so deletion relies on the id
		// the transformer copies across.
		DiskEncryptionEntity diskEncryptionEntity = diskEncryptionToDiskEncryptionEntityTransformer.apply(object);
		diskEncryptionRepository.delete(diskEncryptionEntity);
		jamfLog.trace("Disk Encryption deleted: " + object);
		return true;
	}

	public List<DiskEncryption> getDiskEncryptions()
	{
		// Collections2.transform gives a lazy view. Copying it into an ArrayList runs the
		// transformer once per entity now and returns a list independent of the repository result.
		Collection<DiskEncryption> collection = Collections2.transform(diskEncryptionRepository.findAll(), diskEncryptionEntityToDiskEncryptionTransformer);
		return new ArrayList<>(collection);
	}

	public InputField.SelectOptions getDiskEncryptionsAsSelectOptions()
	{
		InputField.SelectOptions options = new InputField.SelectOptions();
		for (DiskEncryption d : getDiskEncryptions())
		{
			options.addOption(d.getID(), d.getName());
		}
		return options;
	}

	/**
	 * Maps each configuration id to its management-account flag, for example {3=true, 5=false}.
	 */
	public Map<Integer, Boolean> getDiskEncryptionsManagementAccount()
	{
		Map<Integer, Boolean> map = new HashMap<>();
		for (DiskEncryption d : getDiskEncryptions())
		{
			map.put(d.getID(), d.isManagementAccountEnabled());
		}
		return map;
	}

	public DiskEncryption getDiskEncryptionByID(int id)
	{
		return read(id);
	}

	/**
	 * Text that does not parse, such as "abc" or null, leaves id at -1 and is looked up as id -1.
	 */
	public DiskEncryption getDiskEncryptionByID(String StringID)
	{
		int id = -1;
		try
		{
			id = Integer.parseInt(StringID);
		}
		catch (NumberFormatException nfe)
		{
		}
		return getDiskEncryptionByID(id);
	}

	public DiskEncryption getDiskEncryptionByName(String name)
	{
		return diskEncryptionEntityToDiskEncryptionTransformer.apply(diskEncryptionRepository.findByName(name));
	}

	/**
	 * Splits text of the form "type:id". For example "3:42" gives
	 * DiskEncryptionType.typeForValue(3) paired with 42. Null, "3" or "3:42:1" throw
	 * InvalidParameterException, and a non-numeric part throws NumberFormatException.
	 */
	public Tuple<DiskEncryptionType, Integer> decodeID(String s)
	{
		if (s == null)
		{
			throw new InvalidParameterException();
		}

		String[] parts = s.split(":");

		if (parts.length != 2)
		{
			throw new InvalidParameterException();
		}

		int detId = Integer.parseInt(parts[0]);
		int objectId = Integer.parseInt(parts[1]);

		return new Tuple<>(DiskEncryptionType.typeForValue(detId), objectId);
	}

	/**
	 * Individual keys are always offered. Institutional and hybrid keys are offered only when the
	 * user holds FileVault2Certificate's create privilege.
	 */
	public InputField.SelectOptions getKeyTypesAsOptions(Account user)
	{
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption(DiskEncryption.EncryptionKeyType.INDIVIDUAL.getValue(), DiskEncryption.EncryptionKeyType.INDIVIDUAL.toString());

		if (user.isPrivileged(new FileVault2Certificate().getPrivilegeCreate()))
		{
			options.addOption(DiskEncryption.EncryptionKeyType.INSTITUTIONAL.getValue(), DiskEncryption.EncryptionKeyType.INSTITUTIONAL.toString());
			options.addOption(DiskEncryption.EncryptionKeyType.HYBRID.getValue(), DiskEncryption.EncryptionKeyType.HYBRID.toString());
		}
		return options;
	}

	public InputField.SelectOptions getEnabledUserChoices()
	{
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption("Management Account");
		options.addOption("Current or Next User");
		return options;
	}

	/**
	 * Loads every configuration and returns true at the first one that has a certificate attached.
	 * An empty repository gives false.
	 */
	public boolean hasDiskEncryptionWithInstitutional()
	{
		for (DiskEncryption de : getDiskEncryptions())
		{
			if (de.getFv2Certificate() != null)
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric()
	{
		String diskEncryptionMainType = DiskEncryption.class.getSimpleName();
		List<FreqWrapper> diskEncryptionFreqWrappers = new ArrayList<>();
		// Each row holds a sub-type at index 0 and a count at index 1.
		List<Object[]> diskEncryptionFrequency = diskEncryptionRepository.findFrequencyDistributionMetrics();

		for (Object[] objects : diskEncryptionFrequency)
		{
			String diskEncryptionSubType = objects[0].toString();
			// The count is parsed from its text form, so any numeric type the query returns works.
			// A row ["X", 5L] becomes FreqWrapper("DiskEncryption", "X", 5).
			int diskEncryptionCount = Integer.parseInt(objects[1].toString());
			FreqWrapper freqWrapper = new FreqWrapper(diskEncryptionMainType, diskEncryptionSubType, diskEncryptionCount);
			diskEncryptionFreqWrappers.add(freqWrapper);
		}

		return diskEncryptionFreqWrappers;
	}
}
