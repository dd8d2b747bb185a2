package com.pelreren.jss.frontend;

import java.util.ArrayList;
import java.util.List;

/**
 * Form input helpers for the admin pages.
 */
public class InputField
{
    /** One choice of a pop-up menu: the submitted value and the label shown. */
    public static class SelectOption
    {
        private final String value;
        private final String label;

        public SelectOption(String value, String label)
        {
            this.value = value;
            this.label = label;
        }

        public String getValue()
        {
            return value;
        }

        public String getLabel()
        {
            return label;
        }
    }

    /** The choices of a pop-up menu, in the order added. */
    public static class SelectOptions
    {
        private final List<SelectOption> options = new ArrayList<SelectOption>();

        /** A choice whose label is its value. */
        public void addOption(String value)
        {
            addOption(value, value);
        }

        public void addOption(String value, String label)
        {
            options.add(new SelectOption(value, label));
        }

        public void addOption(int value, String label)
        {
            addOption(Integer.toString(value), label);
        }

        public List<SelectOption> getOptions()
        {
            return options;
        }
    }
}
