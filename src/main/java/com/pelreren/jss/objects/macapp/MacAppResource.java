/*
 * Serves Mac App records over an XML API by rendering stored apps as nested name/value pairs and
 * turning request XML back into pairs that the app object applies to itself. A read finds the app
 * by decoded name or numeric ID, then builds only the sections picked by the subset bit mask, with
 * the VPP sections loaded through helper lookups. A write parses the request into pairs, applies
 * them to a fresh app or to a copy of the stored one, and then validates the result. Validation
 * checks required fields and mobile-device scope, then checks each scoped computer and group
 * against the app's site and the requesting user's access.
 */
package com.pelreren.jss.objects.macapp;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIScopeUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.frontend.selfservice.ITunesStoreObjectHTMLResponse;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCode;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Read results come from the object the base class has loaded into crudObject. Write results come
 * back as a CRUDStatus whose message holds the first rule that failed.
 */
public class MacAppResource extends APIResource<MacApp>
{
	/**
	 * Bit flags OR'd into the inherited subset mask to choose which sections mapObjectToXML
	 * writes. The values are distinct powers of two, so they combine without clashing.
	 */
	private static final int General = 1;

	private static final int Scope = 2;

	private static final int SelfService = 4;

	private static final int VPPCodes = 8;

	private static final int VPP = 16;

	/**
	 * Passes a template MacApp and its helper to the base class, which uses them for the generic
	 * resource handling.
	 */
	public MacAppResource()
	{
		super(new MacApp(), new MacAppHelper());
	}

