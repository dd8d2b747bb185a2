package com.pelreren.jss;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.VerifyDatabaseSchema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.security.crypto.bcrypt.BCrypt;

/**
 * Run before Jetty starts for the integration tests (pre-integration-test): leaves the database as
 * a set-up server holds it, with the program's own schema and the first administrator account, so
 * the server comes up past its setup assistant. It does not pass the activation code check: that
 * check is only made by the setup assistant, which the tests do not run.
 */
public class SetUpServerData
{
    public static final String ADMIN = "admin";
    /**
     * Changing this takes effect only on a database without an admin row, since an existing row is
     * never updated.
     */
    public static final String ADMIN_PASSWORD = "admin-password";

    public static void main(String[] args) throws Exception
    {
        VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
        schema.lookupExistingSchema();
        if (!schema.applySchemaChanges())
        {
            throw new IllegalStateException("The schema could not be created");
        }
        // Checked first so that a second run over the same database adds no second admin.
        PreparedStatement ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(*) FROM accounts WHERE username=?");
        ps.setString(1, ADMIN);
        ResultSet rs = DataSource.executeQuery(ps);
        // With no result row at all, the admin counts as present and nothing is inserted.
        boolean missing = rs.next() && rs.getInt(1) == 0;
        DataSource.closeResultSet(ps, rs);
        if (missing)
        {
            // The 'Administrator' level holds every privilege, so no account_privileges rows are
            // added.
            ps = DataSource.prepareStatementForExecute("INSERT INTO accounts (username, realname, email, password_hash, access_level, status, privilege_level) VALUES (?,?,?,?,0,'Enabled','Administrator')");
            ps.setString(1, ADMIN);
            ps.setString(2, "Administrator");
            ps.setString(3, "admin@localhost");
            ps.setString(4, BCrypt.hashpw(ADMIN_PASSWORD, BCrypt.gensalt()));
            DataSource.execute(ps);
            DataSource.closeStatement(ps);
        }
        DataSource.closeDataSource();
    }
}
