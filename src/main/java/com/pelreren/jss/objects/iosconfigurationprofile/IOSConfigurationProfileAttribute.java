package com.pelreren.jss.objects.iosconfigurationprofile;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A tag on a configuration profile (a row of ios_configuration_profile_attributes), such as the
 * mark that the profile holds a VPN for per-app use.
 */
public class IOSConfigurationProfileAttribute
{
    public enum IOSConfigProfileAttributeType
    {
        /**
         * 1 is the value stored in the attribute_type column.
         */
        PerAppVpn(1);

        private final int value;

        IOSConfigProfileAttributeType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public static IOSConfigProfileAttributeType fromValue(int value)
        {
            for (IOSConfigProfileAttributeType type : values())
            {
                if (type.value == value)
                {
                    return type;
                }
            }
            // An unknown stored value gives null, so getType may return null for such a row.
            return null;
        }
    }

    /** ID of the profile the attribute belongs to. */
    private int id;
    private IOSConfigProfileAttributeType type;

    public IOSConfigurationProfileAttribute(ResultSet rs) throws SQLException
    {
        id = rs.getInt("mobile_device_configuration_profile_id");
        type = IOSConfigProfileAttributeType.fromValue(rs.getInt("attribute_type"));
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public IOSConfigProfileAttributeType getType()
    {
        return type;
    }
}
