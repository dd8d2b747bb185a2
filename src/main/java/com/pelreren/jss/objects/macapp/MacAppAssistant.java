/*
 * Runs a two-step wizard for adding a Mac App Store app: a search prompt, then a results list, and
 * it ends by redirecting to the MacAppHTMLResponse edit page. processRequest picks its branch from
 * the user action and the last step shown. Search results are kept in the session under
 * "macAppResults" so that a later pick by index can read them, and redirectToEdit removes them
 * again. After seller filtering, a search with exactly one hit skips the results page. Before the
 * redirect, the app built along the way is stored in the session under its own identifier.
 */
package com.pelreren.jss.objects.macapp;

import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.app.NewAppChoice;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.volumepurchaseprogram.PurchaseMethod;
import com.pelreren.jss.utils.ITunesStoreUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Allows users to search the App Store to find a new Mac application
 */
public class MacAppAssistant extends Assistant<MacApp> {

  private static Logger jamfLog = Logger.getLogger(MacAppAssistant.class);

  public static final String UPLOAD_VPP_CODES_FOR_ASSISTANT = "UPLOAD_VPP_CODES_FOR_ASSISTANT";
  public static final String UPLOAD_IPA_FOR_ASSISTANT = "UPLOAD_IPA_FOR_ASSISTANT";
  /**
   * Request parameter names read by processRequest: FIELD_STORE picks the store to search and
   * FIELD_SEARCH holds the typed search term.
   */
  public static final String FIELD_SEARCH = "FIELD_SEARCH";
  public static final String FIELD_STORE = "FIELD_STORE";
  public static final String FIELD_HEADING_UPLOAD_VPP = "FIELD_HEADING_UPLOAD_VPP";
  public static final String FIELD_HEADING_UPLOAD_IPA = "FIELD_HEADING_UPLOAD_IPA";

  /**
   * Wizard steps, each pairing the JSP page that renders it with its stage identifier, both
   * exposed through the AssistantStep getters.
   */
  private enum Step implements AssistantStep {
    SEARCH_PROMPT("macAppAssistantPrompt.jsp", "STAGE_SEARCH_PROMPT"),
    SEARCH_RESULTS("macAppSearchResults.jsp", "STAGE_SEARCH_RESULTS");

    private final String jsp;
    private final String stageIdentifier;

    Step(String jsp, String stageIdentifier) {
      this.jsp = jsp;
      this.stageIdentifier = stageIdentifier;
    }

    @Override
    public String getJsp() {
      return this.jsp;
    }

    @Override
    public String getStageIdentifier() {
      return this.stageIdentifier;
    }
  }

  /**
   * Registers both steps, prompt first, and starts with an empty MacApp; a plain search from the
   * prompt reads its name and seller from that object.
   */
  public MacAppAssistant() {
    respondToURI = "macAppAssistant.html";
    this.setTargetObject(new MacApp());
    parentTabURI = "computers.html";
    selectedSideNavigationURI = "macApps.html";
    redirectParentURI = "macApps.html";
    this.stagesAndPages.add(Step.SEARCH_PROMPT);
    this.stagesAndPages.add(Step.SEARCH_RESULTS);
    showNextButton = true;
  }

