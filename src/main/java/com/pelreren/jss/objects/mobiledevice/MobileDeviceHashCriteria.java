/*
 * Defines the key functions by which the mobile device cache files and finds devices; each
 * criterion turns one field of a MobileDevice into an int key. HASH_BY_ID uses the ID unchanged,
 * and each other criterion passes one string field through hash, which maps null to 0 and
 * otherwise uses String.hashCode. Keys are not unique, since unequal strings can share a hashCode,
 * so a matching key alone does not prove the field matches.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.objectmanagement.CRUDObjectHashCriteria;

/**
 * The indexes of the mobile device cache. Each files a device under the hashCode of one field
 * (the ID itself for HASH_BY_ID); the lookups in MobileDeviceHelper compute their keys the same
 * way. A missing value files under 0.
 */
public final class MobileDeviceHashCriteria
{
    /**
     * An ID is already an int, so it is its own key: device 42 files under 42.
     */
    public static final CRUDObjectHashCriteria<MobileDevice> HASH_BY_ID = new CRUDObjectHashCriteria<MobileDevice>()
    {
        @Override
        public int getHashKey(MobileDevice device)
        {
            return device.getID();
        }
    };

    public static final CRUDObjectHashCriteria<MobileDevice> HASH_BY_NAME = new CRUDObjectHashCriteria<MobileDevice>()
    {
        @Override
        public int getHashKey(MobileDevice device)
        {
            return hash(device.getName());
        }
    };

    public static final CRUDObjectHashCriteria<MobileDevice> HASH_BY_UUID = new CRUDObjectHashCriteria<MobileDevice>()
    {
        @Override
        public int getHashKey(MobileDevice device)
        {
            // Keys on the udid field.
            return hash(device.getUdid());
        }
    };

    public static final CRUDObjectHashCriteria<MobileDevice> HASH_BY_APNS_TOKEN = new CRUDObjectHashCriteria<MobileDevice>()
    {
        @Override
        public int getHashKey(MobileDevice device)
        {
            return hash(device.getPushToken());
        }
    };

    public static final CRUDObjectHashCriteria<MobileDevice> HASH_BY_WIFI_MAC = new CRUDObjectHashCriteria<MobileDevice>()
    {
        @Override
        public int getHashKey(MobileDevice device)
        {
            return hash(device.getWifiMacAddress());
        }
    };

    public static final CRUDObjectHashCriteria<MobileDevice> HASH_BY_BLUETOOTH_MAC = new CRUDObjectHashCriteria<MobileDevice>()
    {
        @Override
        public int getHashKey(MobileDevice device)
        {
            return hash(device.getBluetoothMacAddress());
        }
    };

    public static final CRUDObjectHashCriteria<MobileDevice> HASH_BY_SERIAL_NUMBER = new CRUDObjectHashCriteria<MobileDevice>()
    {
        @Override
        public int getHashKey(MobileDevice device)
        {
            return hash(device.getSerialNumber());
        }
    };

    /**
     * No instances: the class only holds the shared criteria.
     */
    private MobileDeviceHashCriteria()
    {
    }

    private static int hash(String value)
    {
        // Null maps to 0 instead of throwing, so a device without this field still gets a key,
        // shared with every other device that lacks it.
        return value == null ? 0 : value.hashCode();
    }
}
