/*
 * Enumerations for Wi-Fi payload settings that pair each constant with display text and, for some,
 * a stored value, and turn the constants into InputField.SelectOptions for form drop-downs. Fast
 * Lane marking maps to integers, encryption types map to a short value plus several
 * audience-specific labels, passpoint mode maps to a label that forString parses back, and setup
 * modes map to labels.
 */
package com.pelreren.jss.mdm.ipcu.payloads.wifi;

import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.utils.StringUtils;

public class WiFiEnums
{
	/**
	 * Fast Lane QoS marking modes; getFromInt matches on the integer, so the values 0, 1 and 2
	 * must stay distinct.
	 */
	public static enum FastlaneQoSMarkingOption
	{
		AllowAll("Mark All Apps", 0), WhiteList("Only Mark Some Apps", 1), Disable("Don't Use Fast Lane", 2);

		private String string;
		private int value;

		FastlaneQoSMarkingOption(String string, int value)
		{
			this.string = string;
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		public String toString()
		{
			return string;
		}

		/**
		 * Scans the constants in order; an integer with no match, such as 3, yields null, so
		 * callers must handle that.
		 */
		public static FastlaneQoSMarkingOption getFromInt(int option)
		{
			for (FastlaneQoSMarkingOption fqmo : FastlaneQoSMarkingOption.values())
			{
				if (fqmo.getValue() == option)
				{
					return fqmo;
				}
			}

			return null;
		}

		/**
		 * Builds one option per constant in declaration order, passing the integer together with
		 * the display text.
		 */
		public static InputField.SelectOptions getOptions()
		{
			InputField.SelectOptions options = new InputField.SelectOptions();

			for (FastlaneQoSMarkingOption opt : values())
			{
				options.addOption(opt.getValue(), opt.toString());
			}

			return options;
		}
	}

	public static enum EncryptionTypeOption
	{
		/**
		 * Personal and enterprise variants share a short value (WPA and WPAENTERPRISE both carry
		 * "WPA"), so the value alone does not identify a constant; the final flag tells them
		 * apart.
		 */
		NONE("None", "None", "None", "None", false), WEP("WEP", "WEP", "WEP", "WEP", false), WPA("WPA", "WPA / WPA2 Personal", "WPA / WPA2 Personal", "WPA  (iOS Only) / WPA2", false), WPA2("WPA2", "WPA2 Personal", "WPA2 Personal (iOS 8 or later except Apple TV)", "WPA2 Personal (Android 4.3 or later/iOS 8 or later except Apple TV)", false), ANY("Any", "Any (Personal)", "Any (Personal)", "Any (Personal)", false), WEPENTERPRISE("WEP", "WEP Enterprise", "Dynamic WEP", "Dynamic WEP", true), WPAENTERPRISE("WPA", "WPA / WPA2 Enterprise", "WPA / WPA2 Enterprise", "WPA / WPA2 Enterprise", true), WPA2ENTERPRISE("WPA2", "WPA2 Enterprise", "WPA2 Enterprise  (iOS 8 or later except Apple TV)", "WPA2 Enterprise (Android 4.3 or later/iOS 8 or later except Apple TV)", true), ANYENTERPRISE("Any", "Any (Enterprise)", "Any (Enterprise)", "Any (Enterprise)", true);

		private String value;
		private String osxName;
		private String personalName;
		private String institutionalName;
		private boolean enterprise;

		/**
		 * The third argument is stored as the institutional name and the fourth as the personal
		 * name.
		 */
		EncryptionTypeOption(String value, String osxName, String institutionalName, String personalName, boolean enterprise)
		{
			this.enterprise = enterprise;
			this.value = value;
			this.osxName = osxName;
			this.institutionalName = institutionalName;
			this.personalName = personalName;
		}

		public String toValue()
		{
			return value;
		}

		public String getOSXName()
		{
			return osxName;
		}

		public String getPersonalName()
		{
			return personalName;
		}

		public String getInstitutionalName()
		{
			return institutionalName;
		}

		/**
		 * Picks the label for the given audience; true selects the institutional wording.
		 */
		public String getName(boolean institutional)
		{
			if (institutional)
			{
				return institutionalName;
			}
			else
			{
				return personalName;
			}
		}

		@Override
		public String toString()
		{
			return institutionalName;
		}

		public boolean isEnterprise()
		{
			return enterprise;
		}

		/**
		 * Compares the short value and both audience names, leaving out the OSX name and the
		 * enterprise flag.
		 */
		public boolean equals(EncryptionTypeOption e)
		{
			return value.equals(e.value) && personalName.equals(e.personalName) && institutionalName.equals(e.institutionalName);
		}

		/**
		 * One option per constant in declaration order, labelled with either the institutional or
		 * the personal name; only that label is passed, not the short value.
		 */
		public static InputField.SelectOptions getEncryptionTypeOptions(boolean institutional)
		{
			InputField.SelectOptions options = new InputField.SelectOptions();
			for (EncryptionTypeOption o : values())
			{
				if (institutional)
				{
					options.addOption(o.getInstitutionalName());
				}
				else
				{
					options.addOption(o.getPersonalName());
				}
			}
			return options;
		}

		/**
		 * Each option pairs the institutional name with the OSX name, in declaration order.
		 */
		public static InputField.SelectOptions getOSXEncryptionTypeOptions()
		{
			InputField.SelectOptions options = new InputField.SelectOptions();
			for (EncryptionTypeOption o : values())
			{
				options.addOption(o.getInstitutionalName(), o.getOSXName());
			}
			return options;
		}
	}

	public static enum PasspointOption
	{
		STANDARD("Standard"), LEGACY("Legacy Hotspot"), PASSPOINT("Passpoint");

		private String string;

		PasspointOption(String string)
		{
			this.string = string;
		}

		public String toString()
		{
			return string;
		}

		/**
		 * Matches the display labels case-insensitively; blank input and any unrecognised text
		 * both fall back to STANDARD, so "passpoint" gives PASSPOINT while "Hotspot" gives
		 * STANDARD.
		 */
		public static PasspointOption forString(String s)
		{
			if (StringUtils.isBlank(s))
			{
				return STANDARD;
			}
			else if (s.equalsIgnoreCase(STANDARD.toString()))
			{
				return STANDARD;
			}
			else if (s.equalsIgnoreCase(LEGACY.toString()))
			{
				return LEGACY;
			}
			else if (s.equalsIgnoreCase(PASSPOINT.toString()))
			{
				return PASSPOINT;
			}
			return STANDARD;
		}

		public static InputField.SelectOptions getPasspointOptions()
		{
			InputField.SelectOptions options = new InputField.SelectOptions();
			for (PasspointOption o : values())
			{
				options.addOption(o.toString());
			}
			return options;
		}
	}

	/**
	 * Setup-mode labels, exposed only through toString.
	 */
	public static enum SetupModesValues 
	{
		SYSTEM("System"), LOGINWINDOW("Loginwindow");

		private String string;

		SetupModesValues(String string)
		{
			this.string = string;
		}

		public String toString()
		{
			return string;
		}
	}
}
