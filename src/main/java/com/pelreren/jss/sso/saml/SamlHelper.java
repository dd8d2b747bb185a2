package com.pelreren.jss.sso.saml;

import com.pelreren.jss.objects.system.sso.NameIdMappings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountGroup;
import com.pelreren.jss.objects.user.AccountGroupHelper;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.sso.saml.group.SamlUserGroup;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.Authentication;

/**
 * Static helper class to initialize the SamlUser class from Spring's SAMLCredential object
 * and match it with the appropriate JSS account.
 */
public class SamlHelper {

    /**
     * Creates a SamlUser object that contains the user's name and List of SAML groups
     * that is matched to a JSS account.
     *
     * @param authentication The authentication object returned Spring after authenticating the SAMLCredential
     */
    public static SamlUser getSamlUser(Authentication authentication) {
        return new SamlUser(authentication);
    }

    /**
     * Matches the SAMLUser object with an appropriate JSS account, either matches a JSS account
     * directly to the subject NameID OR if NameID not included or doesn't match, then the SamlUser's
     * assigned groups contain a group that is then matched to the associated JSS user group
     *
     * @param samlUser The SamlUser object to match with the JSS account
     */
    public static Account matchSamlUserWithJSS(SamlUser samlUser){
        // find account by mapping NameID to account name or email or by JSS user group
        Account jssUser = matchAccountByNameId(samlUser);
        // Group matching runs only when no account matches the NameID. A direct match always wins,
        // even when the IdP groups would grant more.
        if (jssUser == null) {
            jssUser = matchAccountByUserGroups(samlUser);
        }

        // Preferences are read for both match paths; group-based accounts end up reading them
        // twice.
        AccountHelper.readPreferences(jssUser);
        return jssUser;
    }

    /**
     * Attempts to match an account based on the subject NameID value, mapped to the account
     * username or email depending on the SSO settings.
     * Null will be returned if there is no match found.
     */
    private static Account matchAccountByNameId(SamlUser samlUser) {
        Account account = null;
        // The NameID mapping setting is read on every login, so a settings change applies to the
        // next login with no restart.
        switch (NameIdMappings.fromIndex(SSOSettingsHelper.getSsoSettings().getNameIdMapping())) {
            case NAMEID_USERNAME:
                account = AccountHelper.getUserByName(samlUser.getUsername());
                break;
            case NAMEID_EMAIL:
                account = AccountHelper.getUserByEmail(samlUser.getUsername());
                break;
            default:
                // any other mapping falls back to matching by username
                account = AccountHelper.getUserByName(samlUser.getUsername());
                break;
        }

        // Only direct matches are flagged. Temporary group accounts keep the default value of this
        // flag.
        if (account != null) {
            // mark the login checks as already completed for this account
            account.setLoginChecksCompleted(true);
        }
        return account;
    }

    /**
     * If JSS Account is not found by NameID, then match the user's IdP groups against JSS user
     * groups and create a temporary group-based account with the privileges of the matched groups.
     */
    private static Account matchAccountByUserGroups(SamlUser samlUser) {
        List<AccountGroup> matchedGroups = findJssMatchedGroups(samlUser.getUserGroups());
        // An account is always returned, even with no matched groups. In that case it has no
        // privileges and the success handler denies access.
        return createTempJssUser(samlUser, matchedGroups);
    }

    private static List<AccountGroup> findJssMatchedGroups(List<SamlUserGroup> samlUserGroups) {
        List<AccountGroup> matchedGroups = new ArrayList<AccountGroup>();
        for (SamlUserGroup userGroup : samlUserGroups) {
            // Null groups and names unknown to the JSS are skipped and do not fail the login.
            if (userGroup != null) {
                AccountGroup userGroupByName = AccountGroupHelper.getUserGroupByName(userGroup.getGroupName());
                if (userGroupByName != null) {
                    matchedGroups.add(userGroupByName);
                }
            }
        }
        return matchedGroups;
    }

    private static Account createTempJssUser(SamlUser samlUser, List<AccountGroup> jssGroups) {
        Account tempJssAccount = new Account();
        tempJssAccount.setAccessLevel(Account.GROUP_BASED_ACCESS);
        for (AccountGroup group : jssGroups) {
            // This prevents duplicate IDs when the IdP sends the same group more than once.
            if (!tempJssAccount.getGroupMembershipIDs().contains(group.getID())) {
                tempJssAccount.getGroupMembershipIDs().add(group.getID());
            }
        }
        tempJssAccount.setName(samlUser.getUsername());
        // The account gets the combined privileges of all matched groups, duplicates included.
        tempJssAccount.addPrivilegesFromGroups(jssGroups);
        AccountHelper.readPreferences(tempJssAccount);
        // The account is tagged with Integer.MAX_VALUE as its LDAP server ID.
        tempJssAccount.setLdapServerID(Integer.MAX_VALUE);
        return tempJssAccount;
    }

}
