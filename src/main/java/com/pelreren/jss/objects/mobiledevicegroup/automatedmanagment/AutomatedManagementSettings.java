/*
 * Contract for one scheduled command setting: whether it repeats, its frequency and next send
 * time, sending to devices, and persisting; the monitor advances the time and calls update before
 * it sends.
 */
package com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;

import java.util.Collection;

public interface AutomatedManagementSettings {

    public boolean isScheduleOngoingCommands();

    public String getCommandName();

    public String getCommandScheduleString();

    public boolean isCommandCapable(MobileDevice mobileDevice);

    public CommandFrequency getCommandFrequency();

    public long getCommandNextSendEpoch();

    public void setCommandNextSendEpoch(long commandNextSendEpoch);

    public void sendCommands(Collection<MobileDevice> devicesToSendTo);

    public void update();

}
