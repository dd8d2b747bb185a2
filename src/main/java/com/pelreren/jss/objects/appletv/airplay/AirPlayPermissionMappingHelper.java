/*
 * Stores and looks up AirPlay mappings, each pairing one Apple TV ID with one mobile device ID,
 * through a repository. The two injected transformers convert between AirPlayPermissionMapping
 * objects and entities. Writes turn the object into an entity first, and reads convert each
 * returned entity back into an object. Deletes by device, or by device and Apple TV, go straight
 * to repository queries.
 */
package com.pelreren.jss.objects.appletv.airplay;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelreren.jss.dal.entity.AirPlayPermissionMappingEntity;
import com.pelreren.jss.dal.repository.AirPlayPermissionMappingRepository;

import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * This helper class contains methods related to {@link AirPlayPermissionMapping} objects.
 */
@Component
public class AirPlayPermissionMappingHelper {

    private final Logger jamfLog = Logger.getLogger(AirPlayPermissionMappingHelper.class);

    @Autowired
    private AirPlayPermissionMappingTransformerCrudObjectToEntity objectToEntityTransformer;

    @Autowired
    private AirPlayPermissionMappingTransformerEntityToCrudObject entityToObjectTransformer;

    @Autowired
    private AirPlayPermissionMappingRepository airPlayPermissionMappingRepository;

    /**
     * Only code in this package can construct it directly, and the autowired fields are filled
     * only when Spring creates the bean.
     */
    AirPlayPermissionMappingHelper() {
    }

    public boolean create(final AirPlayPermissionMapping object) {
        AirPlayPermissionMappingEntity entity = objectToEntityTransformer.apply(object);

        // The saved entity carries the stored id, and copying it back means a new mapping whose id
        // was -1 now holds that id.
        entity = airPlayPermissionMappingRepository.save(entity);
        object.setId(entity.getId());

        jamfLog.trace("Inserted AirPlay mapping " + object);

        // Returns true whenever save returns, because a repository exception propagates instead of
        // producing false.
        return true;
    }

    @Transactional
    public boolean delete(final AirPlayPermissionMapping object) {
        jamfLog.trace("Deleting AirPlay mapping " + object);

        // The entity is rebuilt from the object, so an object with id -1 yields an entity with a
        // null id.
        final AirPlayPermissionMappingEntity entity = objectToEntityTransformer.apply(object);
        airPlayPermissionMappingRepository.delete(entity);

        return true;
    }

    @Transactional
    public void deleteByMobileDeviceId(final int mobileDeviceId) {
        airPlayPermissionMappingRepository.deleteByMobileDeviceId(mobileDeviceId);
    }

    @Transactional
    public void deleteByMobileDeviceIdAndAppleTVId(final int mobileDeviceId, final int appleTVId) {
        airPlayPermissionMappingRepository.deleteByMobileDeviceIdAndAppleTVId(mobileDeviceId, appleTVId);
    }

    public List<AirPlayPermissionMapping> getAirPlayMappings() {
        final List<AirPlayPermissionMappingEntity> entities = airPlayPermissionMappingRepository.findAll();
        // Collections2.transform gives a lazy view. Copying it into a new list runs the
        // transformer once per entity and detaches the result from the repository's list.
        return Lists.newArrayList(Collections2.transform(entities, entityToObjectTransformer));
    }

    public List<AirPlayPermissionMapping> getAirPlayMappingsByMobileDeviceId(final int mobileDeviceId) {
        final List<AirPlayPermissionMappingEntity> entities = airPlayPermissionMappingRepository.findByMobileDeviceId(mobileDeviceId);
        return Lists.newArrayList(Collections2.transform(entities, entityToObjectTransformer));
    }

    public Set<Integer> getAppleTVsMappedToMobileDevice(int mobileDeviceId) {
        // Uses a set, so an Apple TV mapped to the device more than once appears only once.
        final Set<Integer> ids = Sets.newHashSet();

        for (AirPlayPermissionMapping mapping : getAirPlayMappingsByMobileDeviceId(mobileDeviceId)) {
            ids.add(mapping.getAppleTVId());
        }

        return ids;
    }

    public List<AirPlayPermissionMapping> getAirPlayMappingsByAppleTVId(final int appleTVId) {
        final List<AirPlayPermissionMappingEntity> entities = airPlayPermissionMappingRepository.findByAppleTVId(appleTVId);
        return Lists.newArrayList(Collections2.transform(entities, entityToObjectTransformer));
    }

}
