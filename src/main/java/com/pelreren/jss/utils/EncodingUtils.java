package com.pelreren.jss.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EncodingUtils
{
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    public static byte[] base64Encode(byte[] data)
    {
        return Base64.getEncoder().encode(data);
    }

    /**
     * Decodes Base64 text; line breaks in the text are ignored.
     */
    public static byte[] base64Decode(String data)
    {
        // The MIME decoder skips every character outside the Base64 alphabet, not only line
        // breaks. Bad padding still throws IllegalArgumentException.
        return Base64.getMimeDecoder().decode(data);
    }

    /**
     * Escapes a value for use inside a quoted MySQL string literal: backslashes and quotes get a
     * backslash. Null stays null.
     */
    public static String encodeSql(String value)
    {
        if (value == null)
        {
            return null;
        }
        // Backslashes are escaped first so the ones added for quotes are not doubled again: a'b
        // becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }

    /**
     * Reverses encodeSql.
     */
    public static String decodeSql(String value)
    {
        if (value == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            // A backslash takes the next character as it is, so \n gives n, not a line break. A
            // lone backslash at the end is kept.
            if (c == '\\' && i + 1 < value.length())
            {
                c = value.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * As encodeSql, and the LIKE wildcards % and _ are escaped as well, so the value matches
     * itself literally in a LIKE pattern.
     */
    public static String encodeSqlLikeWildcards(String value)
    {
        if (value == null)
        {
            return null;
        }
        // Wildcards are escaped after encodeSql so their backslashes are not doubled: 50%_x
        // becomes 50\%\_x.
        return encodeSql(value).replace("%", "\\%").replace("_", "\\_");
    }
}
