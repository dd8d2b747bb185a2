package com.pelreren.jss.frontend;

import java.io.IOException;

/**
 * An answer a page writes itself to one of its AJAX requests; process() returns the page's
 * return code.
 */
public interface InternalAJAXResponse
{
    /**
     * Returns the page's code. Throws IOException when writing the answer fails.
     */
    int process() throws IOException;
}
