package com.pelreren.jss.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.service.SamlTokenService;
import com.pelreren.jss.utils.SecurityUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Service;

/**
 * Issues the token handed to the page a SAML login returns to: the account (its ID, or its name
 * for an account matched by group, which has none), when the token runs out (five minutes), and an
 * HMAC-SHA256 signature over both with a key this server process made, so only this server can
 * have issued it. Base64url text: account|expiry|signature.
 */
@Service
public class SamlTokenServiceImpl implements SamlTokenService
{
    private static final long LIFETIME_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Made per instance at construction and never stored. A token only verifies against the key of
     * the process that issued it, so tokens issued before a restart fail.
     */
    private final byte[] key = new byte[32];

    public SamlTokenServiceImpl()
    {
        SecurityUtils.getSecureRandom().nextBytes(key);
    }

    @Override
    public String createToken(Account account)
    {
        // An ID of -1 marks an account matched by group, which is carried by name instead.
        String subject = account.getID() != -1 ? "id:" + account.getID() : "name:" + account.getName();
        // The expiry is absolute epoch milliseconds. A token issued at 1,000,000 runs out at
        // 1,300,000.
        String payload = subject + "|" + (System.currentTimeMillis() + LIFETIME_MILLIS);
        try
        {
            // A new Mac is made on each call, so concurrent calls share no state.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
            // Base64url output has no '|', so the signature never adds a separator.
            return Base64.getUrlEncoder().withoutPadding().encodeToString((payload + "|" + signature).getBytes(StandardCharsets.UTF_8));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Unable to sign the SAML token", e);
        }
    }
}
