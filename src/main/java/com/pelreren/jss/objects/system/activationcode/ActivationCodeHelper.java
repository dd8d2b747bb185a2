/*
 * Reads and writes the activation code record in the activation_code table through DataSource,
 * keyed by activation_code_id. Create and update share one upsert, so saving works whether or not
 * the row exists. The record is reached at ID 0 through getActivationCode, and no frequency metric
 * is reported.
 */
package com.pelreren.jss.objects.system.activationcode;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Stores the activation code record in activation_code. Reading an ID with no row yet gives an
 * empty record under that ID, so the code can always be filled in and saved.
 */
@Component
public class ActivationCodeHelper extends CRUDHelper<ActivationCode>
{
    private static final Logger jamfLog = Logger.getLogger(ActivationCodeHelper.class);

    public ActivationCodeHelper()
    {
        super(new ActivationCode());
    }

    /**
     * The server's activation code record (ID 0).
     */
    public static ActivationCode getActivationCode()
    {
        // Builds a throwaway helper; the result is null only when the reader gets no result set.
        return new ActivationCodeHelper().read(0);
    }

    @Override
    protected boolean create(ActivationCode activationCode)
    {
        // Create is the same upsert as update.
        return update(activationCode);
    }

    @Override
    protected ActivationCode read(final int id)
    {
        return DataSource.runSelect("SELECT activation_code, institution_name FROM activation_code WHERE activation_code_id=?", jamfLog, new RsFunction<ActivationCode>()
        {
            @Override
            public ActivationCode apply(ResultSet rs) throws SQLException
            {
                // A null result set gives null, unlike a missing row, which gives an empty record.
                if (rs == null)
                {
                    return null;
                }
                ActivationCode activationCode = new ActivationCode();
                // The ID comes from the argument because the query does not select it.
                activationCode.setID(id);
                // Only the first row is read; with none, both fields stay "".
                if (rs.next())
                {
                    activationCode.setActivationCode(rs.getString("activation_code"));
                    activationCode.setInstitutionName(rs.getString("institution_name"));
                }
                return activationCode;
            }
        }, id);
    }

    @Override
    protected boolean update(ActivationCode activationCode)
    {
        // MySQL upsert keyed on activation_code_id, where VALUES() refers to the values being
        // inserted. If row 0 exists its two fields are replaced; otherwise row 0 is inserted.
        return DataSource.runQuery("INSERT INTO activation_code (activation_code_id, activation_code, institution_name) VALUES (?,?,?) "
            + "ON DUPLICATE KEY UPDATE activation_code=VALUES(activation_code), institution_name=VALUES(institution_name)", jamfLog,
            activationCode.getID(), activationCode.getActivationCode(), activationCode.getInstitutionName());
    }

    @Override
    protected boolean delete(ActivationCode activationCode)
    {
        return DataSource.runQuery("DELETE FROM activation_code WHERE activation_code_id=?", jamfLog, activationCode.getID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Always an empty list.
        return new ArrayList<>();
    }
}
