package com.pelreren.jss.objects.attachment;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.utils.XMLUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Answers the AJAX request of a page that uploads an image (such as a wallpaper): the uploaded
 * file is kept in the session as an unsaved {@link Icon} under "UPLOADED_WALLPAPER" until the page
 * is saved.
 */
public class IconAjaxResponder
{
    public static final String AJAX_ACTION_UPLOAD_ICON = "AJAX_ACTION_UPLOAD_ICON";

    private static final String SESSION_ATTRIBUTE_UPLOADED_WALLPAPER = "UPLOADED_WALLPAPER";

    public boolean respondsTo(String ajaxAction)
    {
        return AJAX_ACTION_UPLOAD_ICON.equals(ajaxAction);
    }

    /**
     * Reads the first file of the multipart request (as the front controller took it); answers 0
     * with the file name, or 400 when the request holds no file.
     */
    @SuppressWarnings("unchecked")
    public int respondToAjaxRequest(String ajaxAction, Document xmldoc, Element root, HttpServletRequest request)
    {
        // A wrong action and a non-multipart request get the same 400 answer as a request that
        // holds no file.
        if (!respondsTo(ajaxAction) || !ServletFileUpload.isMultipartContent(request))
        {
            XMLUtils.addElementToDocument(xmldoc, root, "error", "No image uploaded");
            return 400;
        }

        // The front controller must have put the parsed items on the request under
        // HTMLResponse.UPLOADED_FILES; a missing list throws here.
        for (FileItem item : (List<FileItem>) request.getAttribute(HTMLResponse.UPLOADED_FILES))
        {
            // Form fields and empty files are skipped, so only the first non-empty file is kept.
            if (!item.isFormField() && item.getSize() > 0)
            {
                Icon icon = new Icon(item.getName(), item.get());
                // Replaces any image uploaded earlier in the same session.
                request.getSession().setAttribute(SESSION_ATTRIBUTE_UPLOADED_WALLPAPER, icon);
                XMLUtils.addElementToDocument(xmldoc, root, "iconName", icon.getName());
                return 0;
            }
        }

        XMLUtils.addElementToDocument(xmldoc, root, "error", "No image uploaded");
        return 400;
    }
}
