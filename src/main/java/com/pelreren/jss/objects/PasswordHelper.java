package com.pelreren.jss.objects;

import com.pelreren.jss.utils.PasswordService;

import org.springframework.stereotype.Component;

/**
 * Encrypts stored passwords for the beans that are handed this helper, with the installation's
 * key (PasswordService).
 */
@Component
public class PasswordHelper
{
    /** Null stays null. */
    public String encryptPassword(String password)
    {
        return PasswordService.encrypt(password);
    }

    /** Null stays null; a value that does not decrypt under this installation's key gives null. */
    public String decryptPassword(String encrypted)
    {
        // Callers must handle null, which means either no stored value or a value encrypted under
        // another installation's key.
        return PasswordService.tryDecrypt(encrypted);
    }
}
