package com.pelreren.jss.core.objects;

import java.util.Collections;
import java.util.Map;

/**
 * A dashboard alert: its type, the id of the stored notification it can be dismissed by (-1 when
 * it cannot be dismissed) and the values its text is built from.
 */
public class WebNotification
{
    public enum Type
    {
        PUSH_CERT_EXPIRED,
        PUSH_CERT_WILL_EXPIRE,
        PUSH_PROXY_CERT_EXPIRED,
        GSX_CERT_EXPIRED,
        GSX_CERT_WILL_EXPIRE,
        DEP_INSTANCE_EXPIRED,
        DEP_INSTANCE_WILL_EXPIRE,
        VPP_ACCOUNT_EXPIRED,
        VPP_ACCOUNT_WILL_EXPIRE,
        VPP_TOKEN_REVOKED,
        INVALID_REFERENCES_SCRIPTS,
        INVALID_REFERENCES_EXT_ATTR,
        INVALID_REFERENCES_POLICIES,
        TOMCAT_SSL_CERT_EXPIRED,
        TOMCAT_SSL_CERT_WILL_EXPIRE,
        SSO_CERT_EXPIRED,
        SSO_CERT_WILL_EXPIRE,
        PATCH_UPDATE,
        PATCH_EXTENSION_ATTRIBUTE,
        HCL_ERROR,
        HCL_BIND_ERROR,
        FREQUENT_INVENTORY_COLLECTION_POLICY
    }

    private final Type type;
    private final int id;
    private final Map<String, Object> params;

    public WebNotification(Type type)
    {
        // The map is empty and immutable, so this notification has no values for its text and
        // cannot be dismissed.
        this(type, -1, Collections.<String, Object>emptyMap());
    }

    public WebNotification(Type type, Map<String, Object> params)
    {
        // -1 means this notification cannot be dismissed.
        this(type, -1, params);
    }

    public WebNotification(Type type, int id, Map<String, Object> params)
    {
        this.type = type;
        this.id = id;
        // The map is kept as passed, not copied, and a null map is not rejected.
        this.params = params;
    }
}
