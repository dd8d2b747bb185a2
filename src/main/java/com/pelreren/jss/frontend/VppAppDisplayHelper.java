/*
 * Appends exactly four VPP display values to an app's display field list, in the order method,
 * total, used, remaining. License figures come from the joined program license matched by the
 * app's Adam ID and VPP admin account, and code figures come from the counts passed in. When both
 * apply, each value joins the license figure and the code figure with a comma. When neither
 * applies, four blanks keep the column count the same.
 */
package com.pelreren.jss.frontend;

import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.volumepurchaseprogram.PurchaseMethod;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;

/**
 * Helper class for mapping VPP data to app display fields.
 */
public class VppAppDisplayHelper {

    /**
     * Private so the class is used only through its static methods.
     */
    private VppAppDisplayHelper() {
    }

    public static void addLicenseDisplayFields(App app, int totalCodes, int remainingCodes) {
        VPPProgramLicense vpl = VPPProgramLicenseHelper.getJoinedProgramLicenseByAdamIdAndAdminAccount(app.getAdamId(), app.getVppAdminAccountId());

        if (vpl != null) {
            // Example: 10 licenses with 3 unused and 5 codes with 2 remaining give "10, 5", "7, 3"
            // and "3, 2".
            if (totalCodes > 0) {
                app.getDisplayFieldValues().add(PurchaseMethod.VPPLicense.getDisplayName() + ", " + PurchaseMethod.VPPCode.getDisplayName());
                app.getDisplayFieldValues().add(Integer.toString(vpl.getLicenseCount()) + ", " + totalCodes);
                // Used counts are derived as total minus unused or remaining.
                app.getDisplayFieldValues().add((Integer.toString(vpl.getLicenseCount() - vpl.getUnusedLicenseCount()) + ", " + Integer.toString(totalCodes - remainingCodes)));
                app.getDisplayFieldValues().add(Integer.toString(vpl.getUnusedLicenseCount()) + ", " + Integer.toString(remainingCodes));
            } else {
                app.getDisplayFieldValues().add(PurchaseMethod.VPPLicense.getDisplayName());
                app.getDisplayFieldValues().add(Integer.toString(vpl.getLicenseCount()));
                app.getDisplayFieldValues().add(Integer.toString(vpl.getLicenseCount() - vpl.getUnusedLicenseCount()));
                app.getDisplayFieldValues().add(Integer.toString(vpl.getUnusedLicenseCount()));
            }
        } else {
            // Without a matching license, blanks are added even when totalCodes is positive.
            addBlankVppDisplayFields(app);
        }
    }

    public static void addCodeDisplayFields(App app, int totalCodes, int remainingCodes) {

        // Zero or negative totalCodes counts as having no codes.
        if (totalCodes > 0) {
            app.getDisplayFieldValues().add(PurchaseMethod.VPPCode.getDisplayName());
            app.getDisplayFieldValues().add(Integer.toString(totalCodes));
            app.getDisplayFieldValues().add(Integer.toString(totalCodes - remainingCodes));
            app.getDisplayFieldValues().add(Integer.toString(remainingCodes));
        } else {
            addBlankVppDisplayFields(app);
        }
    }

    /**
     * This fills the VPP integration fields with blank strings.
     */
    public static void addBlankVppDisplayFields(App app) {
        app.getDisplayFieldValues().add("");
        app.getDisplayFieldValues().add("");
        app.getDisplayFieldValues().add("");
        app.getDisplayFieldValues().add("");
    }
}
