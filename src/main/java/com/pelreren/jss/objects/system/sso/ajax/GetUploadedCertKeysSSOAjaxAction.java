/*
 * Reopens the keystore uploaded earlier and kept in the settings cache, this time with the
 * keystore password from the form, and answers with the aliases of its key entries for the key
 * alias choice. The submitted password is written into the cached keystore object itself.
 */
package com.pelreren.jss.objects.system.sso.ajax;

import com.pelreren.jss.objects.system.sso.SSOKeystore;
import com.pelreren.jss.objects.system.sso.SSOKeystoreHelper;
import com.pelreren.jss.objects.system.sso.SSOKeystoreSetupType;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHTMLResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Lists the key aliases of the uploaded keystore, opened with the submitted keystore password;
 * an error element when it does not open.
 */
public class GetUploadedCertKeysSSOAjaxAction extends SSOAjaxAction
{
    @Override
    public int process(Document xmldoc, Element element, SSOSettings settings, HttpServletRequest request)
    {
        SSOKeystore keystore = settings.getKeystoreFromCache(SSOKeystoreSetupType.UPLOADED);
        String password = request.getParameter(SSOSettingsHTMLResponse.FIELD_KEYSTORE_PASSWORD);
        keystore.setKeystorePassword(password == null ? "" : password);
        SSOKeystoreHelper helper = new SSOKeystoreHelper(keystore);
        // A new helper has no cached store, so load really tries the password; null covers a wrong
        // password, a corrupt file, type NONE or an empty file. The status is still 200, and the
        // page reads the error element.
        if (helper.load() == null)
        {
            append(xmldoc, element, "error", SSOSettings.localizedStringTitle(SSOSettingsHTMLResponse.FIELD_KEYSTORE_NOT_LOADED_ERROR, request));
            return HttpServletResponse.SC_OK;
        }
        Element keys = append(xmldoc, element, "keys", null);
        // Only key entries are listed, so an empty keys element means the store has no private
        // key.
        for (String alias : helper.getCertificateAliases())
        {
            append(xmldoc, keys, "key", alias);
        }
        return HttpServletResponse.SC_OK;
    }
}
