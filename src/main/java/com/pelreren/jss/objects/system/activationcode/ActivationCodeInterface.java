package com.pelreren.jss.objects.system.activationcode;

import java.util.List;

/**
 * What the verification of an activation code found: whether the licence it grants has run out,
 * and any other reasons the code cannot be used (empty when there are none).
 */
public interface ActivationCodeInterface
{
    /**
     * Expiry is reported here and kept apart from the problems list.
     */
    boolean hasExpired();

    List<String> getProblems();

    /** The kind of licence the code grants. */
    String getLicenseType();
}
