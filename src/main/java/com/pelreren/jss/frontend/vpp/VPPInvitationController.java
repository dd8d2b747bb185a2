/*
 * Servlet that answers GET and POST the same way. It reads an invitation string from the request
 * and finds the account from the session or from a login attempt. It then includes one JSP:
 * requirements not met, access denied, login, the landing list of the user's invitations, or the
 * single invitation page. For a single invitation, proceedWithInvitation sets request attributes
 * for invitation.jsp (invite URL, failure text, device flag) from the invitation's stored last
 * action. It also saves new last actions through VPPInvitationUsageHelper, so repeated visits move
 * an invitation from viewed login page to logged in to registered.
 */
package com.pelreren.jss.frontend.vpp;

import com.pelreren.jss.core.objects.UserLoginType;
import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationLastAction;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsage;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsageHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class VPPInvitationController extends HttpServlet
{

	private static final long serialVersionUID = 1L;
	
	private static final Logger log = Logger.getLogger(VPPInvitationController.class);
	
	/**
	 * Each view name such as "invitation.jsp" is appended to this base path.
	 */
	protected static final String PATH_TO_VPP_INVITATION_JSPS = "/WEB-INF/frontend/vppinvitation/";
	
	public static final String ATTRIBUTE_NAME_INVITE_URL = "inviteURL";	
	
	public static final String ATTRIBUTE_NAME_INVITE_STRING = "invitation";
	
	public static final String ATTRIBUTE_NAME_FAILURE_REASON = "errorText";
	
	public static final String ATTRIBUTE_NAME_HAS_DEVICE_ASSIGNED = "ATTRIBUTE_NAME_HAS_DEVICE_ASSIGNED";
		
	private void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{	
		VPPInvitationUsage invitationUsage = null;
		Account account = null;
		
		// The parameter name is shared with ATTRIBUTE_NAME_INVITE_STRING, which
		// setupRequestForiTunesLinkButton also sets as a request attribute.
		String invitationID = request.getParameter(ATTRIBUTE_NAME_INVITE_STRING);
		log.debug("invitation: " + invitationID);
		// An empty parameter is not looked up, yet shouldRedirectLanding below only checks for
		// null: with invitation="" the usage stays null, the landing flag is false, and access
		// denied is drawn.
		boolean requestHasAnInvitationID = invitationID != null && !invitationID.isEmpty();
		if(requestHasAnInvitationID)
		{
			invitationUsage = VPPInvitationUsageHelper.getInvitationByInvitationString(invitationID);
		}
		
		// This flag is checked first in the dispatch chain, so it outranks every other view even
		// after the login work below has run.
		boolean shouldDrawRequirementsNotMet = !VPPAdminAccountHelper.isAdminAccountConfigured();			
		
		boolean shouldDrawLogin = false;
		boolean shouldRedirectLanding = invitationID == null;
		// Also true when the string matches no stored invitation.
		boolean shouldDrawAccessDenied = invitationUsage == null && !shouldRedirectLanding;
		
		HttpSession session = request.getSession();
		if(shouldRedirectLanding)
		{
			// without an invitation, use the account of a regular self-service login,
			// so both the VPP Invitation flow and the normal self-service flow are tracked
			account = (Account)session.getAttribute(UserLoginType.OSXSelfService.toString());
			if(account == null)
			{
				account = (Account)session.getAttribute(UserLoginType.IOSSelfService.toString());
			}									
		}
		else
		{		
			// Inside the invitation flow only an account stored under the VPPInvitation login type
			// counts.
			account = (Account)session.getAttribute(UserLoginType.VPPInvitation.toString());
		}

		
		// Find the user, either through a login or, if the invitation needs none,
		// through the VPP user account associated with the invitation.
		User user = null;
		
		// The landing page always needs a logged-in user, while an invitation needs one only when
		// it says login is required.
		if(shouldRedirectLanding || (invitationUsage != null && invitationUsage.getInvitation().isLoginRequired()))
		{
			if(user == null)
			{
				String username = request.getParameter("username");
				String password = request.getParameter("password");
				
								
				// When both credentials are posted, a failed authentication is logged and account
				// keeps whatever the session supplied above.
				if(username != null && password != null)
				{				
					try
					{
						account = AccountHelper.authenticate(request, UserLoginType.VPPInvitation, false);			
					}
					catch(InvalidLoginParameters e)
					{
						log.error("User could not be authenticated");
						log.debug("User could not be authenticated",e);
					}
				}
				else
				{
					// the user might have already been authenticated.
					username = (String)session.getAttribute("username");
					if(username != null)
					{
						user = UserHelper.getUserByUsername(username);
					}					
				}				
				
				// Neither a session username nor an account was found, so the login page is drawn.
				if(user == null && account == null)
				{							
					shouldDrawLogin = true;	
				}
				else if(account != null)
				{
					user = UserHelper.getUserByUsername(account.getName());
					// In the invitation flow an account with no matching user does not redraw the
					// login page; user stays null, and the states in proceedWithInvitation that
					// check for a logged-in user report "Invalid user."
					shouldDrawLogin = user == null && shouldRedirectLanding;
				}
			}
		}
		else if(invitationUsage != null)
		{
			// if login is not required
			VPPUserAccount inviteVPPUser = VPPInvitationUsageHelper.getVPPUserForInviteID(invitationUsage.getID());
			if(inviteVPPUser != null)
			{
				user = UserHelper.getUserById(inviteVPPUser.getUserObjectId());
			}
		}
		
		// The order of this chain sets precedence: missing admin account, then unknown invitation,
		// then login, then landing, then the invitation itself.
		if(shouldDrawRequirementsNotMet)
		{
			request.getRequestDispatcher(PATH_TO_VPP_INVITATION_JSPS + "requirementsNotMet.jsp").include(request, response);
		}
		else if(shouldDrawAccessDenied)
		{
			request.getRequestDispatcher(PATH_TO_VPP_INVITATION_JSPS + "accessDenied.jsp").include(request, response);
		}
		else if(shouldDrawLogin)
		{
			if(!shouldRedirectLanding)
			{
				setUsernameAttributeSoUserDoesntHaveToTypeItInIfPossible(invitationUsage, request);
																
				// Only the first view, from None, is recorded, so a later state such as EmailSent
				// is not overwritten here.
				if(invitationUsage.getLastAction() == VPPInvitationLastAction.None)
				{
					// the user is viewing the login page
					VPPInvitationUsageHelper.updateInvitationLastAction(invitationUsage, VPPInvitationLastAction.UserViewedLoginPage);
				}
			}
			request.getRequestDispatcher(PATH_TO_VPP_INVITATION_JSPS + "vppInvitationLogin.jsp").include(request, response);
		}
		else if(shouldRedirectLanding)
		{
			proceedWithInvitationsLanding(user, request, response);
		}
		else
		{
			proceedWithInvitation(invitationUsage, user, request, response);
		}
	}
	
	
	/**
	 * Maps the invitation's last action to request attributes and always ends by including
	 * invitation.jsp. The states that mean "logged in" are also saved back as UserLoggedIn or
	 * VPPUserRegistered along the way.
	 */
	protected void proceedWithInvitation(VPPInvitationUsage invitationUsage, User user, HttpServletRequest request,
			HttpServletResponse response) 
					throws ServletException, IOException	
	{				
		boolean isUserLoggedIn = user != null;	
		switch (invitationUsage.getLastAction()) 
		{		
			// The invitation has already been used, so only failure text is shown.
			case VPPUserAssociated:
				request.setAttribute(ATTRIBUTE_NAME_FAILURE_REASON, "Invitation already used.");
				break;				
			// A VPP user is already registered for these states; the invite URL is shown again
			// only to that same user under the same admin account.
			case UserClickedVPPAssociationURL:				
			case VPPUserRegistered:		
				
				// look up the VPP user account registered for this invitation
				VPPUserAccount inviteAccount = VPPInvitationUsageHelper.getVPPUserForInviteID(invitationUsage.getID());
				if(inviteAccount != null)
				{
					User existingAccountUser = new User();
					existingAccountUser.setID(inviteAccount.getUserObjectId());
					// Reads the stored user record for that id, so its username can be compared
					// with the logged-in user.
					existingAccountUser = (User) existingAccountUser.read(null);

					// The device check runs against the logged-in user, not against the user
					// loaded from the invite account.
					boolean hasDeviceAssigned = !UserHelper.getObjectsForUser(user, Site.MOBILE_DEVICE_OBJECT_TYPE).isEmpty();

					// always set, so the page knows whether the user has a device assigned
					request.setAttribute(ATTRIBUTE_NAME_HAS_DEVICE_ASSIGNED, hasDeviceAssigned);

					// if the logged in user is the same as the existing accounts vpp user, provide the invite url
					boolean sameAccountIsLoggedIn = existingAccountUser.getUsername().equalsIgnoreCase(user.getName()) 
							&& inviteAccount.getAdminAccountID() == invitationUsage.getInvitation().getVppAdminAccountID();
					if(sameAccountIsLoggedIn)
					{						
						request.setAttribute(ATTRIBUTE_NAME_INVITE_URL, inviteAccount.getItunesInviteURL());
					}
					else
					{
						request.setAttribute(ATTRIBUTE_NAME_FAILURE_REASON, "Invitation belongs to someone else.");
						
					}						
				}
				else
				{					
					log.error("VPP invitation with Apple VPP user registered but no known LDAP or JSS users.");
					request.setAttribute(ATTRIBUTE_NAME_FAILURE_REASON, "Something went wrong. Please contact your IT administrator.");
				}					
				break;
			// States from before login are saved as UserLoggedIn and then handled by the same
			// checks as UserLoggedIn.
			case UserViewedLoginPage:
			case EmailSent:
			case MDMSent:
			case EmailFailed:
			case CreatedWithAPI:

				// mark the invitation as logged in, then continue as UserLoggedIn
				VPPInvitationUsageHelper.updateInvitationLastAction(invitationUsage, VPPInvitationLastAction.UserLoggedIn);
				// fall through
			case UserLoggedIn:			
			case VPPUserRegistrationFailed:				
								
				// The logged-in user must be the invitation's own user, matched by id.
				if(isUserLoggedIn && user.getID() == invitationUsage.getUserId())
				{	
					VPPUserAccount vppUser = VPPUserAccountHelper.getVPPUserAccountForUserIdAndVPPAdminAccountID(user.getID(), invitationUsage.getInvitation().getVppAdminAccountID());
					// With no VPP user for this admin account, no attribute is set, and the page
					// gets neither a URL nor failure text.
					if(vppUser != null)
					{
						if(vppUser.getStatus() == VPPUserAccount.VPPAccountStatus.Associated)
						{
							request.setAttribute(ATTRIBUTE_NAME_FAILURE_REASON, "Your account setup is already complete.");
						}
						else
						{
							setupRequestForiTunesLinkButton(invitationUsage, request, vppUser);
						}
					}					
				}
				else
				{
					request.setAttribute(ATTRIBUTE_NAME_FAILURE_REASON, "Invalid user.");
					HttpSession session = request.getSession();
					// Dropping the invitation login from the session forces a fresh login on the
					// next request.
					session.removeAttribute(UserLoginType.VPPInvitation.toString());
				}
				break;
				
			// Every other state ends here; isValid picks the message, and the session login is
			// dropped as in the invalid-user case.
			default:
			
				if(invitationUsage.isValid())
				{
					request.setAttribute(ATTRIBUTE_NAME_FAILURE_REASON, "Something went wrong. Please contact your IT administrator.");
				}
				else
				{
					request.setAttribute(ATTRIBUTE_NAME_FAILURE_REASON, "This invite is no longer valid. Please contact your IT administrator.");					
				}
				HttpSession session = request.getSession();
				session.removeAttribute(UserLoginType.VPPInvitation.toString());
				break;				
		}
		
		request.getRequestDispatcher(PATH_TO_VPP_INVITATION_JSPS + "invitation.jsp").include(request, response);
	}
	
	/**
	 * For each admin account, finds the user's VPP user account and that account's invitation. It
	 * maps the invitation to the program licenses resolved by each associated license's adam ID
	 * under the same admin account, and gives the map to invitations.jsp as "INVITATIONS".
	 */
	protected void proceedWithInvitationsLanding(User user, HttpServletRequest request,
			HttpServletResponse response) 
					throws ServletException, IOException
	{
		// match up each admin account
		// get their vpp user account
		// then check if there's a historical invite
		// use that in the display. 
		
		HashMap<VPPInvitationUsage, List<VPPProgramLicense>> userLicenses = new HashMap<VPPInvitationUsage, List<VPPProgramLicense>>();
		
		for(VPPAdminAccount vppAccount : VPPAdminAccountHelper.getVPPAccounts())
		{																
			VPPUserAccount vppUser = VPPUserAccountHelper.getVPPUserAccountForUserIdAndVPPAdminAccountID(user.getID(), vppAccount.getID());
			if(vppUser != null)
			{
				VPPInvitationUsage usage = VPPInvitationUsageHelper.getInvitationForVPPUser(vppUser);
				if(usage != null)
				{
					List<VPPAssociatedLicense> userAssociatedLicenses = VPPLicenseHelper.getLicensesForUser(vppUser);
					
					List<VPPProgramLicense> licenses = new ArrayList<VPPProgramLicense>();
					for(VPPAssociatedLicense l : userAssociatedLicenses)
					{
						licenses.add(VPPProgramLicenseHelper.getSingleProgramLicenseByAdamIdAndAdminAccount(l.getAdamID(), vppAccount.getID()));
					}
					
					// Admin accounts without a VPP user or without an invitation add no entry.
					userLicenses.put(usage, licenses);
				}
			}
		}		
		
		request.setAttribute("INVITATIONS", userLicenses);
		request.getRequestDispatcher(PATH_TO_VPP_INVITATION_JSPS + "invitations.jsp").include(request, response);
	}
	
	
	// region Links & Attributes
	
	private void setupRequestForiTunesLinkButton(
			VPPInvitationUsage invitationUsage, HttpServletRequest request,
			VPPUserAccount vppUser)
	{
		// Sets the invite URL and invitation uid for the link button and saves VPPUserRegistered,
		// so the next visit goes through the registered-user branch in proceedWithInvitation.
		request.setAttribute(ATTRIBUTE_NAME_INVITE_URL, vppUser.getItunesInviteURL());	
		request.setAttribute(ATTRIBUTE_NAME_INVITE_STRING, invitationUsage.getInvitationUid());
		VPPInvitationUsageHelper.updateInvitationLastAction(invitationUsage, VPPInvitationLastAction.VPPUserRegistered);
	}
	
	protected void setUsernameAttributeSoUserDoesntHaveToTypeItInIfPossible(VPPInvitationUsage invitationUsage,
			HttpServletRequest request)
	{			
		String username = invitationUsage.getUser().getUsername();		
		// Numeric usernames are not prefilled: "12345" is skipped, while "student1" is set as the
		// username attribute.
		if(!StringUtils.isNumeric(username))
		{
			request.setAttribute("username", username);
		}
	}
	
	// endregion

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// GET and POST share processRequest, so following the invitation link and posting the
		// login form take the same path.
		processRequest(request, response);
	}


	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		processRequest(request, response);
	}
}
