/*
 * Renders the portal header by reading profile properties that switch header links and help menu
 * entries on or off, filling defaults for some of them, deriving a portal place flag and title
 * from the navigation node whose id is held in the session, publishing all of these as values on
 * the request node and then including HeaderiView.jsp, which reads them. doPreview marks the node
 * mode as preview and delegates to doContent; an isPreview request parameter of "true" has the
 * same effect. doOnNodeReady builds an HTMLB page context and, for an onSelect event from a
 * dropdown list box, stores the chosen locale in the session under "sessionLocale".
 */
package com.torberel.portal.navigation;

import com.torberel.admin.wizardframework.util.ILocaleListService;
import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.htmlb.Component;
import com.torberel.htmlb.DropdownListBox;
import com.torberel.htmlb.event.Event;
import com.torberel.htmlb.rendering.IPageContext;
import com.torberel.htmlb.rendering.PageContextFactory;
import com.torberel.portal.prt.component.AbstractPortalComponent;
import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.pom.IEvent;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.service.laf.ILAFService;

import java.util.Locale;

import javax.naming.directory.NoSuchAttributeException;
import javax.servlet.http.HttpSession;

public class HeaderiView extends AbstractPortalComponent {

  /**
   * Each of these names serves twice in doContent: as the profile property read and as the node
   * value key published to the JSP.
   */
  final String SHOW_HELP_LINK = "ShowHelpLink";
  final String SHOW_HELP_CONTEXT_MENU = "ShowHelpContextMenu";
  final String HELP_MENU_ENTRY_HELP_ENTER = "HelpMenuEntryHelpCenter";
  final String HELP_MENU_ENTRY_BYD_HELP_ENTER = "HelpMenuEntryByDHelpCenter";
  final String HELP_MENU_ENTRY_LEARNING_ENTER = "HelpMenuEntryLearningCenter";
  final String SAP_STORE_URL = "SAPStoreURL";
  final String SAP_STORE_LINK_TITLE = "SAPStoreURLTitle";
  final String SHOW_SAP_STORE_LINK = "ShowSAPStoreLink";
  final String HELP_MENU_ENTRY_BOB_PARAM = "HelpMenuEntryBobParam";
  final String HELP_MENU_ENTRY_LEARNING_CENTER_PARAM = "HelpMenuEntryLearningCenterParam";
  final String SHOW_PERSONALIZE_LINK = "ShowPersonalizeLink";
  final String SHOW_PERSONALIZE_CONTEXT_MENU = "ShowPersonalizeContextMenu";
  /**
   * Unlike its neighbours this key carries a full namespace, and it is used unchanged for both the
   * profile lookup and the node value.
   */
  final String SHOW_FAVORITES_LINK = "com.sap.portal.navigation.ShowAddToFavorites";
  final String SHOW_NEW_WINDOW_LINK = "ShowNewWindowLink";
  final String SHOW_LOGIN_LOGOFF_LINK = "ShowLogInLogOffLink";
  /**
   * String flags used as defaults for the link switches; TRUE is also compared case-insensitively
   * against the isPreview parameter.
   */
  final String TRUE = "true";
  final String FALSE = "false";
  final String HELP_LINK_URL = "HelpUrl";
  final String SHOW_ANONYMOUS_LANGUAGE = "ShowAnonymousLanguage";
  final String PORTAL_PLACE_TITLE_PROP = "com.sap.portal.navigation.PortalPlace.Title";
  final String IS_PORTALPLACE_PROP = "com.sap.portal.navigation.PortalPlace";
  final String PORTAL_PLACE_TITLE = "PortalPlaceTitle";
  final String SHOW_PORTAL_PLACE = "ShowPortalPlace";
  /**
   * Session key naming the portal place navigation node; BackTargetComponent removes the same key.
   */
  private static final String PORTAL_PLACE_NAVNODE_ID = "PortalPlaceNavNodeId";
  private static final String IS_PREVIEW_PARAM_NAME = "isPreview";


  // Logging
  static PPLogger mm_logger = new PPLogger("/Server", "com.sap.portal.navigation");


