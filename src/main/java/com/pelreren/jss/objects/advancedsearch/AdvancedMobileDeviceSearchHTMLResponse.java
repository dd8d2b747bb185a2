package com.pelreren.jss.objects.advancedsearch;

/**
 * The page of the saved mobile device searches.
 */
public class AdvancedMobileDeviceSearchHTMLResponse
{
    /**
     * The page shown after a request about saved searches is handled.
     */
    private final String respondToURI = "advancedMobileDeviceSearches.html";

    public String getRespondToURI()
    {
        return respondToURI;
    }
}
