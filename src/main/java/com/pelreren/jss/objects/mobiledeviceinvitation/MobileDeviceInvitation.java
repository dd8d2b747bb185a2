/*
 * Holds one mobile device invitation as a CRUD object: its enrollment code, how and to whom it was
 * sent, its expiry and enrollment rules, and the last action recorded for it. Each create, read,
 * update and delete call hands this object to a new MobileDeviceInvitationHelper, which maps the
 * fields to mobile_device_invitations columns. init sets the privilege names and site awareness
 * for the CRUDObject base. getCopy produces a fresh, unsaved invitation for each recipient.
 */
package com.pelreren.jss.objects.mobiledeviceinvitation;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * An invitation to enroll a mobile device (a row of mobile_device_invitations): the enrollment
 * URL with its code, sent to one recipient or shown once, and the rules for its use.
 */
public class MobileDeviceInvitation extends CRUDObject
{
    /**
     * -1 marks an invitation not yet stored; the helper's create fills in the generated ID and
     * reports failure if it stays -1.
     */
    private int id = -1;
    private String name = "";
    private String invitation = "";
    private MobileDeviceInvitationType invitationType = MobileDeviceInvitationType.EMAIL;
    private MobileDeviceInvitationMethod method = MobileDeviceInvitationMethod.Email;
    /**
     * Filled only through getRecipients, which returns this list itself. getCopy gives each copy
     * an empty list, and the helper never stores it.
     */
    private List<String> recipients = new ArrayList<String>();
    private String sentFrom = "";
    private String sentTo = "";
    private String replyTo = "";
    private String subject = "";
    private String message = "";
    private long sentDateEpoch;
    private long expirationDateEpoch;
    private boolean loginRequired;
    private boolean multipleUseAllowed;
    private int enrollIntoSiteID = -1;
    private boolean keepExistingSiteMembership;
    private MobileDeviceInvitationLastAction lastAction = MobileDeviceInvitationLastAction.None;
    /**
     * Set by the helper's updateInvitationLastAction to the current time in milliseconds.
     */
    private long lastActionDateEpoch;

    public MobileDeviceInvitation()
    {
        // The constructor runs init itself, so every instance, including the helper's and
        // getCopy's, carries the privilege names.
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Mobile Device Invitations";
        privilegeRead = "Read Mobile Device Invitations";
        privilegeUpdate = "Update Mobile Device Invitations";
        privilegeDelete = "Delete Mobile Device Invitations";
        humanReadableName = "Mobile Device Invitation";
        humanReadableNamePlural = "Mobile Device Invitations";
        siteAware = true;
    }

    /** A copy to send to one recipient: every field but the ID and the recipients list. */
    public MobileDeviceInvitation getCopy()
    {
        // The new instance keeps its own defaults for id (-1), recipients (empty), last action
        // (None) and last action date (0), so creating it inserts a new row with no history.
        // Strings and enums are shared between the two objects, which is harmless since neither
        // can change.
        MobileDeviceInvitation copy = new MobileDeviceInvitation();
        copy.name = name;
        copy.invitation = invitation;
        copy.invitationType = invitationType;
        copy.method = method;
        copy.sentFrom = sentFrom;
        copy.sentTo = sentTo;
        copy.replyTo = replyTo;
        copy.subject = subject;
        copy.message = message;
        copy.sentDateEpoch = sentDateEpoch;
        copy.expirationDateEpoch = expirationDateEpoch;
        copy.loginRequired = loginRequired;
        copy.multipleUseAllowed = multipleUseAllowed;
        copy.enrollIntoSiteID = enrollIntoSiteID;
        copy.keepExistingSiteMembership = keepExistingSiteMembership;
        return copy;
    }

    /** The enrollment URL before the invitation code. */
    public String getBaseUrl()
    {
        // The HTTPS server URL is looked up through the Spring bean on every call, and the enroll
        // path with its query key is appended without adding any separator.
        return SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps() + "enroll/?invitation=";
    }

    /** The enrollment URL of this invitation. */
    public String getUrl()
    {
        // The code follows the query's equals sign, so an invitation of "abc" yields the base URL
        // followed by abc.
        return getBaseUrl() + invitation;
    }

