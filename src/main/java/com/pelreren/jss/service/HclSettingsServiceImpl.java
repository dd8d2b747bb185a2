/*
 * Exposes health care listener settings as core HclSettings objects. Each object is converted to
 * or from its crud form with the injected HclSettingsMapper, and storage is delegated to
 * HclSettingsHelper. Reads by id or by JSAM id return null when the helper finds nothing. The list
 * methods map every crud element one by one, and status updates pass through without any mapping.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.HclSettings;
import com.pelreren.jss.core.objects.HclStatus;
import com.pelreren.jss.core.objects.PagedList;
import com.pelreren.jss.core.objects.Sort;
import com.pelreren.jss.core.service.HclSettingsService;
import com.pelreren.jss.objects.jsam.healthcarelistener.HclSettingsHelper;
import com.pelreren.jss.service.mappers.HclSettingsMapper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("hclSettingsService")
public class HclSettingsServiceImpl extends CoreServiceImpl implements HclSettingsService
{

    @Autowired private HclSettingsHelper hclSettingsHelper;
    @Autowired private HclSettingsMapper hclSettingsMapper;

    @Override
    public HclSettings create(HclSettings hclSettings, Account account)
    {
        // On success this returns the caller's own object, not one mapped from the stored crud
        // object, so values set during the save do not appear. When the helper returns false, the
        // result is null.
        return hclSettingsHelper.create(hclSettingsMapper.coreToCrud(hclSettings), getAccount(account)) ? hclSettings : null;
    }

    @Override
    public PagedList<HclSettings> getAll(int startIndex, int count, List<Sort> sortBy)
    {
        // The page is built element by element, and then the total is copied over. For example, a
        // page of 10 out of 57 stored settings gives 10 elements with totalElements 57.
        PagedList<HclSettings> hclSettingsPagedList = new PagedList<>();
        PagedList<com.pelreren.jss.objects.jsam.healthcarelistener.HclSettings> crudSettings =
                hclSettingsHelper.getAllHclSettings(startIndex, count, sortBy);

        for (com.pelreren.jss.objects.jsam.healthcarelistener.HclSettings crudSetting : crudSettings) {
            hclSettingsPagedList.add(hclSettingsMapper.crudToCore(crudSetting));
        }

        hclSettingsPagedList.setTotalElements(crudSettings.getTotalElements());
        return hclSettingsPagedList;
    }

    @Override
    public List<HclSettings> getAll()
    {
        List<HclSettings> hclSettingsList = new ArrayList<>();

        for (com.pelreren.jss.objects.jsam.healthcarelistener.HclSettings crudSettings : hclSettingsHelper.getAllHclSettings()) {
            hclSettingsList.add(hclSettingsMapper.crudToCore(crudSettings));
        }

        return hclSettingsList;
    }

    @Override
    public List<HclSettings> getAllEnabled()
    {
        List<HclSettings> hclSettingsList = new ArrayList<>();

        // Which settings count as enabled is decided by the helper; this method only maps them.
        for (com.pelreren.jss.objects.jsam.healthcarelistener.HclSettings crudSettings : hclSettingsHelper.getAllEnabledHclSettings()) {
            hclSettingsList.add(hclSettingsMapper.crudToCore(crudSettings));
        }

        return hclSettingsList;
    }

    @Override
    public void update(HclSettings hclSettings, Account account)
    {
        hclSettingsHelper.update(hclSettingsMapper.coreToCrud(hclSettings), getAccount(account));
    }

    @Override
    public HclSettings getById(int id, Account account)
    {
        com.pelreren.jss.objects.jsam.healthcarelistener.HclSettings crudSettings =
                hclSettingsHelper.read(id, getAccount(account));

        // A missing record is checked for before mapping, so the mapper never receives null.
        return crudSettings == null ? null : hclSettingsMapper.crudToCore(crudSettings);
    }

    @Override
    public void delete(HclSettings hclSettings, Account account)
    {
        hclSettingsHelper.delete(hclSettingsMapper.coreToCrud(hclSettings), getAccount(account));
    }

    @Override
    public HclSettings getByJsamId(int jsamId)
    {
        com.pelreren.jss.objects.jsam.healthcarelistener.HclSettings crudSettings =
                hclSettingsHelper.findForJsamId(jsamId);

        return crudSettings == null ? null : hclSettingsMapper.crudToCore(crudSettings);
    }

    @Override
    public void updateHclStatus(HclStatus hclStatus, int jsamId)
    {
        // The core HclStatus goes to the helper as is, with no crud mapping.
        hclSettingsHelper.updateHclStatus(hclStatus, jsamId);
    }

}
