/*
 * Serves webhook records through the generic API resource. It looks a webhook up by name or
 * numeric id, turns it into an ordered list of XML name/value pairs, and builds or edits one from
 * posted XML. Posted XML is flattened by parse_webhook into pairs. Create and update then apply
 * those pairs through set_webhook. Only when every field was assigned without an exception does
 * the status go on to checkRequiredFields.
 */
package com.pelreren.jss.objects.webhook;

import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.spring.SpringBridge;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebhookResource extends APIResource<Webhook> {

	private static final Logger logger = Logger.getLogger(WebhookResource.class);

	/**
	 * The base resource receives a prototype Webhook and the webhook helper taken from the Spring
	 * bridge.
	 */
	public WebhookResource() {
		super(new Webhook(), SpringBridge.beans().getWebhookHelper());
	}

	@Override
	protected Webhook getObject(Map<String, Object> uriVariables) {
		Webhook o = null;
		WebhookHelper webhookHelper = SpringBridge.beans().getWebhookHelper();
		// A name in the URI takes priority over an id. If the name is blank and the id is blank or
		// not all digits, null is returned.
		String name = (String) uriVariables.get("name");
		String id = (String) uriVariables.get("id");
		if (StringUtils.isNotBlank(name)) {
			try {
				// The name is URL-decoded and then trimmed, so "My%20Hook%20" becomes "My Hook".
				// If decoding throws, the raw name is used without trimming.
				name = URLDecoder.decode(name, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				// Do nothing
			}
			o = webhookHelper.getWebhookByName(name);
		} else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
			// isNumeric has already passed, so parseInt fails only on overflow, such as
			// "99999999999", and read is then called with -1.
			int whid = -1;
			try {
				whid = Integer.parseInt(id);
			} catch (Exception e) {
				jamfLog.debug("Lookup failed: " + e);
			}
			o = webhookHelper.read(whid);
		}
		return o;
	}

	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
		// Serializes crudObject, the object held by the base resource, in a fixed field order. The
		// event entry calls toString on the event type, so the webhook must have an event type
		// set.
		Webhook o = crudObject;
		List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("webhook", objectXML));
		objectXML.add(new XMLObjectPair("id", o.getID()));
		objectXML.add(new XMLObjectPair("name", o.getName()));
		objectXML.add(new XMLObjectPair("enabled", o.isEnabled()));
		objectXML.add(new XMLObjectPair("url", o.getUrl()));
		objectXML.add(new XMLObjectPair("content_type", o.getContentType()));
		objectXML.add(new XMLObjectPair("event", o.getEventType().toString()));
		return objectXML;
	}

	@Override
	protected List<com.pelreren.jss.api.XMLObjectPair> mapXMLToObject(final Element root) {
		// Only the direct children of root are read.
		List<com.pelreren.jss.api.XMLObjectPair> elements = parse_webhook(root.getChildNodes());
		return elements;
	}

	/*
	 * parse webhook XML
	 */
	protected List<com.pelreren.jss.api.XMLObjectPair> parse_webhook(final NodeList nl) {
		List<com.pelreren.jss.api.XMLObjectPair> arguments = new ArrayList<com.pelreren.jss.api.XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			final Node n = nl.item(i);
			final NodeList x = n.getChildNodes();
			final String nodeName = n.getNodeName();
			// Text nodes, such as whitespace between elements, are skipped. An element with no
			// children gives an empty value, and one with exactly one child gives that child's
			// trimmed text, so <name> Hook </name> gives ("name","Hook"). Elements with two or
			// more children are dropped.
			if (!"#text".equals(nodeName)) {
				if (x.getLength() == 0) {
					arguments.add(new com.pelreren.jss.api.XMLObjectPair(nodeName, ""));
				} else if (x.getLength() == 1) {
					arguments.add(new com.pelreren.jss.api.XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
				}
			}
		}
		return arguments;
	}

	@Override
	protected CRUDStatus<Webhook> createObject(List<com.pelreren.jss.api.XMLObjectPair> elements) {
		Webhook webhook = new Webhook();
		CRUDStatus<Webhook> status = new CRUDStatus<Webhook>(true, webhook);
		List<com.pelreren.jss.api.XMLObjectPair> definition = getObjectDefinition(elements);
		// set_webhook returns an empty string on success and a message otherwise. Required fields
		// are checked only after a clean assignment.
		String worked = set_webhook(webhook, definition);
		if (StringUtils.isBlank(worked)) {
			status = checkRequiredFields(status);
		} else {
			status.setSuccessful(false);
			status.setMessage(worked);
		}
		return status;
	}

	@Override
	protected CRUDStatus<Webhook> updateObject(Webhook crudObject, List<com.pelreren.jss.api.XMLObjectPair> elements) {
		// The fields are applied to the object returned by getCopy, and the returned status
		// carries that object.
		Webhook webhook = (Webhook) crudObject.getCopy();
		CRUDStatus<Webhook> status = new CRUDStatus<Webhook>(true, webhook);
		String worked = set_webhook(webhook, getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {
			status = checkRequiredFields(status);
		} else {
			status.setSuccessful(false);
			status.setMessage(worked);
		}
		return status;
	}

	/*
	 * common methods for create and update
	 */
	private CRUDStatus<Webhook> checkRequiredFields(CRUDStatus<Webhook> status) {
		// Each failed check marks the status unsuccessful and overwrites the message, so the last
		// failing check's message remains. For example, a blank URL and a blank content type
		// together report the content type message.
		Webhook webhook = status.getCrudObject();
		//handle name field
		if (StringUtils.isBlank(webhook.getName())) {
			status.setSuccessful(false);
			status.setMessage("Webhook name is required");
		}
		WebhookHelper webhookHelper = SpringBridge.beans().getWebhookHelper();
		// nameExists is called even when the name is blank.
		boolean check = webhookHelper.nameExists(webhook);
		if (check) {
			status.setSuccessful(false);
			status.setMessage("Duplicate name");
		}
		//handle url field
		String url = webhook.getUrl();
		if (StringUtils.isBlank(url)) {
    		status.setSuccessful(false);
			status.setMessage("URL is required");
		}
		// Constructing a URL parses the string, and a value without a protocol, such as
		// "example.com", throws MalformedURLException.
		try {
			new URL(url);
		} catch (MalformedURLException e) {
    		status.setSuccessful(false);
			status.setMessage("Must be a valid URL");
		}
		//handle content type field
		if (StringUtils.isBlank(webhook.getContentType())) {
			status.setSuccessful(false);
			status.setMessage("Webhook content type is text/xml or application/json");
		}
		//handle event type field 
		if (webhook.getEventType() == null || EventType.EventTypeIdentifier.UnknownEvent.equals(webhook.getEventType())) {
			status.setSuccessful(false);
			status.setMessage("A valid Webhook event is required");
		}
		return status;
	}

	private String set_webhook(Webhook webhook, List<com.pelreren.jss.api.XMLObjectPair> fields) {
		// The result stays empty unless some field throws. The loop keeps going after a failure,
		// so later fields are still assigned.
		String worked = "";
		// populate webhook
		for (com.pelreren.jss.api.XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				// An id sent in the request is ignored, so it cannot change the webhook's id.
				if ("id".equals(fieldName)) {
					continue;
				} else if ("name".equals(fieldName)) {
					webhook.setName((String) fieldValue);
				} else if ("enabled".equals(fieldName)) {
					// Any value other than "true", in any letter case, sets the webhook to
					// disabled.
					webhook.setEnabled(((String) fieldValue).equalsIgnoreCase("true") ? true : false);
				} else if ("url".equals(fieldName)) {
					webhook.setUrl((String) fieldValue);
				} else if ("content_type".equals(fieldName)) {
					// Both the full media type and the short form are accepted. Anything else
					// blanks the content type so that validation rejects it.
					if ("application/json".equals(((String) fieldValue)) || "json".equals(((String) fieldValue))) {
						webhook.setContentType("application/json");
					} else if ("text/xml".equals(((String) fieldValue)) || "xml".equals(((String) fieldValue))) {
						webhook.setContentType("text/xml");
					} else
						webhook.setContentType("");
				} else if ("event".equals(fieldName)) {
					// valueOf needs the exact constant name. An unknown name throws
					// IllegalArgumentException, which the catch below turns into the assignment
					// message.
					webhook.setEventType(EventType.EventTypeIdentifier.valueOf((String) fieldValue));
				}
			} catch (Exception e) {
				logger.debug("There was an issue while updating webhook: " + webhook.getName(), e);
				worked = "Problem in assignment to webhook.";
			}
		}
		return worked;
	}
}
