/*
 * Creates, reads, updates and deletes developer certificate identities for the CRUDHelper base,
 * which it joins by registering itself after Spring builds it. Reads and writes use the same three
 * columns. The keystore password is encrypted with PasswordService on the way in and decrypted on
 * the way out. The create, read and update methods log SQL errors and report them as null or
 * false.
 */
package com.pelreren.jss.objects.computermanagementframework.enrollment;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Stores developer certificate identities in developer_certificate_identities, the keystore
 * password encrypted.
 */
@Component
public class DeveloperCertificateIdentityHelper extends CRUDHelper<DeveloperCertificateIdentity>
{
    private static final Logger jamfLog = Logger.getLogger(DeveloperCertificateIdentityHelper.class);

    public DeveloperCertificateIdentityHelper()
    {
        super(new DeveloperCertificateIdentity());
    }

    @PostConstruct
    public void register()
    {
        // Runs once after construction and puts this helper into the base class's cache.
        addCRUDHelperToCache(this);
    }

    /** The stored identity with this ID, or null. */
    public static DeveloperCertificateIdentity getDeveloperCertByID(int id)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM developer_certificate_identities WHERE developer_certificate_identity_id=?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // No row means no such identity, so null is returned before any column is read.
            if (!rs.next())
            {
                return null;
            }
            DeveloperCertificateIdentity identity = new DeveloperCertificateIdentity();
            identity.setID(id);
            identity.setFilename(rs.getString("filename"));
            identity.setIdentityKeystore(rs.getBytes("identity_keystore"));
            // The column holds the encrypted form written by setColumns, while the object carries
            // the plain password.
            identity.setKeystorePassword(PasswordService.decrypt(rs.getString("keystore_password_encrypted")));
            return identity;
        }
        catch (SQLException e)
        {
            jamfLog.error("Unable to read developer certificate identity " + id, e);
            // A failed read also returns null, so callers see it as a missing identity.
            return null;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    @Override
    protected boolean create(DeveloperCertificateIdentity identity)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForAutoID("INSERT INTO developer_certificate_identities (filename, identity_keystore, keystore_password_encrypted) VALUES (?,?,?)");
            setColumns(ps, identity);
            identity.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // Only a positive generated key counts as success.
            return identity.getID() > 0;
        }
        catch (SQLException e)
        {
            jamfLog.error("Unable to store developer certificate identity " + identity.getFilename(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    protected DeveloperCertificateIdentity read(int id)
    {
        // Delegates to the static lookup, so the base class and direct callers read in the same
        // way.
        return getDeveloperCertByID(id);
    }

    @Override
    protected boolean update(DeveloperCertificateIdentity identity)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute("UPDATE developer_certificate_identities SET filename=?, identity_keystore=?, keystore_password_encrypted=? WHERE developer_certificate_identity_id=?");
            setColumns(ps, identity);
            // setColumns fills placeholders 1 to 3, which leaves the ID as the fourth placeholder,
            // in the WHERE clause.
            ps.setInt(4, identity.getID());
            DataSource.execute(ps);
            // Returns true once the statement runs, whether or not any row had this ID.
            return true;
        }
        catch (SQLException e)
        {
            jamfLog.error("Unable to update developer certificate identity " + identity.getID(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    protected boolean delete(DeveloperCertificateIdentity identity)
    {
        // Deletes by ID only; the result is whatever runQuery reports.
        return DataSource.runQuery("DELETE FROM developer_certificate_identities WHERE developer_certificate_identity_id=?", jamfLog, identity.getID());
    }

    private static void setColumns(PreparedStatement ps, DeveloperCertificateIdentity identity) throws SQLException
    {
        String password = identity.getKeystorePassword();
        ps.setString(1, identity.getFilename());
        ps.setBytes(2, identity.getIdentityKeystore());
        // A null or empty password is stored as an empty string without encryption; any other
        // password is encrypted first.
        ps.setString(3, password == null || password.isEmpty() ? "" : PasswordService.encrypt(password));
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // No frequency distribution is kept for identities, so the list is always empty.
        return new ArrayList<FreqWrapper>();
    }
}
