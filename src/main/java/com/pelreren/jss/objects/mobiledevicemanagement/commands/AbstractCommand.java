package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.mdm.actions.requests.MDMError;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandAttributes;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * AbstractCommand is the base for all mobiledevicemanagement commands.
 */
public abstract class AbstractCommand extends CRUDObject {

  /**
   * Attributes serialized and stored with the command, such as original message for audit retention.
   */
  private MDMCommandAttributes commandAttributes = new MDMCommandAttributes();
  /**
   * Command PK from mysql.
   */
  private int id = -1;
  /**
   * ID of the device or user push token this is for.
   */
  private int deviceId = -1;
  /**
   * Enum indicating the kind of device or user this is for.
   */
  private MDMCapableType mdmType;
  /**
   * Enum that specifies the command.
   */
  private MDMCommand mdmCommand;
  /**
   * Unique id for this command. Generated on creation.
   */
  private String uuid = "";
  /**
   * ProfileID of the profile this command is for or -1 if there's no profile association.
   */
  private int profileID = -1;
  /**
   * UDID of the profile this command is for, if any.
   */
  private String profileUDID = "";
  /**
   * Populated after a response for a command comes in
   */
  private String apnsResultStatus = "";
  /**
   * Error code returned from the device.
   */
  private int errorCode = -1;
  /**
   * Populated after a response for a message comes in.
   */
  private String errorDomain = "";
  /**
   * Populated after a response for a message comes in.
   * Localized description of the error domain that is resolved in the language of the responding device.
   */
  private String errorLocalizedDescription = "";
  /**
   * Populated after a response for a message comes in.
   * English description of the error
   */
  private String errorEnglishDescription = "";
  /**
   * Set when sent.
   */
  private GregorianCalendar dateSent = DateUtils.getGCFromEpoch(0L);
  /**
   * Set when a response for the command is received.
   */
  private GregorianCalendar dateCompleted = DateUtils.getGCFromEpoch(0L);
  /**
   * Set when the most recent push notification of this command was sent.
   */
  private GregorianCalendar lastPushNotificationSent = new GregorianCalendar();
  /**
   * Determines the earliest valid time for the command to be executed.
   */
  private GregorianCalendar commandValidAfter = new GregorianCalendar();

  /**
   * This constructor sets default values.
   */
  protected AbstractCommand() {
    init();
  }

  /**
   * This constructor is the one that's customarily used when reading resultsets out of the database.
   *
   * @param rs The ResultSet (dbrecord) to build the object from.
   */
  public AbstractCommand(ResultSet rs) throws SQLException {
    // Unlike the other constructors, this one never calls init(), so the privilege fields keep
    // whatever CRUDObject assigns.
    setId(rs.getInt("mobile_device_management_command_id"));

    int mdId = rs.getInt("device_id");
    int compId = rs.getInt("computer_id");
    int mdUserId = rs.getInt("mobile_user_pushtoken_id");
    int computerUserId = rs.getInt("computer_user_pushtoken_id");

    // Figure out which type of device
    if (mdId > 0) {
      setDeviceId(mdId);
      setMdmType(MDMCapableType.iPhone);
    } else if (compId > 0) {
      setDeviceId(compId);
      setMdmType(MDMCapableType.Computer);
    } else if (computerUserId > 0) {
      setDeviceId(computerUserId);
      setMdmType(MDMCapableType.User);
    } else if (mdUserId > 0) {
      setDeviceId(mdUserId);
      setMdmType(MDMCapableType.iPhoneUser);
    }

    setCommand(rs.getString("command"));
    setUuid(rs.getString("uuid"));
    setApnsResultStatus(rs.getString("apns_result_status"));
    setErrorCode(rs.getInt("error_code"));
    setErrorDomain(rs.getString("error_domain"));
    setErrorLocalizedDescription(rs.getString("error_localized_description"));
    setErrorEnglishDescription(rs.getString("error_english_description"));
    // Each epoch column is converted with DateUtils.getGCFromEpoch, so a stored 0 becomes the same
    // calendar as the field defaults for dateSent and dateCompleted.
    setDateSent(DateUtils.getGCFromEpoch(rs.getLong("date_sent_epoch")));
    setDateCompleted(DateUtils.getGCFromEpoch(rs.getLong("date_completed_epoch")));
    setLastPushNotificationSent(DateUtils.getGCFromEpoch(rs.getLong("push_sent_epoch")));
    setCommandValidAfter(DateUtils.getGCFromEpoch(rs.getLong("command_valid_after_epoch")));
    // A null result from deserialize keeps the empty attributes made at field initialisation, so
    // the command never holds null attributes.
    setCommandAttributesFromDatabase(rs.getString("command_attributes"));
  }

