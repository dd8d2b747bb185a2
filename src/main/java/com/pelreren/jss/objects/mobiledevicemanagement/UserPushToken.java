/*
 * Treats one row of computer_user_pushtokens as an MDM target. Its id, push token and push magic
 * are read once from a result set. The id is then used to write requires_token_update and as the
 * key of the command queue information under computer_user_pushtoken_id. Because the token reports
 * itself as a computer, MDMHelper.addToQueue(device, request) gives its commands the Computer
 * type, while queueOSXProfileCommand sorts it into the User list by instanceof.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.pushnotification.CommandQueueInformation;
import com.pelreren.jss.pushnotification.PushNotification;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The MDM channel of one user on a computer (a row of computer_user_pushtokens); commands for it
 * are queued under its ID in computer_user_pushtoken_id.
 */
public class UserPushToken implements AppleMDMCapable
{
    private static final Logger jamfLog = Logger.getLogger(UserPushToken.class);

    private final int id;
    private final String token;
    private final String pushMagic;

    public UserPushToken(ResultSet rs) throws SQLException
    {
        id = rs.getInt("computer_user_pushtoken_id");
        token = rs.getString("push_token");
        pushMagic = rs.getString("push_magic");
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public DeviceType getManageableType()
    {
        return DeviceType.COMPUTER;
    }

    @Override
    public void updateRequiresTokenUpdate(boolean requiresTokenUpdate)
    {
        // The flag is stored as 1 or 0 on the row with this token's id.
        DataSource.runQuery("UPDATE computer_user_pushtokens SET requires_token_update=? WHERE computer_user_pushtoken_id=?", jamfLog, requiresTokenUpdate ? 1 : 0, id);
    }

    @Override
    public PushNotification<?, ?> getCheckInNotification()
    {
        // The push uses the token and magic read at construction, so any later change to the row
        // is not reflected.
        return new ComputerCheckInPush(this, token, pushMagic);
    }

    @Override
    public CommandQueueInformation getCommandQueueInformation()
    {
        return new CommandQueueInformation("computer_user_pushtoken_id", id);
    }
}
