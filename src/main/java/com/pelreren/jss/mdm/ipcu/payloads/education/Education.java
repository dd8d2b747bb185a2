package com.pelreren.jss.mdm.ipcu.payloads.education;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

/**
 * An education payload: the classes (Groups, with the identifiers of their members and
 * instructors) and the users they name.
 */
public class Education extends Payload
{
    public Education()
    {
        super("com.apple.education");
        // Groups and Users start as empty lists so that list() never returns null for them.
        getData().put("PayloadIdentifier", "com.pelreren.education.payload");
        getData().put("PayloadDisplayName", "Education");
        getData().put("Groups", new ArrayList<Object>());
        getData().put("Users", new ArrayList<Object>());
    }

    public void addGroup(String uuid, String name, List<String> memberIdentifiers, List<String> instructorIdentifiers)
    {
        DefaultData group = new DefaultData();
        group.put("GroupUUID", uuid);
        group.put("GroupName", name);
        // The caller's lists are copied, so changing them later does not change the group. A null
        // list throws NullPointerException.
        group.put("GroupMembers", new ArrayList<Object>(memberIdentifiers));
        group.put("GroupInstructors", new ArrayList<Object>(instructorIdentifiers));
        list("Groups").add(group);
    }

    public void addUser(String identifier, String name, String fullName)
    {
        DefaultData user = new DefaultData();
        user.put("Identifier", identifier);
        user.put("Name", name);
        user.put("FullName", fullName);
        list("Users").add(user);
    }

    /**
     * SHA-256 (hex) of the groups and users in the order they were added; the payload's own UUID
     * is left out, so the same classes give the same hash.
     */
    public String buildHash()
    {
        try
        {
            // The input is the toString of both lists, so it follows DefaultData's toString and
            // the order of insertion. The same classes added in another order give another hash.
            String content = list("Groups").toString() + list("Users").toString();
            return Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform is required to support SHA-256, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Object> list(String key)
    {
        return (List<Object>) getData().get(key);
    }
}
