/*
 * Describes one inventory field and, once copied, one line of a search built from it. The
 * definition side (labels, tables, database field lists, search options, the useFor flags and a
 * display type) is filled through setters and add methods. The criterion side (andOr, searchType,
 * criteria, criteriaDisplay, index and the parenthesis flags) holds what was entered for that
 * line. The copy constructor gives each copy its own lists and metadata map, so changing one
 * search line leaves the shared definition alone. Strings default to empty and flags to false, so
 * an unset field reads as blank rather than null; displayType is the exception.
 */
package com.pelreren.jss.objects.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An inventory field that searches, smart groups and inventory displays can use (from
 * inventoryItems.xml), and, as a criterion, the search type, value and joining of one search line.
 */
public class ReconField
{
    /** How a field's value is shown. */
    public enum DisplayType
    {
        /**
         * Each constant carries the lowercase name that getByXmlField matches without regard to
         * case.
         */
        TEXT("text"),
        DATE("date"),
        LINK("link");

        /**
         * Kept private, so lookups by name go through getByXmlField.
         */
        private final String xmlField;

        DisplayType(String xmlField)
        {
            this.xmlField = xmlField;
        }

        /** The type named in the XML file; null for an unknown name. */
        public static DisplayType getByXmlField(String xmlField)
        {
            // The comparison ignores case, so "Date" and "DATE" both give DATE. A null name
            // matches no constant, because equalsIgnoreCase returns false for null, and so gives
            // null.
            for (DisplayType type : values())
            {
                if (type.xmlField.equalsIgnoreCase(xmlField))
                {
                    return type;
                }
            }
            // There is no fallback type, so callers must handle null.
            return null;
        }
    }

    /**
     * Definition strings start empty rather than null. hasDisplayValue calls isEmpty on
     * displayDatabaseField, so setting that field to null makes it throw NullPointerException.
     */
    private String abbr = "";
    private String category = "";
    private String databaseTable = "";
    private String displayDatabaseField = "";
    private String javaScriptChoiceLink = "";
    private String label = "";
    private String linkDatabaseTable = "";
    private String name = "";
    private String refines = "";
    private String searchTypeOptionsType = "";
    /**
     * andOr, criteria, criteriaDisplay and searchType describe one search line once the field is
     * used as a criterion. criteriaDisplay is the text shown for criteria, and
     * resetBlankDefaultValue keeps the two equal when it fills in a default.
     */
    private String andOr = "";
    private String criteria = "";
    private String criteriaDisplay = "";
    private String searchType = "";
    private boolean canRequire;
    private boolean checked;
    /**
     * The useFor flags all default to false. Since they are private and only set, read and copied
     * here, a field is switched on for a context only through the matching setter or by copying.
     */
    private boolean useForApplicationDisplay;
    private boolean useForApplicationSearch;
    private boolean useForFontDisplay;
    private boolean useForFontSearch;
    private boolean useForInventoryDisplay;
    private boolean useForInventorySearch;
    private boolean useForLicensingDisplay;
    private boolean useForLicensingSearch;
    private boolean useForMobileDeviceAppDisplay;
    private boolean useForMobileDeviceAppSearch;
    private boolean useForMobileDeviceDisplay;
    private boolean useForMobileDeviceSearch;
    private boolean useForPeripheralDisplay;
    private boolean useForPeripheralSearch;
    private boolean useForPluginDisplay;
    private boolean useForPluginSearch;
    private boolean useForSmartGroups;
    private boolean useForSmartMobileDeviceGroups;
    private boolean useForSmartUserGroups;
    private boolean useForUserContentDisplay;
    private boolean useForUserContentSearch;
    private boolean useForUserDisplay;
    private boolean useForUserSearch;
    private boolean usedForPatchOnly;
    /**
     * Starts at ReconFieldType.NONE rather than null. displayType below stays null until
     * setDisplayType is called, and getByXmlField also returns null for an unknown name.
     */
    private ReconFieldHelper.ReconFieldType type = ReconFieldHelper.ReconFieldType.NONE;
    private DisplayType displayType;
    /**
     * index, openingParen and closingParen belong to the criterion side and are copied as plain
     * values.
     */
    private int index;
    private boolean openingParen;
    private boolean closingParen;
    /**
     * Lists start empty and their getters hand out the live list, so a caller adding to a returned
     * list changes this object.
     */
    private List<String> databaseFields = new ArrayList<>();
    private List<String> linkDatabaseFields = new ArrayList<>();
    private List<String> searchOptions = new ArrayList<>();
    /**
     * Metadata keys are unique: adding a key again replaces its value.
     */
    private Map<String, String> metadata = new HashMap<>();

