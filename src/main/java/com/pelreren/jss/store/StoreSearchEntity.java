package com.pelreren.jss.store;

/**
 * What an App Store search looks for (the search's entity) and the kind the store gives the
 * items found.
 */
public enum StoreSearchEntity
{
    iPhoneApp("software", "software"),
    /**
     * iPad apps are searched with their own entity but come back with the same kind as iPhone
     * apps.
     */
    iPadApp("iPadSoftware", "software"),
    MacApp("macSoftware", "mac-software"),
    EBook("ebook", "ebook");

    private final String entity;
    private final String storeKind;

    StoreSearchEntity(String entity, String storeKind)
    {
        this.entity = entity;
        this.storeKind = storeKind;
    }

    public String getEntity()
    {
        return entity;
    }

    /** The first entity whose items are of the store kind; null for an unknown kind. */
    public static StoreSearchEntity getByStoreKind(String storeKind)
    {
        // Order matters: the kind software maps back to iPhoneApp, never iPadApp, because
        // iPhoneApp comes first.
        for (StoreSearchEntity e : values())
        {
            // Kinds match case-sensitively; a null kind matches none and gives null.
            if (e.storeKind.equals(storeKind))
            {
                return e;
            }
        }
        return null;
    }

    /** The store kind of a VPP product type: 7 Mac app, 8 iOS app, 10 book; "" otherwise. */
    public static String getStoreKindForVppProductType(int productTypeId)
    {
        switch (productTypeId)
        {
            case 7:
                return MacApp.storeKind;
            // There is no iPad type here; 8 gives the kind that both iOS entities share.
            case 8:
                return iPhoneApp.storeKind;
            case 10:
                return EBook.storeKind;
            default:
                return "";
        }
    }
}
