/*
 * Runs a multi-step web wizard that creates mobile device enrollment invitations and either
 * delivers them by email or SMS or shows one enrollment URL. processRequest reads which step was
 * just submitted and the user action. It copies the posted fields into the shared target
 * invitation, validates them, and picks the next step. generateSteps rebuilds the step list from
 * the chosen method: choose method, security, recipients, message and complete, or only choose
 * method, security and complete for the view-URL method. Delivery copies the target invitation
 * once per recipient, gives each copy a random 128-bit token that replaces the %@ placeholder in
 * the message, stores it, and records whether sending succeeded.
 */
package com.pelreren.jss.objects.mobiledeviceinvitation;

import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.mobiledevicemanagementframework.ConfiguratorEnrollmentHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.smtpserver.SMTPServerHelper;
import com.pelreren.jss.objects.system.smtpserver.SendMail;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.SecurityUtils;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.Tuple;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class MobileDeviceInvitationAssistant extends Assistant<MobileDeviceInvitation>
{
    private static Logger jamfLog = Logger.getLogger(MobileDeviceInvitationAssistant.class);
    /**
     * The %@ placeholder in these templates is not a format specifier; sendInvitations and
     * createInvitationForViewUrl replace it with the base URL followed by the invitation token.
     */
    private static final String emailMessage = "Tap the link to enroll your mobile device.\n\n\t%@\n";
    private static final String smsMessage = "Enroll your mobile device: %@";
    private static final String configEmailMessage1 = "Use the following URL with Apple Configurator to enroll devices with the JSS\n\t%@\n\n";
    /**
     * Only this template goes through String.format, with the site name and the display
     * expiration; configEmailMessage1 is appended unformatted, so its %@ survives for the later
     * token substitution.
     */
    private static final String configEmailMessage2 = "Site: %s\n\nExpiration: %s\n";
    private static final String configSmsMessage = "Enroll via Configurator: %@";

    /**
     * Prefixes for numbered invitation names: configurator invitations and view-URL invitations
     * get names like "Email Invitation 3" instead of the recipient address.
     */
    private static final String CONFIGURATOR_INVITATION_NAME_VIEW_URL = "URL viewed in JSS";
    private static final String CONFIGURATOR_INVITATION_NAME_SMS = "SMS Invitation";
    private static final String CONFIGURATOR_INVITATION_NAME_EMAIL = "Email Invitation";

    /**
     * Request parameter and error keys; processRequest reads several of these through identical
     * string literals, so a renamed constant must be renamed there too.
     */
    public static final String FIELD_INVITATION_TYPE = "FIELD_INVITATION_TYPE";
    public static final String FIELD_INVITATION_METHOD = "FIELD_INVITATION_METHOD";
    public static final String FIELD_NETWORK = "FIELD_NETWORK";
    public static final String FIELD_NETWORK_MANUAL = "FIELD_NETWORK_MANUAL";
    public static final String FIELD_RECIPIENTS_EMAIL = "FIELD_RECIPIENTS_EMAIL";
    public static final String FIELD_RECIPIENTS_SMS = "FIELD_RECIPIENTS_SMS";
    public static final String FIELD_SENDER = "FIELD_SENDER";
    public static final String FIELD_REPLY_TO = "FIELD_REPLY_TO";
    public static final String FIELD_SUBJECT = "FIELD_SUBJECT";
    public static final String FIELD_MESSAGE = "FIELD_MESSAGE";
    public static final String FIELD_EXPIRES = "FIELD_EXPIRES";
    public static final String FIELD_REQUIRE_LOGIN = "FIELD_REQUIRE_LOGIN";
    public static final String FIELD_ALLOW_MULTIPLE_USES = "FIELD_ALLOW_MULTIPLE_USES";
    public static final String FIELD_ENROLL_INTO_SITE = "FIELD_ENROLL_INTO_SITE";
    public static final String FIELD_ENROLL_INTO_SITE_CONFIGURATOR = "FIELD_ENROLL_INTO_SITE_CONFIGURATOR";
    public static final String FIELD_KEEP_EXISTING_SITE_MEMBERSHIP = "FIELD_KEEP_EXISTING_SITE_MEMBERSHIP";

    /**
     * Each step pairs a JSP page with a stage identifier; the order shown to the user comes from
     * stagesAndPages, not from the declaration order here.
     */
    private enum Step implements AssistantStep
    {
        CHOOSE_METHOD("mobileDeviceInvitationAssistantMethod.jsp", "STAGE_CHOOSE_METHOD"),
        RECIPIENTS("mobileDeviceInvitationAssistantRecipients.jsp", "STAGE_RECIPIENTS"),
        MESSAGE("mobileDeviceInvitationAssistantMessage.jsp", "STAGE_MESSAGE"),
        SECURITY("mobileDeviceInvitationAssistantSecurity.jsp", "STAGE_SECURITY"),
        COMPLETE("mobileDeviceInvitationAssistantComplete.jsp", "STAGE_COMPLETE");

        private final String jsp;

        private final String stageIdentifier;

        Step(String jsp, String stageIdentifier)
        {
            this.jsp = jsp;
            this.stageIdentifier = stageIdentifier;
        }

        @Override
        public String getJsp()
        {
            return jsp;
        }

        @Override
        public String getStageIdentifier()
        {
            return stageIdentifier;
        }
    }

    /**
     * Starts with an email-type invitation and the full five-step list; generateSteps replaces the
     * list once a method has been chosen.
     */
    public MobileDeviceInvitationAssistant()
    {
        respondToURI = "mobileDeviceInvitationAssistant.html";

        MobileDeviceInvitation invite = new MobileDeviceInvitation();
        invite.setInvitationType(MobileDeviceInvitationType.EMAIL);
        setTargetObject(invite);

        parentTabURI = "mobileDevices.html";
        selectedSideNavigationURI = "mobileDeviceInvitations.html";
        redirectParentURI = "mobileDeviceInvitations.html";

        stagesAndPages.add(Step.CHOOSE_METHOD);
        stagesAndPages.add(Step.SECURITY);
        stagesAndPages.add(Step.RECIPIENTS);
        stagesAndPages.add(Step.MESSAGE);
        stagesAndPages.add(Step.COMPLETE);

        this.showNextButton = true;
    }

    /**
     * The list is rebuilt on every call, so choosing view URL and then going back to email or SMS
     * restores the recipients and message steps before super.generateSteps uses the list.
     */
    @Override
    protected void generateSteps()
    {
        // View URL takes us to a different path
        if (getTargetObject().getMethod() == MobileDeviceInvitationMethod.ViewUrl)
        {
            setupForViewUrl();           
        }
        else
        {
            stagesAndPages.clear();
            stagesAndPages.add(Step.CHOOSE_METHOD);
            stagesAndPages.add(Step.SECURITY);
            stagesAndPages.add(Step.RECIPIENTS);
            stagesAndPages.add(Step.MESSAGE);
            stagesAndPages.add(Step.COMPLETE);
        }
        super.generateSteps();
    }

    @Override
    protected void processRequest()
    {
        // The branches below dispatch on the step whose form was just submitted; when no last step
        // is recorded nothing is changed here.
        lastStepDebug(jamfLog);

        MobileDeviceInvitation invitation = getTargetObject();

        if (userAction != null && userAction.equals("Back"))
        {
            // Going back from recipients re-prepares security with firstRun false, so the
            // expiration the user already chose is kept rather than reset to a month out.
            if (lastStepEquals(Step.RECIPIENTS))
            {
                prepareStepSecurity(false);
            }
            else if (lastStepEquals(Step.MESSAGE))
            {
                setNextStep(Step.RECIPIENTS);
                showBackButton = true;
            }
            else if (lastStepEquals(Step.SECURITY))
            {
                setNextStep(Step.CHOOSE_METHOD);
                showBackButton = true;
            }
        }
        // ignore next in cases of validation failure
        else if (!lastStepIsNull())
        {
            // Type and method arrive as integer codes; Integer.parseInt throws
            // NumberFormatException if either parameter is missing or not numeric.
            // prepareStepSecurity(true) then seeds the default expiration.
            if (lastStepEquals(Step.CHOOSE_METHOD))
            {
                // Set the invitation type
                invitation.setInvitationType(MobileDeviceInvitationType.typeForValue(Integer.parseInt(request
                        .getParameter("FIELD_INVITATION_TYPE"))));
                // set method
                invitation.setMethod(MobileDeviceInvitationMethod.fromValue(Integer.parseInt(request
                        .getParameter("FIELD_INVITATION_METHOD"))));

                // security step
                prepareStepSecurity(true);
            }
            else if (lastStepEquals(Step.RECIPIENTS))
            {
                // The field read depends on the method; any method other than email reads the SMS
                // field.
                String addresses;

                if (invitation.getMethod() == MobileDeviceInvitationMethod.Email)
                {
                    addresses = request.getParameter("FIELD_RECIPIENTS_EMAIL");
                }
                else
                {
                    addresses = request.getParameter("FIELD_RECIPIENTS_SMS");
                }

                if (invitation.getMethod() == MobileDeviceInvitationMethod.SMS)
                {
                    // Phone numbers lose their dashes, so 555-123-4567 is validated and stored as
                    // 5551234567.
                    addresses = addresses.replaceAll("-", "");
                }

                // Line breaks and tabs become commas so one-per-line input becomes a comma list; a
                // CRLF pair yields two commas, and the resulting empty token is skipped by the
                // tokenizer below.
                addresses = addresses.replaceAll("\n", ",");
                addresses = addresses.replaceAll("\r", ",");
                addresses = addresses.replaceAll("\t", ",");

                // stay on this step if the email addresses or phone numbers are invalid, or if no addresses were
                // entered
                if ((invitation.getMethod() == MobileDeviceInvitationMethod.Email && !StringUtils.isValidEmailAddresses(
                        addresses, new char[]
                        { ',' }))
                        || (invitation.getMethod() == MobileDeviceInvitationMethod.SMS && !StringUtils
                                .isValidPhoneNumbers(addresses, new char[]
                                { ',' })))
                {
                    // Both fields get the error because only the one matching the method is shown;
                    // the cleaned text is echoed back and the Back button hidden so the user fixes
                    // the list in place.
                    addErrorToRequest("FIELD_RECIPIENTS_SMS", "Invalid Syntax");
                    addErrorToRequest("FIELD_RECIPIENTS_EMAIL", "Invalid Syntax");

                    setNextStep(Step.RECIPIENTS);
                    showBackButton = false;

                    request.setAttribute("FIELD_RECIPIENTS_SMS", addresses);
                    request.setAttribute("FIELD_RECIPIENTS_EMAIL", addresses);
                }
                else if (addresses.trim().equals(""))
                {
                    // this blank error just causes the field to redraw in red
                    addErrorToRequest("FIELD_RECIPIENTS_SMS", "");
                    // Reached only when the method-specific check passed but the text is blank or
                    // whitespace; the user stays on this step.
                    addErrorToRequest("FIELD_RECIPIENTS_EMAIL", "");

                    setNextStep(Step.RECIPIENTS);
                    showBackButton = false;

                    request.setAttribute("FIELD_RECIPIENTS_SMS", addresses);
                    request.setAttribute("FIELD_RECIPIENTS_EMAIL", addresses);
                }
                else
                {
                    // append a carrier SMS if we need it
                    String appendToAddresses = "";
                    if (invitation.getMethod() == MobileDeviceInvitationMethod.SMS)
                    {
                        // The network value is a domain suffix; "other" switches to the manually
                        // typed one, and an @ is prepended when missing, so suffix n turns number
                        // 5551234567 into 5551234567@n, an address SendMail can deliver.
                        appendToAddresses = request.getParameter("FIELD_NETWORK");

                        if (appendToAddresses.equals("other"))
                        {
                            appendToAddresses = request.getParameter("FIELD_NETWORK_MANUAL");
                        }

                        if (!appendToAddresses.startsWith("@"))
                        {
                            appendToAddresses = "@" + appendToAddresses;
                        }
                    }

                    // Cleared first so resubmitting this step after going Back does not add the
                    // same recipients twice.
                    invitation.getRecipients().clear();
                    StringTokenizer st = new StringTokenizer(addresses, ",");
                    while (st.hasMoreTokens())
                    {
                        String address = st.nextToken();
                        if (!address.isEmpty())
                        {
                            invitation.getRecipients().add(address + appendToAddresses);
                            jamfLog.debug("Added address: " + address + appendToAddresses);
                        }
                    }

                    // Defaults that the message step shows for editing; the subject is set only
                    // for email.
                    invitation.setSentFrom("JSS");
                    if (invitation.getMethod() == MobileDeviceInvitationMethod.Email)
                    {
                        invitation.setSubject("Mobile Device Enrollment Invitation");
                    }

                    int maxMessageLength = 160;

                    if (invitation.getMethod() == MobileDeviceInvitationMethod.SMS)
                    {
                        // Characters left for the editable SMS text: with a 40-character base URL
                        // the budget is 160 - (40 + 38) = 82.
                        request.setAttribute("maxMessageLength", (maxMessageLength - (getBaseURL().length() + 38)));
                    }

                    // Chooses the template by method and type; the configurator email template
                    // already contains the site and expiration chosen in the security step.
                    setMessage(invitation);

                    setNextStep(Step.MESSAGE);
                    showBackButton = true;
                    request.setAttribute("disableSaveButtonsOnSubmit", true);
                }
            }
            else if (lastStepEquals(Step.MESSAGE))
            {
                // Values from the message form override the defaults; reply-to and subject are
                // read only for email, so an SMS keeps whatever the invitation already holds.
                invitation.setSentFrom(request.getParameter("FIELD_SENDER"));
                invitation.setMessage(request.getParameter("FIELD_MESSAGE"));
                if (invitation.getMethod() == MobileDeviceInvitationMethod.Email)
                {
                    invitation.setReplyTo(request.getParameter("FIELD_REPLY_TO"));
                    invitation.setSubject(request.getParameter("FIELD_SUBJECT"));
                }
                Tuple<Integer, Integer> results = sendInvitations(invitation);
                // x is the count of sends that succeeded and y the count that failed, shown on the
                // complete page.
                request.setAttribute("success", results.x);
                request.setAttribute("fail", results.y);
                complete();
            }
            else if (lastStepEquals(Step.SECURITY))
            {
                // Configurator invitations are forced to no login and multiple use; for other
                // types a checkbox counts as checked whenever its parameter is present.
                if (invitation.getInvitationType() == MobileDeviceInvitationType.CONFIGURATOR)
                {
                    // always set to true/false
                    invitation.setLoginRequired(false);
                    invitation.setMultipleUseAllowed(true);
                }
                else
                {
                    // if checked
                    invitation.setLoginRequired(request.getParameter("FIELD_REQUIRE_LOGIN") != null ? true : false);
                    invitation.setMultipleUseAllowed(request.getParameter("FIELD_ALLOW_MULTIPLE_USES") != null ? true
                            : false);
                }
                invitation.setExpirationDateEpoch(DateUtils.getGCFromRequest(request, "FIELD_EXPIRES")
                        .getTimeInMillis());

                try
                {
                    // A user scoped to a site always enrolls into that site; an unscoped user
                    // picks from the field matching the invitation type.
                    if (user.getCurrentSiteID() != -1)
                    {
                        invitation.setEnrollIntoSiteID(user.getCurrentSiteID());
                    }
                    else
                    {
                        String siteId = (invitation.getInvitationType() == MobileDeviceInvitationType.CONFIGURATOR) ? request
                                .getParameter("FIELD_ENROLL_INTO_SITE_CONFIGURATOR")
                                : request.getParameter("FIELD_ENROLL_INTO_SITE");
                        // must be parsed first to be set into the object correctly
                        invitation.setEnrollIntoSiteID(Integer.parseInt(siteId));
                    }
                }
                catch (NumberFormatException e)
                {
                    // A missing or non-numeric site field makes parseInt throw, and the invitation
                    // falls back to the user's current site id.
                    invitation.setEnrollIntoSiteID(user.getCurrentSiteID());
                }
                invitation.setKeepExistingSiteMembership(request
                        .getParameter("FIELD_KEEP_EXISTING_SITE_MEMBERSHIP") != null);

                // All fields are stored before this check so the redisplayed form keeps them;
                // passing false keeps the rejected date instead of reseeding it.
                if (invitation.getExpirationDateEpoch() < System.currentTimeMillis())
                {
                    addErrorToRequest("FIELD_EXPIRES", "Expiration date occurs in the past");
                    prepareStepSecurity(false);
                }
                else
                {
                    if (invitation.getMethod() == MobileDeviceInvitationMethod.ViewUrl)
                    {
                        // The view-URL method skips recipients and message: one invitation is
                        // stored immediately and its URL shown on the complete page.
                        MobileDeviceInvitation invite = createInvitationForViewUrl(invitation);
                        request.setAttribute("configuratorUrl", invite.getUrl());
                        complete();
                    }
                    else
                    {
                        this.setNextStep(Step.RECIPIENTS);
                        this.showBackButton = true;
                    }
                }
            }
        }
    }

    private void setupForViewUrl()
    {
        // View URL only uses the method, security and completion steps
        stagesAndPages.clear();
        stagesAndPages.add(Step.CHOOSE_METHOD);
        stagesAndPages.add(Step.SECURITY);
        stagesAndPages.add(Step.COMPLETE);
    }

    /**
     * Moves to the final page, where Done is the only button left visible.
     */
    private void complete()
    {
        setNextStep(Step.COMPLETE);
        showDoneButton = true;
        showNextButton = false;
        showCancelButton = false;
        showBackButton = false;
    }

    /**
     * Updates the message and makes database entries for view url invitation. NOTE: It is valid for multiple invitations
     * of type view url to have the same fields (except id, name of course!)
     *
     * @param invitation The invitation from the UI.
     * @return The created invitation
     */
    private MobileDeviceInvitation createInvitationForViewUrl(MobileDeviceInvitation invitation)
    {
        // The token is new BigInteger(128, ...), uniform between 0 and 2^128 - 1, stored as a
        // decimal string of up to 39 digits and appended to the base URL in the message.
        SecureRandom secureRandom = SecurityUtils.getSecureRandom();

        MobileDeviceInvitation invite = invitation.getCopy();

        // Numbered against every stored invitation, so with "URL viewed in JSS 2" already present
        // this copy becomes "URL viewed in JSS 3".
        invite.setName(getNextNameWithPrefix(CONFIGURATOR_INVITATION_NAME_VIEW_URL,
                MobileDeviceInvitationHelper.getAllInvitations()));
        invite.setSentTo("");
        invite.setSentDateEpoch(new GregorianCalendar().getTimeInMillis());
        invite.setInvitation(new BigInteger(128, secureRandom).toString());
        invite.setMessage(invitation.getMessage().replace("%@", getBaseURL() + invite.getInvitation()));

        // Stored before the site assignment, which is applied only when sites are enabled and the
        // target object is site aware.
        invite.create(user);

        if (SiteHelper.isSiteAware() && getTargetObject().isSiteAware())
        {
            SiteHelper.updateSiteForObject(invite, new Site[]
                    { SiteHelper.getSiteByID(invite.getEnrollIntoSiteID()) });
        }

        return invite;
    }

    /**
     * Returns the next name with prefix in list. Ex: If we have an array of "Configurator 1", "Configurator 3",
     * "Configurator N" the next name with prefix Configurator will be Configurator 4.
     *
     * @param prefix The prefix to associate with the names
     * @param existing The list of existing names
     * @return The next name in the list
     */
    private String getNextNameWithPrefix(String prefix, List<MobileDeviceInvitation> existing)
    {
        // An empty list, or none matching, gives prefix plus " 1".
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);

        // find the first next available int
        int highest = 0;
        for (MobileDeviceInvitation mi : existing)
        {
            // The prefix is used as a regular expression unescaped, and matches needs the whole
            // name, so "Email Invitation 7" counts but "Email Invitation 7b" does not.
            String regex = prefix + " \\d+";

            if (mi.getName().matches(regex))
            {
                try
                {
                    // The substring starts after the prefix and its space; a run of digits too
                    // large for int, such as 99999999999, throws and that name is skipped.
                    int num = Integer.parseInt(mi.getName().substring(prefix.length() + 1)); // skip the space
                    if (num > highest)
                    {
                        highest = num;
                    }
                }
                catch (NumberFormatException e)
                {
                    // safe to ignore problematic numbers
                }
            }
        }

        sb.append(" ");
        sb.append(highest + 1);
        return sb.toString();
    }

    /**
     * Returns a pair of success and failure counts; one invitation is stored per recipient whether
     * or not its message is delivered.
     */
    private Tuple<Integer, Integer> sendInvitations(MobileDeviceInvitation invitation)
    {
        SecureRandom secureRandom = SecurityUtils.getSecureRandom();
        int successes = 0;
        int failures = 0;
        // A mutable copy of the stored invitations; each new invite is added to it so the next
        // configurator name counts it, e.g. with "Email Invitation 2" stored, three recipients get
        // 3, 4 and 5.
        List<MobileDeviceInvitation> existingInvitations = new ArrayList<MobileDeviceInvitation>(
                MobileDeviceInvitationHelper.getAllInvitations());

        for (String address : invitation.getRecipients())
        {
            MobileDeviceInvitation invite = invitation.getCopy();

            if (invitation.getInvitationType() == MobileDeviceInvitationType.CONFIGURATOR)
            {
                String namePrefix = (invitation.getMethod() == MobileDeviceInvitationMethod.Email) ? CONFIGURATOR_INVITATION_NAME_EMAIL
                        : CONFIGURATOR_INVITATION_NAME_SMS;
                invite.setName(getNextNameWithPrefix(namePrefix, existingInvitations));
            }
            else
            {
                // Non-configurator invitations are named after the recipient address, suffix
                // included for SMS.
                invite.setName(address);
            }
            invite.setSentTo(address);
            invite.setSentDateEpoch(new GregorianCalendar().getTimeInMillis());
            invite.setInvitation(new BigInteger(128, secureRandom).toString());
            invite.setMessage(invitation.getMessage().replace("%@", getBaseURL() + invite.getInvitation()));
            SendMail sender = new SendMail();
            sender.setSubject(invite.getSubject());
            sender.setSendFromName(invite.getSentFrom());
            // The reply-to becomes the sender address only when set; otherwise SendMail keeps its
            // own sender address.
            if (!invite.getReplyTo().isEmpty())
            {
                sender.setSendFromEmail(invite.getReplyTo());
            }
            sender.setHtmlEmail(false);
            sender.addRecipient(address);
            sender.setBody(invite.getMessage());

            // The invite is stored before sending so its id exists for recording the last action
            // afterwards.
            invite.create(user);
            existingInvitations.add(invite);

            if (SiteHelper.isSiteAware() && getTargetObject().isSiteAware())
            {
                SiteHelper.updateSiteForObject(invite, new Site[]
                { SiteHelper.getSiteByID(invite.getEnrollIntoSiteID()) });
            }

            // SMS recipients also go through SendMail, so their results are recorded as EmailSent
            // or EmailFailed too.
            if (sender.send())
            {
                successes++;
                MobileDeviceInvitationHelper.updateInvitationLastAction(invite.getID(),
                        MobileDeviceInvitationLastAction.EmailSent);
            }
            else
            {
                failures++;
                MobileDeviceInvitationHelper.updateInvitationLastAction(invite.getID(),
                        MobileDeviceInvitationLastAction.EmailFailed);
            }
        }
        return new Tuple<Integer, Integer>(successes, failures);
    }

    /**
     * Picks one of four templates from method and type; any method other than email takes the SMS
     * templates.
     */
    private void setMessage(MobileDeviceInvitation invitation)
    {
        if (invitation.getMethod() == MobileDeviceInvitationMethod.Email)
        {
            if (invitation.getInvitationType() == MobileDeviceInvitationType.CONFIGURATOR)
            {
                invitation.setMessage(getConfiguratorEmailMessage());
            }
            else
            {
                invitation.setMessage(emailMessage);
            }
        }
        else
        {
            if (invitation.getInvitationType() == MobileDeviceInvitationType.CONFIGURATOR)
            {
                invitation.setMessage(configSmsMessage);
            }
            else
            {
                invitation.setMessage(smsMessage);
            }
        }
    }

    private String getConfiguratorEmailMessage()
    {
        StringBuilder sb = new StringBuilder();
        // A site id that finds no site falls back to Site.NO_SITE so the message still has a name;
        // the expiration is formatted for the current request.
        Site site = SiteHelper.getSiteByID(getTargetObject().getEnrollIntoSiteID());
        if (site == null)
        {
            site = Site.NO_SITE;
        }
        String siteName = site.getName();
        String expiration = DateUtils
                .getDisplayDateTimeWithTimezone(getTargetObject().getExpirationDate(), request, false);

        sb.append(configEmailMessage1);
        sb.append(String.format(configEmailMessage2, siteName, expiration));

        return sb.toString();
    }

    /**
     * Cache for the base URL; an empty value means not yet fetched, so an empty result from the
     * target is fetched again on the next call.
     */
    private String baseURL = "";

    private String getBaseURL()
    {
        if (StringUtils.isEmpty(baseURL))
        {
            baseURL = getTargetObject().getBaseUrl();
        }

        return baseURL;
    }

    private void prepareStepSecurity(boolean firstRun)
    {
        if (firstRun)
        {
            // set initial date to one month from now
            GregorianCalendar monthOut = new GregorianCalendar();
            // Calendar month arithmetic clamps the day, so day 31 plus one month lands on the last
            // day of a shorter month.
            monthOut.add(Calendar.MONTH, 1);
            getTargetObject().setExpirationDateEpoch(monthOut.getTimeInMillis());
        }

        // Only users not scoped to a site (id -1) get the site chooser.
        if (user.getCurrentSiteID() == -1)
        {
            request.setAttribute("shouldShowSites", true);
            request.setAttribute("availableSites", getAvailableSites());
        }

        this.setNextStep(Step.SECURITY);
        this.showNextButton = true;
        this.showBackButton = true;
        request.setAttribute("disableSaveButtonsOnSubmit", true);
    }

    @Override
    protected boolean assistantCanBeRun()
    {
        // Every delivery path sends through SendMail, so the wizard needs a configured SMTP server
        // as well as the create privilege of an invitation.
        return SMTPServerHelper.isSMTPServerConfigured()
                && user.isPrivileged(new MobileDeviceInvitation().getPrivilegeCreate());
    }

    public static InputField.SelectOptions getTypeChoices()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(MobileDeviceInvitationType.EMAIL.getValue(), "User-Initiated Enrollment");

        // The configurator type is offered only while configurator invitation enrollment is
        // allowed; getMethodChoices applies the same check to the view-URL method.
        if (ConfiguratorEnrollmentHelper.getConfiguratorEnrollment().isInvitationEnrollmentAllowed())
        {
            options.addOption(MobileDeviceInvitationType.CONFIGURATOR.getValue(), "Apple Configurator Enrollment");
        }

        return options;
    }

    public static InputField.SelectOptions getMethodChoices()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(MobileDeviceInvitationMethod.Email.getValue(), "Send the URL in an Email");
        options.addOption(MobileDeviceInvitationMethod.SMS.getValue(), "Send the URL in an SMS Message");

        if (ConfiguratorEnrollmentHelper.getConfiguratorEnrollment().isInvitationEnrollmentAllowed())
        {
            options.addOption(MobileDeviceInvitationMethod.ViewUrl.getValue(), "View the URL in the JSS");
        }

        return options;
    }

    public static InputField.SelectOptions getNetworksChoices()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption("txt.att.net", "AT&T");
        options.addOption("vtext.com", "Verizon");
        // Option values are the domain suffixes appended to phone numbers in the recipients step;
        // "other" makes that step read the manual network field instead.
        options.addOption("other", "Other Network...");
        return options;
    }

    public InputField.SelectOptions getAvailableSites()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        // Unscoped users get "None" (-1) plus every site; a scoped user sees only their own site.
        if (user.getCurrentSiteID() == -1)
        {
            options.addOption(-1, "None");

            for (Site s : SiteHelper.getSites())
            {
                options.addOption(s.getID(), s.getName());
            }
        }
        else
        {
            Site s = SiteHelper.getSiteByID(user.getCurrentSiteID());
            options.addOption(s.getID(), s.getName());
        }
        return options;
    }

}
