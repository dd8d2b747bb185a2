package com.pelreren.jss.objects.jsam.lpsserversettings;

import com.google.common.base.Preconditions;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The LDAP Proxy server settings of a JSAM
 */
public class LpsServerSettings extends CRUDObject
{
	/**
	 * Returned by getID while no JSAM id has been assigned.
	 */
	public static final int UNASSIGNED_ID = -1;
	
    //Private instance fields
	private String name = "LDAP Proxy";
	/**
	 * Also serves as this object's id and as the only field used by equals and hashCode.
	 */
	private Integer jsamId;
    private Integer version;
	private Integer serverStartTimeoutSeconds;
	private Integer serverShutdownTimeoutSeconds;
	private Integer transferThreadStartTimeoutSeconds;
	private Integer transferThreadShutdownTimeoutSeconds;

	/**
	 * The list returned by getConnectionSettings is this field itself, so callers add and remove
	 * connections through it.
	 */
	private List<LpsConnectionSettings> connectionSettings = new ArrayList<>();

	// Looked up lazily from Spring
	private LpsServerSettingsHelper lpsServerSettingsHelper;
	
	/*****************************/
	/**** CONSTRUCTOR SECTION ****
	 *****************************/
	/**
	 * LPS server settings constructor
	 */
	public LpsServerSettings()
	{
		init();
	}

	public LpsServerSettings(Integer jsamId) {
	    this();
	    // Runs after this(), so init has already set up privilege inheritance.
	    this.jsamId = Preconditions.checkNotNull(jsamId);
    }
	
	/*****************************/
	/***** INIT SECTION **********
	 *****************************/
	@Override
	protected void init() {
		// Permissions are taken from LDAP server objects instead of defining separate ones.
		setInheritPrivilegesFromObject(new LDAPServer());
	}
	
	/**
	 * LPS server settings use the JSAM id as its id
	 * @return an int representing the ID of this object
	 */
	@Override
	public int getID() {
		// With a null JSAM id this yields -1 rather than throwing on unboxing.
		return jsamId == null ? UNASSIGNED_ID : jsamId;
	}
	
	/**
	 * LPS server settings use a fixed name
	 * @return the name of this LPS server settings
	 */
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * LPS server setting uses the JSAM id
	 * @param id - the JSAM id
	 */
	@Override
	public void setID(int id) {
		// Writes the JSAM id, so setting the id also changes which JSAM these settings belong to.
		jsamId = id;
	}

	/*****************************/
	/**** ABSTRACT METHODS *******
	 ***** IMPLEMENTATIONS *******
	 ***** OVERRIDABLE ***********
	 *****************************/
	@Override
	public boolean create(Account user) {
		return getLpsServerSettingsHelper().create(this, user);
	}
	
	@Override
	public CRUDObject read(Account u) {
		return getLpsServerSettingsHelper().read(getID(), u);
	}
	
	@Override
	public boolean update(Account user) {
		return getLpsServerSettingsHelper().update(this, user);
	}
	
	@Override
	public boolean delete(Account user) {
		return getLpsServerSettingsHelper().delete(this,user);
	}
	
	@Override
	public int getObjectID() {
		return 400;
	}

	@Override
	public String getObjectDescription(boolean isCommit) {
		return null;
	}
	
	/**
	 * Used to check equality between two objects
	 *
	 * @return object's hash code
	 */
	@Override
	public int hashCode(){
		// Only the JSAM id counts: two settings objects with the same JSAM id are equal even when
		// their versions or connections differ.
		return Objects.hash(jsamId);
	}
	
	/**
	 * Checks the equality between two objects
	 * @param obj - object to evaluate
	 * @return true if their equivalent, or false if not
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so subclasses are never equal to this class.
		if (getClass() != obj.getClass())
			return false;
		LpsServerSettings other = (LpsServerSettings)obj;
		return Objects.equals(jsamId, other.jsamId);
	}
	
	/*****************************/
	/**** SETTERS AND GETTERS ****
	 *****************************/
	public Integer getJsamId() {
		return jsamId;
	}

	public void setJsamId(Integer jsamId) {
		this.jsamId = jsamId;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public Integer getServerStartTimeoutSeconds() {
		return serverStartTimeoutSeconds;
	}

	public void setServerStartTimeoutSeconds(Integer serverStartTimeoutSeconds) {
		this.serverStartTimeoutSeconds = serverStartTimeoutSeconds;
	}

	public Integer getServerShutdownTimeoutSeconds() {
		return serverShutdownTimeoutSeconds;
	}

	public void setServerShutdownTimeoutSeconds(Integer serverShutdownTimeoutSeconds) {
		this.serverShutdownTimeoutSeconds = serverShutdownTimeoutSeconds;
	}

	public Integer getTransferThreadStartTimeoutSeconds() {
		return transferThreadStartTimeoutSeconds;
	}

	public void setTransferThreadStartTimeoutSeconds(Integer transferThreadStartTimeoutSeconds) {
		this.transferThreadStartTimeoutSeconds = transferThreadStartTimeoutSeconds;
	}

	public Integer getTransferThreadShutdownTimeoutSeconds() {
		return transferThreadShutdownTimeoutSeconds;
	}

	public void setTransferThreadShutdownTimeoutSeconds(Integer transferThreadShutdownTimeoutSeconds) {
		this.transferThreadShutdownTimeoutSeconds = transferThreadShutdownTimeoutSeconds;
	}

	public List<LpsConnectionSettings> getConnectionSettings() {
		return connectionSettings;
	}

	/*****************************/
	/**** PRIVATE HELPER METHODS *
	 *****************************/
	private LpsServerSettingsHelper getLpsServerSettingsHelper() {
	   if (lpsServerSettingsHelper == null) {
	      lpsServerSettingsHelper = SpringBridge.beans().getLpsServerSettingsHelper();
	   }
	   return lpsServerSettingsHelper;
	    
	}
	
}