    /**
     * Leaves every field at its declared default.
     */
    public ReconField()
    {
    }

    /** A copy with its own lists, so a criterion can be changed without touching the field. */
    public ReconField(ReconField other)
    {
        // Strings are immutable, so copying their references is enough; the enum and primitive
        // fields are copied by value.
        abbr = other.abbr;
        category = other.category;
        databaseTable = other.databaseTable;
        displayDatabaseField = other.displayDatabaseField;
        javaScriptChoiceLink = other.javaScriptChoiceLink;
        label = other.label;
        linkDatabaseTable = other.linkDatabaseTable;
        name = other.name;
        refines = other.refines;
        searchTypeOptionsType = other.searchTypeOptionsType;
        andOr = other.andOr;
        criteria = other.criteria;
        criteriaDisplay = other.criteriaDisplay;
        searchType = other.searchType;
        canRequire = other.canRequire;
        checked = other.checked;
        useForApplicationDisplay = other.useForApplicationDisplay;
        useForApplicationSearch = other.useForApplicationSearch;
        useForFontDisplay = other.useForFontDisplay;
        useForFontSearch = other.useForFontSearch;
        useForInventoryDisplay = other.useForInventoryDisplay;
        useForInventorySearch = other.useForInventorySearch;
        useForLicensingDisplay = other.useForLicensingDisplay;
        useForLicensingSearch = other.useForLicensingSearch;
        useForMobileDeviceAppDisplay = other.useForMobileDeviceAppDisplay;
        useForMobileDeviceAppSearch = other.useForMobileDeviceAppSearch;
        useForMobileDeviceDisplay = other.useForMobileDeviceDisplay;
        useForMobileDeviceSearch = other.useForMobileDeviceSearch;
        useForPeripheralDisplay = other.useForPeripheralDisplay;
        useForPeripheralSearch = other.useForPeripheralSearch;
        useForPluginDisplay = other.useForPluginDisplay;
        useForPluginSearch = other.useForPluginSearch;
        useForSmartGroups = other.useForSmartGroups;
        useForSmartMobileDeviceGroups = other.useForSmartMobileDeviceGroups;
        useForSmartUserGroups = other.useForSmartUserGroups;
        useForUserContentDisplay = other.useForUserContentDisplay;
        useForUserContentSearch = other.useForUserContentSearch;
        useForUserDisplay = other.useForUserDisplay;
        useForUserSearch = other.useForUserSearch;
        usedForPatchOnly = other.usedForPatchOnly;
        type = other.type;
        displayType = other.displayType;
        index = other.index;
        openingParen = other.openingParen;
        closingParen = other.closingParen;
        // New lists and a new map are made here because sharing them would let an edit to a
        // criterion's options or metadata show up in the field definition and in every other copy.
        // The map's keys and values are strings, so this shallow copy is already independent.
        databaseFields = new ArrayList<>(other.databaseFields);
        linkDatabaseFields = new ArrayList<>(other.linkDatabaseFields);
        searchOptions = new ArrayList<>(other.searchOptions);
        metadata = new HashMap<>(other.metadata);
    }

    /**
     * Equivalent to the copy constructor; use it to turn a shared definition into a search line
     * that can be edited separately.
     */
    public ReconField getCopy()
    {
        return new ReconField(this);
    }

