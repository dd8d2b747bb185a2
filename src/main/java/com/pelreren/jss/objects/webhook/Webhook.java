/*
 * Data object for one webhook, persisted by WebhookHelper. The constructor runs init to fill in
 * the inherited privilege names and display names. getID, setID, getName and setName serve the
 * inherited CRUD code, and getObjectDescription renders the fields as text or HTML.
 */
package com.pelreren.jss.objects.webhook;

import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * A webhook, a row of webhooks: the URL that is sent the events of one type, and the content
 * type (text/xml or application/json) they are sent in. An id of -1 marks one not yet stored.
 */
public class Webhook extends CRUDObject implements Cloneable
{
    /**
     * Stays -1 until WebhookHelper.create or the row reader sets it, and -1 is also what
     * nameExists compares against for an unsaved webhook.
     */
    private int id = -1;
    private String name = "";
    private boolean enabled;
    private String url = "";
    private String contentType = "";
    /**
     * Starts as null. WebhookHelper calls name() on it when inserting or updating, so it has to be
     * set before the webhook is stored.
     */
    private EventType.EventTypeIdentifier eventType;

    public Webhook()
    {
        // Runs after the field initializers, so the privilege strings are in place on every newly
        // built Webhook.
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Webhooks";
        privilegeRead = "Read Webhooks";
        privilegeUpdate = "Update Webhooks";
        privilegeDelete = "Delete Webhooks";
        humanReadableName = "Webhook";
        humanReadableNamePlural = "Webhooks";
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

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public EventType.EventTypeIdentifier getEventType()
    {
        return eventType;
    }

    public void setEventType(EventType.EventTypeIdentifier eventType)
    {
        this.eventType = eventType;
    }

    @Override
    public int getObjectID()
    {
        // A constant for the type, the same for every Webhook whatever its id.
        return 106;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // The html flag passes straight to the writer, which decides the markup; each attribute is
        // added with false as its third argument.
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", name, false);
        desc.addAttribute("Enabled", enabled, false);
        desc.addAttribute("URL", url, false);
        desc.addAttribute("Content Type", contentType, false);
        desc.addAttribute("Event", eventType, false);
        return desc.toString();
    }
}