	/**
	 * A non-blank name wins over the ID, even if both are given. An ID is used only when it is all
	 * digits, so "-1" or "12a" falls through and the method returns null.
	 */
	@Override
	protected MacApp getObject(Map<String, Object> uriVariables)
	{
		MacApp o = null;
		String name = (String) uriVariables.get("name");
		String id = (String) uriVariables.get("id");

		if (StringUtils.isNotBlank(name))
		{
			// The name arrives URL-encoded, for example "My%20App" becomes "My App". If decoding
			// throws, the raw, untrimmed name is looked up instead.
			try
			{
				name = URLDecoder.decode(name, "UTF-8").trim();
			}
			catch (UnsupportedEncodingException e)
			{
			}
			o = MacAppHelper.getMacAppByName(name);
		}
		else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id))
		{
			o = MacAppHelper.getMacAppByID(id);
		}

		return o;
	}

	/**
	 * Builds the single-app XML. With no subset variable, every section is written. Otherwise a
	 * section is written only when its keyword appears anywhere in the lowercased string.
	 */
	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
	{
		MacApp o = crudObject;

		// Available subsets
		String subsets = (String) uriVariables.get("subset");
		// 0x1fff has the low thirteen bits set, which covers all five section flags (1 to 16).
		if (StringUtils.isBlank(subsets))
		{
			//add everything if no filter is specified
			subset |= 0x1fff;
		}
		else
		{
			// Lowercasing makes the match case-insensitive: "General&VPP" sets General|VPP, which
			// is 17, so only the general and vpp sections are written.
			subsets = subsets.toLowerCase();

			// Each keyword found in the subset string adds its part, so "general&scope" sets
			// General and Scope.
			if (subsets.indexOf("general") != -1)
			{
				subset |= General;
			}
			if (subsets.indexOf("scope") != -1)
			{
				subset |= Scope;
			}
			if (subsets.indexOf("selfservice") != -1 || subsets.indexOf("self_service") != -1)
			{
				subset |= SelfService;
			}
			// Asking for VPP codes also turns on the VPP section. The later "vpp" check would
			// match "vppcodes" too, since it is a substring.
			if (subsets.indexOf("vppcodes") != -1 || subsets.indexOf("vpp_codes") != -1)
			{
				subset |= VPPCodes;
				subset |= VPP;
			}
			if (subsets.indexOf("vpp") != -1)
			{
				subset |= VPP;
			}
		}

		List<XMLObjectPair> macAppXML = new ArrayList<XMLObjectPair>();
		// The first entry pairs the root tag with the very list that holds it, so the sections
		// added after it become that element's children.
		macAppXML.add(new XMLObjectPair("mac_application", macAppXML));

		//general
		if ((subset & General) != 0)
		{
			List<XMLObjectPair> generalXML = new ArrayList<XMLObjectPair>();
			macAppXML.add(new XMLObjectPair("general", generalXML));

			generalXML.add(new XMLObjectPair("id", o.getID()));
			generalXML.add(new XMLObjectPair("name", o.getName()));
			generalXML.add(new XMLObjectPair("version", o.getVersion()));
			generalXML.add(new XMLObjectPair("is_free", o.isFree()));
			generalXML.add(new XMLObjectPair("bundle_id", o.getBundleID()));
			generalXML.add(new XMLObjectPair("url", o.getiTunesStoreURL()));

			List<XMLObjectPair> categoryXML = new ArrayList<XMLObjectPair>();
			generalXML.add(new XMLObjectPair("category", categoryXML));

			// When the category lookup finds nothing, the output gets id -1 and name "None" rather
			// than omitting the category element.
			Category c = CategoryHelper.getCategoryByID(o.getCategoryID());
			if (c == null)
			{
				categoryXML.add(new XMLObjectPair("id", -1));
				categoryXML.add(new XMLObjectPair("name", "None"));
			}
			else
			{
				categoryXML.add(new XMLObjectPair("id", c.getID()));
				categoryXML.add(new XMLObjectPair("name", c.getName()));
			}

			generalXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(o.getSite())));
		}

		if ((subset & Scope) != 0)
		{
			// Scope XML is built from getMacApp(), which is the same crudObject that o refers to.
			macAppXML.add(new XMLObjectPair("scope", APIScopeUtils.getScopeXml(getMacApp())));
		}

		//self service
		if ((subset & SelfService) != 0)
		{
			List<XMLObjectPair> selfServiceXML = new ArrayList<XMLObjectPair>();
			macAppXML.add(new XMLObjectPair("self_service", selfServiceXML));

			selfServiceXML.add(new XMLObjectPair("install_button_text", o.getInstallButtonText()));
			selfServiceXML.add(new XMLObjectPair("self_service_description", o.getSelfServiceDescription()));
			selfServiceXML.add(new XMLObjectPair("force_users_to_view_description",
					o.isForceUsersToViewDescription()));
			List<XMLObjectPair> selfServiceIconXML = new ArrayList<XMLObjectPair>();
			selfServiceXML.add(new XMLObjectPair("self_service_icon", selfServiceIconXML));

			// With no icon, the self_service_icon element is still written but left empty. With an
			// icon, its contents are Base64-encoded into the data field.
			Icon icon = o.getIcon();
			if (icon != null)
			{
				selfServiceIconXML.add(new XMLObjectPair("id", icon.getID()));
				selfServiceIconXML.add(new XMLObjectPair("uri", icon.getDownloadURL()));
				String iconData = new Base64Encoder().encode(o.getIconContents());
				selfServiceIconXML.add(new XMLObjectPair("data", iconData));
			}

			selfServiceXML.add(new XMLObjectPair("feature_on_main_page", o.isFeatureOnMainPage()));
			List<XMLObjectPair> categoriesXML = new ArrayList<XMLObjectPair>();
			selfServiceXML.add(new XMLObjectPair("self_service_categories", categoriesXML));

			// Walks every known category and keeps those whose ID is in the app's category IDs.
			// Output order therefore follows CategoryHelper.getCategories(), and IDs with no
			// matching category are dropped. display_in is always true for the ones kept.
			for (Category category : CategoryHelper.getCategories())
			{
				if (o.getCategoryIDs().contains(category.getID()))
				{
					List<XMLObjectPair> categoryXML = new ArrayList<XMLObjectPair>();
					categoriesXML.add(new XMLObjectPair("category", categoryXML));
					categoryXML.add(new XMLObjectPair("id", category.getID()));
					categoryXML.add(new XMLObjectPair("name", category.getName()));
					categoryXML.add(new XMLObjectPair("display_in", true));
					categoryXML.add(new XMLObjectPair("feature_in", o.getFeaturedCategoryIDs().contains(category.getID())));
				}
			}

			// The three notification fields are written only when self-service notifications are
			// enabled globally. Otherwise they are left out entirely, not written as false.
			if (SelfServiceHelper.getSelfService().isNotificationsEnabled())
			{
				selfServiceXML.add(new XMLObjectPair("notification", o.getNotification().isEnabled()));
				selfServiceXML.add(new XMLObjectPair("notification_subject", o.getNotification().getSubject()));
				selfServiceXML.add(new XMLObjectPair("notification_message", o.getNotification().getMessage()));
			}
		}

		//vpp codes
		if ((subset & VPPCodes) != 0)
		{
			macAppXML.add(new XMLObjectPair("vpp_codes", buildVppCodeSubset()));
		}

		//vpp
		if ((subset & VPP) != 0)
		{
			macAppXML.add(new XMLObjectPair("vpp", buildVppSubset()));
		}

		return macAppXML;
	}

	/**
	 * Runs the helper's VPP-code lookup on the current app first, then writes one vpp_code element
	 * per code, using each code's own API XML.
	 */
	private List<XMLObjectPair> buildVppCodeSubset()
	{
		List<XMLObjectPair> vppCodesXml = new ArrayList<XMLObjectPair>();
		MacAppHelper.lookupVPPCodes(getMacApp());
		for (VolumePurchaseCode code : getMacApp().getVppCodes())
		{
			vppCodesXml.add(new XMLObjectPair("vpp_code", code.buildApiXml()));
		}
		return vppCodesXml;
	}

	/**
	 * The assignment flag and admin account ID are always written. The license counts appear only
	 * when a program license is found for the app's Adam ID and that admin account.
	 */
	private List<XMLObjectPair> buildVppSubset()
	{
		List<XMLObjectPair> vppXml = new ArrayList<XMLObjectPair>();

		vppXml.add(new XMLObjectPair("assign_vpp_device_based_licenses", getMacApp().isAssignVppDeviceBasedLicenses()));
		vppXml.add(new XMLObjectPair("vpp_admin_account_id", getMacApp().getVppAdminAccountId()));

		VPPProgramLicense vpl = VPPProgramLicenseHelper.getJoinedProgramLicenseByAdamIdAndAdminAccount(getMacApp().getAdamId(), getMacApp().getVppAdminAccountId());
		if (vpl != null)
		{
			vppXml.add(new XMLObjectPair("total_vpp_licenses", vpl.getLicenseCount()));
			vppXml.add(new XMLObjectPair("remaining_vpp_licenses", vpl.getUnusedLicenseCount()));
			// Used licenses are derived rather than stored. For example, 10 total and 4 unused
			// give 6 used.
			vppXml.add(new XMLObjectPair("used_vpp_licenses", vpl.getLicenseCount() - vpl.getUnusedLicenseCount()));
		}

		return vppXml;
	}

	/**
	 * Lists apps as id/name pairs. Both the size and the iteration pass the current user to
	 * APIUtils.objectCount and SiteIterable.
	 */
	@Override
	protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
	{

		List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();
		try
		{

			List<MacApp> results = MacAppHelper.getMacApps();

			objectListXML.add(new XMLObjectPair("mac_applications", objectListXML));

			objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));

			for (MacApp o : new SiteIterable<MacApp>(results, user))
			{
				List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
				objectListXML.add(new XMLObjectPair("mac_application", objectXML));
				objectXML.add(new XMLObjectPair("id", o.getID()));
				objectXML.add(new XMLObjectPair("name", o.getName()));
			}

		}
		catch (Exception e)
		{
			jamfLog.debug("Exception in macApp mapXMLObjectsToList"+e, e);
		}

		return objectListXML;
	}

	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root)
	{

		// The root element's children are the top-level sections; each becomes one pair in the
		// returned list.
		List<XMLObjectPair> elements = parse_mac_app(root.getChildNodes());

		return elements;

	}

	/**
	 * The four section names get their own sub-parsers, and every other element is read as a flat
	 * value. Scope and self_service parsing go to APIScopeSiteUtils.
	 */
	protected List<XMLObjectPair> parse_mac_app(NodeList nl)
	{

		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		String nodeName;

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			nodeName = n.getNodeName();
			// "#text" nodes, such as whitespace between tags, are skipped so they don't become
			// pairs.
			if ("#text".equals(nodeName))
			{
				// ignore
			}
			else if ("general".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parse_general(x)));
			}
			else if ("scope".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName,
						new APIScopeSiteUtils().parse_scope(x)));
			}
			else if ("self_service".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName,
						new APIScopeSiteUtils().parse_self_service(x)));
			}
			else if ("vpp".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parse_vpp(x)));
			}
			else
			{
				// simple type or empty type
				if (x.getLength() == 0)
				{
					arguments.add(new XMLObjectPair(nodeName, ""));
				}
				else if (x.getLength() == 1)
				{
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild()
							.getTextContent().trim()));
				}
			}

		}

		return arguments;

	}

	/**
	 * Same flat-value rules as parse_mac_app, except that category and site children are parsed
	 * one level deeper into their own pair lists.
	 */
	protected List<XMLObjectPair> parse_general(NodeList nl)
	{

		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		String nodeName;

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			nodeName = n.getNodeName();
			if ("#text".equals(nodeName))
			{
				// ignore
			}
			else if ("category".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName,
						parse_general_category(x)));
			}
			else if ("site".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parse_site(x)));
			}
			else
			{
				// simple type or empty type
				if (x.getLength() == 0)
				{
					arguments.add(new XMLObjectPair(nodeName, ""));
				}
				else if (x.getLength() == 1)
				{
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild()
							.getTextContent().trim()));
				}
			}

		}

		return arguments;

	}

	/**
	 * Reads the category block's children, such as id or name, as flat trimmed values using the
	 * same empty and single-child rules.
	 */
	protected List<XMLObjectPair> parse_general_category(NodeList nl)
	{

		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		String nodeName;

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			nodeName = n.getNodeName();
			if ("#text".equals(nodeName))
			{
				// ignore
			}
			else
			{
				// simple type or empty type
				if (x.getLength() == 0)
				{
					arguments.add(new XMLObjectPair(nodeName, ""));
				}
				else if (x.getLength() == 1)
				{
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild()
							.getTextContent().trim()));
				}
			}

		}

		return arguments;

	}

	/**
	 * Reads the site block's children as flat trimmed values. Anything nested more deeply is
	 * dropped.
	 */
	protected List<XMLObjectPair> parse_site(NodeList nl)
	{

		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		String nodeName;

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			nodeName = n.getNodeName();
			if ("#text".equals(nodeName))
			{
				// ignore
			}
			else
			{
				// simple type or empty type
				if (x.getLength() == 0)
				{
					arguments.add(new XMLObjectPair(nodeName, ""));
				}
				else if (x.getLength() == 1)
				{
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild()
							.getTextContent().trim()));
				}
			}

		}

		return arguments;

	}

	/**
	 * Reads the vpp block's children as flat trimmed values, for example the device-license flag
	 * and the admin account ID.
	 */
	protected List<XMLObjectPair> parse_vpp(NodeList nl)
	{

		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		String nodeName;

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			nodeName = n.getNodeName();
			if ("#text".equals(nodeName))
			{
				// ignore
			}
			else
			{
				// simple type or empty type
				if (x.getLength() == 0)
				{
					arguments.add(new XMLObjectPair(nodeName, ""));
				}
				else if (x.getLength() == 1)
				{
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild()
							.getTextContent().trim()));
				}
			}

		}

		return arguments;

	}

	/**
	 * set_mac_app returns an error text, and a blank result means every pair was applied. Only
	 * then are the required-field and duplicate-name checks run.
	 */
	@Override
	protected CRUDStatus<MacApp> createObject(List<XMLObjectPair> elements)
	{
		MacApp o = new MacApp();
		CRUDStatus<MacApp> status = new CRUDStatus<MacApp>(true, o);

		String worked = o.set_mac_app(getObjectDefinition(elements));

		if (StringUtils.isBlank(worked))
		{
			status = checkRequiredFields(status);
			// The duplicate check runs even when the required-field check has already failed, and
			// its message then replaces that one. Any existing app with the same name blocks
			// creation.
			MacApp check = MacAppHelper.getMacAppByName(o.getName());
			if (check != null)
			{
				status.setSuccessful(false);
				status.setMessage("Duplicate name");
			}
			// The primary category is set from the general category even when the status has
			// failed.
			o.setPrimaryCategoryID(o.getCategoryID());
		}
		else
		{
			status.setSuccessful(false);
			status.setMessage(worked);
		}

		return status;
	}

	/**
	 * Changes go onto a copy, so a rejected update leaves the stored object in crudObject
	 * untouched.
	 */
	@Override
	protected CRUDStatus<MacApp> updateObject(MacApp crudObject,
			List<XMLObjectPair> elements)
	{
		MacApp o = crudObject.getCopy();
		CRUDStatus<MacApp> status = new CRUDStatus<MacApp>(true, o);

		String worked = o.set_mac_app(getObjectDefinition(elements));

		if (StringUtils.isBlank(worked))
		{
			status = checkRequiredFields(status);
			MacApp check = MacAppHelper.getMacAppByName(o.getName());
			// On update, a match on its own ID is allowed, so keeping the current name is not
			// treated as a duplicate.
			if (check != null && check.getID() != o.getID())
			{
				status.setSuccessful(false);
				status.setMessage("Duplicate name");
			}
			o.setPrimaryCategoryID(o.getCategoryID());
		}
		else
		{
			status.setSuccessful(false);
			status.setMessage(worked);
		}

		return status;
	}

	/**
	 * Returns at the first failed rule, so the order of the checks decides which message the
	 * caller sees. Required text fields come first, then the ban on any mobile-device scope, then
	 * the site checks for computers, computer groups, excluded computers and excluded groups.
	 */
	private CRUDStatus<MacApp> checkRequiredFields(CRUDStatus<MacApp> status)
	{
		MacApp o = status.getCrudObject();

		if (StringUtils.isBlank(o.getName()))
		{
			status.setSuccessful(false);
			status.setMessage("MacApp name is required");
			return status;
		}
		if (StringUtils.isBlank(o.getVersion()))
		{
			status.setSuccessful(false);
			status.setMessage("MacApp version is required");
			return status;
		}
		if (StringUtils.isBlank(o.getBundleID()))
		{
			status.setSuccessful(false);
			status.setMessage("MacApp bundle ID is required");
			return status;
		}
		if (StringUtils.isBlank(o.getiTunesStoreURL()))
		{
			status.setSuccessful(false);
			status.setMessage("MacApp iTunes Store URL is required");
			return status;
		}
		if (StringUtils.isBlank(o.getInstallButtonText()))
		{
			status.setSuccessful(false);
			status.setMessage("MacApp install button text is required");
			return status;
		}
		if (!o.getMobileDevices().isEmpty())
		{
			status.setSuccessful(false);
			status.setMessage("Mobile devices cannot be assigned to an macOS profile");
			return status;
		}
		if (!o.getExcludedMobileDevices().isEmpty())
		{
			status.setSuccessful(false);
			status.setMessage("Mobile devices cannot be excluded from an macOS profile");
			return status;
		}
		if (!o.getMobileDeviceGroups().isEmpty())
		{
			status.setSuccessful(false);
			status.setMessage("Mobile device groups cannot be assigned to an macOS profile");
			return status;
		}
		if (!o.getExcludedMobileDeviceGroups().isEmpty())
		{
			status.setSuccessful(false);
			status.setMessage("Mobile device groups cannot be excluded from an macOS profile");
			return status;
		}
		// Site rule for each scoped item: if the app has a site, the item must be in that same
		// site, and a user without full access must have it as their current site. If the app has
		// no site, the item must have no site and the user must have full access. For example,
		// with app site 3, computer site 3 and a limited user on site 5, the check fails with "not
		// site-enabled for this user".
		if (o.getComputerIDs() != null)
		{
			for (Integer id : o.getComputerIDs())
			{
				ComputerShell cs = ComputerHelper.getComputerByID(id);
				Site csSite = SiteHelper.getSiteForObject(cs);
				if (o.getSite().isAssigned())
				{
					if ((!csSite.isAssigned()) || csSite.getID() != o.getSite().getID())
					{
						status.setSuccessful(false);
						status.setMessage("Computer (ID:" + cs.getID() + ", Name:"
								+ cs.getName() + ") is not site-enabled for this site");
						return status;
					}
					else
					{
						if (user.getAccessLevel() != Account.FULL_ACCESS
								&& user.getCurrentSiteID() != csSite.getID())
						{
							status.setSuccessful(false);
							status.setMessage("Computer (ID:" + cs.getID()
									+ ", Name:" + cs.getName()
									+ ") is not site-enabled for this user");
							return status;
						}
					}
				}
				else
				{
					if (csSite.isAssigned())
					{
						status.setSuccessful(false);
						status.setMessage("Computer (ID:" + cs.getID() + ", Name:"
								+ cs.getName() + ") is enabled for a site.");
						return status;
					}
					else
					{
						if (user.getAccessLevel() != Account.FULL_ACCESS)
						{
							status.setSuccessful(false);
							status.setMessage("Computer (ID:" + cs.getID()
									+ ", Name:" + cs.getName()
									+ ") is not site-enabled for this user");
							return status;
						}
					}
				}
			}
		}
		// Applies the same site and access rules as the computer loop above, this time to computer
		// groups.
		if (o.getComputerGroupIDs() != null)
		{
			for (Integer id : o.getComputerGroupIDs())
			{
				ComputerGroup cg = ComputerGroupHelper.getComputerGroupByID(id);
				Site cgSite = SiteHelper.getSiteForObject(cg);
				if (o.getSite().isAssigned())
				{
					if ((!cgSite.isAssigned())
							|| cgSite.getID() != o.getSite().getID())
					{
						status.setSuccessful(false);
						status.setMessage("ComputerGroup (ID:" + cg.getID()
								+ ", Name:" + cg.getName()
								+ ") is not site-enabled for this site");
						return status;
					}
					else
					{
						if (user.getAccessLevel() != Account.FULL_ACCESS
								&& user.getCurrentSiteID() != cgSite.getID())
						{
							status.setSuccessful(false);
							status.setMessage("ComputerGroup (ID:" + cg.getID()
									+ ", Name:" + cg.getName()
									+ ") is not site-enabled for this user");
							return status;
						}
					}
				}
				else
				{
					if (cgSite.isAssigned())
					{
						status.setSuccessful(false);
						status.setMessage("ComputerGroup (ID:" + cg.getID()
								+ ", Name:" + cg.getName()
								+ ") is enabled for a site.");
						return status;
					}
					else
					{
						if (user.getAccessLevel() != Account.FULL_ACCESS)
						{
							status.setSuccessful(false);
							status.setMessage("ComputerGroup (ID:" + cg.getID()
									+ ", Name:" + cg.getName()
									+ ") is not site-enabled for this user");
							return status;
						}
					}
				}
			}
		}
		// Excluded computers must meet the same site rules as the included ones.
		if (o.getExcludedComputerIDs() != null)
		{
			for (Integer id : o.getExcludedComputerIDs())
			{
				ComputerShell cs = ComputerHelper.getComputerByID(id);
				Site csSite = SiteHelper.getSiteForObject(cs);
				if (o.getSite().isAssigned())
				{
					if ((!csSite.isAssigned())
							|| csSite.getID() != o.getSite().getID())
					{
						status.setSuccessful(false);
						status.setMessage("Computer (ID:" + cs.getID()
								+ ", Name:" + cs.getName()
								+ ") is not site-enabled for this site");
						return status;
					}
					else
					{
						if (user.getAccessLevel() != Account.FULL_ACCESS
								&& user.getCurrentSiteID() != csSite.getID())
						{
							status.setSuccessful(false);
							status.setMessage("Computer (ID:" + cs.getID()
									+ ", Name:" + cs.getName()
									+ ") is not site-enabled for this user");
							return status;
						}
					}
				}
				else
				{
					if (csSite.isAssigned())
					{
						status.setSuccessful(false);
						status.setMessage("Computer (ID:" + cs.getID()
								+ ", Name:" + cs.getName()
								+ ") is enabled for a site.");
						return status;
					}
					else
					{
						if (user.getAccessLevel() != Account.FULL_ACCESS)
						{
							status.setSuccessful(false);
							status.setMessage("Computer (ID:" + cs.getID()
									+ ", Name:" + cs.getName()
									+ ") is not site-enabled for this user");
							return status;
						}
					}
				}
			}
		}
		// Excluded groups are checked like included groups.
		if (o.getExcludedComputerGroupIDs() != null)
		{
			for (Integer id : o.getExcludedComputerGroupIDs())
			{
				ComputerGroup cg = ComputerGroupHelper.getComputerGroupByID(id);
				Site cgSite = SiteHelper.getSiteForObject(cg);
				if (o.getSite().isAssigned())
				{
					if ((!cgSite.isAssigned())
							|| cgSite.getID() != o.getSite().getID())
					{
						status.setSuccessful(false);
						status.setMessage("ComputerGroup (ID:" + cg.getID()
								+ ", Name:" + cg.getName()
								+ ") is not site-enabled for this site");
						return status;
					}
					else
					{
						if (user.getAccessLevel() != Account.FULL_ACCESS
								&& user.getCurrentSiteID() != cgSite.getID())
						{
							status.setSuccessful(false);
							status.setMessage("ComputerGroup (ID:" + cg.getID()
									+ ", Name:" + cg.getName()
									+ ") is not site-enabled for this user");
							return status;
						}
					}
				}
				else
				{
					if (cgSite.isAssigned())
					{
						status.setSuccessful(false);
						status.setMessage("ComputerGroup (ID:" + cg.getID()
								+ ", Name:" + cg.getName()
								+ ") is enabled for a site.");
						return status;
					}
					else
					{
						if (user.getAccessLevel() != Account.FULL_ACCESS)
						{
							status.setSuccessful(false);
							status.setMessage("ComputerGroup (ID:" + cg.getID()
									+ ", Name:" + cg.getName()
									+ ") is not site-enabled for this user");
							return status;
						}
					}
				}
			}
			// The device-license check sits inside the excluded-group block, so it runs only when
			// that ID list is non-null. Unlike the checks above, it does not return early; it only
			// sets the status.
			if (o.isAssignVppDeviceBasedLicenses())
			{
				ITunesStoreObjectHTMLResponse.DeviceAssignmentAvailability availability =
						ITunesStoreObjectHTMLResponse.isDeviceBasedAssignmentAvailable(o);
				if (availability != ITunesStoreObjectHTMLResponse.DeviceAssignmentAvailability.Available)
				{
					status.setSuccessful(false);
					status.setMessage("App is not available for device assignment");
				}
				else
				{
					// A license is looked up only for an account that exists and has a positive
					// ID. Otherwise license stays null and the status fails with "Invalid VPP
					// Account id".
					VPPAdminAccount account = SpringBridge.beans().getVppAdminAccountHelper().
							getVppAdminAccount(o.getVppAdminAccountId());
					VPPProgramLicense license = null;
					if (account != null && account.getID() > 0)
					{
						license = VPPProgramLicenseHelper.
								getSingleProgramLicenseByAdamIdAndAdminAccount(o.getAdamId(), account.getID());
					}
					if (license == null)
					{
						status.setSuccessful(false);
						status.setMessage("Invalid VPP Account id");
					}
				}
			}
		}

		return status;
	}

	/**
	 * Casts the inherited crudObject, which holds the object loaded for the current request.
	 */
	public MacApp getMacApp()
	{
		return (MacApp) crudObject;
	}

}
