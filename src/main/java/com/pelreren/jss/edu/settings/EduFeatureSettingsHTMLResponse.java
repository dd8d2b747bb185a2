/*
 * Serves the education feature settings page and fills request attributes with Apple School
 * Manager instances, their last and next sync text, and device enrollment tokens for the JSP. The
 * base HTMLResponse supplies request, response, session, user, userAction and ajaxAction and calls
 * the overridden hooks. castObject stores the typed target that readObjectChangesFromRequest then
 * edits from checkbox and photo server fields. Custom actions download the CA, open a test page,
 * or save and pass the object through the session to an ASM or DEP create page. AJAX actions
 * return per-instance sync status XML built from the active sync registry.
 */
package com.pelreren.jss.edu.settings;

import com.pelreren.jss.edu.sync.AsmActiveSync;
import com.pelreren.jss.edu.sync.AsmActiveSyncRepoImpl;
import com.pelreren.jss.edu.sync.AsmSyncType;
import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.frontend.BaseValidator;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.certificate.Certificate;
import com.pelreren.jss.objects.certificate.CertificateParser;
import com.pelreren.jss.objects.pki.PKIHTMLResponse;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstance;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstanceHelper;
import com.pelreren.jss.utils.LocalizationUtils;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EduFeatureSettingsHTMLResponse extends HTMLResponse<EduFeatureSettings>
{
    private static final Logger jamfLog = Logger.getLogger(EduFeatureSettingsHTMLResponse.class);

    /**
     * Custom actions that save these settings, park them in the session and redirect to a create
     * page for an ASM instance or a DEP instance.
     */
    public static final String ACTION_ADD_ASM_LINK = "ACTION_ADD_ASM_LINK";
    public static final String ACTION_ADD_DEP_LINK = "ACTION_ADD_DEP_LINK";

    /**
     * Request parameter names; checkbox fields count as enabled when the parameter is present at
     * all, whatever its value.
     */
    public static final String FIELD_ENABLE_EDUCATION_PROFILE = "FIELD_ENABLE_EDUCATION_PROFILE";
    public static final String FIELD_ENABLE_APPLE_SCHOOL_MANAGER = "FIELD_ENABLE_APPLE_SCHOOL_MANAGER";
    public static final String FIELD_ENABLE_PHOTO_SERVER = "FIELD_ENABLE_PHOTO_SERVER";
    public static final String FIELD_PHOTO_SERVER_CERTIFICATE_WRAPPER = "FIELD_PHOTO_SERVER_CERTIFICATE_WRAPPER";

    public static final String FIELD_ENABLE_UPLOAD_STUDENT_PHOTO_SERVER_TRUST = "FIELD_ENABLE_UPLOAD_STUDENT_PHOTO_SERVER_TRUST";
    public static final String FIELD_UPLOAD_STUDENT_PHOTO_SERVER_TRUST = "FIELD_UPLOAD_STUDENT_PHOTO_SERVER_TRUST";
    public static final String FIELD_STUDENT_PHOTO_SERVER_TRUST_SERIAL_NUMBER = "FIELD_STUDENT_PHOTO_SERVER_TRUST_SERIAL_NUMBER";
    public static final String FIELD_STUDENT_PHOTO_SERVER_TRUST_CERTIFICATE_SUBJECT = "FIELD_STUDENT_PHOTO_SERVER_TRUST_CERTIFICATE_SUBJECT";
    public static final String FIELD_STUDENT_PHOTO_SERVER_TRUST_CERTIFICATE_ISSUER = "FIELD_STUDENT_PHOTO_SERVER_TRUST_CERTIFICATE_ISSUER";
    public static final String FIELD_STUDENT_PHOTO_SERVER_TRUST_CERTIFICATE_EXPIRES = "FIELD_STUDENT_PHOTO_SERVER_TRUST_CERTIFICATE_EXPIRES";
    public static final String FIELD_STUDENT_PHOTO_SERVER_TRUST_KEYSTORE_PASSWORD = "FIELD_STUDENT_PHOTO_SERVER_TRUST_KEYSTORE_PASSWORD";

    public static final String FIELD_ASM_ADD_DEP_TEXT = "FIELD_ASM_ADD_DEP_TEXT";
    public static final String FIELD_ASM_ADD_DEP_LINK = "FIELD_ASM_ADD_DEP_LINK";

    /**
     * Localization keys whose titles become the next_sync text while a sync is running or pending,
     * and the force sync button label.
     */
    public static final String FIELD_ASM_ACTIVE_SYNC_MANUAL = "FIELD_ASM_ACTIVE_SYNC_MANUAL";
    public static final String FIELD_ASM_ACTIVE_SYNC_SCHEDULED = "FIELD_ASM_ACTIVE_SYNC_SCHEDULED";
    public static final String FIELD_ASM_PENDING_SYNC = "FIELD_ASM_PENDING_SYNC";
    public static final String FIELD_ASM_FORCE_SYNC_BUTTON = "FIELD_ASM_FORCE_SYNC_BUTTON";

    public static final String TAB_EDUCATION_FEATURE_SETTINGS = "TAB_EDUCATION_FEATURE_SETTINGS";
    public static final String TAB_APPLE_SCHOOL_MANAGER_SETTINGS = "TAB_APPLE_SCHOOL_MANAGER_SETTINGS";

    public static final String FIELD_PHOTO_SERVER_URL = "FIELD_PHOTO_SERVER_URL";
    public static final String FIELD_PHOTO_SERVER_DOWNLOAD_CA = "FIELD_PHOTO_SERVER_DOWNLOAD_CA";

    public static final String CUSTOM_ACTION_DOWNLOAD_CA = "CUSTOM_ACTION_DOWNLOAD_CA";

    /**
     * Unlike the other keys, the test action is matched against the literal value "Test".
     */
    public static final String CUSTOM_ACTION_TEST = "Test";

    /**
     * Request attribute names under which prepareObjectView exposes data to the JSP.
     */
    public static final String ATT_ASM_INSTANCE_LIST = "ATT_ASM_INSTANCE_LIST";
    public static final String ATT_ASM_LAST_SYNC = "ATT_ASM_LAST_SYNC";
    public static final String ATT_ASM_NEXT_SYNC = "ATT_ASM_NEXT_SYNC";
    public static final String ATT_DEP_TOKEN_LIST = "ATT_DEP_TOKEN_LIST";

    public static final String AJAX_ACTION_MANUAL_ASM_LINK = "AJAX_ACTION_MANUAL_ASM_LINK";
    public static final String AJAX_ACTION_ASM_SYNC_STATUS = "AJAX_ACTION_ASM_SYNC_STATUS";

    /**
     * Typed view of targetObject; only castObject assigns it, so readObjectChangesFromRequest
     * relies on the base class calling castObject first.
     */
    private EduFeatureSettings eduFeatureSettings;

    public EduFeatureSettingsHTMLResponse()
    {
        respondToURI = "eduFeatureSettings.html";
        redirectParentURI = "view/settings/mobileDevice";
        includePageCRUDForObject = "eduFeatureSettings.jsp";
        targetObject = new EduFeatureSettings();
        parentTabURI = "view/settings/all";
        selectedSideNavigationURI = "view/settings/mobileDevice";
    }

    @Override
    protected void castObject()
    {
        eduFeatureSettings = (EduFeatureSettings) targetObject;
    }

    @Override
    protected int prepareListView()
    {
        // There is no list view for this singleton settings object, so list requests always go to
        // the read view.
        redirectRequestToRead();
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    @Override
    protected int prepareObjectView()
    {
        // Sync strings are computed per instance and keyed by instance, so the JSP can look each
        // one up while iterating ATT_ASM_INSTANCE_LIST.
        List<AppleSchoolManagerInstance> asmInstances = AppleSchoolManagerInstanceHelper.getInstance().getASMInstances();
        request.setAttribute(ATT_ASM_INSTANCE_LIST, asmInstances);
        Map<AppleSchoolManagerInstance, String> lastSync = new HashMap<>();
        Map<AppleSchoolManagerInstance, String> nextSync = new HashMap<>();
        for (AppleSchoolManagerInstance asmInstance : asmInstances)
        {
            lastSync.put(asmInstance, AppleSchoolManagerInstanceHelper.getInstance().getLastSyncStringAsmInstance(asmInstance, user));
            nextSync.put(asmInstance, AppleSchoolManagerInstanceHelper.getInstance().getNextSyncStringAsmInstance(asmInstance, user));
        }
        request.setAttribute(ATT_ASM_LAST_SYNC, lastSync);
        request.setAttribute(ATT_ASM_NEXT_SYNC, nextSync);
        request.setAttribute(ATT_DEP_TOKEN_LIST, DeviceEnrollmentProgramInstanceHelper.getInstances());

        // The button label is resolved here from the localization field title rather than in the
        // page.
        request.setAttribute(FIELD_ASM_FORCE_SYNC_BUTTON, LocalizationUtils.getField(targetObject, FIELD_ASM_FORCE_SYNC_BUTTON, request).getTitle());

        return 2;
    }

    @Override
    protected boolean readObjectChangesFromRequest()
    {
        // Each flag is rebuilt from parameter presence, so an unchecked box (parameter absent)
        // turns the feature off.
        eduFeatureSettings.setEnableEducationProfile(request.getParameter(FIELD_ENABLE_EDUCATION_PROFILE) != null);
        eduFeatureSettings.setEnableAppleSchoolManager(request.getParameter(FIELD_ENABLE_APPLE_SCHOOL_MANAGER) != null);

        eduFeatureSettings.setEnablePhotosServer(request.getParameter(FIELD_ENABLE_PHOTO_SERVER) != null);
        // The URL is only updated and checked when its parameter is sent; an enabled server with a
        // blank URL, for example "   ", fails with an error on the education tab.
        if (request.getParameter(FIELD_PHOTO_SERVER_URL) != null)
        {
            eduFeatureSettings.setPhotosServerURL(request.getParameter(FIELD_PHOTO_SERVER_URL));
            if (eduFeatureSettings.isEnablePhotosServer() && StringUtils.isBlank(eduFeatureSettings.getPhotosServerURL()))
            {
                addErrorToRequest(FIELD_PHOTO_SERVER_URL, "", TAB_EDUCATION_FEATURE_SETTINGS, null, null, null);
                return false;
            }
        }

        // When the photo server is disabled the stored trust certificate is left untouched; it is
        // only cleared when the server is enabled but the upload box is unchecked.
        if (eduFeatureSettings.isEnablePhotosServer())
        {
            boolean uploadTrust = request.getParameter(FIELD_ENABLE_UPLOAD_STUDENT_PHOTO_SERVER_TRUST) != null;

            if (uploadTrust)
            {
                // Ticking upload does not itself supply a certificate; the object must already
                // hold one, otherwise the save fails.
                if (eduFeatureSettings.getStudentPhotoServerTrust() == null)
                {
                    addErrorToRequest(FIELD_ENABLE_UPLOAD_STUDENT_PHOTO_SERVER_TRUST, "A certificate has not been uploaded", TAB_EDUCATION_FEATURE_SETTINGS, null, null, null);
                    return false;
                }
                else if (eduFeatureSettings.getStudentPhotoServerTrust().getKeystoreType() == Certificate.KeystoreType.PKCS12)
                {
                    // Only PKCS12 trust stores need a password; other keystore types pass straight
                    // through to return true.
                    VerifyPassword vp = new VerifyPassword(FIELD_STUDENT_PHOTO_SERVER_TRUST_KEYSTORE_PASSWORD);
                    if (vp.isInvalid())
                    {
                        addErrorToRequest(FIELD_STUDENT_PHOTO_SERVER_TRUST_KEYSTORE_PASSWORD, "", TAB_EDUCATION_FEATURE_SETTINGS, null, null, null);
                        return false;
                    }

                    // A placeholder password leaves the stored password as is; a new password is
                    // set first and then used to reparse the certificate, and a failed parse is
                    // reported against the password field.
                    if (!vp.isPlaceholder())
                    {
                        eduFeatureSettings.getStudentPhotoServerTrust().setPassword(vp.getPassword());
                        CertificateParser parser = new CertificateParser();
                        boolean parsed = parser.parseCertificateData(eduFeatureSettings.getStudentPhotoServerTrust());
                        if (!parsed)
                        {
                            addErrorToRequest(FIELD_STUDENT_PHOTO_SERVER_TRUST_KEYSTORE_PASSWORD, "", TAB_EDUCATION_FEATURE_SETTINGS, null, null, null);
                            return false;
                        }
                    }
                }
            }
            else
            {
                eduFeatureSettings.setStudentPhotoServerTrust(null);
            }
        }

        return true;
    }

    @Override
    protected int respondToCustomAction()
    {
        // The constant is on the left, so a null userAction does not fail this first comparison.
        if (CUSTOM_ACTION_DOWNLOAD_CA.equals(userAction))
        {
            try
            {
                // The CA is written directly into the response body; on either exception only a
                // debug message is logged and 2 is returned, as other non-redirect paths here do.
                PKIHTMLResponse.writeCaToResponse(response);
                return HttpServletResponse.SC_TEMPORARY_REDIRECT;
            }
            catch (CertificateAuthorityCreationException ce)
            {
                jamfLog.debug("CertificateAuthorityCreationException getting CA Cert: ", ce);
                return 2;
            }
            catch (IOException e)
            {
                jamfLog.debug("IOException getting CA Cert: ", e);
                return 2;
            }
        }
        else if (CUSTOM_ACTION_TEST.equals(userAction))
        {
            try
            {
                // After the redirect is sent this branch falls through to the final return 2.
                response.sendRedirect((new EduFeatureSettingsTestHTMLResponse()).getRespondToURI() + "?id=0&o=r");
            }
            catch (IOException e)
            {
                jamfLog.error(e);
                return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            }
        }
        else if ((userAction.equals(ACTION_ADD_ASM_LINK) || userAction.equals(ACTION_ADD_DEP_LINK)) && getValidator().isValid())
        {
            if (save())
            {
                try
                {
                    // The object is saved before it is stored, so the create page receives a
                    // persisted object; the map is created when absent and set back so a new map
                    // reaches the session.
                    Map<String, CRUDObject> sessionEditObjects = (HashMap<String, CRUDObject>) session.getAttribute("SESSION_ALTERNATE_EDIT_VALUE");
                    if (sessionEditObjects == null)
                    {
                        sessionEditObjects = new HashMap<>();
                    }
                    sessionEditObjects.put(targetObject.getUID(), targetObject);
                    session.setAttribute("SESSION_ALTERNATE_EDIT_VALUE", sessionEditObjects);
                    // Records which tab to reopen when the user returns from the linked create
                    // page.
                    session.setAttribute("ALTERNATE_EDIT_TAB_RETURN", TAB_APPLE_SCHOOL_MANAGER_SETTINGS);
                    response.sendRedirect(getRedirectStrForUserAction());
                    return HttpServletResponse.SC_TEMPORARY_REDIRECT;
                }
                catch (IOException e)
                {
                    jamfLog.error("Failed to redirect to ASM Link", e);
                    return 2;
                }
            }
        }
        else
        {
            return super.respondToCustomAction();
        }

        return 2;
    }

    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root)
    {
        if (ajaxAction.equals(AJAX_ACTION_ASM_SYNC_STATUS))
        {
            getAsmSyncXml(xmldoc, root);
            return 0;
        }
        else if (ajaxAction.equals(AJAX_ACTION_MANUAL_ASM_LINK))
        {
            // A missing or non-numeric asmId makes Integer.parseInt throw NumberFormatException
            // before any sync starts.
            int id = Integer.parseInt(request.getParameter("asmId"));
            AppleSchoolManagerInstanceHelper helper = AppleSchoolManagerInstanceHelper.getInstance();
            helper.manuallySyncAsmInstance(helper.getById(id));
            // The status XML is rebuilt after starting the manual sync, so the reply reflects the
            // sync registry immediately afterwards.
            getAsmSyncXml(xmldoc, root);
            return 0;
        }
        return HttpServletResponse.SC_BAD_REQUEST;
    }

    private void getAsmSyncXml(Document xmldoc, Element root)
    {
        // The active sync map is read once and shared by every instance below, keyed by instance
        // ID.
        Map<Integer, AsmActiveSync> activeSyncs = AsmActiveSyncRepoImpl.getInstance().getAsmActiveSyncs();
        for (AppleSchoolManagerInstance asm : AppleSchoolManagerInstanceHelper.getInstance().getASMInstances())
        {
            // One asm element per instance holds id, sync_active as 1 or 0, last_sync and
            // next_sync; for example an ID 5 not in the map gives sync_active 0 and its scheduled
            // next sync string.
            Element asmElement = xmldoc.createElementNS(null, "asm");
            XMLUtils.addElementToDocument(xmldoc, asmElement, "id", asm.getID());
            boolean isSyncActive = activeSyncs.containsKey(asm.getID());
            XMLUtils.addElementToDocument(xmldoc, asmElement, "sync_active", isSyncActive ? 1 : 0);
            XMLUtils.addElementToDocument(xmldoc, asmElement, "last_sync", AppleSchoolManagerInstanceHelper.getInstance().getLastSyncStringAsmInstance(asm, user));
            String syncStr = getSyncString(activeSyncs, asm, isSyncActive);
            XMLUtils.addElementToDocument(xmldoc, asmElement, "next_sync", syncStr);
            root.appendChild(asmElement);
        }
    }

    /**
     * Chooses the next_sync text: an Active scheduled sync gives the scheduled title, an Active
     * sync of any other type the manual title, an entry with another status the pending title, and
     * no entry the helper's next sync string.
     */
    private String getSyncString(Map<Integer, AsmActiveSync> activeSyncs, AppleSchoolManagerInstance asm, boolean isSyncActive)
    {
        String syncStr;
        if (isSyncActive)
        {
            // isSyncActive is containsKey on the same map, so get cannot return null here.
            if (activeSyncs.get(asm.getID()).getSyncStatus() == AsmActiveSync.AsmSyncStatus.Active)
            {
                AsmSyncType asmSyncType = activeSyncs.get(asm.getID()).getSyncType();
                if (asmSyncType == AsmSyncType.Scheduled)
                {
                    syncStr = LocalizationUtils.getField(targetObject, EduFeatureSettingsHTMLResponse.FIELD_ASM_ACTIVE_SYNC_SCHEDULED, request).getTitle();
                }
                else
                {
                    syncStr = LocalizationUtils.getField(targetObject, EduFeatureSettingsHTMLResponse.FIELD_ASM_ACTIVE_SYNC_MANUAL, request).getTitle();
                }
            }
            else
            {
                syncStr = LocalizationUtils.getField(targetObject, EduFeatureSettingsHTMLResponse.FIELD_ASM_PENDING_SYNC, request).getTitle();
            }
        }
        else
        {
            syncStr = AppleSchoolManagerInstanceHelper.getInstance().getNextSyncStringAsmInstance(asm, user);
        }
        return syncStr;
    }

    private String getRedirectStrForUserAction()
    {
        // Both links carry parameter ae set to this object's UID, matching the key stored in the
        // session map; the character 'c' is passed through to getHyperlink unchanged.
        if (userAction.equals(ACTION_ADD_ASM_LINK))
        {
            return (new AppleSchoolManagerInstance()).getHyperlink('c', new BasicNameValuePair("ae", targetObject.getUID()));
        }
        else if (userAction.equals(ACTION_ADD_DEP_LINK))
        {
            return (new DeviceEnrollmentProgramInstance()).getHyperlink('c', new BasicNameValuePair("ae", targetObject.getUID()));
        }
        // respondToCustomAction calls this only for the two link actions, so the empty string is
        // not reached from there.
        return "";
    }

    @Override
    protected BaseValidator<CRUDObject> getValidator()
    {
        // The validator is built once and cached, so it keeps the userAction current at its first
        // call.
        if (validator == null)
        {
            validator = new EduFeatureSettingsValidator(request, targetObject, userAction);
        }
        return validator;
    }
}
