package com.pelreren.jss.utils;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Page-text lookups keyed by the locale the request asks for.
 */
public class LocalizationUtils
{
    /**
     * @return the locale the browser asked for, or US English when the request names none
     */
    public static Locale getLocale(HttpServletRequest request)
    {
        Locale locale = request == null ? null : request.getLocale();
        return locale == null ? Locale.US : locale;
    }

    /**
     * @return the English name of a language code such as "fr" or "pt_BR" ("French", "Portuguese
     *         (Brazil)"); the code itself when it names no language
     */
    public static String getDisplayLanguageForCode(String code)
    {
        if (code == null || code.trim().isEmpty())
        {
            return "";
        }
        // forLanguageTag reads hyphenated tags only, so "pt_BR" must become "pt-BR" first; with
        // the underscore the tag would not parse.
        Locale locale = Locale.forLanguageTag(code.trim().replace('_', '-'));
        String name = locale.getDisplayName(Locale.ENGLISH);
        // A malformed tag gives an empty locale and so an empty name; the code as passed is shown
        // instead.
        return name.isEmpty() ? code : name;
    }

    /**
     * Looks up the text of a page field. Titles come from the resource bundle named after the
     * object's class (for example com/pelreren/jss/edu/settings/EduFeatureSettings_fr.properties),
     * key = field name, in the request's locale; a field with no entry shows its name.
     */
    public static LocalizedField getField(Object object, String field, HttpServletRequest request)
    {
        String title = field;
        try
        {
            // object must not be null. The bundle is loaded through the object's own class loader.
            // A locale with no file of its own falls back to the default locale's file, then the
            // base file.
            ResourceBundle bundle = ResourceBundle.getBundle(object.getClass().getName(), getLocale(request), object.getClass().getClassLoader());
            // containsKey also searches parent bundles, so a key missing from the _fr file is
            // taken from the base file.
            if (bundle.containsKey(field))
            {
                title = bundle.getString(field);
            }
        }
        catch (MissingResourceException e)
        {
            // no bundle for this class: the field name stands
        }
        return new LocalizedField(title);
    }

    /**
     * The localized texts of one page field.
     */
    public static class LocalizedField
    {
        private final String title;

        LocalizedField(String title)
        {
            this.title = title;
        }

        public String getTitle()
        {
            return title;
        }
    }
}
