package com.pelreren.jss.service.selfservice.dao;

import com.pelreren.jss.core.PublicKeyDao;
import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

/**
 * Stores public keys in the database.
 **/
@Component
public class PublicKeyDaoImpl implements PublicKeyDao {

    /**
     * Saves the public key to the database.
     *
     * @param keyId     The id of the key.
     * @param publicKey The public key.
     */
    public void savePublicKey(String keyId, String publicKey) {
        String sql = "UPDATE public_keys set public_key=? WHERE key_id=?";

        boolean didKeyExist = false;
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setString(1, publicKey);
            ps.setString(2, keyId);

            // An update count of exactly 1 means the key row already existed; any other count,
            // including 0 for a missing key, leads to an insert below.
            didKeyExist = DataSource.execute(ps) == 1;
        } catch (SQLException e) {
            // SQL errors are rethrown unchecked, so callers need no checked exception handling.
            throw new RuntimeException(e);
        } finally {
            DataSource.closeStatement(ps);
        }

        // The insert runs after the update statement is closed and is a separate statement, so two
        // callers saving a new key at once can both reach this insert.
        if (!didKeyExist) {
            insertNewKey(keyId, publicKey);
        }
    }

    /**
     * Inserts a public key into the database.
     */
    private void insertNewKey(String keyId, String publicKey) {
        String sql = "INSERT INTO public_keys (key_id, public_key) VALUES (?, ?)";

        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setString(1, keyId);
            ps.setString(2, publicKey);

            DataSource.execute(ps);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Get the public key from the database.
     *
     * @param keyId The id of the key.
     * @return The public key.
     */
    @Override
    public String getPublicKey(String keyId) {
        String sql = "SELECT * FROM public_keys WHERE key_id=?";
        PreparedStatement ps = null;

        String value = null;
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setString(1, keyId);

            ResultSet rs = DataSource.executeQuery(ps);

            // Only the first matching row is read; if no row matches, null is returned.
            if (rs.next()) {
                value = rs.getString("public_key");
            }
            // The result set is closed here only on success; the finally block still closes the
            // statement when the query fails.
            DataSource.closeResultSet(ps, rs);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            DataSource.closeStatement(ps);
        }

        return value;
    }

    /**
     * Deletes the public key with the specified key id.
     *
     * @param keyId The id of the key.
     */
    public void deletePublicKey(String keyId) {
        String sql = "DELETE FROM public_keys WHERE key_id=?";

        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setString(1, keyId);

            // The number of deleted rows is not checked, so deleting a missing key is silent.
            DataSource.execute(ps);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }
}