  /**
   * Creates a new command for the command and type of device passed in, generating a random UUID on the server.
   *
   * @param command The command/task this represents
   * @param mdmType The kind of device it applies to.
   */
  protected AbstractCommand(MDMCommand command, MDMCapableType mdmType) {
    // this() runs init() first, so the empty privilege strings are in place before the command and
    // type are set.
    this();
    this.mdmType = mdmType;
    setCommand(command);
    // Only this constructor generates a UUID; the no-argument constructor leaves it empty, and the
    // ResultSet constructor takes it from the "uuid" column.
    uuid = UUID.randomUUID().toString();
  }

  /**
   * This method sets defaults on the command object.
   * We don't use the Privilege system for command objects, since anyone who is allowed to do things with other
   * objects (mobiledevicegroups, computers, mobile devices, plans) is allowed to issue commands against their items.
   * This is different than account/UserGroup privileges, which have nothing to do with CRUDObject privileges.
   */
  @Override
  protected void init() {
    // All four privilege strings are empty, in line with getPrivilege() returning null below.
    privilegeCreate = "";
    privilegeRead = "";
    privilegeUpdate = "";
    privilegeDelete = "";
  }

  /**
   * Returns the database id of this object.
   *
   * @return The database id of this object.
   */
  @Override
  public int getID() {
    return id;
  }

  /**
   * Sets the database id of this object.
   *
   * @param id The database id of this object.
   */
  @Override
  public void setID(int id) {
    this.id = id;
  }

  /**
   * Returns the name of this object; just the action attribute.
   *
   * @return the name of this object.
   */
  @Override
  public String getName() {
    return getCommandName();
  }

  /**
   * Change the name of this object; really sets the action.
   *
   * @param name the name of this object.
   */
  @Override
  public void setName(String name) {
    setCommand(name);
  }

  /**
   * getObjectID returns an int that determines which column in the privileges table contains privileges for this object
   * type.
   *
   * @return int
   */
  @Override
  public int getObjectID() {
    // Fixed column index into the privileges table for this object type, shared by every command
    // subclass.
    return 112;
  }

