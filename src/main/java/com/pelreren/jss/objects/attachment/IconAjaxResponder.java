package com.pelreren.jss.objects.attachment;

import com.pelreren.jss.utils.XMLUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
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

    private static final Logger jamfLog = Logger.getLogger(IconAjaxResponder.class);

    public boolean respondsTo(String ajaxAction)
    {
        return AJAX_ACTION_UPLOAD_ICON.equals(ajaxAction);
    }

    /**
     * Reads the first file of the multipart request; answers 0 with the file name, or 400 when the
     * request holds no file.
     */
    public int respondToAjaxRequest(String ajaxAction, Document xmldoc, Element root, HttpServletRequest request)
    {
        if (!respondsTo(ajaxAction) || !ServletFileUpload.isMultipartContent(request))
        {
            XMLUtils.addElementToDocument(xmldoc, root, "error", "No image uploaded");
            return 400;
        }

        try
        {
            List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
            for (FileItem item : items)
            {
                if (!item.isFormField() && item.getSize() > 0)
                {
                    Icon icon = new Icon(item.getName(), item.get());
                    request.getSession().setAttribute(SESSION_ATTRIBUTE_UPLOADED_WALLPAPER, icon);
                    XMLUtils.addElementToDocument(xmldoc, root, "iconName", icon.getName());
                    return 0;
                }
            }
        }
        catch (FileUploadException e)
        {
            jamfLog.error("Unable to read the uploaded image", e);
        }

        XMLUtils.addElementToDocument(xmldoc, root, "error", "No image uploaded");
        return 400;
    }
}
