/*
 * Holds the SSO configuration as a CRUD object: identity-provider entity ID, metadata URL or
 * uploaded metadata bytes, keystore, provider name, feature flags and group or user attribute
 * mapping. Instances come from a database row, a copy of another instance, or setters and file
 * uploads; persistence goes through a new SSOSettingsHelper on each call. Most setters, the copy
 * constructor, uploadFile and isNew hold a shared ReentrantLock, while getters read fields
 * directly. Keystores are copied on the way in and out, and a cache keyed by setup type keeps
 * alternatives, such as an uploaded keystore, apart from the active one.
 */
package com.pelreren.jss.objects.system.sso;

import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.StringUtils;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;

public class SSOSettings extends CRUDObject {

  /**
   * Group claim name used until a database row or setGroupAttributeName supplies another value.
   */
  public static final String DEFAULT_GROUP_ATTRIBUTE_NAME =
      "http://schemas.xmlsoap.org/claims/Group";
  public static final String EMPTY_ENTITY_ID = "none";
  private boolean isEnabledEnrollment = false;
  private boolean isEnabledBypass = false;
  private boolean isEnabledJss = false;
  private boolean isEnabledOsx = false;
  private boolean isEnabledIdpSlo = false;
  private boolean isUserAttributeEnabled = false;
  private String providerName;
  private int nameIdMapping = 1;
  private String entityID = "";
  private int providerTypeID = 0;
  private String idpURL = "";
  private String metadataFileName = "";
  private String groupAttributeName = DEFAULT_GROUP_ATTRIBUTE_NAME;
  private String groupRdnKey = "";
  private String userAttributeName = "";
  private SSOKeystore
      keystore;
  /**
   * Starts as an empty array rather than null, so getFederationMetadataFile can copy it before any
   * metadata has been loaded or uploaded.
   */
  private byte[] federationMetadataFile = new byte[0];
  /**
   * Stays UNKNOWN unless the ResultSet constructor derives it, the copy constructor copies it, or
   * setMetadataSource is called.
   */
  private SSOMetadataSource metadataSource = SSOMetadataSource.UNKNOWN;
  private int sessionTimeout = SSOProviders.Other.getDefaultTokenTimeout();
  /**
   * Must be reentrant: uploadFile holds it while calling setMetadataFileName and
   * setFederationMetadataFile, which acquire it again.
   */
  private final Lock lock;
  /**
   * Keeps the caller's provider text when setProviderName resolves it to SSOProviders.Other.
   */
  private String otherProviderTypeName = "";
  // keystores keyed by how they were set up, e.g. an uploaded keystore
  private final Map<SSOKeystoreSetupType, SSOKeystore> keystoreCache = new ConcurrentHashMap<>();

  {
    // The instance initializer runs ahead of every constructor body, so the lock exists before any
    // setter called from a constructor uses it.
    lock = new ReentrantLock();
  }

  @Override
  protected void init() {
    this.privilegeCreate = "";
    this.privilegeRead = "Read SSO Settings";
    this.privilegeUpdate = "Update SSO Settings";
    this.privilegeDelete = "";
    this.humanReadableName = "Single Sign-On (SSO)";
    this.humanReadableNamePlural = "Single Sign-On (SSO)";
  }

  /**
   * The keystore cache starts empty here; getKeystoreFromCache fills it on demand.
   */
  public SSOSettings() {
    init();
    this.keystore = new SSOKeystore();
  }

  public SSOSettings(ResultSet rs) throws SQLException {
    init();
    keystore = new SSOKeystore(rs);
    // Flag columns are true only when they hold exactly 1; 0, 2 or any other value reads as false.
    setEnabledJss(rs.getInt("is_enabled_jss") == 1);
    setEnabledBypass(rs.getInt("is_enabled_bypass") == 1);
    setEnabledOsx(rs.getInt("is_enabled_osx") == 1);
    setEnabledEnrollment(rs.getInt("is_enabled_enrollment") == 1);
    // May store SSOProviders.Other's name instead of the column text; see setProviderName.
    setProviderName(rs.getString("sso_providerName"));
    setProviderType(rs.getInt("sso_providerType"));
    setNameIdMapping(rs.getInt("nameId_mapping"));
    setEntityID(rs.getString("saml_entity_id"));
    setIdpURL(rs.getString("saml_idp_url"));
    setSessionTimeout(rs.getInt("saml_session_timeout"));

    setMetadataFileName(rs.getString("saml_federationMetadataFileName"));
    setEnabledIdpSingleLogout(rs.getInt("is_enabled_idp_slo") == 1);
    setGroupAttributeName(rs.getString("group_attribute_name"));
    setGroupRdnKey(rs.getString("group_rdn_key"));
    setUserAttributeEnabled(rs.getInt("is_user_attribute_enabled") == 1);
    setUserAttributeName(rs.getString("user_attribute_name"));

    // Blob positions start at 1, so getBytes(1, length) reads the whole value; a null blob leaves
    // the empty default array.
    Blob federationMetadataFileBlob = rs.getBlob("saml_federationMetadataFile");
    if (federationMetadataFileBlob != null) {
      setFederationMetadataFile(
          federationMetadataFileBlob.getBytes(1, (int) federationMetadataFileBlob.length()));
    }
    // Derives the metadata source from which column is filled. A blank file name gives URL, even
    // when the URL is also blank; a file name with a blank URL gives FILE; both filled leaves
    // UNKNOWN.
    if (StringUtils.isBlank(getMetadataFileName())) {
      metadataSource = SSOMetadataSource.URL;
    } else if (StringUtils.isBlank(getIdpURL())) {
      metadataSource = SSOMetadataSource.FILE;
    }

    // Registers the loaded keystore under its own setup type, so getKeystoreFromCache returns it
    // instead of an empty placeholder.
    addKeystoreToCache(keystore);
  }

