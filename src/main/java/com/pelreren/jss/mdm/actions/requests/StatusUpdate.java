package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.mdm.actions.MDMRequestAction;
import com.pelreren.jss.mdm.actions.MDMRequestDataLayer;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A device's report of the status of a command: records it on the command's row of
 * mobile_device_management_commands. Subclasses decide whether the row is written and what
 * follows the report.
 */
public class StatusUpdate<T extends MDMRequestDataLayer> extends MDMRequestAction
{
    private static final Logger jamfLog = Logger.getLogger(StatusUpdate.class);

    private final List<MDMError> errorChain;
    private String commandUUID;
    private MDMStatus status;
    private String state;
    private String rejectionReason;

    public StatusUpdate(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, T dataLayer)
    {
        // Status reports ask for no signature check, so isSignatureValid is always true for them.
        super(mdmSignature, requestContent, device, false);
        this.commandUUID = dataLayer.getCommandUUID();
        // Copied so a subclass can remove errors it accepts without touching the data layer's
        // collection.
        this.errorChain = new ArrayList<MDMError>(dataLayer.getErrorChain());
    }

    /**
     * Writes the status on the command the device names (unless shouldUpdateDBStatus says not
     * to), then lets the subclass act on it. A report without a status is refused.
     */
    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response)
    {
        if (status == null)
        {
            return false;
        }
        // A report with a blank UUID, such as Idle, writes no row but still runs updateState and
        // createAccompanyingCommands.
        if (shouldUpdateDBStatus() && StringUtils.isNotBlank(commandUUID))
        {
            updateCommand();
        }
        updateState();
        createAccompanyingCommands();
        return true;
    }

    /**
     * A command whose subcommands failed is recorded as failed, whatever its own status. NotNow
     * leaves the command uncompleted, so the device is asked again.
     */
    private void updateCommand()
    {
        MDMStatus result = hasFailedSubcommands() ? MDMStatus.Error : status;
        MDMError error = getLastErrorInChain();
        // The row must belong to the reporting device as well as match the UUID, or no row is
        // updated. getDevice() is not null here, because the servlet refuses reports from unknown
        // devices before process runs.
        String deviceColumn = getDevice().getManageableType() == DeviceType.COMPUTER ? "computer_id" : "device_id";
        // NotNow stores 0 as the completion time, leaving the command uncompleted. Without an
        // error the code is -1 and the texts are "". IF(?, 1, inactive) can set inactive but never
        // clears it.
        DataSource.runQuery("UPDATE mobile_device_management_commands SET apns_result_status=?, date_completed_epoch=?, error_code=?, error_domain=?, "
                + "error_localized_description=?, error_english_description=?, inactive=IF(?, 1, inactive) WHERE uuid=? AND " + deviceColumn + "=?", jamfLog,
                result.getValue(), result == MDMStatus.NotNow ? 0L : DateUtils.now(),
                error == null ? -1L : error.getErrorCode(), error == null ? "" : StringUtils.defaultString(error.getErrorDomain()),
                error == null ? "" : StringUtils.defaultString(error.getLocalizedDescription()),
                error == null ? "" : StringUtils.defaultString(error.getUsEnglishDescription()),
                shouldMarkInactive(), commandUUID, getDevice().getID());
    }

    /**
     * Whether the status is written on the command.
     */
    public boolean shouldUpdateDBStatus()
    {
        return true;
    }

    public boolean hasFailedSubcommands()
    {
        return false;
    }

    /**
     * Whether the command is taken out of the queue for good: one the device could not read will
     * not succeed when sent again.
     */
    protected boolean shouldMarkInactive()
    {
        return status == MDMStatus.CommandFormatError;
    }

    /**
     * Queues what the status calls for next; nothing by default.
     */
    protected void createAccompanyingCommands()
    {
    }

    /**
     * Records the state the device reported; nothing by default.
     */
    protected void updateState()
    {
    }

    public String getCommandUUID()
    {
        return commandUUID;
    }

    public void setCommandUUID(String commandUUID)
    {
        this.commandUUID = commandUUID;
    }

    public MDMStatus getStatus()
    {
        return status;
    }

    public void setStatus(MDMStatus status)
    {
        this.status = status;
    }

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public String getRejectionReason()
    {
        return rejectionReason;
    }

    public void setRejectionReason(String rejectionReason)
    {
        this.rejectionReason = rejectionReason;
    }

    /**
     * The errors the device reported; a subclass may remove the ones it accepts.
     */
    public List<MDMError> getErrorChain()
    {
        return errorChain;
    }

    /**
     * The last error of the chain, or null when there is none.
     */
    public MDMError getLastErrorInChain()
    {
        // This is the error written on the command; the others in the chain are not stored.
        return errorChain.isEmpty() ? null : errorChain.get(errorChain.size() - 1);
    }
}