    public Calendar getExpirationDate()
    {
        return DateUtils.getGCFromEpoch(expirationDateEpoch);
    }

    @Override
    public boolean create(Account user)
    {
        // Each CRUD call builds a new helper rather than using the instance the helper class
        // registers.
        return new MobileDeviceInvitationHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Looks up by this object's current ID, so setID must have been called first.
        return new MobileDeviceInvitationHelper().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return new MobileDeviceInvitationHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new MobileDeviceInvitationHelper().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        // The helper also uses this number as the enrollment_object_type it matches in
        // enrollment_associations to find a device's invitation.
        return 28;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // Only the name and the recipient address go into the description.
        ObjectDescriptionWriter writer = new ObjectDescriptionWriter(html);
        writer.addAttribute("Name", name, false);
        writer.addAttribute("Sent To", sentTo, false);
        return writer.toString();
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    public String getInvitation()
    {
        return invitation;
    }

    public void setInvitation(String invitation)
    {
        this.invitation = invitation;
    }

    public MobileDeviceInvitationType getInvitationType()
    {
        return invitationType;
    }

    public void setInvitationType(MobileDeviceInvitationType invitationType)
    {
        this.invitationType = invitationType;
    }

    public MobileDeviceInvitationMethod getMethod()
    {
        return method;
    }

    public void setMethod(MobileDeviceInvitationMethod method)
    {
        this.method = method;
    }

    public List<String> getRecipients()
    {
        // Returns the list itself, not a copy, so callers add recipients through it; there is no
        // setter.
        return recipients;
    }

    public String getSentFrom()
    {
        return sentFrom;
    }

    public void setSentFrom(String sentFrom)
    {
        this.sentFrom = sentFrom;
    }

    public String getSentTo()
    {
        return sentTo;
    }

    public void setSentTo(String sentTo)
    {
        this.sentTo = sentTo;
    }

    public String getReplyTo()
    {
        return replyTo;
    }

    public void setReplyTo(String replyTo)
    {
        // Null becomes the empty string, so a NULL reply_to column reads back as empty; the other
        // string setters keep null.
        this.replyTo = replyTo == null ? "" : replyTo;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public long getSentDateEpoch()
    {
        return sentDateEpoch;
    }

    public void setSentDateEpoch(long sentDateEpoch)
    {
        this.sentDateEpoch = sentDateEpoch;
    }

    public long getExpirationDateEpoch()
    {
        return expirationDateEpoch;
    }

    public void setExpirationDateEpoch(long expirationDateEpoch)
    {
        this.expirationDateEpoch = expirationDateEpoch;
    }

    public boolean isLoginRequired()
    {
        return loginRequired;
    }

    public void setLoginRequired(boolean loginRequired)
    {
        this.loginRequired = loginRequired;
    }

    public boolean isMultipleUseAllowed()
    {
        return multipleUseAllowed;
    }

    public void setMultipleUseAllowed(boolean multipleUseAllowed)
    {
        this.multipleUseAllowed = multipleUseAllowed;
    }

    public int getEnrollIntoSiteID()
    {
        return enrollIntoSiteID;
    }

    public void setEnrollIntoSiteID(int enrollIntoSiteID)
    {
        this.enrollIntoSiteID = enrollIntoSiteID;
    }

    public boolean isKeepExistingSiteMembership()
    {
        return keepExistingSiteMembership;
    }

    public void setKeepExistingSiteMembership(boolean keepExistingSiteMembership)
    {
        this.keepExistingSiteMembership = keepExistingSiteMembership;
    }

    public MobileDeviceInvitationLastAction getLastAction()
    {
        return lastAction;
    }

    public void setLastAction(MobileDeviceInvitationLastAction lastAction)
    {
        this.lastAction = lastAction;
    }

    public long getLastActionDateEpoch()
    {
        return lastActionDateEpoch;
    }

    public void setLastActionDateEpoch(long lastActionDateEpoch)
    {
        this.lastActionDateEpoch = lastActionDateEpoch;
    }
}