    /** True when the criterion shows a display value beside the value it stores. */
    public boolean hasDisplayValue()
    {
        // Only an empty string counts as having no display field; whitespace such as a single
        // space still counts as one.
        return !displayDatabaseField.isEmpty();
    }

    /** A blank criterion of a field with fixed choices takes the first choice. */
    public void resetBlankDefaultValue()
    {
        // A criterion that is null, empty or only whitespace counts as blank. Example: criteria "
        // " with searchOptions [Yes, No] becomes "Yes", and criteriaDisplay becomes "Yes" too.
        // With no search options a blank criterion is left as it was, null included, and a
        // non-blank criterion is never changed.
        if ((criteria == null || criteria.trim().isEmpty()) && !searchOptions.isEmpty())
        {
            // get(0) cannot fail here because the condition above made sure the list has an entry.
            criteria = searchOptions.get(0);
            criteriaDisplay = criteria;
        }
    }

    public void addDatabaseField(String field)
    {
        // Duplicates are kept, and the list keeps insertion order.
        databaseFields.add(field);
    }

    public List<String> getDatabaseFields()
    {
        return databaseFields;
    }

    public void addLinkDatabaseField(String field)
    {
        linkDatabaseFields.add(field);
    }

    public List<String> getLinkDatabaseFields()
    {
        return linkDatabaseFields;
    }

    public void addSearchOption(String option)
    {
        searchOptions.add(option);
    }

    public List<String> getSearchOptions()
    {
        return searchOptions;
    }

    public void addMetadata(String key, String value)
    {
        // A null key or value is accepted, as HashMap allows both.
        metadata.put(key, value);
    }

    public void addMetadata(Map<String, String> values)
    {
        // Copies every entry of the given map, with matching keys taking the new values; the given
        // map itself is not kept.
        metadata.putAll(values);
    }

    public String getMetadata(String key)
    {
        // Returns null both for a missing key and for a key stored with a null value.
        return metadata.get(key);
    }

    public Map<String, String> getMetadata()
    {
        return metadata;
    }

    /**
     * Keeps the given map itself rather than a copy, so later changes by the caller show here, and
     * a later addMetadata writes into the caller's map.
     */
    public void setMetadata(Map<String, String> metadata)
    {
        this.metadata = metadata;
    }


    public String getAbbr()
    {
        return abbr;
    }

