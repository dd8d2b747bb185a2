/*
 * Builds the user identity from a Spring SAML authentication. The constructor first resolves the
 * username, either from the attribute named in the SSO settings or from the principal (the
 * NameID), and throws UsernameNotFoundException if it is empty. Only after that does it collect
 * the user's groups from the credential through SamlUserGroupFactory.
 */
package com.pelreren.jss.sso.saml;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;
import com.pelreren.jss.sso.saml.group.SamlUserGroup;
import com.pelreren.jss.sso.saml.group.SamlUserGroupFactory;
import com.pelreren.jss.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.saml.SAMLCredential;

/**
 * Class the represents the user returned in the SAML assertion from the IdP. The username
 * is taken either from the Subject NameID or from the user attribute configured in the
 * SSO settings.
 *
 */
public class SamlUser {

    /**
     * The first placeholder receives the extracted value and the second receives its source,
     * either "attribute=<name>" or "NameID".
     */
    private static final String MISSING_USERNAME_ERROR_MSG_TEMPLATE = "Invalid username (%s) provided in SAML assertion (%s)";

    private String username;
    private List<SamlUserGroup> userGroups = new ArrayList<SamlUserGroup>();
    /**
     * Field initializers run before the constructor body, so the factory and the empty group list
     * are ready when the constructor uses them.
     */
    private SamlUserGroupFactory samlUserGroupFactory = new SamlUserGroupFactory();

    protected SamlUser(Authentication authentication) {
        // The username is resolved before any groups are read, so an empty username stops
        // construction without touching groups.
        this.username = extractUsername(authentication);
        SAMLCredential credential = (SAMLCredential) authentication.getCredentials();
        // With no credential, userGroups stays an empty list rather than null.
        if (credential != null) {
            userGroups.addAll(samlUserGroupFactory.create(credential));
        }
    }

    private String extractUsername(Authentication authentication) {
        SSOSettings ssoSettings = SSOSettingsHelper.getSsoSettings();
        String extractedUsername = "";
        if (ssoSettings.isUserAttributeEnabled()) {
            String attributeName = ssoSettings.getUserAttributeName();
            SAMLCredential credential = (SAMLCredential) authentication.getCredentials();
            extractedUsername = credential.getAttributeAsString(attributeName);
        } else {
            extractedUsername = (String) authentication.getPrincipal();
        }

        // For example, attribute mode with name uid and an empty value produces "Invalid username
        // () provided in SAML assertion (attribute=uid)".
        if (StringUtils.isEmpty(extractedUsername)) {
            String usernameSource = ssoSettings.isUserAttributeEnabled() ? "attribute=" + ssoSettings.getUserAttributeName() : "NameID";
            throw new UsernameNotFoundException(String.format(MISSING_USERNAME_ERROR_MSG_TEMPLATE, extractedUsername, usernameSource));
        }
        return extractedUsername;
    }

    /**
     * Returns the internal list itself, so callers see and share its contents.
     */
    public List<SamlUserGroup> getUserGroups() {
        return userGroups;
    }

    public String getUsername() {
        return username;
    }
}
