/*
 * Lists the ways an AirPlay permission can map devices to Apple TVs, each with a label, a stored
 * numeric code and a column name; None uses code -1 and an empty column.
 */
package com.pelreren.jss.objects.appletv.airplay;

public enum MappingField {
    None("Select", -1, ""),
    Room("Room", 0, "room");

    private String displayString;

    private int value;

    private String databaseColumn;

    MappingField(String displayString, int value, String databaseColumn) {
        this.displayString = displayString;
        this.value = value;
        this.databaseColumn = databaseColumn;
    }

    public String getDisplayString() {
        return displayString;
    }

    public int getValue() {
        return value;
    }

    public String getDatabaseColumn() {
        return databaseColumn;
    }

    /**
     * Searches the constants by code: of(0) gives Room, an unmatched code such as 7 gives None,
     * and a null argument throws NullPointerException when unboxed.
     */
    public static MappingField of(Integer mappingField) {
        for (MappingField field : values()) {
            if (field.value == mappingField) {
                return field;
            }
        }
        return None;
    }
}