    public void setAbbr(String abbr)
    {
        this.abbr = abbr;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public String getDatabaseTable()
    {
        return databaseTable;
    }

    public void setDatabaseTable(String databaseTable)
    {
        this.databaseTable = databaseTable;
    }

    public String getDisplayDatabaseField()
    {
        return displayDatabaseField;
    }

    public void setDisplayDatabaseField(String displayDatabaseField)
    {
        this.displayDatabaseField = displayDatabaseField;
    }

    public String getJavaScriptChoiceLink()
    {
        return javaScriptChoiceLink;
    }

    public void setJavaScriptChoiceLink(String javaScriptChoiceLink)
    {
        this.javaScriptChoiceLink = javaScriptChoiceLink;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getLinkDatabaseTable()
    {
        return linkDatabaseTable;
    }

    public void setLinkDatabaseTable(String linkDatabaseTable)
    {
        this.linkDatabaseTable = linkDatabaseTable;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getRefines()
    {
        return refines;
    }

    public void setRefines(String refines)
    {
        this.refines = refines;
    }

    public String getSearchTypeOptionsType()
    {
        return searchTypeOptionsType;
    }

    public void setSearchTypeOptionsType(String searchTypeOptionsType)
    {
        this.searchTypeOptionsType = searchTypeOptionsType;
    }

    public String getAndOr()
    {
        return andOr;
    }

    public void setAndOr(String andOr)
    {
        this.andOr = andOr;
    }

    /**
     * Returns whatever was set, possibly null; only resetBlankDefaultValue treats null as blank.
     */
    public String getCriteria()
    {
        return criteria;
    }

    public void setCriteria(String criteria)
    {
        this.criteria = criteria;
    }

    public String getCriteriaDisplay()
    {
        return criteriaDisplay;
    }

    /**
     * Setting criteria does not update criteriaDisplay. The two are set separately everywhere
     * except in resetBlankDefaultValue.
     */
    public void setCriteriaDisplay(String criteriaDisplay)
    {
        this.criteriaDisplay = criteriaDisplay;
    }

    public String getSearchType()
    {
        return searchType;
    }

    public void setSearchType(String searchType)
    {
        this.searchType = searchType;
    }

    public boolean isCanRequire()
    {
        return canRequire;
    }

    public void setCanRequire(boolean canRequire)
    {
        this.canRequire = canRequire;
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }

    public boolean isUseForApplicationDisplay()
    {
        return useForApplicationDisplay;
    }

    public void setUseForApplicationDisplay(boolean useForApplicationDisplay)
    {
        this.useForApplicationDisplay = useForApplicationDisplay;
    }

    public boolean isUseForApplicationSearch()
    {
        return useForApplicationSearch;
    }

    public void setUseForApplicationSearch(boolean useForApplicationSearch)
    {
        this.useForApplicationSearch = useForApplicationSearch;
    }

    public boolean isUseForFontDisplay()
    {
        return useForFontDisplay;
    }

    public void setUseForFontDisplay(boolean useForFontDisplay)
    {
        this.useForFontDisplay = useForFontDisplay;
    }

    public boolean isUseForFontSearch()
    {
        return useForFontSearch;
    }

    public void setUseForFontSearch(boolean useForFontSearch)
    {
        this.useForFontSearch = useForFontSearch;
    }

    /**
     * This getter starts with get rather than is, as do the inventory, mobile device and smart
     * group flag getters. Callers must use these names as they stand.
     */
    public boolean getUseForInventoryDisplay()
    {
        return useForInventoryDisplay;
    }

    public void setUseForInventoryDisplay(boolean useForInventoryDisplay)
    {
        this.useForInventoryDisplay = useForInventoryDisplay;
    }

    public boolean getUseForInventorySearch()
    {
        return useForInventorySearch;
    }

    public void setUseForInventorySearch(boolean useForInventorySearch)
    {
        this.useForInventorySearch = useForInventorySearch;
    }

    public boolean isUseForLicensingDisplay()
    {
        return useForLicensingDisplay;
    }

    public void setUseForLicensingDisplay(boolean useForLicensingDisplay)
    {
        this.useForLicensingDisplay = useForLicensingDisplay;
    }

    public boolean isUseForLicensingSearch()
    {
        return useForLicensingSearch;
    }

    public void setUseForLicensingSearch(boolean useForLicensingSearch)
    {
        this.useForLicensingSearch = useForLicensingSearch;
    }

    public boolean isUseForMobileDeviceAppDisplay()
    {
        return useForMobileDeviceAppDisplay;
    }

    public void setUseForMobileDeviceAppDisplay(boolean useForMobileDeviceAppDisplay)
    {
        this.useForMobileDeviceAppDisplay = useForMobileDeviceAppDisplay;
    }

    public boolean isUseForMobileDeviceAppSearch()
    {
        return useForMobileDeviceAppSearch;
    }

    public void setUseForMobileDeviceAppSearch(boolean useForMobileDeviceAppSearch)
    {
        this.useForMobileDeviceAppSearch = useForMobileDeviceAppSearch;
    }

    public boolean getUseForMobileDeviceDisplay()
    {
        return useForMobileDeviceDisplay;
    }

    public void setUseForMobileDeviceDisplay(boolean useForMobileDeviceDisplay)
    {
        this.useForMobileDeviceDisplay = useForMobileDeviceDisplay;
    }

    public boolean getUseForMobileDeviceSearch()
    {
        return useForMobileDeviceSearch;
    }

    public void setUseForMobileDeviceSearch(boolean useForMobileDeviceSearch)
    {
        this.useForMobileDeviceSearch = useForMobileDeviceSearch;
    }

    public boolean isUseForPeripheralDisplay()
    {
        return useForPeripheralDisplay;
    }

    public void setUseForPeripheralDisplay(boolean useForPeripheralDisplay)
    {
        this.useForPeripheralDisplay = useForPeripheralDisplay;
    }

    public boolean isUseForPeripheralSearch()
    {
        return useForPeripheralSearch;
    }

    public void setUseForPeripheralSearch(boolean useForPeripheralSearch)
    {
        this.useForPeripheralSearch = useForPeripheralSearch;
    }

    public boolean isUseForPluginDisplay()
    {
        return useForPluginDisplay;
    }

    public void setUseForPluginDisplay(boolean useForPluginDisplay)
    {
        this.useForPluginDisplay = useForPluginDisplay;
    }

    public boolean isUseForPluginSearch()
    {
        return useForPluginSearch;
    }

    public void setUseForPluginSearch(boolean useForPluginSearch)
    {
        this.useForPluginSearch = useForPluginSearch;
    }

    public boolean getUseForSmartGroups()
    {
        return useForSmartGroups;
    }

    public void setUseForSmartGroups(boolean useForSmartGroups)
    {
        this.useForSmartGroups = useForSmartGroups;
    }

    public boolean getUseForSmartMobileDeviceGroups()
    {
        return useForSmartMobileDeviceGroups;
    }

    public void setUseForSmartMobileDeviceGroups(boolean useForSmartMobileDeviceGroups)
    {
        this.useForSmartMobileDeviceGroups = useForSmartMobileDeviceGroups;
    }

    public boolean getUseForSmartUserGroups()
    {
        return useForSmartUserGroups;
    }

    public void setUseForSmartUserGroups(boolean useForSmartUserGroups)
    {
        this.useForSmartUserGroups = useForSmartUserGroups;
    }

    public boolean isUseForUserContentDisplay()
    {
        return useForUserContentDisplay;
    }

    public void setUseForUserContentDisplay(boolean useForUserContentDisplay)
    {
        this.useForUserContentDisplay = useForUserContentDisplay;
    }

    public boolean isUseForUserContentSearch()
    {
        return useForUserContentSearch;
    }

    public void setUseForUserContentSearch(boolean useForUserContentSearch)
    {
        this.useForUserContentSearch = useForUserContentSearch;
    }

    public boolean isUseForUserDisplay()
    {
        return useForUserDisplay;
    }

    public void setUseForUserDisplay(boolean useForUserDisplay)
    {
        this.useForUserDisplay = useForUserDisplay;
    }

    public boolean isUseForUserSearch()
    {
        return useForUserSearch;
    }

    public void setUseForUserSearch(boolean useForUserSearch)
    {
        this.useForUserSearch = useForUserSearch;
    }

    public boolean isUsedForPatchOnly()
    {
        return usedForPatchOnly;
    }

    public void setUsedForPatchOnly(boolean usedForPatchOnly)
    {
        this.usedForPatchOnly = usedForPatchOnly;
    }

    public ReconFieldHelper.ReconFieldType getType()
    {
        return type;
    }

    /**
     * A null argument replaces the NONE default, and getType then returns null.
     */
    public void setType(ReconFieldHelper.ReconFieldType type)
    {
        this.type = type;
    }

    public DisplayType getDisplayType()
    {
        return displayType;
    }

    /**
     * May be set to null, which is also the initial value.
     */
    public void setDisplayType(DisplayType displayType)
    {
        this.displayType = displayType;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public boolean isOpeningParen()
    {
        return openingParen;
    }

    public void setOpeningParen(boolean openingParen)
    {
        this.openingParen = openingParen;
    }

    public boolean isClosingParen()
    {
        return closingParen;
    }

    public void setClosingParen(boolean closingParen)
    {
        this.closingParen = closingParen;
    }
}
