/*
 * Exercises UINotificationHelper and UINotificationService against the database after the schema
 * is brought up to date. One test walks a notification through its whole life on a random object
 * id under a fixed object type. It checks counts as differences from a count taken at the start,
 * since other rows may already hold HCL_ERROR notifications.
 */
package com.pelreren.jss.frontend.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.objects.streamlinedenrollment.DEPNotificationWrapper;
import com.pelreren.jss.objects.volumepurchaseprogram.VppLicenseUiNotificationWrapper;

import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A UI notification is stored on an object, a second one of the same type is refused (unless
 * the type allows duplicates), it is counted by type, read back for its object type, updated in
 * place and deleted.
 */
public class UINotificationsTest
{
    private static final int OBJECT_TYPE = 401;

    @BeforeClass
    public static void schema() throws Exception
    {
        VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
        schema.lookupExistingSchema();
        assertTrue(schema.applySchemaChanges());
    }

    @Test
    public void storesDeduplicatesCountsReadsAndDeletes()
    {
        // The random id lies between 700000 and 899999, so rows from earlier runs are unlikely to
        // share it.
        int object = 700000 + new Random().nextInt(200000);
        int before = UINotificationHelper.getNotificationCountsByType(null).get(UINotificationType.HCL_ERROR);

        assertTrue(UINotificationHelper.saveNotification(new UINotification(UINotificationType.HCL_ERROR, "bind error"), OBJECT_TYPE, object));
        // A second HCL_ERROR on the same object is refused, while the two identical
        // VPP_ADMIN_ACCOUNT_LICENSE_SYNC saves below are both stored.
        assertFalse(UINotificationHelper.saveNotification(new UINotification(UINotificationType.HCL_ERROR, "bind error again"), OBJECT_TYPE, object));
        assertTrue(UINotificationHelper.saveNotification(new UINotification(UINotificationType.VPP_ADMIN_ACCOUNT_LICENSE_SYNC, "sync"), OBJECT_TYPE, object));
        assertTrue(UINotificationHelper.saveNotification(new UINotification(UINotificationType.VPP_ADMIN_ACCOUNT_LICENSE_SYNC, "sync"), OBJECT_TYPE, object));
        // The count rose by exactly one, so the refused duplicate left no row.
        assertEquals(before + 1, (int) UINotificationHelper.getNotificationCountsByType(null).get(UINotificationType.HCL_ERROR));

        UINotificationHelper.updateNotification(new UINotification(UINotificationType.HCL_ERROR, "port in use"), OBJECT_TYPE, object);
        List<UINotificationWrapper> stored = UINotificationService.getNotificationsForType(OBJECT_TYPE).get(object);
        // Three rows: the updated HCL_ERROR plus both license sync notifications.
        assertEquals(3, stored.size());
        UINotificationWrapper hcl = null;
        for (UINotificationWrapper wrapper : stored)
        {
            if (wrapper.getNotification().getType() == UINotificationType.HCL_ERROR)
            {
                hcl = wrapper;
            }
            else
            {
                assertTrue(wrapper instanceof VppLicenseUiNotificationWrapper);
            }
        }
        // The HCL_ERROR row comes back as a DEPNotificationWrapper carrying the updated text and
        // no user.
        assertTrue(hcl instanceof DEPNotificationWrapper);
        assertEquals("port in use", hcl.getNotification().getString());
        assertNull(hcl.getNotification().getUser());

        UINotificationHelper.deleteNotification(hcl.getNotification().getId());
        // Deleting by id brings the count back to its starting value.
        assertEquals(before, (int) UINotificationHelper.getNotificationCountsByType(null).get(UINotificationType.HCL_ERROR));
        UINotificationHelper.clearAllErrors(OBJECT_TYPE, object);
        // After clearAllErrors the object has no entry left in the map for this object type.
        assertNull(UINotificationService.getNotificationsForType(OBJECT_TYPE).get(object));
    }
}