  /**
   * Main logic
   */
  @Override
  protected void processRequest() {
    this.lastStepDebug(jamfLog, "Processing: " + this.userAction + "/");

    // Back from the results page replaces the target with a fresh MacApp, so any chosen app is
    // dropped, and returns to the prompt. A non-numeric purchaseMethod is logged and treated as
    // absent; unless it is the VPP license method, the prompt also gets Back and "Enter Manually"
    // buttons.
    if (this.userAction != null && this.userAction.equals("Back")) {
      if (this.lastStepEquals(Step.SEARCH_RESULTS)) {
        String purchaseMethod = request.getParameter("purchaseMethod");
        PurchaseMethod pm = null;

        if (purchaseMethod != null) {
          try {
            pm = PurchaseMethod.fromValue(Integer.parseInt(purchaseMethod));
          } catch (NumberFormatException e) {
            jamfLog.error("Error parsing purchase method", e);
          }
        }
        // Reset the target object
        this.setTargetObject(new MacApp());

        if (pm != null && pm == PurchaseMethod.VPPLicense) {
          this.setNextStep(Step.SEARCH_PROMPT);
        } else {
          // Allow the user to keep going.
          this.setNextStep(Step.SEARCH_PROMPT);
          showBackButton = true;
          showAuxillaryButton = true;
          auxillaryButtonLabel = "Enter Manually";
          this.prepareStepsForAppStoreApp();

        }
      }
    } else if (this.userAction != null && this.userAction.equals("Enter Manually")) {
      // Redirect to the "Edit" screen
      this.getTargetObject().setType(App.AppType.AppStore);
      // "Enter Manually" skips the search: the target is marked as an App Store app and sent to
      // the edit page, and the return ends processing after the redirect.
      this.redirectToEdit();
      return;
    } else if (this.lastStepEquals(Step.SEARCH_PROMPT)) {
      // A null action from the prompt is a plain search that uses the name already on the target
      // object and the chosen store.
      if (this.userAction == null) {
        // This is a search
        List<AppStoreSearchResult> macAppResults = ITunesStoreUtils.performMacAppSearch(request.getParameter(FIELD_STORE), this.getTargetObject().getName());
        this.filterResultsBySeller(macAppResults);

        // Exactly one remaining hit builds the app from it and goes straight to edit; zero or
        // several hits, for example 3 left after seller filtering, fall through to the results
        // page.
        if (macAppResults.size() == 1) {
          // Create it and be done
          this.setTargetObject(new MacAppHelper().buildFromAppStoreSearchResult(macAppResults.get(0)));
          this.redirectToEdit();
          return;
        }

        // store objects in session in case of a future back click
        session.setAttribute("macAppResults", macAppResults);
        this.prepareStepsForAppStoreApp();
        this.setNextStep(Step.SEARCH_RESULTS);
        showBackButton = true;
        showNextButton = false;
      } else {

        // Any other action searches with the typed term, without seller filtering, and always
        // shows the results page, even for a single hit.
        List<AppStoreSearchResult> allSearchResults = ITunesStoreUtils.performMacAppSearch(request.getParameter(FIELD_STORE), request.getParameter(FIELD_SEARCH));

        session.setAttribute("macAppResults", allSearchResults);
        this.setNextStep(Step.SEARCH_RESULTS);
        showBackButton = true;
        showNextButton = false;
        this.prepareStepsForAppStoreApp();
      }
    } else if (this.lastStepEquals(Step.SEARCH_RESULTS)) {
      // A pick names the session attribute and an index into it; for example,
      // resultSet=macAppResults with arrayIndex=2 builds the app from the third stored result. A
      // missing or non-numeric index makes parseInt throw NumberFormatException.
      int arrayIndex = Integer.parseInt(request.getParameter("arrayIndex"));
      String resultSet = request.getParameter("resultSet");
      @SuppressWarnings("unchecked")
      List<AppStoreSearchResult> results = (List<AppStoreSearchResult>) session.getAttribute(resultSet);
      AppStoreSearchResult result = results.get(arrayIndex);
      this.setTargetObject(new MacAppHelper().buildFromAppStoreSearchResult(result));
      this.redirectToEdit();

    }

  }

  /**
   * Removes in place every result whose company is not exactly equal (case-sensitive) to the
   * target's seller, and keeps all results when the seller is empty. Matches are collected first
   * and removed afterwards so the list isn't changed while it is being iterated.
   */
  protected void filterResultsBySeller(List<AppStoreSearchResult> macAppResults) {
    if (!this.getTargetObject().getSeller().isEmpty()) {
      List<AppStoreSearchResult> resultsToRemove = new ArrayList<>();
      for (AppStoreSearchResult result : macAppResults) {
        if (!result.getCompany().equals(this.getTargetObject().getSeller())) {
          resultsToRemove.add(result);
        }
      }
      macAppResults.removeAll(resultsToRemove);
    }

  }

  @Override
  protected int processCancel() {
    return 10;
  }

  @Override
  public int respondToAJAXRequest(Document xmldoc, Element root) {
    // This assistant answers every AJAX request with a 400 status.
    return HttpServletResponse.SC_BAD_REQUEST;
  }

  /**
   * Change assistant wizard steps to one that assumes app store
   */
  private void prepareStepsForAppStoreApp() {
    // After this, the step list holds exactly the prompt and results steps, in that order,
    // whatever it held before.
    this.stagesAndPages.clear();

    this.stagesAndPages.add(Step.SEARCH_PROMPT);
    this.stagesAndPages.add(Step.SEARCH_RESULTS);
  }

  /**
   * Tags the target with the current site, if any, and drops the cached search results. It then
   * stores the target in the session and redirects to the edit page with the id, o=u and rfs
   * parameters; responseAlreadyWritten is set even when sendRedirect throws.
   */
  private void redirectToEdit() {
    if (currentSite != null) {
      this.getTargetObject().setSiteForEdit(currentSite.getID());
    }
    if (session.getAttribute("macAppResults") != null) {
      session.removeAttribute("macAppResults");
    }
    session.setAttribute(this.getTargetObject().getSessionIdentifier(), this.getTargetObject());
    try {
      this.response.sendRedirect(new MacAppHTMLResponse().getRespondToURI() + "?id=" + this.getTargetObject().getID() + "&o=u&rfs");
    } catch (Exception e) {
    }
    responseAlreadyWritten = true;
  }

  /**
   * Options for new app assistant
   */
  public static InputField.SelectOptions getNewAppChoices() {
    // Two choices, "App Store app" and "In-house app", keyed by their NewAppChoice values.
    InputField.SelectOptions options = new InputField.SelectOptions();
    options.addOption(NewAppChoice.VppCodeApp.getValue(), "App Store app");
    options.addOption(NewAppChoice.InHouseApp.getValue(), "In-house app");
    return options;
  }

  @Override
  public void applyInitialPageButtons() {
    // Adds the "Enter Manually" button to the first page of the wizard.
    showAuxillaryButton = true;
    auxillaryButtonLabel = "Enter Manually";
  }
}
