/*
 * Persists healthcare listener settings for the CRUD framework and answers queries over them. Each
 * write maps the CRUD object to the core form with HclSettingsMapper, adjusts the version or
 * status, maps the result to an entity and saves it through HclSettingsRepository. Each read maps
 * entities back to CRUD objects and turns a missing entity into null. Versions start at 1 on
 * create and rise by one on update, and HclJsamCommandGenerator compares that version against the
 * remote instance. updateHclStatus records what the listener reports and keeps the record's
 * HCL_ERROR UI notification in step with it.
 */
package com.pelreren.jss.objects.jsam.healthcarelistener;

import com.pelreren.jss.core.objects.HclStatus;
import com.pelreren.jss.core.objects.HclStatusCode;
import com.pelreren.jss.core.objects.PagedList;
import com.pelreren.jss.core.objects.Sort;
import com.pelreren.jss.dal.entity.HclSettingsEntity;
import com.pelreren.jss.dal.repository.HclSettingsRepository;
import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.frontend.notification.UINotificationType;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceExtensionAttribute;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceExtensionAttributeHelper;
import com.pelreren.jss.service.mappers.HclSettingsMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
public class HclSettingsHelper extends CRUDHelper<HclSettings> {

    @Autowired
    private HclSettingsRepository hclSettingsRepository;
    @Autowired
    private HclSettingsMapper hclSettingsMapper;

    public HclSettingsHelper() {
        super(new HclSettings());
    }

    @Override
    protected boolean create(HclSettings hclSettings) {
        com.pelreren.jss.core.objects.HclSettings newHclSettings = hclSettingsMapper.crudToCore(hclSettings);
        // Any version carried by the submitted object is replaced, so every new record starts at
        // 1.
        newHclSettings.setVersion(1);
        return saveHclSettings(newHclSettings);
    }


    @Override
    protected HclSettings read(int ID) {
        HclSettingsEntity hclSettingsEntity = hclSettingsRepository.findOne(ID);
        return getCrudHclSettingsFromEntity(hclSettingsEntity);
    }

    @Override
    protected boolean update(HclSettings hclSettings) {
        com.pelreren.jss.core.objects.HclSettings newHclSettings = hclSettingsMapper.crudToCore(hclSettings);
        // Raising the version, for example from 4 to 5, makes the next getCommands call for this
        // JSAM see a mismatch and push the new settings. The stored status is also cleared and
        // existing HCL_ERROR notifications for the record are removed, so a bind error reported
        // for an old port no longer shows on the page.
        newHclSettings.setVersion(newHclSettings.getVersion() + 1);
        newHclSettings.setHclStatus(null);
        UINotificationHelper.clearErrors(UINotificationType.HCL_ERROR, hclSettings.getObjectID(), hclSettings.getID());
        return saveHclSettings(newHclSettings);
    }

    private boolean saveHclSettings(com.pelreren.jss.core.objects.HclSettings newHclSettings) {
        HclSettingsEntity hclSettingsEntity = hclSettingsMapper.coreToEntity(newHclSettings);
        // Success here means only that save returned an entity.
        return hclSettingsRepository.save(hclSettingsEntity) != null;
    }

    @Override
    protected boolean delete(HclSettings hclSettings) {
        // Reports success without checking whether a row was removed.
        hclSettingsRepository.delete(hclSettings.getID());
        return true;
    }


    /**
     * Returns null when the JSAM has no settings record.
     */
    public HclSettings findForJsamId(int jsamId) {
        HclSettingsEntity hclSettingsEntity = hclSettingsRepository.findOneByJsamId(jsamId);
        return getCrudHclSettingsFromEntity(hclSettingsEntity);
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }

    /**
     * Return a list of HclSettings objects that depend on the dependency object
     */
    @Override
    public List<HclSettings> getDependsOn(CRUDObject dependency) {
        List<HclSettings> hclSettingsList = new ArrayList<>();
        if(dependency instanceof MobileDeviceExtensionAttribute){
            List<HclSettingsEntity> hclSettingsEntityList = hclSettingsRepository.findAllByDeviceInventoryField(dependency.getID());
            for (HclSettingsEntity hclSettingsEntity : hclSettingsEntityList)
            {
                hclSettingsList.add(getCrudHclSettingsFromEntity(hclSettingsEntity));
            }

        }
        return hclSettingsList;
    }

    public List<HclSettings> getAllHclSettings(){
        List<HclSettings> hclSettingsList = new ArrayList<>();
        Iterable<HclSettingsEntity> hclSettingsEntityList = hclSettingsRepository.findAll();
        for (HclSettingsEntity hclSettingsEntity : hclSettingsEntityList)
        {
            hclSettingsList.add(getCrudHclSettingsFromEntity(hclSettingsEntity));
        }
        return hclSettingsList;
    }

