package com.pelreren.jss.frontend;

import com.pelreren.jss.utils.LocalizationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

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
        /**
         * Keeps insertion order and keeps duplicates.
         */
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
            // Example: addOption(3, "Three") submits "3" and shows "Three".
            addOption(Integer.toString(value), label);
        }

        public List<SelectOption> getOptions()
        {
            return options;
        }
    }

    /** The texts of a page field: its title and the description shown under it. */
    public static class Field
    {
        private final String title;
        private final String description;

        Field(String title, String description)
        {
            this.title = title;
            this.description = description;
        }

        public String getTitle()
        {
            return title;
        }

        public String getDescription()
        {
            return description;
        }
    }

    /**
     * The texts of a field of an object's page, from the resource bundle named after the object's
     * class in the request's locale: key = the field's identifier for the title (the identifier
     * itself when missing), identifier + "_DESCRIPTION" for the description ("" when missing).
     */
    public Field getField(Object object, String identifier, HttpServletRequest request)
    {
        // Defaults: the identifier as the title and "" as the description, used when a key or the
        // whole bundle is missing.
        String title = identifier;
        String description = "";
        try
        {
            // The base name is the object's full class name, loaded with the class's own loader.
            // Example: com.x.Computer looks for com/x/Computer.properties and its locale variants.
            ResourceBundle bundle = ResourceBundle.getBundle(object.getClass().getName(), LocalizationUtils.getLocale(request), object.getClass().getClassLoader());
            if (bundle.containsKey(identifier))
            {
                title = bundle.getString(identifier);
            }
            if (bundle.containsKey(identifier + "_DESCRIPTION"))
            {
                description = bundle.getString(identifier + "_DESCRIPTION");
            }
        }
        catch (MissingResourceException e)
        {
            // no bundle for this class: the identifier stands
        }
        return new Field(title, description);
    }
}
