package com.pelreren.jss.pushnotification;

import com.pelreren.jss.pushnotification.connection.APNSConnection;

import org.apache.commons.lang3.StringUtils;

/**
 * An MDM push through the Apple push service: it asks the device with this token to check in
 * with the MDM server. Connections are shared by pushes of the same topic.
 */
public abstract class APNSNotification<E extends PushCapableEndpoint> extends PushNotification<E, APNSConnection>
{
    protected APNSNotification(E endPoint)
    {
        super(endPoint);
    }

    /**
     * The device token, as hex text.
     */
    public abstract String getDeviceToken();

    public abstract String getPushMagic();

    /**
     * The topic of the push certificate the device enrolled with.
     */
    public abstract String getTopic();

    @Override
    public boolean isValid()
    {
        // Every part goes into the frame: the token is hex-decoded, the push magic becomes the
        // payload and the topic picks the connection.
        return StringUtils.isNotBlank(getDeviceToken()) && StringUtils.isNotBlank(getPushMagic()) && StringUtils.isNotBlank(getTopic());
    }

    @Override
    public boolean isApplicableForConnection(PushNotificationConnection connection)
    {
        // Only a connection opened for the same topic can carry this push. equals is called on
        // getTopic(), so the topic must not be null here.
        return connection instanceof APNSConnection && getTopic().equals(((APNSConnection) connection).getTopic());
    }

    @Override
    public APNSConnection createNewPushConnection()
    {
        return new APNSConnection(getTopic());
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + getDeviceToken() + "]";
    }
}
