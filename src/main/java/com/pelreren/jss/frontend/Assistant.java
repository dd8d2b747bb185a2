package com.pelreren.jss.frontend;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Base of the admin pages that build a new object over several steps. The object being built is
 * kept in the session between steps; each step's form sends back the identifier of the step it
 * showed as FIELD_LAST_STEP. The buttons are "action" values (Back, Cancel, Done or the auxillary
 * button's label); Next submits the form without an action. The step's JSP finds which buttons to
 * show in the request attributes showNextButton, showBackButton, showCancelButton, showDoneButton
 * and auxillaryButtonLabel ("" for none).
 */
public abstract class Assistant<T extends CRUDObject> extends HTMLResponse<T>
{
    /** One step of an assistant: the JSP it shows and the identifier of its stage. */
    public interface AssistantStep
    {
        String getJsp();

        String getStageIdentifier();
    }

    /**
     * Names both the form field and the request attribute that carry the shown step. The JSPs must
     * use the same name.
     */
    public static final String FIELD_LAST_STEP = "lastStep";

    /**
     * List order is display order. The first entry is the step shown when no step was submitted.
     */
    protected List<AssistantStep> stagesAndPages = new ArrayList<AssistantStep>();
    protected boolean showNextButton;
    protected boolean showBackButton;
    protected boolean showCancelButton = true;
    protected boolean showDoneButton;
    protected boolean showAuxillaryButton;
    protected String auxillaryButtonLabel = "";
    /** Set by a step that answered the request itself (a redirect), so no step is shown. */
    protected boolean responseAlreadyWritten;

    private AssistantStep lastStep;
    private AssistantStep nextStep;

    /** Reads the step just submitted and chooses the next one with setNextStep. */
    protected abstract void processRequest();

    /** By default an assistant can be run by those who may create its object. */
    protected boolean assistantCanBeRun()
    {
        return user.isPrivileged(targetObject.getPrivilegeCreate());
    }

    /** Hook run after Cancel has sent the browser back to the parent page. */
    protected int processCancel()
    {
        return REDIRECT;
    }

    /** Hook that sets the buttons of the first step. */
    public void applyInitialPageButtons()
    {
    }

    /**
     * Marks each stage for the step list of the page: "complete" before the step shown, "current"
     * for it, "" after it.
     */
    protected void generateSteps()
    {
        // indexOf is -1 for a step not in the list, and then every stage gets "". Example: three
        // stages with the second one shown give "complete", "current", "".
        int current = stagesAndPages.indexOf(nextStep);
        for (int i = 0; i < stagesAndPages.size(); i++)
        {
            request.setAttribute(stagesAndPages.get(i).getStageIdentifier(), i < current ? "complete" : i == current ? "current" : "");
        }
    }

    protected void setTargetObject(T object)
    {
        targetObject = object;
    }

    protected void setNextStep(AssistantStep step)
    {
        nextStep = step;
    }

    /**
     * Compares by identity, so pass the same step objects that stagesAndPages holds.
     */
    protected boolean lastStepEquals(AssistantStep step)
    {
        return lastStep == step;
    }

    protected boolean lastStepIsNull()
    {
        return lastStep == null;
    }

    protected void lastStepDebug(Logger log)
    {
        lastStepDebug(log, "");
    }

    protected void lastStepDebug(Logger log, String message)
    {
        log.debug(message + "last step " + (lastStep == null ? "none" : lastStep.getStageIdentifier()));
    }

    // The steps are the whole flow; the list, object view and form reading of a page are unused.
    @Override
    protected void castObject()
    {
    }

    @Override
    protected int prepareListView()
    {
        return BAD_REQUEST;
    }

    @Override
    protected int prepareObjectView()
    {
        return BAD_REQUEST;
    }

    @Override
    protected boolean readObjectChangesFromRequest()
    {
        return false;
    }

    /**
     * Runs one step: the object comes from the session unless this is the first step, the step's
     * JSP is shown (VIEW_OBJECT), and Cancel or Done end the assistant.
     */
    @Override
    public int process(HttpServletRequest request, HttpServletResponse response, Account user)
    {
        begin(request, response, user);
        if (!assistantCanBeRun())
        {
            return FORBIDDEN;
        }
        userAction = request.getParameter("action");
        ajaxAction = valueOf(request.getParameter("ajaxAction"));
        // Keyed by class name, so one object is kept per assistant per session. Two windows of one
        // session running the same assistant share it.
        String sessionKey = getClass().getName();
        String submitted = request.getParameter(FIELD_LAST_STEP);
        Object stored = session.getAttribute(sessionKey);
        for (AssistantStep step : stagesAndPages)
        {
            // A step counts as submitted only while the session still holds the object. Otherwise
            // the assistant starts again at its first step.
            if (stored != null && step.getStageIdentifier().equals(submitted))
            {
                lastStep = step;
                targetObject = (CRUDObject) stored;
            }
        }
        // Ajax requests are answered before any step runs, leaving the step and the stored object
        // as they were.
        if (!ajaxAction.isEmpty())
        {
            return respondWithXML();
        }
        if ("Cancel".equals(userAction) || "Done".equals(userAction))
        {
            // The stored object is dropped before leaving, so a later start begins fresh.
            session.removeAttribute(sessionKey);
            redirect(redirectParentURI);
            // processCancel runs after redirect has already been called.
            return "Cancel".equals(userAction) ? processCancel() : REDIRECT;
        }
        if (lastStep == null)
        {
            applyInitialPageButtons();
        }
        processRequest();
        if (responseAlreadyWritten)
        {
            session.removeAttribute(sessionKey);
            return REDIRECT;
        }
        // Saved before the step is shown, so the next request finds it.
        session.setAttribute(sessionKey, targetObject);
        if (nextStep == null)
        {
            // A step that failed validation is shown again.
            nextStep = lastStep != null ? lastStep : stagesAndPages.get(0);
        }
        generateSteps();
        includePageCRUDForObject = nextStep.getJsp();
        request.setAttribute(FIELD_LAST_STEP, nextStep.getStageIdentifier());
        request.setAttribute("showNextButton", showNextButton);
        request.setAttribute("showBackButton", showBackButton);
        request.setAttribute("showCancelButton", showCancelButton);
        request.setAttribute("showDoneButton", showDoneButton);
        request.setAttribute("auxillaryButtonLabel", showAuxillaryButton ? auxillaryButtonLabel : "");
        return VIEW_OBJECT;
    }
}
