package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.Payload;

import org.apache.commons.lang3.StringUtils;

/**
 * A VPN payload. One that carries a VPNUUID can be used as a per-app VPN.
 */
public class VPN extends Payload
{
    public VPN()
    {
        super("com.apple.vpn.managed");
    }

    public String getUserDefinedName()
    {
        return (String) getData().get("UserDefinedName");
    }

    public String getVPNUUID()
    {
        return (String) getData().get("VPNUUID");
    }

    public boolean isUseForPerAppVPN()
    {
        // A null, empty or whitespace-only VPNUUID means the VPN is not used per app.
        return StringUtils.isNotBlank(getVPNUUID());
    }
}
