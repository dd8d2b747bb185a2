package com.pelreren.jss.objects.computer.packagereceipt;

/**
 * A package receipt a computer reported, known here by its package name.
 */
public class PackageReceipt
{
    /**
     * Null when the stored package name is SQL NULL; nothing here checks it.
     */
    private final String packageReceiptName;

    public PackageReceipt(String packageReceiptName)
    {
        this.packageReceiptName = packageReceiptName;
    }

    public String getPackageReceiptName()
    {
        return packageReceiptName;
    }
}