  /**
   * Returns the id of the device this command is associated to.
   *
   * @return The device id this command is associated to; -1 if unknown.
   */
  public int getDeviceId() {
    return deviceId;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getUuid() {
    return uuid;
  }

  public void setMdmType(MDMCapableType mdmType) {
    this.mdmType = mdmType;
  }

  public MDMCapableType getMdmType() {
    return mdmType;
  }

  @Override
  public String getObjectDescription(boolean html) {
    ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
    desc.addAttribute("Command", getName(), false);
    desc.addAttribute("Command ID", getId());
    // Only Computer and iPhone add a device line; user, iPhoneUser and other types show just the
    // command and its id.
    if (mdmType == MDMCapableType.Computer) {
      desc.addAttribute("Computer ID", getDeviceId());
    } else if (mdmType == MDMCapableType.iPhone) {
      desc.addAttribute("Device ID", getDeviceId());
    }

    return desc.toString();
  }

  /**
   * Return the Command ID on this object.
   *
   * @return the Command ID on this object
   */
  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setDeviceId(int mobileDeviceId) {
    this.deviceId = mobileDeviceId;
  }

  public void setCommand(String command) {
    // The text is parsed with MDMCommand.fromString, so getName() returns the parsed command's
    // name, not necessarily this exact string.
    mdmCommand = MDMCommand.fromString(command);
  }

  public MDMCommand getCommand() {
    return mdmCommand;
  }

  public String getCommandName() {
    // Throws NullPointerException when no command is set, which also affects getName() and
    // getObjectDescription().
    return mdmCommand.getCommandName();
  }

  /**
   * Sets the MDM Command this message represents.
   *
   * @param mdmCommand The command this message represents.
   */
  public void setCommand(MDMCommand mdmCommand) {
    this.mdmCommand = mdmCommand;
  }

  public int getProfileID() {
    return profileID;
  }

  public void setProfileID(int profileID) {
    this.profileID = profileID;
  }

  public String getProfileUDID() {
    return profileUDID;
  }

  public void setProfileUDID(String profileUDID) {
    this.profileUDID = profileUDID;
  }

  public String getApnsResultStatus() {
    return apnsResultStatus;
  }

  /**
   * Sets the apns result status; populated after a response for a command comes in.
   *
   * @param apnsResultStatus The status of the command from apns.
   */
  public void setApnsResultStatus(String apnsResultStatus) {
    this.apnsResultStatus = apnsResultStatus;
  }

  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Sets the error code.
   *
   * @param errorCode the error code.
   */
  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  public String getErrorDomain() {
    return errorDomain;
  }

  /**
   * Populated after a response for a message comes in.
   *
   * @param errorDomain Domain of the error returned from the device.
   */
  public void setErrorDomain(String errorDomain) {
    // Passing through StringUtils.ifEmpty keeps this field a string even when the database column
    // or device error holds no value.
    this.errorDomain = StringUtils.ifEmpty(errorDomain, "");
  }

  public String getErrorLocalizedDescription() {
    return errorLocalizedDescription;
  }

  /**
   * Sets the localized description of the error domain that is resolved in the language of the responding device.
   *
   * @param errorLocalizedDescription The localized description of the error.
   */
  public void setErrorLocalizedDescription(String errorLocalizedDescription) {
    this.errorLocalizedDescription = StringUtils.ifEmpty(errorLocalizedDescription, "");
  }

  public String getErrorEnglishDescription() {
    return errorEnglishDescription;
  }

  public void setErrorEnglishDescription(String errorEnglishDescription) {
    this.errorEnglishDescription = StringUtils.ifEmpty(errorEnglishDescription, "");
  }

  /**
   * Convenience method for setting values from an MDMError.
   *
   * @param error MDM error to set information from.
   */
  public void setError(MDMError error) {
    // The cast keeps only the low 32 bits of the returned code.
    setErrorCode((int) error.getErrorCode());
    setErrorDomain(error.getErrorDomain());
    setErrorEnglishDescription(error.getUsEnglishDescription());
    setErrorLocalizedDescription(error.getLocalizedDescription());
  }

  public GregorianCalendar getDateSent() {
    return dateSent;
  }

  /**
   * Sets the GregorianCalendar that represents when the command was sent.
   *
   * @param dateSent The GregorianCalendar that represents when the command was sent.
   */
  public void setDateSent(GregorianCalendar dateSent) {
    this.dateSent = dateSent;
  }

  public GregorianCalendar getDateCompleted() {
    return dateCompleted;
  }

  /**
   * Sets the GregorianCalendar that represents when a response for the command is received.
   *
   * @param dateCompleted The GregorianCalendar that represents when a response for the command is received.
   */
  public void setDateCompleted(GregorianCalendar dateCompleted) {
    this.dateCompleted = dateCompleted;
  }

  public GregorianCalendar getLastPushNotificationSent() {
    return lastPushNotificationSent;
  }

  /**
   * Sets the GregorianCalendar that represents when the most recent push notification of this command was sent.
   *
   * @param lastPushNotificationSent The GregorianCalendar that represents when the most recent push notification of
   *                                 this command was sent.
   */
  public void setLastPushNotificationSent(GregorianCalendar lastPushNotificationSent) {
    this.lastPushNotificationSent = lastPushNotificationSent;
  }

  public GregorianCalendar getCommandValidAfter() {
    return commandValidAfter;
  }

  public void setCommandValidAfter(GregorianCalendar commandValidAfter) {
    this.commandValidAfter = commandValidAfter;
  }

  /**
   * Returns the privilege object associated with this java bean. AbstractCommand doesn't have privileges because
   * mobiledevice permissions are different than Account permissions.
   *
   * @return null, because CRUDObject doesn't use the same permission system as accounts/UserGroups.
   */
  public Privilege getPrivilege() {
    // Returns null on purpose; CommandFactory.checkPrivilege passes this value to
    // Account.isPrivileged.
    return null;
  }

  public MDMCommandAttributes getCommandAttributes() {
    return commandAttributes;
  }

  private void setCommandAttributes(MDMCommandAttributes commandAttributes) {
    this.commandAttributes = commandAttributes;
  }

  public String getCommandAttributesSerialized() {
    return getCommandAttributes().serialize();
  }

  /**
   * Unreadable or missing JSON leaves the current attributes in place instead of replacing them.
   */
  public void setCommandAttributesFromDatabase(String jsonData) {
    MDMCommandAttributes fromDB = MDMCommandAttributes.deserialize(jsonData);
    if (fromDB != null) {
      setCommandAttributes(fromDB);
    }
  }


}
