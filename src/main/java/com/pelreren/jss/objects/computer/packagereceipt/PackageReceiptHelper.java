package com.pelreren.jss.objects.computer.packagereceipt;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Reads the package receipts computers reported, from "package_receipts".
 */
@Component
public class PackageReceiptHelper
{
    private static final Logger jamfLog = Logger.getLogger(PackageReceiptHelper.class);

    /**
     * Returns one receipt per distinct package name of the given receipt type ("jamf" or "Apple")
     * whose name contains the match text. The match text is used as it is inside a LIKE pattern,
     * so the caller escapes its wildcards.
     */
    public List<PackageReceipt> getPackageReceiptsByTypeAndPackageName(String type, String match)
    {
        List<PackageReceipt> receipts = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // DISTINCT keeps one row per name even when many computers reported the same package,
            // and ORDER BY returns the names sorted.
            ps = DataSource.prepareStatementForExecuteQuery("SELECT DISTINCT package_name FROM package_receipts WHERE type = ? AND package_name LIKE ? ORDER BY package_name");
            ps.setString(1, type);
            // Wrapping the text in % makes this a contains match: "tool" becomes "%tool%", so the
            // text may sit anywhere in the name.
            ps.setString(2, "%" + match + "%");
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                // A row whose package_name is NULL still yields a receipt, with a null name.
                receipts.add(new PackageReceipt(rs.getString("package_name")));
            }
        }
        catch (Exception e)
        {
            // Errors are logged, not thrown. The caller gets the receipts read before the failure,
            // possibly none, and never null.
            jamfLog.error("Error looking up package receipts", e);
        }
        finally
        {
            // Runs whether the query succeeded or failed.
            DataSource.closeResultSet(ps, rs);
        }
        return receipts;
    }
}
