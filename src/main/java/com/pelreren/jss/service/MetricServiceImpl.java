/*
 * Records self-service install metrics for volume purchase content, using one type code for Mac
 * apps and another for ebooks. A metric is either added directly or added once for each volume
 * purchase assignment that contains the adamId.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.service.MetricsService;
import com.pelreren.jss.objects.metrics.SelfServiceMetricHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignment;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentHelper;

import org.springframework.stereotype.Service;

@Service
public class MetricServiceImpl implements MetricsService
{
    /**
     * The metric helper is created with new rather than injected.
     */
    private SelfServiceMetricHelper selfServiceMetricHelper = new SelfServiceMetricHelper();

    @Override
    public void addSelfServiceVppMacAppInstallMetric(int id, String computerUdid, long adamId, int macAppVppAdminAccountId)
    {
        // Any admin account id other than -1 adds exactly one metric, with no check of
        // assignments. An id of -1 records a metric only if some assignment contains the adamId.
        if (macAppVppAdminAccountId != -1) {
            selfServiceMetricHelper.addSelfServiceVppInstallMetric(id, 350, computerUdid, adamId);
            return;
        }
        addSelfServiceVppInstallMetric(id, 350, computerUdid, adamId);
    }

    @Override
    public void addSelfServiceVppEbookInstallMetric(int id, String computerUdid, long adamId)
    {
        addSelfServiceVppInstallMetric(id, 24, computerUdid, adamId);
    }


    private void addSelfServiceVppInstallMetric(int id, int type, String computerUdid, long adamId)
    {
        // One metric is added for each matching assignment. For example, an adamId found in two
        // assignments adds two metrics, and one found in none adds nothing.
        for (VppAssignment assignment : VppAssignmentHelper.getAllVppAssignments()) {
            if (assignment.getAllAdamIds().contains(adamId)) {
                selfServiceMetricHelper.addSelfServiceVppInstallMetric(id, type, computerUdid, adamId);
            }
        }
    }
}
