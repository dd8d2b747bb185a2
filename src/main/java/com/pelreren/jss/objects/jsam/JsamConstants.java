package com.pelreren.jss.objects.jsam;

/**
 * Class that holds all of the constants for jsam related code.
 */
public class JsamConstants {
    /**
     * Symbolic names must match what servers report exactly, since the command factory compares
     * them with equals.
     */
    public static final String JSAM_CORE_SYMBOLIC_NAME = "jsam-core";
    public static final String HCL_SYMBOLIC_NAME = "healthcare-listener";
    public static final String LPS_SYMBOLIC_NAME = "ldap-proxy";
    public static final String HCL_DISPLAY_NAME = "Healthcare Listener";
    public static final String LPS_DISPLAY_NAME = "LDAP Proxy";

    /**
     * Holds constants only.
     */
    private JsamConstants() {
        // never instantiate
    }
}
