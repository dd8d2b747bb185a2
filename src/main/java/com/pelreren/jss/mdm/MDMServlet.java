/*
 * Handles device MDM messages by reading the body as a plist, looking up the sending device by its
 * UDID, choosing a handler for the message and answering with the status the handler's checks
 * give. The raw body bytes are kept and passed to the handler with the decoded Mdm-Signature
 * header, because the signature check runs over those exact bytes. POST takes the same path as
 * PUT.
 */
package com.pelreren.jss.mdm;

import com.pelreren.jss.mdm.actions.MDMRequestAction;
import com.pelreren.jss.mdm.actions.MDMRequestPlistLayer;
import com.pelreren.jss.mdm.actions.requests.Authenticate;
import com.pelreren.jss.mdm.actions.requests.BYOProfilePlistRequest;
import com.pelreren.jss.mdm.actions.requests.MDMStatus;
import com.pelreren.jss.mdm.actions.requests.StatusUpdate;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlistParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The MDM server and check-in URL. A device PUTs a plist: check-in messages name their MessageType,
 * command reports their Status. The message goes to its handler; an accepted one is answered with
 * an empty 200, a refused one with 401, one the server cannot read with 400.
 */
public class MDMServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private static final Logger jamfLog = Logger.getLogger(MDMServlet.class);

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // The stream is read once into this array. The same bytes are both parsed as UTF-8 text
        // and handed to the handler for the signature check, so the body never has to be read a
        // second time.
        byte[] body = IOUtils.toByteArray(request.getInputStream());
        Plist plist;
        try
        {
            plist = JAXBPlistParser.load(new String(body, StandardCharsets.UTF_8));
        }
        catch (JAXBException e)
        {
            jamfLog.debug("Unreadable MDM message", e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // A missing or blank UDID skips the lookup and leaves device null. A handler that requires
        // a device is then refused with 401, not 400.
        String udid = plist.getDict().getString("UDID");
        MobileDevice device = StringUtils.isBlank(udid) ? null : MobileDeviceHelper.getDefaultInstance().getMobileDeviceByUDID(udid);
        String signature = request.getHeader("Mdm-Signature");
        // A request without the header gives a null signature. The MIME decoder ignores line
        // breaks and other characters outside the Base64 alphabet.
        byte[] mdmSignature = signature == null ? null : Base64.getMimeDecoder().decode(signature);

        MDMRequestAction action = createAction(mdmSignature, body, device, plist, request.getParameter("invitation"));
        if (action == null)
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // The checks run in order and stop at the first failure: an unknown device for a handler
        // that needs one, then the signature, then process. So process runs only for a message
        // that passed both earlier checks, and all three failures give the same 401.
        if ((action.isDeviceRequired() && device == null) || !action.isSignatureValid() || !action.process(request, response))
        {
            jamfLog.info("Refused " + action.getClass().getSimpleName() + " from device " + udid);
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        response.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * POST is handled exactly as PUT.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        doPut(request, response);
    }

    /**
     * The handler for the message, or null when the server has none: Authenticate check-ins,
     * reports on BYO profile subcommands, and reports on any other command.
     */
    private MDMRequestAction createAction(byte[] mdmSignature, byte[] body, MobileDevice device, Plist plist, String invitation)
    {
        Dict dict = plist.getDict();
        // A MessageType of Authenticate wins over any Status key. The invitation parameter reaches
        // only this handler.
        if ("Authenticate".equals(dict.getString("MessageType")))
        {
            return new Authenticate(mdmSignature, body, device, plist, invitation);
        }
        // Without a Status the message is neither an Authenticate check-in nor a command report,
        // so doPut answers 400.
        if (dict.getString("Status") == null)
        {
            return null;
        }
        // The BYO request is built for every status report. It is used only when isSubcommand says
        // the report is about a BYO profile subcommand.
        BYOProfilePlistRequest byoRequest = new BYOProfilePlistRequest(mdmSignature, body, device, plist);
        if (byoRequest.isSubcommand())
        {
            return byoRequest;
        }
        StatusUpdate<MDMRequestPlistLayer> update = new StatusUpdate<MDMRequestPlistLayer>(mdmSignature, body, device, new MDMRequestPlistLayer(plist));
        // An unknown Status value gives null, and StatusUpdate.process then returns false. For
        // example, Status "Pending" gives getTypeForValue null, then process false, then a 401.
        update.setStatus(MDMStatus.getTypeForValue(dict.getString("Status")));
        return update;
    }
}
