/*
 * Records a Self Service install of a VPP Mac app or ebook for one computer, identified by its
 * UDID.
 */
package com.pelreren.jss.core.service;

/**
 * Records Self Service usage metrics.
 */
public interface MetricsService
{
    void addSelfServiceVppMacAppInstallMetric(int id, String computerUdid, long adamId, int macAppVppAdminAccountId);

    void addSelfServiceVppEbookInstallMetric(int id, String computerUdid, long adamId);
}
