/*
 * Represents one mobile-device configuration profile as a deployable object, with its row columns,
 * the privilege and API names set in init, and a lazily loaded set of payloads. getPayloads reads
 * the stored setting only when first asked, cuts the plist out of it and parses it into
 * ProfilePayloads. The StoredVPN and StoredPayload entries there keep the raw dictionaries, so
 * toXML can write them back unchanged. getPayloadContent either returns the stored bytes of a
 * saved signed profile or rebuilds the plist and fills in device and user variables.
 * calculateTargetMobileDevices tests each managed device against the inherited scope, pairing it
 * with a user built from the device's location username.
 */
package com.pelreren.jss.objects.iosconfigurationprofile;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.VPN;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.naming.NamingException;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A configuration profile for mobile devices (a row of mobile_device_configuration_profiles). Its
 * payloads are stored as the profile plist in the "setting" column, which the list queries leave
 * out; they are read on first use.
 */
public class IOSConfigurationProfile extends DeployableObject
{
    private static final Logger jamfLog = Logger.getLogger(IOSConfigurationProfile.class);

    /** Deployment method: installed on every device in scope. */
    public static final int DEPLOYMENT_INSTALL_AUTOMATICALLY = 0;
    /** Deployment method: offered in Self Service. */
    public static final int DEPLOYMENT_SELF_SERVICE = 1;

    /**
     * -1 marks a profile not yet saved; getPayloads and getPayloadContent then skip the database.
     */
    private int id = -1;
    private String name = "";
    private String description = "";
    private int deploymentMethod = DEPLOYMENT_INSTALL_AUTOMATICALLY;
    private int redeployProfileBeforeCertificateExpiresInDays;
    private long redeploymentDuration;
    /** A new profile gets a fresh UUID, which also serves as its identifier. */
    private String payloadUUID = UUID.randomUUID().toString().toUpperCase();
    /**
     * Depends on payloadUUID being declared just above, since field initializers run in textual
     * order; moved below it, this would read null. A profile read from a row replaces both values
     * with the stored columns.
     */
    private String payloadIdentifier = payloadUUID;
    private boolean signed;
    private boolean featureOnMainPage;
    private String selfServiceDescription = "";
    private boolean allowAppInstalls;
    private boolean hiddenProfile;
    private boolean redployOnUpdate;
    private Icon icon;
    private boolean iconChanged;
    /**
     * Null until getPayloads first runs. After that the cached object is reused and the setting
     * column is not read again, so later database changes are not seen by this instance.
     */
    private ProfilePayloads payloads;
    /**
     * setAttributes keeps the caller's list itself rather than a copy.
     */
    private List<IOSConfigurationProfileAttribute> attributes = new ArrayList<IOSConfigurationProfileAttribute>();
    private List<Integer> categoryIDs = new ArrayList<Integer>();
    private int primaryCategoryID = -1;
    /** NDES challenge URL of each SCEP payload (by payload UUID) that takes its challenge from a Microsoft CA. */
    private Map<String, String> msScepChallengeUrls = new HashMap<String, String>();

    public IOSConfigurationProfile()
    {
        // Every constructor runs init, the ResultSet one through this(), so each instance carries
        // the privilege and API names.
        init();
    }

    /**
     * Reads the columns IOSConfigurationProfileHelper selects (everything but the setting).
     */
    public IOSConfigurationProfile(ResultSet rs) throws SQLException
    {
        // The no-argument constructor runs first and generates a random UUID, which payload_uuid
        // below then overwrites. The setting column is not read here, so payloads stay null until
        // they are needed.
        this();
        id = rs.getInt("mobile_device_configuration_profile_id");
        name = rs.getString("display_name");
        description = rs.getString("description");
        deploymentMethod = rs.getInt("deployment");
        redeployProfileBeforeCertificateExpiresInDays = rs.getInt("redeploy_days_before_certificate_expires");
        redeploymentDuration = rs.getLong("redeployment_duration_minutes");
        payloadIdentifier = rs.getString("payload_identifier");
        payloadUUID = rs.getString("payload_uuid");
        // Only 1 counts as true for the flag columns. Any other value, including NULL, reads as
        // false, since getInt returns 0 for NULL.
        signed = rs.getInt("is_signed") == 1;
        featureOnMainPage = rs.getInt("featured") == 1;
        selfServiceDescription = rs.getString("self_service_description");
        allowAppInstalls = rs.getInt("allow_installing_apps") == 1;
        hiddenProfile = rs.getInt("hidden_profile") == 1;
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create iOS Configuration Profiles";
        privilegeRead = "Read iOS Configuration Profiles";
        privilegeUpdate = "Update iOS Configuration Profiles";
        privilegeDelete = "Delete iOS Configuration Profiles";
        humanReadableName = "Configuration Profile";
        humanReadableNamePlural = "Configuration Profiles";
        apiResourceName = "mobiledeviceconfigurationprofiles";
        siteAware = true;
    }

