package com.pelreren.jss.objects.system.sso.ajax;

import com.pelreren.jss.objects.system.sso.SSOSettings;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An AJAX request of the SSO settings page: fills the answer's XML under element and returns the
 * HTTP status.
 */
public abstract class SSOAjaxAction
{
    public abstract int process(Document xmldoc, Element element, SSOSettings settings, HttpServletRequest request) throws Exception;

    /**
     * A null text leaves the element empty. The child is returned so callers can nest elements or
     * add attributes.
     */
    protected static Element append(Document xmldoc, Element parent, String name, String text)
    {
        Element child = xmldoc.createElement(name);
        child.setTextContent(text);
        parent.appendChild(child);
        return child;
    }
}
