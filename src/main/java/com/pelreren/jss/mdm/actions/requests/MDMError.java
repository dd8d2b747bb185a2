/*
 * Holds one error entry from a device's MDM report: localized and US English descriptions, error
 * domain, numeric code and an optional rejection reason. The four-argument constructor leaves
 * rejectionReason null. All setters except setRejectionReason are protected, so only this package
 * or subclasses can change those fields.
 */
package com.pelreren.jss.mdm.actions.requests;

public class MDMError
{
    private String localizedDescription;
    private String usEnglishDescription;
    private String errorDomain;
    private long   errorCode;
    private String rejectionReason;


    /**
     * Leaves every string null and errorCode 0 until the setters fill them.
     */
    public MDMError()
    {
    }


    public MDMError(String localizedDescription, String usEnglishDescription, String errorDomain, long errorCode)
    {
        this.localizedDescription = localizedDescription;
        this.usEnglishDescription = usEnglishDescription;
        this.errorDomain = errorDomain;
        this.errorCode = errorCode;
    }


    public MDMError(String localizedDescription, String usEnglishDescription, String errorDomain, long errorCode, String rejectionReason)
    {
        this.localizedDescription = localizedDescription;
        this.usEnglishDescription = usEnglishDescription;
        this.errorDomain = errorDomain;
        this.errorCode = errorCode;
        this.rejectionReason = rejectionReason;
    }


    public String getLocalizedDescription()
    {
        return localizedDescription;
    }

    protected void setLocalizedDescription(String localizedDescription)
    {
        this.localizedDescription = localizedDescription;
    }

    public String getUsEnglishDescription()
    {
        return usEnglishDescription;
    }

    protected void setUsEnglishDescription(String usEnglishDescription)
    {
        this.usEnglishDescription = usEnglishDescription;
    }

    public String getErrorDomain()
    {
        return errorDomain;
    }

    protected void setErrorDomain(String errorDomain)
    {
        this.errorDomain = errorDomain;
    }

    public long getErrorCode()
    {
        return errorCode;
    }

    protected void setErrorCode(long errorCode)
    {
        this.errorCode = errorCode;
    }

    public String getRejectionReason()
    {
        return rejectionReason;
    }

    /**
     * Public, unlike the other setters, so any caller can attach or change the rejection reason
     * after construction.
     */
    public void setRejectionReason(String rejectionReason)
    {
        this.rejectionReason = rejectionReason;
    }


    @Override
    public String toString()
    {
        // Only the code and English description are shown. For example, code 12021 with
        // description "X" prints "[code=12021, desc=X]", and a null description prints "null".
        return "[code=" + errorCode + ", desc=" + usEnglishDescription + "]";
    }
}
