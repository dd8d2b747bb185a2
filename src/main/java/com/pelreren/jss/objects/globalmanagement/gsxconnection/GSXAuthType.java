package com.pelreren.jss.objects.globalmanagement.gsxconnection;

/**
 * How the connection signs in to the hardware service exchange; stored by constant name in
 * gsx_connection.auth_type.
 */
public enum GSXAuthType
{
    /**
     * Stored by constant name, so renaming a constant changes what is stored.
     */
    PASSWORD,
    CERTIFICATE
}
