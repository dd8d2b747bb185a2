/*
 * Maps a device inventory field number to a user and location column. Each constant holds a column
 * key, a display name, a numeric value and a field key.
 */
package com.pelreren.jss.objects.jsam.healthcarelistener;

public enum UserAndLocationColumn
{
	Room("room", "Room", -1, "FIELD_ROOM");
	
	private final String column;
    private final String name;
	private final int value;
	private final String field;
	
	UserAndLocationColumn(String column, String name, int value, String field)
    {
		this.column = column;
        this.name = name;
		this.value = value;
		this.field = field;
	}
	
	/**
	 * Linear scan over the constants. It returns null when no constant has the value, and callers
	 * use that null to tell location ids from other ids.
	 */
	public static UserAndLocationColumn fromValue(int value)
    {
        for(UserAndLocationColumn userAndLocationColumn : UserAndLocationColumn.values()) {
			if(userAndLocationColumn.getValue() == value)
            {
				return userAndLocationColumn;
			}
		}
		return null;
	}
	
	public String getColumn()
    {
		return column;
	}
	
	public String getName()
    {
		return name;
	}
	
	public int getValue()
    {
		return value;
	}
	
	public String getField()
    {
		return field;
	}
	
}
