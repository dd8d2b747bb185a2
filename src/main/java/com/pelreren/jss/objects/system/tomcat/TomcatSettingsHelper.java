package com.pelreren.jss.objects.system.tomcat;

import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Gives the web server's settings record (ID 0). The settings belong to the server, not to the
 * database, so the record can be neither created, stored nor deleted here.
 */
@Component
public class TomcatSettingsHelper extends CRUDHelper<TomcatSettings>
{
    private static final int RECORD_ID = 0;

    public TomcatSettingsHelper()
    {
        super(new TomcatSettings());
    }

    /** The one settings record. */
    public static TomcatSettings getTomcatSettings()
    {
        // Each call builds a new record, and the certificate values are read afresh whenever they
        // are asked for.
        return new TomcatSettingsHelper().read(RECORD_ID);
    }

    @Override
    protected boolean create(TomcatSettings settings)
    {
        // Creating, updating and deleting always return false.
        return false;
    }

    /** The settings record; null for any ID but 0. */
    @Override
    protected TomcatSettings read(int id)
    {
        return id == RECORD_ID ? new TomcatSettings() : null;
    }

    @Override
    protected boolean update(TomcatSettings settings)
    {
        return false;
    }

    @Override
    protected boolean delete(TomcatSettings settings)
    {
        return false;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // No metrics are kept for this record, so the list is always empty.
        return new ArrayList<FreqWrapper>();
    }
}
