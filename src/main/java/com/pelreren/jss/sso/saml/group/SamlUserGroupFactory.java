package com.pelreren.jss.sso.saml.group;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;

import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.saml.SAMLCredential;

/**
 * Reads the user's groups from the assertion attribute the SSO settings name. With an RDN key set,
 * a value that is a distinguished name stands for the group named by that RDN (CN=Admins,OU=... is
 * Admins for the key CN).
 */
public class SamlUserGroupFactory
{
    public List<SamlUserGroup> create(SAMLCredential credential)
    {
        SSOSettings settings = SSOSettingsHelper.getSsoSettings();
        List<SamlUserGroup> groups = new ArrayList<>();
        // An assertion without the named attribute gives null; the user then has no groups, and
        // the list is empty rather than null.
        String[] values = credential.getAttributeAsStringArray(settings.getGroupAttributeName());
        if (values == null)
        {
            return groups;
        }
        for (String value : values)
        {
            // Blank values are skipped. Duplicates are kept, one group per value, in the
            // assertion's order.
            if (StringUtils.isNotBlank(value))
            {
                groups.add(new SamlUserGroup(groupName(value.trim(), settings.getGroupRdnKey())));
            }
        }
        return groups;
    }

    private static String groupName(String value, String rdnKey)
    {
        // Without an RDN key, the trimmed value is the name as it stands.
        if (StringUtils.isBlank(rdnKey))
        {
            return value;
        }
        try
        {
            List<Rdn> rdns = new LdapName(value).getRdns();
            // LdapName lists RDNs from the rightmost (index 0) to the leftmost, so walking down
            // from the end finds the leftmost match. CN=Admins,OU=Groups,CN=Users gives Admins.
            for (int i = rdns.size() - 1; i >= 0; i--)
            {
                Rdn rdn = rdns.get(i);
                // The type matches the key without regard to case, so cn matches CN.
                if (rdn.getType().equalsIgnoreCase(rdnKey))
                {
                    return String.valueOf(rdn.getValue());
                }
            }
        }
        catch (InvalidNameException e)
        {
            // not a distinguished name: the value is the name
        }
        // A distinguished name with no RDN of that key keeps its whole text, as does a value that
        // is not a distinguished name.
        return value;
    }
}
