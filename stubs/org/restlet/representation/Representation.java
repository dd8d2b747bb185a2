/*
 * Stands in for Restlet's org.restlet.representation.Representation (the Restlet framework is not
 * served by any registry here): a request or response body held as text with its media type.
 */
package org.restlet.representation;

public class Representation
{
    private final String text;
    private final String mediaType;

    public Representation(String text, String mediaType)
    {
        this.text = text;
        this.mediaType = mediaType;
    }

    public String getText()
    {
        return text;
    }

    public String getMediaType()
    {
        return mediaType;
    }
}