    @Override
    public int getObjectID()
    {
        // Also the prefix of the key getUID builds, so changing this value changes that key.
        return 22;
    }

    @Override
    public String getDeploymentTable()
    {
        return "mobile_device_configuration_profile_deployment";
    }

    @Override
    public String getDeploymentTableKey()
    {
        return "mobile_device_configuration_profile_id";
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter writer = new ObjectDescriptionWriter(html);
        writer.addAttribute("Name", name, false);
        writer.addAttribute("Description", description, false);
        // Any method other than DEPLOYMENT_SELF_SERVICE is described as installing automatically.
        writer.addAttribute("Distribution Method", deploymentMethod == DEPLOYMENT_SELF_SERVICE ? "Make Available in Self Service" : "Install Automatically");
        writer.addAttribute("Payload UUID", payloadUUID, false);
        return writer.toString();
    }

    /** Key of the profile in dashboard preferences. */
    public String getUID()
    {
        // Example: object ID 22 and id 5 give "22-5"; a profile not yet saved gives "22--1".
        return getObjectID() + "-" + id;
    }

    /**
     * The payloads; for a stored profile they are read from the setting column on first use. A
     * signed setting is a CMS envelope around the plist, so the plist is taken from between its
     * markers.
     */
    public ProfilePayloads getPayloads()
    {
        if (payloads == null)
        {
            // An unsaved profile, a missing row, or a setting without the XML declaration or the
            // closing plist tag all end in an empty ProfilePayloads rather than null.
            String plist = id < 0 ? null : readStoredPlist();
            payloads = plist == null ? new ProfilePayloads() : new ProfilePayloads(plist);
        }
        return payloads;
    }

    /** The first payload of this type, or null. */
    public Payload getPayloadByType(String payloadType)
    {
        // Calling this loads the payloads if they are not yet cached. payloadType must not be
        // null, since equals is called on it; a payload whose type is null never matches.
        for (Payload payload : getPayloads())
        {
            if (payloadType.equals(payload.getPayloadType()))
            {
                return payload;
            }
        }
        return null;
    }

    private byte[] readSetting()
    {
        // The id is bound as the query parameter, and the function below turns the result set into
        // the setting bytes.
        return DataSource.runSelect("SELECT setting FROM mobile_device_configuration_profiles WHERE mobile_device_configuration_profile_id=?", jamfLog, new RsFunction<byte[]>()
        {
            @Override
            public byte[] apply(ResultSet rs) throws SQLException
            {
                // A null result set or no row gives null instead of throwing; a NULL setting
                // column also comes back as null from getBytes.
                return rs != null && rs.next() ? rs.getBytes("setting") : null;
            }
        }, id);
    }

    private String readStoredPlist()
    {
        byte[] setting = readSetting();
        if (setting == null)
        {
            return null;
        }
        // The bytes are decoded as UTF-8 only so the markers can be searched; bytes around the
        // plist that are not valid UTF-8 become replacement characters outside the part kept.
        String text = new String(setting, StandardCharsets.UTF_8);
        // Keeps everything from the first XML declaration to the end of the last closing plist
        // tag, dropping any envelope bytes on both sides.
        int start = text.indexOf("<?xml");
        int end = text.lastIndexOf("</plist>");
        // A missing marker, or a last closing tag that comes before the first declaration, means
        // no plist was found.
        if (start < 0 || end < start)
        {
            return null;
        }
        return text.substring(start, end + "</plist>".length());
    }