  /**
	 * PRTView components' doContent method. Should generate the HTML output for
	 * the iView.
	 */
	public void doContent(IPortalComponentRequest request, IPortalComponentResponse response) {
    mm_logger.trace(TracingConsts.PATH, "HeaderiView.doContent",
        "Start doContent ");
    
    // A value of "true" in any letter case marks the node mode as preview, the same value
    // doPreview sets.
    String isPreviewParameter = request.getParameter(IS_PREVIEW_PARAM_NAME);
    boolean isPreview = false;
    if (isPreviewParameter != null && isPreviewParameter.equalsIgnoreCase(TRUE))
    {
      isPreview = true;
      
      request.getNode().putValue("mode", "preview");

    }
    // Services are looked up by name and cast; the results are used below without null checks.
    NavigationEventsHelperService helperService = (NavigationEventsHelperService)PortalRuntime.
    getRuntimeResources().getService("com.sap.portal.navigation.helperservice.navigation_events_helper");
    INavigationService navService = (INavigationService)
        PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.service.navigation");
    ILAFService iLAFService = (ILAFService)
    PortalRuntime.getRuntimeResources().getService("com.sap.portal.themes.lafservice.laf");

    // The portal theme part is added to the response before the JSP is included further down.
    iLAFService.includeThemePartInResponse(
      "portal", request, response);

		IPortalComponentContext componentContext = request
				.getComponentContext();

		IPortalComponentProfile profile = componentContext.getProfile();

		// get the properties passed to the iView as configuration.
    String personalizeLink = profile.getProperty(SHOW_PERSONALIZE_LINK);
    // The personalize menu, help menu entries and store link properties get no default below and
    // are published exactly as read.
    String showPersonalizeAsMenu = profile.getProperty(SHOW_PERSONALIZE_CONTEXT_MENU);
		String helpLink = profile.getProperty(SHOW_HELP_LINK);
    String showHelpAsMenu = profile.getProperty(SHOW_HELP_CONTEXT_MENU);
    String HelpMenuEntryHelpCenter = profile.getProperty(HELP_MENU_ENTRY_HELP_ENTER);
    String HelpMenuEntryByDHelpCenter = profile.getProperty(HELP_MENU_ENTRY_BYD_HELP_ENTER);
    String HelpMenuEntryLearningCenter = profile.getProperty(HELP_MENU_ENTRY_LEARNING_ENTER);
		String favoritesLink = profile.getProperty(SHOW_FAVORITES_LINK);
		String newWindowLink = profile.getProperty(SHOW_NEW_WINDOW_LINK);
		String logInLogOffLink = profile.getProperty(SHOW_LOGIN_LOGOFF_LINK);
		String helpUrl = profile.getProperty(HELP_LINK_URL);
    String helpMenuEntryBobParam = profile.getProperty(HELP_MENU_ENTRY_BOB_PARAM);
    String helpMenuEntryLearningCenterParam = profile.getProperty(HELP_MENU_ENTRY_LEARNING_CENTER_PARAM);
    String anonymousLanguageDDL = profile.getProperty(SHOW_ANONYMOUS_LANGUAGE);
    String showSAPStoreLink = profile.getProperty(SHOW_SAP_STORE_LINK);
    String SAPStoreURL = profile.getProperty(SAP_STORE_URL);
    String SAPStoreTitle = profile.getProperty(SAP_STORE_LINK_TITLE);

    // These defaults, a single space and "false", stay in effect when the session holds no portal
    // place node id.
    String portalPlaceTitle = " ";
    String showPortalPlace = FALSE;
    HttpSession session = request.getServletRequest().getSession();
    if (session != null)
    {
        String ppNavNodeId = (String) session.getAttribute(PORTAL_PLACE_NAVNODE_ID);
        // An empty id is treated the same as an absent one.
        if (ppNavNodeId != null && !ppNavNodeId.equals(""))
        {
            INavigationNode ppNavNode =
                navService.getNode(
                    helperService.getEnvironment(request),
                    ppNavNodeId);
            Boolean isPP = null;
            try
            {
                // The attribute is cast to Boolean, so showPortalPlace becomes "true" or "false";
                // if the attribute is missing, the exception is traced and the flag stays "false".
                isPP = (Boolean) ppNavNode.getAttributeValue(IS_PORTALPLACE_PROP);
                showPortalPlace = isPP.toString();
            }
            catch (NoSuchAttributeException e2)
            {
                mm_logger.trace(
                    TracingConsts.DEBUG,
                    "HeaderiView is Portal Place property",
                    "missing");
            }
            try
            {
                // Title fallback order: the title attribute; if it is null or blank after trimming
                // (for example "  "), the node title for the request locale; if the attribute is
                // missing altogether, the node name.
                portalPlaceTitle = (String) ppNavNode.getAttributeValue(PORTAL_PLACE_TITLE_PROP);
                if (portalPlaceTitle == null
                    || portalPlaceTitle.trim().equalsIgnoreCase(""))
                {
                    portalPlaceTitle = ppNavNode.getTitle(request.getLocale());
                }
            }
            catch (NoSuchAttributeException e)
            {
                mm_logger.trace(
                    TracingConsts.DEBUG,
                    "HeaderiView Portal Place title property",
                    "missing");
                portalPlaceTitle = ppNavNode.getName();
            }
        }
    }

		// provide default values once no configuration is done
    personalizeLink = personalizeLink  == null ? TRUE : personalizeLink;
		// Unconfigured switches default to shown, except the new-window link, which defaults to
		// hidden; for example, an absent ShowHelpLink property yields "true".
		helpLink = helpLink == null ? TRUE : helpLink;
		favoritesLink = favoritesLink == null ? TRUE : favoritesLink;
		newWindowLink = newWindowLink == null ? FALSE : newWindowLink;
		logInLogOffLink = logInLogOffLink == null ? TRUE : logInLogOffLink;
		// Default help URL, used only when no HelpUrl property is configured.
		helpUrl = helpUrl == null ? "http://help.sap.com/netweaver" : helpUrl;
    // Default OBN targets for the two help menu entries, used when the profile leaves the
    // parameters unset.
    helpMenuEntryBobParam = helpMenuEntryBobParam == null ? "OBN://BOTechnicalName=com.sap.porta.businessobjectbrowser/Operation=DisplayBOBrowser" : helpMenuEntryBobParam;
    helpMenuEntryLearningCenterParam = helpMenuEntryLearningCenterParam == null ? "OBN://BOTechnicalName=LearningCenter/Operation=DisplayLearningCenter" : helpMenuEntryLearningCenterParam;
    anonymousLanguageDDL = anonymousLanguageDDL == null ? TRUE : anonymousLanguageDDL;
    showPortalPlace = showPortalPlace == null ? FALSE : showPortalPlace;

    // set onEvent data node properties for iView embedded in Portal page:
    request.getNode().putValue(SHOW_PERSONALIZE_LINK, personalizeLink);
    // The keys equal the profile property names, so the JSP reads each setting under the same name
    // it was configured with.
    request.getNode().putValue(SHOW_PERSONALIZE_CONTEXT_MENU, showPersonalizeAsMenu);
		request.getNode().putValue(SHOW_HELP_LINK, helpLink);
    request.getNode().putValue(SHOW_HELP_CONTEXT_MENU, showHelpAsMenu);
    request.getNode().putValue(HELP_MENU_ENTRY_HELP_ENTER, HelpMenuEntryHelpCenter);
    request.getNode().putValue(HELP_MENU_ENTRY_BYD_HELP_ENTER, HelpMenuEntryByDHelpCenter);
    request.getNode().putValue(HELP_MENU_ENTRY_LEARNING_ENTER, HelpMenuEntryLearningCenter);
		request.getNode().putValue(HELP_LINK_URL, helpUrl);
    request.getNode().putValue(HELP_MENU_ENTRY_BOB_PARAM, helpMenuEntryBobParam);
    request.getNode().putValue(HELP_MENU_ENTRY_LEARNING_CENTER_PARAM, helpMenuEntryLearningCenterParam);
		request.getNode().putValue(SHOW_FAVORITES_LINK, favoritesLink);
		request.getNode().putValue(SHOW_NEW_WINDOW_LINK, newWindowLink);
		request.getNode().putValue(SHOW_LOGIN_LOGOFF_LINK, logInLogOffLink);
    request.getNode().putValue(SHOW_ANONYMOUS_LANGUAGE, anonymousLanguageDDL);
    // The portal place title and flag are published under their own keys, not the property names
    // they were derived from.
    request.getNode().putValue(PORTAL_PLACE_TITLE, portalPlaceTitle);
    request.getNode().putValue(SHOW_PORTAL_PLACE, showPortalPlace);
    request.getNode().putValue(SHOW_SAP_STORE_LINK, showSAPStoreLink);
    request.getNode().putValue(SAP_STORE_URL, SAPStoreURL);
    request.getNode().putValue(SAP_STORE_LINK_TITLE, SAPStoreTitle);

		// The JSP is included only after every node value above is set, since it reads them while
		// rendering.
		IResource jspResource = request.getResource("jsp",
				"jsp/HeaderiView.jsp");

		response.include(request, jspResource);

    mm_logger.trace(TracingConsts.PATH, "HeaderiView.doContent", "End Of doContent ");

	}