  public SSOSettings(final SSOSettings settings) {
    init();
    try {
      // Locks the source, not this new object, so locked writers on the source cannot change
      // fields halfway through the copy.
      settings.lock.lock();
      this.keystore = new SSOKeystore(settings.getKeystore());
      this.isEnabledJss = settings.isEnabledJss();
      this.isEnabledOsx = settings.isEnabledOsx();
      this.isEnabledBypass = settings.isEnabledBypass();
      this.isEnabledEnrollment = settings.isEnabledEnrollment();
      this.isEnabledIdpSlo = settings.isEnabledIdpSingleLogout();
      this.providerName = settings.getProviderName();
      this.entityID = settings.getEntityID();
      this.providerTypeID = settings.getProviderTypeID();
      this.nameIdMapping = settings.getNameIdMapping();
      this.idpURL = settings.getIdpURL();
      this.metadataFileName = settings.getMetadataFileName();
      this.federationMetadataFile = settings.getFederationMetadataFile();
      this.metadataSource = settings.getMetadataSource();
      this.sessionTimeout = settings.getSessionTimeout();
      this.otherProviderTypeName = settings.getOtherProviderTypeName();
      this.groupAttributeName = settings.getGroupAttributeName();
      this.groupRdnKey = settings.getGroupRdnKey();
      this.isUserAttributeEnabled = settings.isUserAttributeEnabled();
      this.userAttributeName = settings.getUserAttributeName();
      // Reads the source map directly and wraps each cached keystore in a new SSOKeystore, so the
      // two instances hold separate keystore objects.
      for (Map.Entry<SSOKeystoreSetupType, SSOKeystore> keystoreEntry : settings.keystoreCache.entrySet()) {
        keystoreCache.put(keystoreEntry.getKey(), new SSOKeystore(keystoreEntry.getValue()));
      }
    } finally {
      settings.lock.unlock();
    }
  }

  @Override
  public String getPrivilegeRead() {
    return privilegeRead;
  }

  @Override
  public String getPrivilegeUpdate() {
    return privilegeUpdate;
  }

  /**
   * Always 0, and setID ignores its argument, so read() always asks the helper for ID 0.
   */
  @Override
  public int getID() {
    return 0;
  }

  @Override
  public String getName() {
    return null;
  }

  @Override
  public void setID(int id) {
  }

  @Override
  public void setName(String name) {
  }

  @Override
  public boolean create(Account user) {
    return new SSOSettingsHelper().create(this, user);
  }

  @Override
  public CRUDObject read(Account user) {
    return (new SSOSettingsHelper()).read(this.getID(), user);
  }

  @Override
  public boolean update(Account user) {
    return new SSOSettingsHelper().update(this, user);
  }

  @Override
  public boolean delete(Account user) {
    return new SSOSettingsHelper().delete(this, user);
  }

  @Override
  public int getObjectID() {
    return 173;
  }

  @Override
  public String getObjectDescription(boolean html) {
    // The provider name is listed only while SSO is enabled.
    ObjectDescriptionWriter descriptionWriter = new ObjectDescriptionWriter(html);
    descriptionWriter.addAttribute("Is SSO Enabled", isEnabledJss);
    if (isEnabledJss) {
      descriptionWriter.addAttribute("Selected SSO Provider", this.getProviderName(), true);
    }
    return descriptionWriter.toString();
  }