    /**
     * The profile plist as stored and sent to devices. With a device or user the $DEVICENAME,
     * $SERIALNUMBER, $UDID, $USERNAME, $REALNAME and $EMAIL variables are filled in; a stored
     * signed profile is returned as stored, since changing it would break the signature.
     */
    public byte[] getPayloadContent(MobileDevice device, User user) throws ConfigurationProfileException
    {
        // A saved signed profile is returned byte for byte from the setting column, envelope
        // included, with no variables filled in. An unsaved signed profile falls through and is
        // built from its payloads.
        if (signed && id >= 0)
        {
            byte[] stored = readSetting();
            if (stored == null)
            {
                throw new ConfigurationProfileException("The signed profile " + id + " has no stored content");
            }
            return stored;
        }
        // Building the XML loads the payloads first if they are not yet cached, and throws
        // ConfigurationProfileException when a payload cannot be written.
        String xml = getPayloads().toXML();
        if (device != null)
        {
            // Each variable is replaced everywhere it appears. Device variables are filled in only
            // when a device is given, so with a null device the text $DEVICENAME stays in the
            // plist.
            xml = replaceVariable(xml, "$DEVICENAME", device.getName());
            xml = replaceVariable(xml, "$SERIALNUMBER", device.getSerialNumber());
            xml = replaceVariable(xml, "$UDID", device.getUdid());
        }
        if (user != null)
        {
            xml = replaceVariable(xml, "$USERNAME", user.getUsername());
            xml = replaceVariable(xml, "$REALNAME", user.getRealname());
            xml = replaceVariable(xml, "$EMAIL", user.getEmail());
        }
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    private static String replaceVariable(String xml, String variable, String value)
    {
        // The value is XML-escaped because it lands inside plist text: a device named "A&B" is
        // written as "A&amp;B". A null value replaces the variable with an empty string.
        return xml.replace(variable, value == null ? "" : StringEscapeUtils.escapeXml10(value));
    }

    /**
     * The managed devices this profile should be on: those its scope holds, with the device's
     * assigned user standing for user and LDAP group targets.
     */
    public List<MobileDeviceShell> calculateTargetMobileDevices() throws NamingException
    {
        List<Integer> ids = new ArrayList<Integer>();
        // Each managed device is tested on its own, and only the IDs of those in scope are
        // collected.
        for (MobileDevice device : MobileDeviceHelper.getDefaultInstance().getAllManagedDevices())
        {
            // The user is built from the location's username alone, so scope rules on users or
            // LDAP groups are matched against that name for this device.
            User user = new User();
            user.setUsername(device.getLocationInformation().getUsername());
            if (isInScope(new DeployableTarget().setMobileDevice(device).setUser(user)))
            {
                ids.add(device.getID());
            }
        }
        // Only the collected IDs are passed on to load the device shells; the order of the
        // returned list is left to that call.
        return MobileDeviceHelper.getDefaultInstance().getManagedMobileDevicesForScope(ids);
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

    public String getDescription()
    {
        return description;
    }

    public int getDeploymentMethod()
    {
        return deploymentMethod;
    }

    public int getRedeployProfileBeforeCertificateExpiresInDays()
    {
        return redeployProfileBeforeCertificateExpiresInDays;
    }

    public long getRedeploymentDuration()
    {
        return redeploymentDuration;
    }

    public String getPayloadIdentifier()
    {
        return payloadIdentifier;
    }

    public void setPayloadIdentifier(String payloadIdentifier)
    {
        this.payloadIdentifier = payloadIdentifier;
    }

    public String getPayloadUUID()
    {
        return payloadUUID;
    }

    public void setPayloadUUID(String payloadUUID)
    {
        this.payloadUUID = payloadUUID;
    }

    public boolean isSigned()
    {
        return signed;
    }

    public boolean isFeatureOnMainPage()
    {
        return featureOnMainPage;
    }

    public String getSelfServiceDescription()
    {
        return selfServiceDescription;
    }

    public boolean isAllowAppInstalls()
    {
        return allowAppInstalls;
    }

    public boolean isHiddenProfile()
    {
        return hiddenProfile;
    }

    public void setIsHiddenProfile(boolean hiddenProfile)
    {
        this.hiddenProfile = hiddenProfile;
    }

    /** Whether saving should send the profile again to devices that already have it. */
    public boolean isRedployOnUpdate()
    {
        return redployOnUpdate;
    }

    public Icon getIcon()
    {
        return icon;
    }

    public void setIcon(Icon icon)
    {
        this.icon = icon;
    }

    /** Whether the icon was replaced since it was read, so that it must be stored again. */
    public boolean isIconChanged()
    {
        return iconChanged;
    }

    public String getIconName()
    {
        return icon == null ? null : icon.getName();
    }

    public List<IOSConfigurationProfileAttribute> getAttributes()
    {
        return attributes;
    }

    public void setAttributes(List<IOSConfigurationProfileAttribute> attributes)
    {
        this.attributes = attributes;
    }

    public List<Integer> getCategoryIDs()
    {
        return categoryIDs;
    }

    public void setPrimaryCategoryID(int primaryCategoryID)
    {
        this.primaryCategoryID = primaryCategoryID;
    }

    public Map<String, String> getMsScepChallengeUrls()
    {
        return msScepChallengeUrls;
    }

    /**
     * The payloads of a profile with the keys of the profile itself (identifier, UUID, display
     * name), read from and written as the profile plist: a dict whose PayloadContent array holds
     * one dict a payload.
     */
    public static class ProfilePayloads extends Configuration
    {
        /**
         * Builds an empty profile with no top-level keys and no payloads.
         */
        ProfilePayloads()
        {
        }

        /** Reads a stored profile plist; a payload whose UUID repeats an earlier one is left out. */
        ProfilePayloads(String plist)
        {
            DefaultData profile = new DefaultData(plist);
            // Top-level keys are copied except PayloadContent, which toXML writes itself from the
            // payload list; copying it too would write that key twice.
            for (Map.Entry<String, Object> entry : profile.entrySet())
            {
                if (!"PayloadContent".equals(entry.getKey()))
                {
                    getData().put(entry.getKey(), entry.getValue());
                }
            }
            Object content = profile.get("PayloadContent");
            // The DOM elements are paired with the parsed list by position i, so both must list
            // the payloads in the same order. If the DOM read fails the list is empty, and a
            // NetworkUsageRules payload then falls through to the generic StoredPayload.
            List<Element> contentElements = payloadContentElements(plist);
            if (content instanceof List)
            {
                for (int i = 0; i < ((List<?>) content).size(); i++)
                {
                    Object item = ((List<?>) content).get(i);
                    // Items that are not dicts are skipped and never reach the profile.
                    if (item instanceof DefaultData)
                    {
                        DefaultData data = (DefaultData) item;
                        try
                        {
                            if (NetworkUsageRules.PayloadType.equals(data.get("PayloadType")) && i < contentElements.size())
                            {
                                // Its rules are read into typed groups from the dict element.
                                NetworkUsageRules rules = new NetworkUsageRules();
                                rules.fromXML(contentElements.get(i));
                                addPayload(rules);
                                continue;
                            }
                            // Only com.apple.vpn.managed becomes a StoredVPN; every other type
                            // keeps its raw dictionary in a StoredPayload.
                            addPayload("com.apple.vpn.managed".equals(data.get("PayloadType")) ? new StoredVPN(data) : new StoredPayload(data));
                        }
                        catch (ConfigurationProfileException e)
                        {
                            // A failing payload is logged and skipped, so the rest of the profile
                            // still loads.
                            jamfLog.warn("Skipping a repeated payload of a stored profile", e);
                        }
                    }
                }
            }
        }

        /** The profile plist; a payload that was not read from a stored profile cannot be written. */
        String toXML() throws ConfigurationProfileException
        {
            // Writes the XML declaration and the plist DOCTYPE before the root dict.
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
            xml.append("<plist version=\"1.0\">\n<dict>\n");
            // Top-level keys are written in the data map's iteration order, with PayloadContent
            // always last.
            for (Map.Entry<String, Object> entry : getData().entrySet())
            {
                xml.append("<key>").append(StringEscapeUtils.escapeXml10(entry.getKey())).append("</key>\n");
                appendValue(xml, entry.getValue());
            }
            xml.append("<key>PayloadContent</key>\n<array>\n");
            for (Payload payload : this)
            {
                DefaultData data;
                // StoredVPN and StoredPayload are separate classes, so each needs its own check;
                // both write their kept dictionary. Any other payload writes itself through
                // writtenByPayload, which can throw.
                if (payload instanceof StoredVPN)
                {
                    data = ((StoredVPN) payload).data();
                }
                else if (payload instanceof StoredPayload)
                {
                    data = ((StoredPayload) payload).data();
                }
                else
                {
                    xml.append(writtenByPayload(payload));
                    continue;
                }
                appendValue(xml, data);
            }
            xml.append("</array>\n</dict>\n</plist>\n");
            return xml.toString();
        }

        /** The elements of the PayloadContent array of a profile plist, in order. */
        private static List<Element> payloadContentElements(String plist)
        {
            List<Element> elements = new ArrayList<Element>();
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // External DTD loading and external entities are turned off, so the URL in the
                // plist DOCTYPE is never fetched and entity references are not expanded.
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                factory.setExpandEntityReferences(false);
                Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(plist)));
                // The first dict in document order is the root dict of the plist.
                Node dict = doc.getElementsByTagName("dict").item(0);
                Node array = null;
                // Only direct children of the root dict are scanned, and the loop stops once the
                // array is found, so a nested PayloadContent key is never picked up.
                for (Node n = dict == null ? null : dict.getFirstChild(); n != null && array == null; n = n.getNextSibling())
                {
                    if ("key".equals(n.getNodeName()) && "PayloadContent".equals(n.getTextContent()))
                    {
                        array = n.getNextSibling();
                        // Whitespace text nodes between the key and the array are skipped to reach
                        // the next element.
                        while (array != null && array.getNodeType() != Node.ELEMENT_NODE)
                        {
                            array = array.getNextSibling();
                        }
                    }
                }
                for (Node n = array == null ? null : array.getFirstChild(); n != null; n = n.getNextSibling())
                {
                    // Text nodes inside the array are skipped, so the list index matches the
                    // payload index.
                    if (n.getNodeType() == Node.ELEMENT_NODE)
                    {
                        elements.add((Element) n);
                    }
                }
            }
            catch (Exception e)
            {
                // A parse failure is logged, and whatever was collected so far, usually nothing,
                // is returned instead of throwing.
                jamfLog.error("Unable to read the payloads of a stored profile", e);
            }
            return elements;
        }

