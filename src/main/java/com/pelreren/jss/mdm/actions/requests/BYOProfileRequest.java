/*
 * Handles a device's MDM status report for a command that may be a subcommand of a parent command.
 * The constructor looks up a subcommand by the report's command UUID and, when one exists, loads
 * its parent command and wraps it in a BYOProfileResponse. process() treats an "AppAlreadyQueued"
 * rejection as an acknowledgement, then records an error on the subcommand or deletes it once
 * acknowledged. While the parent still has subcommands, shouldUpdateDBStatus() returns false.
 * Otherwise the report's UUID is replaced by the parent's before the superclass processes it.
 * createAccompanyingCommands() and updateState() queue follow-up commands and update app
 * deployment status.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.mdm.actions.MDMRequestDataLayer;
import com.pelreren.jss.mdm.actions.responses.BYOProfileResponse;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.app.AppDeployment;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.ApplyRedemptionCodeCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.BYOProfileSubcommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.BYOProfileSubcommandCommandHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.utils.Tuple;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class BYOProfileRequest<T extends MDMRequestDataLayer> extends StatusUpdate<T>
{
    private static final Logger jamfLog = Logger.getLogger(BYOProfileRequest.class);


    private final BYOProfileSubcommand subcommand;
    private       MobileDeviceManagementCommand command;
    private       boolean                       shouldOverride = false;
    private boolean hasFailedSubcommands = false;
    private       BYOProfileResponse previousAction;


    public BYOProfileRequest(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, T dataLayer)
    {
        super(mdmSignature, requestContent, device, dataLayer);

        // Null when the UUID matches no subcommand; command and previousAction then stay null and
        // every subcommand branch below is skipped.
        subcommand = BYOProfileSubcommandCommandHelper.getSubcommandByUuid(getCommandUUID());

        if (subcommand != null)
        {
            command = loadCommand(subcommand);
            previousAction = new BYOProfileResponse(command, getDevice());
        }
    }


    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response)
    {
        String rejectionReason = getRejectionReason();

        // An "AppAlreadyQueued" rejection counts as success, and matching entries are dropped from
        // the error chain so they are not reported as errors.
        if (isAcceptableBYORejectionReason(rejectionReason))
        {
            setStatus(MDMStatus.Acknowledged);
            clearErrorChainOfAcceptableErrors();
        }

        // If this is an error, then update the status for the subcommand
        if (getStatus() == MDMStatus.Error && subcommand != null)
        {
            BYOProfileSubcommandCommandHelper.updateStatus(subcommand.getMobileDeviceId(), getCommandUUID(), getStatus(), getLastErrorInChain());
        }

        // If this command is an acknowledgement, delete the subcommand
        if (getStatus() == MDMStatus.Acknowledged && subcommand != null)
        {
            // Deleting first matters, because hasSubcommands would otherwise still see this
            // subcommand and keep shouldOverride true forever.
            BYOProfileSubcommandCommandHelper.deleteSubcommand(subcommand);

            // Only override if the parent command still has subcommands
            shouldOverride = BYOProfileSubcommandCommandHelper.hasSubcommands(command);

        }

        // Not overriding, so set the parent command UUID for when the command status is updated
        if (!shouldOverride && subcommand != null)
        {
            // Records whether any sibling failed, for hasFailedSubcommands(). It also switches to
            // the parent's UUID so the superclass updates the parent's status. A missing command
            // or blank UUID keeps the subcommand's UUID.
            int subcommandID = subcommand.getCommandId();
            hasFailedSubcommands = BYOProfileSubcommandCommandHelper.hasFailedSubcommands(command);
            MobileDeviceManagementCommand mdmc = MDMHelper.getCommandByJSSID(subcommandID);

            if (mdmc != null && StringUtils.isNotBlank(mdmc.getUuid()))
                setCommandUUID(mdmc.getUuid());
        }

        return super.process(request, response);
    }


    private void clearErrorChainOfAcceptableErrors()
    {
        // Matches are collected first and removed afterwards, because removing from the list while
        // the for-each loop walks it would throw ConcurrentModificationException.
        List<MDMError> errorChainToRemove = new ArrayList<>();

        for (MDMError mdmError : getErrorChain())
        {
            String rejectionReason = mdmError.getRejectionReason();

            if (isAcceptableBYORejectionReason(rejectionReason))
            {
                errorChainToRemove.add(mdmError);
            }
        }

        getErrorChain().removeAll(errorChainToRemove);
    }


    private boolean isAcceptableBYORejectionReason(String rejectionReason)
    {
        // Exact, case-sensitive match; a null reason is never acceptable.
        return rejectionReason != null && rejectionReason.equals("AppAlreadyQueued");
    }


    public boolean isSubcommand()
    {
        return this.subcommand != null;
    }

    private MobileDeviceManagementCommand loadCommand(BYOProfileSubcommand subcommand)
    {
        return MDMHelper.getCommandByJSSID(subcommand.getCommandId());
    }

    @Override
    public boolean shouldUpdateDBStatus()
    {
        // False only after an acknowledged subcommand whose parent still has other subcommands;
        // true for every other report.
        return !shouldOverride;
    }

    @Override
    public boolean hasFailedSubcommands()
    {
        return hasFailedSubcommands;
    }

    @Override
    protected boolean shouldMarkInactive()
    {
        // Returns false for every report of this type.
        return false;
    }

    @Override
    protected void createAccompanyingCommands()
    {
        // Add any accompanying commands, if they exist
        if (previousAction != null)
        {
            // Each tuple pairs a command request (x) with the device it is queued for (y).
            for (Tuple<MDMCommandRequest, AppleMDMCapable> command : previousAction.getAccompanyingCommandsDevices())
            {
                // Skip commands that are part of the inventory update order
                if (!MDMHelper.updateInventoryOrder.contains(command.x.getCommand()))
                {
                    MDMHelper.addToQueue(command.y, command.x);
                }
            }
        }

        // Queued for any report not under override, including requests that are not subcommands at
        // all.
        if (shouldUpdateDBStatus())
        {
            // Queue an inventory update for the device
            MDMHelper.addToQueue(getDevice(), new MDMCommandRequest(MDMCommand.UpdateInventory));
        }
    }

    @Override
    protected void updateState()
    {
        MobileDeviceApp app = null;

        // Only install actions carry an app; other actions leave app null and skip the status
        // update.
        if (previousAction != null && previousAction.isInstall())
        {
            app = previousAction.getApp();
        }


        // Update the app deployment status with the reported state
        if (app != null && StringUtils.isNotBlank(getState()))
        {
            AppDeployment.updateStatusForAppDeploymentQueue(getDevice(), app.getID(), getState());

            // A "NeedsRedemption" state also inserts an ApplyRedemptionCodeCommand for the same
            // app, typed as iPhone and bound to the reporting device.
            if (getState().equals("NeedsRedemption"))
            {
                ApplyRedemptionCodeCommand mdmc = new ApplyRedemptionCodeCommand(MDMCapableType.iPhone, app.getID());
                mdmc.setDeviceId(getDevice().getID());
                CommandFactory.insertCommand(mdmc, null);
            }
        }
    }
}
