package com.pelreren.jss.objects.system.sso;

import java.io.IOException;

/**
 * A step of single sign-on that answers the request it was made for.
 */
public interface SsoAction
{
    /**
     * Writes the whole answer itself; IOException comes from writing the response.
     */
    void execute() throws IOException;
}
