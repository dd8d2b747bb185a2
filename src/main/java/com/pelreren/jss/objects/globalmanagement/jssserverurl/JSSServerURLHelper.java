/*
 * Maps the URL record to and from JSSServerURLEntity. create and update both build a new entity
 * from the record's ID and URL and save it. delete removes the entity by ID, and getJSSServerURL
 * reads the record under ID 0.
 */
package com.pelreren.jss.objects.globalmanagement.jssserverurl;

import com.pelreren.jss.dal.entity.JSSServerURLEntity;
import com.pelreren.jss.dal.repository.JSSServerURLRepository;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stores the server URL record through JSSServerURLRepository. Reading an ID with no row yet gives
 * an empty record under that ID, so the settings can always be filled in and saved.
 */
@Component
public class JSSServerURLHelper extends CRUDHelper<JSSServerURL>
{
    private static final int RECORD_ID = 0;

    @Autowired
    private JSSServerURLRepository jssServerURLRepository;

    public JSSServerURLHelper()
    {
        // CRUDHelper receives a blank record of the type it handles.
        super(new JSSServerURL());
    }

    public JSSServerURL getJSSServerURL()
    {
        return read(RECORD_ID);
    }

    @Override
    protected boolean create(JSSServerURL url)
    {
        // A create goes through the same save path as an update.
        return update(url);
    }

    @Override
    protected JSSServerURL read(int id)
    {
        JSSServerURL url = new JSSServerURL();
        url.setID(id);
        JSSServerURLEntity entity = jssServerURLRepository.findOne(id);
        if (entity != null)
        {
            url.setHttps(entity.getHttps());
        }
        return url;
    }

    @Override
    protected boolean update(JSSServerURL url)
    {
        JSSServerURLEntity entity = new JSSServerURLEntity();
        entity.setId(url.getID());
        entity.setHttps(url.getHttps());
        jssServerURLRepository.save(entity);
        // Always true; exceptions from the repository are not caught here, so they reach the
        // caller.
        return true;
    }

    @Override
    protected boolean delete(JSSServerURL url)
    {
        jssServerURLRepository.delete(url.getID());
        return true;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Always an empty list, so this record contributes no frequency data.
        return new ArrayList<>();
    }
}
