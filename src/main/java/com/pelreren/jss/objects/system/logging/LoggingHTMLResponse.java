/*
 * Serves the logging.html settings page for the `Logging` object. The list view redirects straight
 * to read, because there is only one logging object. The read view offers a Download button when a
 * log file is known. A form submit sets three flags from checkbox presence. The Download action
 * streams the log file back as an attachment.
 */
package com.pelreren.jss.objects.system.logging;

import com.pelreren.jss.frontend.HTMLResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LoggingHTMLResponse extends HTMLResponse<Logging> {
	
	public static final String FIELD_DEBUG_MODE = "FIELD_DEBUG_MODE";

	public static final String FIELD_DEBUG_LOG = "FIELD_DEBUG_LOG";

	public static final String FIELD_DEBUG_MESSAGE_QUEUE = "FIELD_DEBUG_MESSAGE_QUEUE";

	public static final String FIELD_LOG_STATEMENTS = "FIELD_LOG_STATEMENTS";

	/**
	 * Typed view of `targetObject`, assigned in `castObject` and used by the other overrides.
	 */
	Logging logging;

	public LoggingHTMLResponse() {
		respondToURI = "logging.html";

		redirectParentURI = "view/settings/information";

		includePageListObjects = "logging.jsp";
		includePageCRUDForObject = "logging.jsp";
		targetObject = new Logging();
		titleKey = "LOGGING";
		parentTabURI = "view/settings/all";
	}

	@Override
	protected void castObject() {
		logging = (Logging) targetObject;
	}

	@Override
	protected int prepareListView() {
		redirectRequestToRead();
		return 307;
	}

	@Override
	protected int prepareObjectView() {
		// Shown only on read with a known log file, which matches the guard that
		// `respondToCustomAction` applies to the Download action.
		if (operation == 'r' && logging.getLogFile() != null) {
			request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", "Download");
		}
		return 2;
	}

	@Override
	protected boolean readObjectChangesFromRequest() {
		// Each flag is true if its checkbox parameter is present and false if absent.
		// `FIELD_DEBUG_LOG` is not read here.
		logging.setDebug(request.getParameter(FIELD_DEBUG_MODE) != null);
		logging.setDebugMessageQueue(request.getParameter(FIELD_DEBUG_MESSAGE_QUEUE) != null);
		logging.setLogStatements(request.getParameter(FIELD_LOG_STATEMENTS) != null);
		return true;
	}

	@Override
	protected int respondToCustomAction() {
		// download the log file
		if (userAction.equals("Download") && logging.getLogFile() != null) {
			try {
				File file = logging.getLogFile();
				response.setContentType("text/x-log");
				response.setHeader("Content-Disposition", "attachment;filename=\"" + file.getName() + "\"");
				response.setContentLength((int) file.length());
				FileInputStream in = new FileInputStream(file);
				OutputStream out = response.getOutputStream();

				int len;
				byte[] buf = new byte[1024];
				// Copies in 1 KB chunks until `read` returns -1 at end of file.
				while ((len = in.read(buf)) >= 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			} catch (IOException e) {
				// do nothing
			}
			// Also reached after an `IOException`, in which case the response holds whatever was
			// written before the failure.
			return 307;
		}

		// Returned for any other action, or for Download when no log file is known.
		return 400;
	}

}
