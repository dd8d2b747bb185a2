/*
 * Converts HclSettings records between three shapes: the database entity, the CRUD object from the
 * healthcare-listener package, and the core object, which is always written fully qualified
 * because it shares the simple name. Conversions that touch the entity send the IP lists, the
 * command list and the field type through the injected HclCustomValueMapper, which turns them to
 * and from stored strings and an integer. Conversions between CRUD and core copy values directly.
 * An absent entity id becomes -1 on the way out, and -1 becomes null on the way back. Each list
 * method loops over its single-object counterpart and keeps the input order.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.dal.entity.HclSettingsEntity;
import com.pelreren.jss.objects.jsam.healthcarelistener.HclSettings;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HclSettingsMapperImpl implements HclSettingsMapper {

	/**
	 * Injected by Spring. Only the four entity-facing single conversions use it, for the
	 * string-to-list and int-to-field-type conversions.
	 */
	@Autowired
	private HclCustomValueMapper hclCustomValueMapper;

	@Override
	public List<HclSettings> entityListToCrudList(List<HclSettingsEntity> entities) {

		// A null input list yields a new empty list, never null, so callers can iterate without
		// checking. The other five list methods follow the same rule.
		if (entities == null) {
			return new ArrayList<HclSettings>();
		}
		List<HclSettings> list = new ArrayList<HclSettings>();
		for (HclSettingsEntity hclSettingsEntity : entities) {
			// A null element maps to a null entry instead of being dropped, because entityToCrud
			// returns null for null. For example, [e1, null] becomes [crud1, null].
			list.add(entityToCrud(hclSettingsEntity));
		}

		return list;
	}

	@Override
	public List<HclSettingsEntity> crudListToEntityList(List<HclSettings> cruds) {

		if (cruds == null) {
			return new ArrayList<HclSettingsEntity>();
		}
		List<HclSettingsEntity> list = new ArrayList<HclSettingsEntity>();
		for (HclSettings hclSettings : cruds) {
			list.add(crudToEntity(hclSettings));
		}

		return list;
	}

	@Override
	public List<com.pelreren.jss.core.objects.HclSettings> entityListToCoreList(List<HclSettingsEntity> entities) {

		if (entities == null) {
			return new ArrayList<com.pelreren.jss.core.objects.HclSettings>();
		}
		List<com.pelreren.jss.core.objects.HclSettings> list = new ArrayList<com.pelreren.jss.core.objects.HclSettings>();
		for (HclSettingsEntity hclSettingsEntity : entities) {
			list.add(entityToCore(hclSettingsEntity));
		}

		return list;
	}

	@Override
	public List<HclSettingsEntity> coreListToEntityList(List<com.pelreren.jss.core.objects.HclSettings> cores) {

		if (cores == null) {
			return new ArrayList<HclSettingsEntity>();
		}
		List<HclSettingsEntity> list = new ArrayList<HclSettingsEntity>();
		for (com.pelreren.jss.core.objects.HclSettings hclSettings : cores) {
			list.add(coreToEntity(hclSettings));
		}

		return list;
	}

	/**
	 * Copies field by field with no value conversion, because both sides hold the lists as lists.
	 * A null crud gives null.
	 */
	@Override
	public com.pelreren.jss.core.objects.HclSettings crudToCore(HclSettings crud) {
		if (crud == null) {
			return null;
		}

		com.pelreren.jss.core.objects.HclSettings hclSettings = new com.pelreren.jss.core.objects.HclSettings();

		hclSettings.setId(crud.getId());
		hclSettings.setJsamId(crud.getJsamId());
		hclSettings.setEnabled(crud.isEnabled());
		hclSettings.setName(crud.getName());
		hclSettings.setVersion(crud.getVersion());
		// A null source list is skipped, so the target keeps whatever its constructor set. new
		// ArrayList gives a shallow copy, so adding to or removing from one list later does not
		// change the other.
		if (crud.getSingleIps() != null) {
			hclSettings.setSingleIps(new ArrayList<String>(crud.getSingleIps()));
		}
		if (crud.getRangeIps() != null) {
			hclSettings.setRangeIps(new ArrayList<>(crud.getRangeIps()));
		}
		hclSettings.setPort(crud.getPort());
		if (crud.getHclCommands() != null) {
			hclSettings.setHclCommands(new ArrayList<>(crud.getHclCommands()));
		}
		hclSettings.setDeviceInventoryField(crud.getDeviceInventoryField());
		// The field type is passed across as is. This differs from the entity paths, which map it
		// through an integer.
		hclSettings.setHclFieldType(crud.getHclFieldType());
		hclSettings.setBundleVersion(crud.getBundleVersion());
		hclSettings.setHclStatus(crud.getHclStatus());

		return hclSettings;
	}

	/**
	 * Mirrors crudToCore in the other direction, with the same null-list skipping and list
	 * copying.
	 */
	@Override
	public HclSettings coreToCrud(com.pelreren.jss.core.objects.HclSettings core) {
		if (core == null) {
			return null;
		}

		HclSettings hclSettings = new HclSettings();

		hclSettings.setName(core.getName());
		hclSettings.setId(core.getId());
		hclSettings.setJsamId(core.getJsamId());
		hclSettings.setEnabled(core.isEnabled());
		hclSettings.setVersion(core.getVersion());
		hclSettings.setPort(core.getPort());
		if (core.getSingleIps() != null) {
			hclSettings.setSingleIps(new ArrayList<String>(core.getSingleIps()));
		}
		if (core.getRangeIps() != null) {
			hclSettings.setRangeIps(new ArrayList<>(core.getRangeIps()));
		}
		if (core.getHclCommands() != null) {
			hclSettings.setHclCommands(new ArrayList<>(core.getHclCommands()));
		}
		hclSettings.setDeviceInventoryField(core.getDeviceInventoryField());
		hclSettings.setHclFieldType(core.getHclFieldType());
		hclSettings.setBundleVersion(core.getBundleVersion());
		hclSettings.setHclStatus(core.getHclStatus());

		return hclSettings;
	}

	/**
	 * Delegates per element to crudToCore, so null elements stay null in the result.
	 */
	@Override
	public List<com.pelreren.jss.core.objects.HclSettings> crudListToCoreList(List<HclSettings> cruds) {

		if (cruds == null) {
			return new ArrayList<com.pelreren.jss.core.objects.HclSettings>();
		}
		List<com.pelreren.jss.core.objects.HclSettings> list = new ArrayList<com.pelreren.jss.core.objects.HclSettings>();
		for (HclSettings hclSettings : cruds) {
			list.add(crudToCore(hclSettings));
		}

		return list;
	}

	/**
	 * Delegates per element to coreToCrud.
	 */
	@Override
	public List<HclSettings> coreListToCrudList(List<com.pelreren.jss.core.objects.HclSettings> cores) {

		if (cores == null) {
			return new ArrayList<HclSettings>();
		}
		List<HclSettings> list = new ArrayList<HclSettings>();
		for (com.pelreren.jss.core.objects.HclSettings hclSettings : cores) {
			list.add(coreToCrud(hclSettings));
		}

		return list;
	}

	/**
	 * Rebuilds a core object from the stored row. Whether the list fields come out null or empty
	 * for a null column is decided by hclCustomValueMapper, because no null check is made here.
	 */
	@Override
	public com.pelreren.jss.core.objects.HclSettings entityToCore(HclSettingsEntity entity) {
		if (entity == null) {
			return null;
		}

		com.pelreren.jss.core.objects.HclSettings hclSettings_ = new com.pelreren.jss.core.objects.HclSettings();

		hclSettings_.setJsamId(entity.getJsamId());
		hclSettings_.setEnabled(entity.isEnabled());
		hclSettings_.setName(entity.getName());
		hclSettings_.setVersion(entity.getVersion());
		hclSettings_.setSingleIps(hclCustomValueMapper.singleIpStringToList(entity.getSingleIps()));
		hclSettings_.setRangeIps(hclCustomValueMapper.rangeIpStringToList(entity.getRangeIps()));
		hclSettings_.setPort(entity.getPort());
		hclSettings_.setHclCommands(hclCustomValueMapper.hclCommandStringToList(entity.getHclCommands()));
		hclSettings_.setDeviceInventoryField(entity.getDeviceInventoryField());
		// The guard keeps a null stored field type from reaching intToHclFieldType. The core
		// object then keeps its default field type.
		if (entity.getHclFieldType() != null) {
			hclSettings_.setHclFieldType(hclCustomValueMapper.intToHclFieldType(entity.getHclFieldType()));
		}
		hclSettings_.setBundleVersion(entity.getBundleVersion());
		hclSettings_.setHclStatus(entity.getHclStatus());
		// A missing database id becomes -1, which marks the record as not yet persisted. For
		// example, null gives -1 and 12 gives 12. coreToEntity reverses this.
		hclSettings_.setId(entity.getId() == null ? -1 : entity.getId().intValue());

		return hclSettings_;
	}

	/**
	 * Flattens a core object into an entity, serialising the three lists to strings and the field
	 * type to an integer through hclCustomValueMapper.
	 */
	@Override
	public HclSettingsEntity coreToEntity(com.pelreren.jss.core.objects.HclSettings core) {
		if (core == null) {
			return null;
		}

		HclSettingsEntity hclSettingsEntity_ = new HclSettingsEntity();

		hclSettingsEntity_.setJsamId(core.getJsamId());
		hclSettingsEntity_.setEnabled(core.isEnabled());
		hclSettingsEntity_.setName(core.getName());
		hclSettingsEntity_.setVersion(core.getVersion());
		hclSettingsEntity_.setSingleIps(hclCustomValueMapper.singleIpListToString(core.getSingleIps()));
		hclSettingsEntity_.setRangeIps(hclCustomValueMapper.rangeIpListToString(core.getRangeIps()));
		hclSettingsEntity_.setPort(core.getPort());
		hclSettingsEntity_.setHclCommands(hclCustomValueMapper.hclCommandListToString(core.getHclCommands()));
		hclSettingsEntity_.setDeviceInventoryField(core.getDeviceInventoryField());
		// No null guard here, unlike the reverse direction, so a null field type is handled
		// entirely by hclFielTypeToInt.
		hclSettingsEntity_.setHclFieldType(hclCustomValueMapper.hclFielTypeToInt(core.getHclFieldType()));
		hclSettingsEntity_.setBundleVersion(core.getBundleVersion());
		hclSettingsEntity_.setHclStatus(core.getHclStatus());
		// Undoes the -1 marker from entityToCore, so that an unsaved record reaches the entity
		// with a null id. For example, -1 gives null and 12 gives 12. Any other negative value is
		// passed through unchanged.
		hclSettingsEntity_.setId(core.getId() == -1 ? null : core.getId());

		return hclSettingsEntity_;
	}

	/**
	 * Same mapping as entityToCore but produces the CRUD type. List and field-type conversion go
	 * through hclCustomValueMapper in the same way.
	 */
	@Override
	public HclSettings entityToCrud(HclSettingsEntity entity) {
		if (entity == null) {
			return null;
		}

		HclSettings hclSettings_ = new HclSettings();

		hclSettings_.setName(entity.getName());
		hclSettings_.setJsamId(entity.getJsamId());
		hclSettings_.setEnabled(entity.isEnabled());
		hclSettings_.setVersion(entity.getVersion());
		hclSettings_.setPort(entity.getPort());
		hclSettings_.setSingleIps(hclCustomValueMapper.singleIpStringToList(entity.getSingleIps()));
		hclSettings_.setRangeIps(hclCustomValueMapper.rangeIpStringToList(entity.getRangeIps()));
		hclSettings_.setHclCommands(hclCustomValueMapper.hclCommandStringToList(entity.getHclCommands()));
		hclSettings_.setDeviceInventoryField(entity.getDeviceInventoryField());
		if (entity.getHclFieldType() != null) {
			hclSettings_.setHclFieldType(hclCustomValueMapper.intToHclFieldType(entity.getHclFieldType()));
		}
		hclSettings_.setBundleVersion(entity.getBundleVersion());
		hclSettings_.setHclStatus(entity.getHclStatus());
		// Same null-to-minus-one id rule as entityToCore, so both outward paths agree on the
		// unsaved marker.
		hclSettings_.setId(entity.getId() == null ? -1 : entity.getId().intValue());

		return hclSettings_;
	}

	/**
	 * Same mapping as coreToEntity but reads from the CRUD type.
	 */
	@Override
	public HclSettingsEntity crudToEntity(HclSettings crud) {
		if (crud == null) {
			return null;
		}

		HclSettingsEntity hclSettingsEntity_ = new HclSettingsEntity();

		hclSettingsEntity_.setJsamId(crud.getJsamId());
		hclSettingsEntity_.setEnabled(crud.isEnabled());
		hclSettingsEntity_.setName(crud.getName());
		hclSettingsEntity_.setVersion(crud.getVersion());
		hclSettingsEntity_.setSingleIps(hclCustomValueMapper.singleIpListToString(crud.getSingleIps()));
		hclSettingsEntity_.setRangeIps(hclCustomValueMapper.rangeIpListToString(crud.getRangeIps()));
		hclSettingsEntity_.setPort(crud.getPort());
		hclSettingsEntity_.setHclCommands(hclCustomValueMapper.hclCommandListToString(crud.getHclCommands()));
		hclSettingsEntity_.setDeviceInventoryField(crud.getDeviceInventoryField());
		hclSettingsEntity_.setHclFieldType(hclCustomValueMapper.hclFielTypeToInt(crud.getHclFieldType()));
		hclSettingsEntity_.setBundleVersion(crud.getBundleVersion());
		hclSettingsEntity_.setHclStatus(crud.getHclStatus());
		// A CRUD id of -1 becomes a null entity id, matching coreToEntity, so the -1 marker
		// round-trips between the entity and either object.
		hclSettingsEntity_.setId(crud.getId() == -1 ? null : crud.getId());

		return hclSettingsEntity_;
	}
}
