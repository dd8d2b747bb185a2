/*
 * Maps the two volume purchase methods to stored integer codes and display names, with a reverse
 * lookup from code to constant.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PurchaseMethod {

    VPPCode(0, "Codes"),
    VPPLicense(1, "License");

    /**
     * Built during class initialization after the constants exist, keyed by each constant's value;
     * a duplicate value would keep only the last constant.
     */
    private static final Map<Integer, PurchaseMethod> lookup = getLookupMap();
    private Integer value;
    private String displayName;

    PurchaseMethod(Integer value, String displayName) {
        this.value = value;
        this.displayName = displayName;
    }

    private static Map<Integer, PurchaseMethod> getLookupMap() {
        Map<Integer, PurchaseMethod> tempLookup = new HashMap<Integer, PurchaseMethod>();
        for (PurchaseMethod enumVal : EnumSet.allOf(PurchaseMethod.class)) {
            tempLookup.put(enumVal.getValue(), enumVal);
        }
        return tempLookup;
    }

    public Integer getValue() {
        return value;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns null for an unmapped value, e.g. fromValue(1) gives VPPLicense but fromValue(2)
     * gives null.
     */
    public static PurchaseMethod fromValue(Integer value) {
        return lookup.get(value);
    }

}