  /**
   * Only two identifiers are handled; any other leaves the settings unchanged and sets no
   * completion script. A metadata upload replaces the file name and bytes. A keystore upload goes
   * only into the cache under UPLOADED and does not replace the active keystore.
   */
  @Override
  public void uploadFile(String fileIdentifier, FileItem fileItem,
      FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
    try {
      lock.lock();
      if (fileIdentifier.equals("FIELD_SOURCE_FILE")) {
        this.setMetadataFileName(fileItem.getName());
        // fileItem.get() returns the whole uploaded content as bytes, which
        // setFederationMetadataFile copies again.
        this.setFederationMetadataFile(fileItem.get());

        fileUploadInformation.setRunJavaScriptWhenDone("validateIdpMetadataFile");
      } else if (fileIdentifier.equals("FIELD_SSO_KEYSTORE_FILE")) {
        SSOKeystore cachedKeystore = new SSOKeystore();
        cachedKeystore.setKeystoreFileName(fileItem.getName());
        cachedKeystore.setKeystoreFile(fileItem.get());
        cachedKeystore.setKeystoreSetupType(SSOKeystoreSetupType.UPLOADED);
        // The suffix test is case-sensitive: "idp.p12" gives PKCS12, while "idp.P12" or "idp.pfx"
        // fall back to JKS.
        SSOKeystoreType keystoreType = fileItem.getName().endsWith(".p12") ? SSOKeystoreType.PKCS12
            : SSOKeystoreType.JKS;
        cachedKeystore.setType(keystoreType);
        addKeystoreToCache(cachedKeystore);

        fileUploadInformation.setRunJavaScriptWhenDone("certUploadComplete");
      }
    } finally {
      lock.unlock();
    }
  }

  public boolean isEnabledJss() {
    return this.isEnabledJss;
  }

  public int getProviderTypeID() {
    return this.providerTypeID;
  }

  public void setEnabledJss(boolean enabled) {
    try {
      lock.lock();
      this.isEnabledJss = enabled;
    } finally {
      lock.unlock();
    }
  }

  public void setProviderType(int type) {
    try {
      lock.lock();
      this.providerTypeID = type;
    } finally {
      lock.unlock();
    }
  }

  public void setNameIdMapping(int mapping) {
    try {
      lock.lock();
      this.nameIdMapping = mapping;
    } finally {
      lock.unlock();
    }
  }

  public String getEntityID() {
    return this.entityID;
  }

  public void setEntityID(String entityID) {
    try {
      lock.lock();
      this.entityID = entityID;
    } finally {
      lock.unlock();
    }
  }

  public void setProviderName(String providerName) {
    try {
      lock.lock();
      // A name that SSOProviders.getProvider maps to Other is kept in otherProviderTypeName, and
      // providerName becomes Other's own name, so getProviderName returns that name rather than
      // the custom text.
      if (SSOProviders.getProvider(providerName).equals(SSOProviders.Other)) {
        this.setOtherProviderTypeName(providerName);
        this.providerName = SSOProviders.Other.providerName();
      } else {
        this.providerName = providerName;
      }
    } finally {
      lock.unlock();
    }
  }

  public String getProviderName() {
    return this.providerName;
  }

  public String getIdpURL() {
    return this.idpURL;
  }

  public void setIdpURL(String metadataURL) {
    try {
      lock.lock();
      this.idpURL = metadataURL;
    } finally {
      lock.unlock();
    }
  }

  public String getMetadataFileName() {
    return metadataFileName;
  }

  public void setMetadataFileName(String metadataFileName) {
    try {
      lock.lock();
      this.metadataFileName = metadataFileName;
    } finally {
      lock.unlock();
    }
  }

  public SSOKeystore getKeystore() {
    // Returns a fresh copy on each call; edits to it reach this instance only through setKeystore.
    return new SSOKeystore(keystore);
  }

  public void setKeystore(SSOKeystore keystore) {
    try {
      lock.lock();
      // Stores a copy, so later changes to the caller's object are not seen here.
      this.keystore = new SSOKeystore(keystore);
    } finally {
      lock.unlock();
    }
  }

  public void setFederationMetadataFile(byte[] federationMetadataFile) {
    try {
      lock.lock();
      // Copies the array so the caller cannot change the stored bytes afterwards; a null argument
      // throws NullPointerException.
      this.federationMetadataFile =
          Arrays.copyOf(federationMetadataFile, federationMetadataFile.length);
    } finally {
      lock.unlock();
    }
  }

  public byte[] getFederationMetadataFile() {
    return Arrays.copyOf(federationMetadataFile, federationMetadataFile.length);
  }

  public SSOMetadataSource getMetadataSource() {
    return metadataSource;
  }

