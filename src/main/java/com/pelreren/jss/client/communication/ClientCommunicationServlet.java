/*
 * Serves agent and device requests by command. At startup, init scans for the action classes and
 * builds the JAXB contexts. For each post, the raw body is read once and unmarshalled. A fresh
 * action for the command gets the request, an empty answer, the sending device and any account.
 * The signature check, verification and processing then run in that order, and the answers are
 * marshalled back. An unreadable request, unknown command or processing failure gets 400; a
 * refused one gets 401 with a Basic challenge.
 */
package com.pelreren.jss.client.communication;

import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.auth.JAMFHttpBasicAuthentication;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.core.security.RequestSignature;
import com.pelreren.jss.core.security.SignatureVerification;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.service.selfservice.service.RequestSignatureServiceImpl;
import com.pelreren.jss.spring.SpringBridge;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The endpoint agents and devices post their XML requests to. The request's command picks the
 * action marked with that ActionMapping; the answers are written back as XML.
 * <p>
 * The device is named by deviceType and deviceId: an infrastructure manager ("JSAM") by its UUID,
 * a computer ("Computer") or any other type, a mobile device, by its ID. A request is signed by
 * its device through three headers: the key id (the device's UDID), the algorithm and the Base64
 * signature of the body. Basic credentials authenticate an account.
 */
public class ClientCommunicationServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private static final Logger jamfLog = Logger.getLogger(ClientCommunicationServlet.class);

    static final String SIGNATURE_KEY_ID_HEADER = "X-Signature-Key-Id";
    static final String SIGNATURE_ALGORITHM_HEADER = "X-Signature-Algorithm";
    static final String SIGNATURE_HEADER = "X-Signature";

    /**
     * Maps a command to its action class. It is filled once in init and only read afterwards.
     */
    private final Map<String, Class<?>> actions = new HashMap<String, Class<?>>();
    private JAXBContext requestContext;
    private JAXBContext responseContext;

    @Override
    public void init() throws ServletException
    {
        // Passing false turns off the default filters, so only classes carrying ActionMapping
        // become candidates. The scan covers the actions package and its subpackages.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(ActionMapping.class));
        try
        {
            for (BeanDefinition definition : scanner.findCandidateComponents(ClientCommunicationAction.class.getPackage().getName()))
            {
                Class<?> action = Class.forName(definition.getBeanClassName());
                // If two classes declare the same command, the one found later replaces the
                // earlier one.
                actions.put(action.getAnnotation(ActionMapping.class).command(), action);
            }
            requestContext = JAXBContext.newInstance(RequestContent.class);
            responseContext = JAXBContext.newInstance(ResponseContent.class);
        }
        catch (ClassNotFoundException | JAXBException e)
        {
            // Because init fails, the servlet is not put into service.
            throw new ServletException("Unable to set up client communication", e);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // The bytes are kept because the signature is checked over this exact body after it has
        // been unmarshalled.
        byte[] body = IOUtils.toByteArray(request.getInputStream());
        RequestContent content;
        try
        {
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            // Doctype declarations and external entities in the request are not processed.
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            content = (RequestContent) requestContext.createUnmarshaller()
                .unmarshal(inputFactory.createXMLStreamReader(new ByteArrayInputStream(body)));
        }
        catch (JAXBException | XMLStreamException e)
        {
            jamfLog.warn("Unreadable client communication request: " + e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The request is not readable");
            return;
        }
        // A missing command also ends in the 400 below, since no action is stored under null.
        Class<?> actionClass = actions.get(content.getCommand());
        if (actionClass == null)
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown command " + content.getCommand());
            return;
        }
        ClientCommunicationAction action;
        try
        {
            // A new instance is made per request because the action keeps the request's state in
            // its fields. This needs an accessible no-argument constructor.
            action = (ClientCommunicationAction) actionClass.newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Unable to create " + actionClass, e);
        }
        action.setRequestContent(content);
        action.setResponseContent(new ResponseContent(content));
        // The device must be set before the signature check, because that check takes its UDID.
        setDevice(action, content);
        // Any Authorization header marks the credentials as provided, whether or not they are
        // valid.
        if (request.getHeader("Authorization") != null)
        {
            action.setCredentialsProvided(true);
            action.setUser(new JAMFHttpBasicAuthentication(request).getUser());
        }
        // With no device, the UDID is null and no key id can match it, so the signature is
        // invalid.
        boolean signatureValid = isSignatureValid(request, body, action.getDevice() == null ? null : action.getDevice().getUdid());

        List<ResponseContent> answers;
        try
        {
            // Actions that require a signature are refused before verifyContent runs. The others
            // get the result and decide for themselves.
            if (action.isValidSignatureRequired() && !signatureValid)
            {
                throw new JSSCommunicationException("The request is not signed by its device");
            }
            action.verifyContent(signatureValid);
        }
        catch (JSSCommunicationException e)
        {
            jamfLog.info("Refused " + content.getCommand() + " from " + content.getDeviceType() + " " + content.getDeviceId() + ": " + e.getMessage());
            // Every refusal from this step carries the Basic challenge, including signature
            // refusals.
            response.setHeader("WWW-Authenticate", "Basic realm=\"Restricted\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
            return;
        }
        try
        {
            // Failures while processing are reported as 400, not 401.
            answers = action.processContent();
        }
        catch (JSSCommunicationException e)
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        writeAnswers(answers, response);
    }

    /**
     * Leaves the device unset when none of the named type has the id.
     */
    private void setDevice(ClientCommunicationAction action, RequestContent content)
    {
        String id = content.getDeviceId();
        // An infrastructure manager is looked up by UUID, without the digit check.
        if ("JSAM".equals(content.getDeviceType()))
        {
            action.setDevice(SpringBridge.beans().getJsamHelper().getJsamByUUID(id));
        }
        else if (NumberUtils.isDigits(id))
        {
            if ("Computer".equals(content.getDeviceType()))
            {
                action.setDevice(ComputerHelper.getInstance().read(Integer.parseInt(id), null));
            }
            else
            {
                // Any type other than JSAM and Computer, for example "iPhone", is read as a mobile
                // device.
                MobileDevice device = MobileDeviceHelper.getDefaultInstance().getDevice(Integer.parseInt(id));
                action.setDevice(device);
            }
        }
    }

    /**
     * A signature counts only when it is made with the key stored under the device's UDID.
     */
    private boolean isSignatureValid(HttpServletRequest request, byte[] body, String udid)
    {
        String keyId = request.getHeader(SIGNATURE_KEY_ID_HEADER);
        String algorithm = request.getHeader(SIGNATURE_ALGORITHM_HEADER);
        String signature = request.getHeader(SIGNATURE_HEADER);
        // All three headers must be present, and the key id must equal the UDID exactly. For
        // example, key id "ABC" fails for UDID "abc".
        if (StringUtils.isAnyBlank(keyId, algorithm, signature) || !keyId.equals(udid))
        {
            return false;
        }
        RequestSignatureServiceImpl signatures = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext())
            .getBean(RequestSignatureServiceImpl.class);
        try
        {
            // Only a VALID result counts; any other verification result is treated as invalid.
            return signatures.verifySignature(new RequestSignature(algorithm, keyId, signature), body) == SignatureVerification.VALID;
        }
        catch (RuntimeException e)
        {
            // A verification error is logged with the key id and the request is treated as
            // unsigned.
            jamfLog.warn("Unable to check the signature of " + keyId + ": " + e.getMessage());
            return false;
        }
    }

    private void writeAnswers(List<ResponseContent> answers, HttpServletResponse response) throws IOException
    {
        response.setContentType("text/xml;charset=UTF-8");
        try
        {
            Marshaller marshaller = responseContext.createMarshaller();
            // This matches the charset declared in the content type.
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            for (ResponseContent answer : answers)
            {
                // Each answer is marshalled as its own document, one after another into the same
                // stream. An empty list writes only the content type.
                marshaller.marshal(answer, response.getOutputStream());
            }
        }
        catch (JAXBException e)
        {
            // Answers marshalled before the failure may already have been sent.
            throw new IOException("Unable to write the answer", e);
        }
    }
}