  /**
   * Reacts only to an onSelect action from a DropdownListBox: the selected key is treated as a
   * locale technical name, resolved through the locale list service and stored in the session; a
   * null selection or any other event changes nothing.
   */
  private void handleEvent(IPortalComponentRequest request, Event currentEvent, IPageContext currentContext)
  {
    Locale newLocale = request.getLocale();
    String componentName = null;
    DropdownListBox ddlbox = null;

    //if the event comes from a drop down, then store the new value of the drop down in the session.
    if(currentEvent.getAction().equals("onSelect")){
      componentName = currentEvent.getComponentName();
      Component component = currentContext.getComponentForId(componentName);
      if(component != null && component instanceof DropdownListBox){
        ddlbox = (DropdownListBox)component;
        ILocaleListService localeService = (ILocaleListService)
        PortalRuntime.getRuntimeResources().getService(
          "com.sap.portal.admin.wizardframework.locale_list_service");
        String nameOfKeyColumn = ddlbox.getSelection();
        if(nameOfKeyColumn != null){
          // The resolved locale is stored as returned, with no check, replacing the request locale
          // held in newLocale.
          newLocale = localeService.getLocaleForTechnicalName(nameOfKeyColumn);
          HttpSession session = request.getServletRequest().getSession();
          session.setAttribute("sessionLocale", newLocale);
        }
      }
    }
  }

	/**
	 * PRTView components' doPreview method. Marks the node as preview and
	 * renders the content via doContent.
	 */
	public void doPreview(IPortalComponentRequest request, IPortalComponentResponse response) {
		mm_logger.trace(TracingConsts.PATH, "HeaderiView.doPreview",
				"Start doPreview ");

		// The mode is set before delegating so that doContent and the JSP see the preview flag.
		request.getNode().putValue("mode", "preview");
		doContent(request, response);

		mm_logger.trace(TracingConsts.PATH, "HeaderiView.doPreview",
				"End Of doPreview ");

	}


/**
 * Method invoked on event allocated to this component
 * Should be used  for processing of incoming events  !ONLY!
 * else use doContent()
 *
 * Implementation only! for Event Management.
 *
 *
 * @param request .
 * @param  p_event .
 *
 */
protected void doOnNodeReady(IPortalComponentRequest request,IEvent p_event){
    // getCurrentEvent returns null when the request carries no HTMLB event; in that case no
    // handling takes place.
    IPageContext currentContext = PageContextFactory.createPageContext(request);
    Event currentEvent = currentContext.getCurrentEvent();
    if(currentEvent != null) handleEvent(request, currentEvent, currentContext);
} //end of doOnNodeReadyMethod

}