    /**
     * Each Sort becomes a Spring Data order on its field, descending when isDesc is set; with no
     * sorts, the sort stays null. A page is fetched only when pageNumber is 0 or more and pageSize
     * is positive. For example, pageNumber 2 with pageSize 10 returns entities 21 to 30 in sort
     * order, along with the repository's overall count. pageNumber -1 or pageSize 0 instead
     * returns every entity and uses the list size as the total.
     */
    public PagedList<HclSettings> getAllHclSettings(int pageNumber, int pageSize, List<Sort> sortList){
        PagedList<HclSettings> hclSettingPagedList = new PagedList<>();
        List<org.springframework.data.domain.Sort.Order> orders = new ArrayList<>();
        org.springframework.data.domain.Sort sort = null;

        for (Sort newSort : sortList) {
            orders.add(new org.springframework.data.domain.Sort.Order(newSort.isDesc() ? org.springframework.data.domain.Sort.Direction.DESC : org.springframework.data.domain.Sort.Direction.ASC, newSort.getField()));
        }

        //apply order if any
        if (!orders.isEmpty()) {
            sort = new org.springframework.data.domain.Sort(orders);
        }

        List<HclSettingsEntity> hclSettingsEntityList;
        long totalCount;

        if (pageNumber > -1 && pageSize > 0) {
            Page<HclSettingsEntity> page = hclSettingsRepository.findAll(new PageRequest(pageNumber, pageSize, sort));
            hclSettingsEntityList = page.getContent();
            totalCount = page.getTotalElements();
        } else {
            hclSettingsEntityList = hclSettingsRepository.findAll(sort);
            totalCount = hclSettingsEntityList.size();
        }
        for (HclSettingsEntity hclSettingsEntity : hclSettingsEntityList){
            hclSettingPagedList.add(getCrudHclSettingsFromEntity(hclSettingsEntity));
        }
        hclSettingPagedList.setTotalElements(totalCount);
        return hclSettingPagedList;
    }

    /**
     * Shared null guard for all reads, so absent records come back as null rather than reaching
     * the mapper.
     */
    private HclSettings getCrudHclSettingsFromEntity(HclSettingsEntity hclSettingsEntity) {
        if (hclSettingsEntity == null) {
            return null;
        }

        return hclSettingsMapper.entityToCrud(hclSettingsEntity);
    }

    /**
     * Does nothing when the JSAM has no settings. Otherwise it always clears earlier HCL_ERROR
     * notifications for the record and adds a new one only for ERROR or BIND_ERROR. It then saves
     * the status without changing the version, so a status report never triggers a settings push
     * on its own.
     */
    public void updateHclStatus(HclStatus hclStatus, int jsamId) {
        HclSettings hclSettings = findForJsamId(jsamId);
        if(hclSettings != null) {
            UINotificationHelper.clearErrors(UINotificationType.HCL_ERROR, hclSettings.getObjectID(), hclSettings.getID());
            UINotification notification;
            if (shouldDisplayError(hclStatus)) {
                String errorMessage;
                // BIND_ERROR gets a port-specific message, matching the port field error that
                // HclSettingsHTMLResponse shows for the same code.
                if (hclStatus.getStatusCode() == HclStatusCode.BIND_ERROR) {
                    errorMessage = "The port number of the Healthcare Listener is invalid: " + hclStatus.getStatusMessage();
                } else {
                    errorMessage = "There was an error configuring the Healthcare Listener: " + hclStatus.getStatusMessage();
                }
                notification = new UINotification(UINotificationType.HCL_ERROR, errorMessage);
                UINotificationHelper.saveNotification(notification, hclSettings.getObjectID(), hclSettings.getID());
            }
            hclSettings.setHclStatus(hclStatus);
            saveHclSettings(hclSettingsMapper.crudToCore(hclSettings));
        }
    }

    private boolean shouldDisplayError(HclStatus newStatus) {
        return newStatus.getStatusCode() == HclStatusCode.ERROR || newStatus.getStatusCode() == HclStatusCode.BIND_ERROR;
    }

    public Collection<HclSettings> getAllEnabledHclSettings() {
        List<HclSettings> hclSettingsList = new ArrayList<>();
        List<HclSettingsEntity> hclSettingsEntities = hclSettingsRepository.findByEnabledTrue();
        for(HclSettingsEntity entity : hclSettingsEntities) {
            hclSettingsList.add(getCrudHclSettingsFromEntity(entity));
        }

        return hclSettingsList;
    }

    /**
     * A value passes if it is a mobile device extension attribute ID or a UserAndLocationColumn
     * value. HclSettingsHTMLResponse then checks it again against UserAndLocationColumn to choose
     * the field type.
     */
    public static boolean isValidDeviceInventoryField(Integer deviceInventoryField) {
        return (MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributeByID(deviceInventoryField) != null)
                || (UserAndLocationColumn.fromValue(deviceInventoryField) != null);
    }

}
