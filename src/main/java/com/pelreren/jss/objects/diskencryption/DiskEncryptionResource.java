/*
 * Exposes disk encryption configurations through the XML API. Lookups by name or id, listing, and
 * validation all go through the Spring-provided DiskEncryptionHelper. For output, a configuration
 * is flattened into nested XMLObjectPair lists, with the institutional recovery key as a sub-list.
 * For input, the request XML is parsed into pairs that DiskEncryption.set_disk_encryption applies,
 * and the result is checked for a name and for a name clash before the status is returned.
 */
package com.pelreren.jss.objects.diskencryption;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.HashUtils;
import com.pelreren.jss.utils.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DiskEncryptionResource extends APIResource<DiskEncryption>
{
	/**
	 * Resolved once per class through SpringBridge and shared by every instance.
	 */
	private static DiskEncryptionHelper diskEncryptionHelper = SpringBridge.beans().getDiskEncryptionHelper();

	public DiskEncryptionResource()
	{
		super(new DiskEncryption(), diskEncryptionHelper);
	}

	@Override
	protected DiskEncryption getObject(Map<String, Object> uriVariables)
	{
		DiskEncryption o = null;

		String name = (String) uriVariables.get("name");
		String id = (String) uriVariables.get("id");

		// A name takes precedence over an id. When neither a non-blank name nor a numeric id is
		// given, null is returned.
		if (StringUtils.isNotBlank(name))
		{
			try
			{
				// UTF-8 is a charset every JVM must support, so the empty catch is not reached in
				// practice. The decoded name is trimmed before lookup.
				name = URLDecoder.decode(name, "UTF-8").trim();
			}
			catch (UnsupportedEncodingException uee)
			{
			}

			o = diskEncryptionHelper.getDiskEncryptionByName(name);
		}
		else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id))
		{
			o = diskEncryptionHelper.getDiskEncryptionByID(id);
		}

		return o;
	}

	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
	{
		DiskEncryption o = this.crudObject;
		List<XMLObjectPair> objectXML = new ArrayList<>();

		objectXML.add(new XMLObjectPair("disk_encryption_configuration", objectXML));
		objectXML.add(new XMLObjectPair("id", o.getID()));
		objectXML.add(new XMLObjectPair("name", o.getName()));

		// Any key type other than institutional or hybrid, including individual, is reported as
		// "Individual".
		String type = "Individual";
		if (o.getKeyType() == DiskEncryption.EncryptionKeyType.INSTITUTIONAL)
		{
			type = "Institutional";
		}
		else if (o.getKeyType() == DiskEncryption.EncryptionKeyType.HYBRID)
		{
			type = "Individual and Institutional";
		}

		objectXML.add(new XMLObjectPair("key_type", type));
		objectXML.add(new XMLObjectPair("file_vault_enabled_users", o.getTargetUsers()));

		// Each certificate field is read in its own try, so a configuration with no certificate
		// yields empty strings for data, certificate type and password instead of failing the
		// request.
		String data = "";
		try
		{
			byte[] byteData = EncodingUtils.base64Encode(o.getFv2Certificate().getContents());
			data = new String(byteData);
		}
		catch (Exception e) {}

		// Content type 0 is reported as PKCS12 and 1 as DER. Any other value leaves the type
		// empty.
		String certificateType = "";
		try
		{
			int t = o.getFv2Certificate().getContentType();
			switch (t)
			{
				case 0:
					certificateType = "PKCS12";
					break;
				case 1:
					certificateType = "DER";
					break;
			}
		}
		catch (Exception e) {}

		String password = "";

		try
		{
			password = o.getFv2Certificate().getKeystorePassword();
		}
		catch (Exception e) {}

		List<XMLObjectPair> keyXML = new ArrayList<>();
		// keyXML is attached before it is filled. Because the list is held by reference, the pairs
		// added afterwards still appear in the output.
		objectXML.add(new XMLObjectPair("institutional_recovery_key", keyXML));
		keyXML.add(new XMLObjectPair("key", o.getPublicCertificateName()));
		keyXML.add(new XMLObjectPair("certificate_type", certificateType));
		// The password pair is given the SHA256 algorithm and a SINCE attribute.
		keyXML.add(new XMLObjectPair("password", password, HashUtils.HashAlgorithm.SHA256, new Pair<XMLObjectPair.XMLAttribute, String>(XMLObjectPair.XMLAttribute.SINCE, "9.23")));
		keyXML.add(new XMLObjectPair("data", data));

		return objectXML;
	}

	@Override
	protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
	{
		List<XMLObjectPair> objectListXML = new ArrayList<>();

		// Any failure is logged at debug level and whatever pairs were built so far are returned.
		try
		{
			List<DiskEncryption> results = diskEncryptionHelper.getDiskEncryptions();
			objectListXML.add(new XMLObjectPair("disk_encryption_configurations", objectListXML));
			objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));

			for (DiskEncryption o : results)
			{
				List<XMLObjectPair> objectXML = new ArrayList<>();
				objectListXML.add(new XMLObjectPair("disk_encryption_configuration", objectXML));
				objectXML.add(new XMLObjectPair("id", o.getID()));
				objectXML.add(new XMLObjectPair("name", o.getName()));
			}
		}
		catch (Exception e)
		{
			jamfLog.debug("Exception in disk encryptions mapXMLObjectsToList" + e, e);
		}
		return objectListXML;
	}

	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root)
	{
		List<XMLObjectPair> elements = parse_disk_encryption(root.getChildNodes());
		return elements;
	}

	/**
	 * Whitespace text nodes are skipped. An empty element maps to "" and a single-child element
	 * maps to its trimmed text, so <name> Foo </name> gives ("name", "Foo").
	 * institutional_recovery_key is parsed one level deeper, and any other element with several
	 * children is dropped.
	 */
	protected List<XMLObjectPair> parse_disk_encryption(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();

			if ("#text".equals(nodeName))
			{
				continue;
			}
			else if ("institutional_recovery_key".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parse_institutional_recovery_key(x)));
			}
			else if (x.getLength() == 0)
			{
				arguments.add(new XMLObjectPair(nodeName, ""));
			}
			else if (x.getLength() == 1)
			{
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}

		return arguments;
	}

	/**
	 * Applies the same leaf rules as parse_disk_encryption without descending further.
	 */
	protected List<XMLObjectPair> parse_institutional_recovery_key(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();

			if ("#text".equals(nodeName))
			{
				continue;
			}
			else if (x.getLength() == 0)
			{
				arguments.add(new XMLObjectPair(nodeName, ""));
			}
			else if (x.getLength() == 1)
			{
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}

		return arguments;
	}

	@Override
	protected CRUDStatus<DiskEncryption> createObject(List<XMLObjectPair> elements)
	{
		DiskEncryption o = new DiskEncryption();
		CRUDStatus<DiskEncryption> status = new CRUDStatus<>(true, o);

		// set_disk_encryption returns an error message, and a blank result means the values were
		// applied.
		String worked = o.set_disk_encryption(this.getObjectDefinition(elements));
		if (StringUtils.isBlank(worked))
		{
			status = checkRequiredFields(status);
			// This runs after the required-name check, so a found clash replaces any earlier
			// message with "Duplicate name".
			DiskEncryption check = diskEncryptionHelper.getDiskEncryptionByName(o.getName());
			if (check != null)
			{
				status.setSuccessful(false);
				status.setMessage("Duplicate name");
			}
		}
		else
		{
			status.setSuccessful(false);
			status.setMessage(worked);
		}

		return status;
	}

	@Override
	protected CRUDStatus<DiskEncryption> updateObject(DiskEncryption crudObject, List<XMLObjectPair> elements)
	{
		// Changes are applied to a copy, so the loaded object is left untouched when validation
		// fails.
		DiskEncryption o = crudObject.getCopy();
		CRUDStatus<DiskEncryption> status = new CRUDStatus<>(true, o);

		String worked = o.set_disk_encryption(this.getObjectDefinition(elements));
		if (StringUtils.isBlank(worked))
		{
			status = checkRequiredFields(status);
			DiskEncryption check = diskEncryptionHelper.getDiskEncryptionByName(o.getName());
			// A name match is a clash only when it belongs to a different id, so keeping the
			// configuration's own name passes.
			if (check != null && check.getID() != o.getID())
			{
				status.setSuccessful(false);
				status.setMessage("Duplicate name");
			}
		}
		else
		{
			status.setSuccessful(false);
			status.setMessage(worked);
		}

		return status;
	}

	/**
	 * Mutates and returns the same status object, only ever turning success off.
	 */
	private CRUDStatus<DiskEncryption> checkRequiredFields(CRUDStatus<DiskEncryption> status)
	{
		DiskEncryption o = status.getCrudObject();
		if (StringUtils.isBlank(o.getName()))
		{
			status.setSuccessful(false);
			status.setMessage("Disk Encryption name is required");
		}
		return status;
	}
}
