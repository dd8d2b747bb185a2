/*
 * Exposes healthcare listener settings as an XML API resource: it loads a record by numeric id or
 * lists all records, writes each one as a flat set of XML pairs, and applies incoming XML fields
 * to a copy of the stored object on update. On update, the parsed pairs go through
 * setHealthcareSettings, where each field name picks an XmlField constant that validates and sets
 * one property. The first error message stops the loop. If no field fails, checkRequiredFields
 * then checks the copy as a whole.
 */
package com.pelreren.jss.objects.jsam.healthcarelistener;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.core.objects.HclCommand;
import com.pelreren.jss.core.objects.HclFieldType;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class HclSettingsResource extends APIResource<HclSettings>
{
	
	public HclSettingsResource()
	{
		super(new HclSettings(), SpringBridge.beans().getHclSettingsHelper());
	}
	
	/**
	 * Returns null when the "id" variable is blank or non-numeric, so the service is only called
	 * with an id that parseInt can read.
	 */
	@Override
	protected HclSettings getObject(Map<String, Object> uriVariables)
	{
		String id = (String)uriVariables.get("id");
		HclSettings hclSettings = null;
		if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id))
		{
			hclSettings = SpringBridge.beans().getHclSettingsMapper()
				.coreToCrud(SpringBridge.beans().getHclSettingsService().getById(Integer.parseInt(id), null));
		}
		
		return hclSettings;
	}
	
	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
	{
		// Reads the inherited crudObject, so it must already be loaded before this is called.
		HclSettings hclSettings = crudObject;
		List<XMLObjectPair> objectXML = new ArrayList<>();
		// The first pair names the root element and takes this same list as its value. The pairs
		// added after it become that element's children.
		objectXML.add(new XMLObjectPair("healthcare_settings", objectXML));
		objectXML.add(new XMLObjectPair("id", hclSettings.getID()));
		Boolean enabled = hclSettings.isEnabled();
		// Written as the text "true" or "false". ENABLED parses that form back on update.
		objectXML.add(new XMLObjectPair("enabled", String.valueOf(enabled)));
		objectXML.add(new XMLObjectPair("name", hclSettings.getName()));
		objectXML.add(new XMLObjectPair("port", hclSettings.getPort()));
		// Commands are written as one comma-separated string. This is the same form that the
		// COMMANDS setter splits on update.
		objectXML.add(new XMLObjectPair("commands", StringUtils.join(hclSettings.getHclCommands(), ",")));
		objectXML.add(new XMLObjectPair("device_inventory_field", hclSettings.getDeviceInventoryField()));
		return objectXML;
	}
	
	@Override
	protected CRUDStatus<HclSettings> createObject(List<XMLObjectPair> elements)
	{
		return null;
	}
	
	@Override
	protected CRUDStatus<HclSettings> updateObject(HclSettings crudObject, List<XMLObjectPair> elements)
	{
		// Changes are applied to a copy, so a failed update leaves the loaded object as it was.
		HclSettings hclSettings = (HclSettings)crudObject.getCopy();
		CRUDStatus<HclSettings> status = new CRUDStatus<HclSettings>(true, hclSettings);
		String worked = setHealthcareSettings(hclSettings, getObjectDefinition(elements));
		
		// A blank result means every field was applied. Only then are the required fields checked,
		// so at most one message is ever reported.
		if (StringUtils.isBlank(worked))
		{
			status = checkRequiredFields(status);
		}
		else
		{
			status.setSuccessful(false);
			status.setMessage(worked);
		}
		return status;
	}
	
	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root)
	{
		return XMLUtils.parseGenericObject(root.getChildNodes());
	}
	
	private CRUDStatus<HclSettings> checkRequiredFields(CRUDStatus<HclSettings> status)
	{
		HclSettings hclSettings = status.getCrudObject();
		// The name is checked before the commands, so settings with neither report only "Name is
		// required".
		if (StringUtils.isBlank(hclSettings.getName()))
		{
			status.setSuccessful(false);
			status.setMessage("Name is required");
		}
		else if (hclSettings.getHclCommands().isEmpty())
		{
			status.setSuccessful(false);
			status.setMessage("Must add at least one ADT command");
		}
		
		return status;
	}
	
	@Override
	protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
	{
		List<XMLObjectPair> objectListXML = new ArrayList<>();
		// Any exception during the lookup or mapping is logged at debug level. The list built up
		// to that point is returned, which may be empty.
		try
		{
			List<HclSettings> results = SpringBridge.beans().getHclSettingsMapper()
				.coreListToCrudList(SpringBridge.beans().getHclSettingsService().getAll());
			
			objectListXML.add(new XMLObjectPair("healthcare_settings", objectListXML));
			objectListXML.add(new XMLObjectPair("size", results.size()));
			
			for (HclSettings hclSettings : results)
			{
				List<XMLObjectPair> objectXML = new ArrayList<>();
				// Each record becomes its own nested "hcl_settings" element under the root, after
				// the "size" count.
				objectListXML.add(new XMLObjectPair("hcl_settings", objectXML));
				objectXML.add(new XMLObjectPair("id", hclSettings.getID()));
				Boolean enabled = hclSettings.isEnabled();
				objectXML.add(new XMLObjectPair("enabled", String.valueOf(enabled)));
				objectXML.add(new XMLObjectPair("name", hclSettings.getName()));
				objectXML.add(new XMLObjectPair("port", hclSettings.getPort()));
				objectXML.add(new XMLObjectPair("commands", StringUtils.join(hclSettings.getHclCommands(), ",")));
				objectXML.add(new XMLObjectPair("device_inventory_field", hclSettings.getDeviceInventoryField()));
			}
		}
		catch (Exception e)
		{
			jamfLog.debug("Exception in healthcare settings mapXMLObjectsToList" + e.getMessage(), e);
		}
		return objectListXML;
	}
	
	public String setHealthcareSettings(HclSettings hclSettings, List<XMLObjectPair> fields)
	{
		// Starts blank, so an empty field list returns "" and counts as success.
		String worked = "";
		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			
			// Names with no matching constant, such as "healthcare_settings", resolve to DEFAULT
			// and are skipped without error. "device_inventory_field" becomes
			// DEVICE_INVENTORY_FIELD and matches.
			XmlField xmlField = XmlField.getByName(fieldName.toUpperCase());
			worked = xmlField.setField(hclSettings, fieldValue);
			if (StringUtils.isNotBlank(worked))
			{
				break;
			}
		}
		return worked;
	}
	
	private enum XmlField
	{
		/**
		 * Catch-all for unrecognised element names: it accepts and ignores the value.
		 */
		DEFAULT
			{
				@Override
				public String setField(HclSettings hclSettings, Object fieldValue)
				{
					return "";
				}
			},
		/**
		 * The id is never taken from the request body, so an incoming id cannot change it.
		 */
		ID
			{
				@Override
				public String setField(HclSettings hclSettings, Object fieldValue)
				{
					return "";
				}
			},
		ENABLED
			{
				@Override
				public String setField(HclSettings hclSettings, Object fieldValue)
				{
					
					if (fieldValue == null)
					{
						return "Enabling HCL Settings cannot be null";
					}
					// Boolean.parseBoolean gives true only for "true" in any letter case. Any
					// other text, including "yes" or "1", disables the settings.
					Boolean enabled = Boolean.parseBoolean((String)fieldValue);
					hclSettings.setEnabled(enabled);
					jamfLog.debug("Enabled: " + fieldValue);
					return "";
				}
			},
		NAME
			{
				@Override
				public String setField(HclSettings hclSettings, Object fieldValue)
				{
					if (fieldValue == null)
					{
						return "HCL Settings name cannot be null";
					}
					hclSettings.setName((String)fieldValue);
					jamfLog.debug("Name: " + fieldValue);
					return "";
				}
			},
		PORT
			{
				@Override
				public String setField(HclSettings hclSettings, Object fieldValue)
				{
					String updatemsg;
					try
					{
						// A null value also ends up here, because Integer.parseInt(null) throws
						// NumberFormatException. Only a parse failure is rejected.
						hclSettings.setPort(Integer.parseInt((String)fieldValue));
						updatemsg = "";
						jamfLog.debug("Port: " + fieldValue);
					}
					catch (NumberFormatException nfe)
					{
						updatemsg = "Entry for port did not appear to be a valid number ";
						return updatemsg;
					}
					return updatemsg;
				}
			},
		COMMANDS
			{
				@Override
				public String setField(HclSettings hclSettings, Object fieldValue)
				{
					if (fieldValue == null)
					{
						return "HCL Settings commands cannot be null";
					}
					ArrayList<HclCommand> commands = new ArrayList<>();
					// StringUtils.split drops empty tokens, so "A,,B" gives two tokens. An empty
					// string gives none, which passes here and is then rejected by
					// checkRequiredFields.
					List<String> hcl_commands = Arrays.asList(StringUtils.split((String)fieldValue, ","));
					for (String command : hcl_commands)
					{
						HclCommand hclCommand = HclCommand.getCommandForValue(command);
						if (hclCommand != null)
						{
							commands.add(HclCommand.getCommandForValue(command));
						}
					}
					// Unknown tokens are left out of commands. A size mismatch therefore means at
					// least one token was not recognised, and the settings keep their old command
					// list.
					if (commands.size() != hcl_commands.size())
					{
						return "The commands we received do not appear to be valid commands";
					}
					hclSettings.setHclCommands(commands);
					jamfLog.debug("HCL Commands: " + fieldValue);
					return "";
				}
			},
		DEVICE_INVENTORY_FIELD
			{
				@Override
				public String setField(HclSettings hclSettings, Object fieldValue)
				{
					String updatemsg;
					try
					{
						Integer id = Integer.parseInt((String)fieldValue);
						if (HclSettingsHelper.isValidDeviceInventoryField(id))
						{
							hclSettings.setDeviceInventoryField(id);
							// An id that matches a UserAndLocationColumn constant is typed
							// Location. For example, -1 matches Room. Every other valid id is
							// typed ExtensionAttribute.
							hclSettings.setHclFieldType(UserAndLocationColumn.fromValue(id) != null ? HclFieldType.Location : HclFieldType.ExtensionAttribute);
							updatemsg = "";
							jamfLog.debug("Device Inventory Field: " + fieldValue);
						}
						else
						{
							updatemsg = "Number for Device Inventory field is not a valid identifier for field";
							return updatemsg;
						}
					}
					catch (NumberFormatException nfe)
					{
						updatemsg = "Entry for Device Inventory field did not appear to be a valid number ";
						return updatemsg;
					}
					return updatemsg;
				}
			};
		
		public abstract String setField(HclSettings hclSettings, Object fieldValue);
		
		public static XmlField getByName(String name)
		{
			XmlField fieldType;
			try
			{
				// valueOf throws IllegalArgumentException for any name that is not a constant,
				// which the catch turns into DEFAULT.
				fieldType = XmlField.valueOf(name.toUpperCase());
			}
			catch (IllegalArgumentException e)
			{
				fieldType = DEFAULT;
			}
			return fieldType;
		}
	}
	
}
