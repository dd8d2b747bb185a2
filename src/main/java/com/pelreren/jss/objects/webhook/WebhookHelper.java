/*
 * Spring component that stores webhooks with JDBC-style SQL run through DataSource. At startup,
 * register adds it to the inherited helper cache. Each query goes through select, which runs the
 * shared READ_WEBHOOKS row mapper and turns a null result into an empty list. first picks one row
 * for the single-object lookups. create copies the generated key back into the webhook.
 */
package com.pelreren.jss.objects.webhook;

import com.google.common.base.Function;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Stores webhooks in the webhooks table (webhook_id, name, enabled, url, content_type, event).
 */
@Component
public class WebhookHelper extends CRUDHelper<Webhook> implements APIResource.Listing<Webhook>
{
    private static final Logger jamfLog = Logger.getLogger(WebhookHelper.class);

    /**
     * Shared and stateless, so every select call can reuse it. Rows come back in query order; a
     * null result set yields an empty list.
     */
    private static final RsFunction<List<Webhook>> READ_WEBHOOKS = new RsFunction<List<Webhook>>()
    {
        @Override
        public List<Webhook> apply(ResultSet rs) throws SQLException
        {
            List<Webhook> webhooks = new ArrayList<Webhook>();
            while (rs != null && rs.next())
            {
                Webhook webhook = new Webhook();
                webhook.setID(rs.getInt("webhook_id"));
                webhook.setName(rs.getString("name"));
                webhook.setEnabled(rs.getBoolean("enabled"));
                webhook.setUrl(rs.getString("url"));
                webhook.setContentType(rs.getString("content_type"));
                // Enum.valueOf throws IllegalArgumentException when the stored event name matches
                // no constant, and NullPointerException when the column is null, so a single bad
                // row fails the whole read.
                webhook.setEventType(EventType.EventTypeIdentifier.valueOf(rs.getString("event")));
                webhooks.add(webhook);
            }
            return webhooks;
        }
    };

    public WebhookHelper()
    {
        // Hands the superclass a blank Webhook; a fresh one is built per helper.
        super(new Webhook());
    }

    @PostConstruct
    public void register()
    {
        // Runs once, after Spring has built the bean, so the cache only ever receives a fully
        // constructed helper.
        addCRUDHelperToCache(this);
    }

    @Override
    protected boolean create(final Webhook webhook)
    {
        // The five parameters follow the column order of the statement. getEventType().name()
        // throws NullPointerException before any SQL runs if no event type is set.
        return DataSource.runInsert("INSERT INTO webhooks (name, enabled, url, content_type, event) VALUES (?,?,?,?,?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                // The callback copies the Integer it is given into the webhook, so the caller's
                // object carries the new row's id.
                webhook.setID(id);
                return null;
            }
        }, webhook.getName(), webhook.isEnabled(), webhook.getUrl(), webhook.getContentType(), webhook.getEventType().name());
    }

    /** The stored webhook with this ID, or null. */
    @Override
    protected Webhook read(int id)
    {
        return first(select("SELECT * FROM webhooks WHERE webhook_id=?", id));
    }

    @Override
    protected boolean update(Webhook webhook)
    {
        // The id comes last because it binds to the WHERE clause; the other five values follow the
        // SET order.
        return DataSource.runQuery("UPDATE webhooks SET name=?, enabled=?, url=?, content_type=?, event=? WHERE webhook_id=?", jamfLog,
            webhook.getName(), webhook.isEnabled(), webhook.getUrl(), webhook.getContentType(), webhook.getEventType().name(), webhook.getID());
    }

    @Override
    protected boolean delete(Webhook webhook)
    {
        // Only the id is used, so a webhook object holding just its id is enough to delete the
        // row.
        return DataSource.runQuery("DELETE FROM webhooks WHERE webhook_id=?", jamfLog, webhook.getID());
    }

    /** Every stored webhook, by name. */
    @Override
    public List<Webhook> getAll()
    {
        return select("SELECT * FROM webhooks ORDER BY name");
    }

    /** The stored webhook with this name, or null. */
    public Webhook getWebhookByName(String name)
    {
        return first(select("SELECT * FROM webhooks WHERE name=?", name));
    }

    /** True when another stored webhook (another ID) has the webhook's name. */
    public boolean nameExists(Webhook webhook)
    {
        // The id condition excludes the webhook itself. For an unsaved one with id -1 named
        // "Alerts", the query becomes name='Alerts' AND webhook_id<>-1, so any stored "Alerts"
        // counts as a clash.
        return !select("SELECT * FROM webhooks WHERE name=? AND webhook_id<>?", webhook.getName(), webhook.getID()).isEmpty();
    }

    private static List<Webhook> select(String sql, Object... params)
    {
        List<Webhook> webhooks = DataSource.runSelect(sql, jamfLog, READ_WEBHOOKS, params);
        // Normalising null to an empty list is what lets first and nameExists call isEmpty without
        // a null check.
        return webhooks == null ? new ArrayList<Webhook>() : webhooks;
    }

    private static Webhook first(List<Webhook> webhooks)
    {
        // Returns the first row in query order, or null on an empty list.
        return webhooks.isEmpty() ? null : webhooks.get(0);
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Produces one row per distinct event, with the event name as metricType and the number of
        // webhooks as cnt. Events that no webhook uses do not appear.
        return buildFrequencyDistributionList("SELECT event AS metricType, COUNT(*) AS cnt FROM webhooks GROUP BY event");
    }
}
