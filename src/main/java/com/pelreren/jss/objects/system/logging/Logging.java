/*
 * Holds the logging settings as a single CRUD object with no identity of its own. The settings are
 * the debug flag, the log file, statement logging and message-queue debugging. Its id is fixed at
 * 0, its name is null, the setters for both are no-ops and `create` returns false. `read`,
 * `update` and `delete` each delegate to a fresh `LoggingHelper`. Privileges are inherited from a
 * `ChangeManagement` object.
 */
package com.pelreren.jss.objects.system.logging;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.system.changemanagement.ChangeManagement;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.FileUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.io.File;

public class Logging extends CRUDObject {

	private boolean debug = false;
	
	/**
	 * Null when no log file is known. In that case `getTailLog` returns "" and the description
	 * omits the path.
	 */
	private File logFile;

	private boolean logStatements = false;

	private boolean debugMessageQueue = false;

	public Logging() {	
		init();
	}
	
	protected void init(){
		setInheritPrivilegesFromObject(new ChangeManagement());
		humanReadableName = "JSS Logs";
		humanReadableNamePlural = "JSS Logs";
	}
	
	public int getID() {
		return 0;
	}

	public String getName() {
		return null;
	}

	public void setID(int id) {
	}

	public void setName(String name) {
	}

	public boolean create(Account user) {
		return false;
	}

	/**
	 * `getID` is always 0, so the helper always receives id 0.
	 */
	public CRUDObject read(Account user) {
		return new LoggingHelper().read(getID(),user);
	}
 
	public boolean update(Account user) {
		return new LoggingHelper().update(this,user);
	}

	public boolean delete(Account user) {
		return new LoggingHelper().delete(this,user);
	}

	public int getObjectID() {
		return 184;
	}
	
	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public File getLogFile() {
		return logFile;
	}

	public void setLogFile(File logFile) {
		this.logFile = logFile;
	}
	
	/**
	 * Delegates to `FileUtils.tail` with the given line count, falling back to an empty string
	 * when no file is set.
	 */
	public String getTailLog(int lines)
	{
		if(logFile != null){
			return FileUtils.tail(logFile,lines);
		}
		return "";
	}
	
	/**
	 * Only the debug flag and, when set, the log file path are described. Statement logging and
	 * message-queue debugging are not included.
	 */
	public String getObjectDescription(boolean html){
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

		
		description.addAttribute("Debug",debug);

		if(logFile != null)
			description.addAttribute("Log File",logFile.getAbsolutePath(),false);

		return description.toString();
	}

	public void setLogStatements(boolean logStatements) {
		this.logStatements = logStatements;
	}

	public boolean isLogStatements()
	{
		return logStatements;
	}

	public boolean isDebugMessageQueue() {
		return debugMessageQueue;
	}

	public void setDebugMessageQueue(boolean debugMessageQueue) {
		this.debugMessageQueue = debugMessageQueue;
	}
}