  public void setMetadataSource(SSOMetadataSource metadataSource) {
    try {
      lock.lock();
      this.metadataSource = metadataSource;
    } finally {
      lock.unlock();
    }
  }

  public boolean isNew() {
    try {
      lock.lock();
      // True while setup is incomplete: no keystore bytes, no entity ID, or neither an IdP URL nor
      // metadata bytes. For example, an entity ID and a 2 KB keystore with an empty URL and a
      // 0-byte metadata file still give true; setting the URL makes it false.
      return keystore.getKeystoreFile() == null || keystore.getKeystoreFile().length == 0
          || StringUtils.isEmpty(entityID) || (StringUtils.isEmpty(idpURL)
          && (federationMetadataFile == null || federationMetadataFile.length == 0));
    } finally {
      lock.unlock();
    }
  }

  public void setSessionTimeout(int sessionTimeout) {
    try {
      lock.lock();
      this.sessionTimeout = sessionTimeout;
    } finally {
      lock.unlock();
    }
  }

  public int getSessionTimeout() {
    return sessionTimeout;
  }

  public String getOtherProviderTypeName() {
    return otherProviderTypeName;
  }

  /**
   * Not locked itself; setProviderName calls it while already holding the lock.
   */
  public void setOtherProviderTypeName(String otherProviderTypeName) {
    this.otherProviderTypeName = otherProviderTypeName;
  }

  /**
   * This and the other flag and user-attribute setters below write without taking the lock.
   */
  public void setEnabledBypass(boolean enabledBypass) {
    isEnabledBypass = enabledBypass;
  }

  public void setEnabledOsx(boolean enabledOsx) {
    isEnabledOsx = enabledOsx;
  }

  public void setEnabledEnrollment(boolean enabledEnrollment) {
    isEnabledEnrollment = enabledEnrollment;
  }

  public void setEnabledIdpSingleLogout(boolean enabled) {
    isEnabledIdpSlo = enabled;
  }

  public boolean isEnabledBypass() {
    return isEnabledBypass;
  }

  public boolean isEnabledOsx() {
    return isEnabledOsx;
  }

  public boolean isEnabledEnrollment() {
    return isEnabledEnrollment;
  }

  public boolean isEnabledIdpSingleLogout() {
    return isEnabledIdpSlo;
  }

  public static String localizedStringTitle(String identifier, HttpServletRequest request) {
    // Builds a throwaway default instance only so InputField can look up the field text for the
    // identifier.
    InputField.Field field = new InputField().getField(new SSOSettings(), identifier, request);
    return field.getTitle();
  }

  public static String localizedStringDescription(String identifier, HttpServletRequest request) {
    InputField.Field field = new InputField().getField(new SSOSettings(), identifier, request);
    return field.getDescription();
  }

  public void addKeystoreToCache(SSOKeystore keystore) {
    if (keystore == null) {
      throw new IllegalArgumentException("Keystore cannot be null");
    }
    // One entry per setup type, so adding a second keystore with the same type replaces the first;
    // the stored value is a copy.
    keystoreCache.put(keystore.getKeystoreSetupType(), new SSOKeystore(keystore));
  }

  public SSOKeystore getKeystoreFromCache(SSOKeystoreSetupType setupType) {
    // On a miss, an empty keystore tagged with the requested type is stored and a copy returned,
    // so lookups never return null and each call yields a new object.
    SSOKeystore keystore = keystoreCache.get(setupType);
    if (keystore == null) {
      keystore = new SSOKeystore();
      keystore.setKeystoreSetupType(setupType);
      keystoreCache.put(setupType, new SSOKeystore(keystore));
    }
    return new SSOKeystore(keystore);
  }

  public int getNameIdMapping() {
    return nameIdMapping;
  }

  public String getGroupAttributeName() {
    return groupAttributeName;
  }

  public void setGroupAttributeName(String groupAttributeName) {
    try {
      lock.lock();
      this.groupAttributeName = groupAttributeName;
    } finally {
      lock.unlock();
    }
  }

  public String getGroupRdnKey() {
    return groupRdnKey;
  }

  public void setGroupRdnKey(String rdnKey) {
    try {
      lock.lock();
      this.groupRdnKey = rdnKey;
    } finally {
      lock.unlock();
    }
  }

  public boolean isUserAttributeEnabled() {
    return isUserAttributeEnabled;
  }

  public void setUserAttributeEnabled(boolean isUserAttributeEnabled) {
    this.isUserAttributeEnabled = isUserAttributeEnabled;
  }

  public String getUserAttributeName() {
    return userAttributeName;
  }

  public void setUserAttributeName(String attributeName) {
    userAttributeName = attributeName;
  }
}