        /** The dict a payload writes of itself through appendXML. */
        private String writtenByPayload(Payload payload) throws ConfigurationProfileException
        {
            try
            {
                // A fresh document with a dict root gives appendXML a place to write into.
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element dict = doc.createElement("dict");
                doc.appendChild(dict);
                payload.appendXML(doc, dict, null, this);
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                // The declaration is left out so the dict can be spliced into the PayloadContent
                // array.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter out = new StringWriter();
                transformer.transform(new DOMSource(dict), new StreamResult(out));
                return out.toString() + "\n";
            }
            catch (ParserConfigurationException | TransformerException e)
            {
                // Parser and transformer failures are reported with the payload's type and UUID.
                throw new ConfigurationProfileException("The " + payload.getPayloadType() + " payload " + payload.getPayloadUUID() + " cannot be written: " + e.getMessage());
            }
        }

        private static void appendValue(StringBuilder xml, Object value)
        {
            // Values map to plist elements recursively. Example: a map {A=1, B=[true]} becomes a
            // dict holding key A with integer 1, then key B with an array holding true.
            if (value instanceof Map)
            {
                xml.append("<dict>\n");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                {
                    xml.append("<key>").append(StringEscapeUtils.escapeXml10(String.valueOf(entry.getKey()))).append("</key>\n");
                    appendValue(xml, entry.getValue());
                }
                xml.append("</dict>\n");
            }
            else if (value instanceof List)
            {
                xml.append("<array>\n");
                for (Object item : (List<?>) value)
                {
                    appendValue(xml, item);
                }
                xml.append("</array>\n");
            }
            else if (value instanceof Boolean)
            {
                xml.append((Boolean) value ? "<true/>\n" : "<false/>\n");
            }
            else if (value instanceof Integer || value instanceof Long)
            {
                // Both Integer and Long become integer elements; Short, Float and other numbers
                // fall to the string case.
                xml.append("<integer>").append(value).append("</integer>\n");
            }
            else if (value instanceof Double)
            {
                xml.append("<real>").append(value).append("</real>\n");
            }
            else if (value instanceof byte[])
            {
                // Byte arrays are written as standard Base64; for example, the three bytes of
                // "abc" become YWJj.
                xml.append("<data>").append(Base64.getEncoder().encodeToString((byte[]) value)).append("</data>\n");
            }
            else
            {
                // Any other type, such as a Date, is written as a string of its toString(), and
                // null as an empty string.
                xml.append("<string>").append(StringEscapeUtils.escapeXml10(value == null ? "" : value.toString())).append("</string>\n");
            }
        }
    }

    /** A VPN payload read from a stored profile. */
    static class StoredVPN extends VPN
    {
        StoredVPN(DefaultData data)
        {
            // Every stored key is copied into the VPN payload's data, and data() returns that same
            // map, so toXML writes it back unchanged.
            getData().putAll(data);
        }

        DefaultData data()
        {
            return getData();
        }
    }

    /** A payload of any other type read from a stored profile. */
    static class StoredPayload extends Payload
    {
        StoredPayload(DefaultData data)
        {
            // The PayloadType value must be a String; any other type fails the cast.
            super((String) data.get("PayloadType"));
            getData().putAll(data);
        }

        DefaultData data()
        {
            return getData();
        }
    }
}
