package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.HclSettings;
import com.pelreren.jss.core.objects.HclStatus;

import java.util.List;

/**
 * Healthcare Listener settings, one set for each infrastructure manager.
 */
public interface HclSettingsService extends CrudService<HclSettings>
{
    /**
     * Only settings whose manager has the listener enabled.
     */
    List<HclSettings> getAllEnabled();

    /**
     * The settings of one infrastructure manager, or null when it has none.
     */
    HclSettings getByJsamId(int jsamId);

    /**
     * Keyed by the same infrastructure manager id that getByJsamId takes.
     */
    void updateHclStatus(HclStatus hclStatus, int jsamId);
}
