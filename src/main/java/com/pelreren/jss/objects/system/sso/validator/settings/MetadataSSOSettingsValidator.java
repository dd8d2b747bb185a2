/*
 * Parses metadata bytes as namespace-aware XML and walks the SAML metadata elements. It adds one
 * localized error per problem to the caller's result, under the caller's field name. checkMetadata
 * returns nothing, so callers read the outcome from the builder. A parse failure, a missing or
 * repeated entity descriptor, or a missing identity provider descriptor stops the check; the other
 * problems are collected together.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOSettingsHTMLResponse;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;

import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks identity provider metadata (SAML 2.0): exactly one entity descriptor with an entity ID,
 * describing an identity provider with a single sign-on service on the redirect or POST binding
 * at an http(s) location, and a signing certificate.
 */
abstract class MetadataSSOSettingsValidator extends Validator
{
    private static final String MD = "urn:oasis:names:tc:SAML:2.0:metadata";
    private static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
    private static final String POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

    protected void checkMetadata(byte[] xml, String field, ValidationResult.Builder result, HttpServletRequest request)
    {
        Document document;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // With this feature the parser rejects any DOCTYPE declaration, so such a document
            // fails to parse and gets the invalid-metadata error.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        }
        catch (Exception e)
        {
            result.addError(field, message(SSOSettingsHTMLResponse.FIELD_INVALID_METADATA_ERROR, request));
            return;
        }
        NodeList entities = document.getElementsByTagNameNS(MD, "EntityDescriptor");
        if (entities.getLength() == 0)
        {
            result.addError(field, message(SSOSettingsHTMLResponse.FIELD_INVALID_METADATA_NO_VALID_ENTITY_DESCRIPTOR, request));
            return;
        }
        if (entities.getLength() > 1)
        {
            result.addError(field, message(SSOSettingsHTMLResponse.FIELD_INVALID_METADATA_TOO_MANY_ENTITY_DESCRIPTORS, request));
            return;
        }
        Element entity = (Element) entities.item(0);
        // A blank or whitespace-only entityID such as "  " adds an error, but the checks go on, so
        // endpoint and certificate problems are reported alongside it.
        if (entity.getAttribute("entityID").trim().isEmpty())
        {
            result.addError(field, message(SSOSettingsHTMLResponse.FIELD_INVALID_METADATA_INVALID_ENTITY_ID, request));
        }
        NodeList idps = entity.getElementsByTagNameNS(MD, "IDPSSODescriptor");
        if (idps.getLength() == 0)
        {
            result.addError(field, message(SSOSettingsHTMLResponse.FIELD_INVALID_METADATA_NO_IDPSSODESCRIPTOR, request));
            return;
        }
        // Only the first identity provider descriptor is checked, and its services and
        // certificates are searched among all of its descendants.
        Element idp = (Element) idps.item(0);
        NodeList services = idp.getElementsByTagNameNS(MD, "SingleSignOnService");
        if (services.getLength() == 0)
        {
            result.addError(field, message(SSOSettingsHTMLResponse.FIELD_INVALID_METADATA_NO_ENDPOINT, request));
        }
        else
        {
            checkEndpoint(services, field, result, request);
        }
        // The signing certificate check runs whether or not the endpoint check passed.
        if (idp.getElementsByTagNameNS(DS, "X509Certificate").getLength() == 0)
        {
            result.addError(field, message(SSOSettingsHTMLResponse.FIELD_INVALID_METADATA_NO_SIGNING_CERTIFICATE, request));
        }
    }

    private static void checkEndpoint(NodeList services, String field, ValidationResult.Builder result, HttpServletRequest request)
    {
        for (int i = 0; i < services.getLength(); i++)
        {
            Element service = (Element) services.item(i);
            String binding = service.getAttribute("Binding");
            if (REDIRECT.equals(binding) || POST.equals(binding))
            {
                try
                {
                    String protocol = new URL(service.getAttribute("Location")).getProtocol();
                    if (protocol.equals("http") || protocol.equals("https"))
                    {
                        return;
                    }
                }
                catch (Exception e)
                {
                    // not a URL
                }
                result.addError(field, message(SSOSettingsHTMLResponse.FIELD_INVALID_METADATA_INVALID_ENDPOINT_INVALID_LOCATION, request));
                return;
            }
        }
        result.addError(field, message(SSOSettingsHTMLResponse.FIELD_INVALID_METADATA_INVALID_ENDPOINT_INVALID_BINDING, request));
    }
}
