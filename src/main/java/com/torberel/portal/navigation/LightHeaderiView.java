/*
 * Renders a lightweight portal header. doContent reads link-visibility and URL settings from the
 * component profile and fills defaults for the unset ones. It optionally resolves a portal place
 * from a navigation node id kept in the session, then puts every value on the request node before
 * including the header JSP. doPreview marks the node as preview and delegates to doContent.
 * doOnNodeReady stores a locale chosen through the "lang" parameter in the session under
 * "sessionLocale".
 */
package com.torberel.portal.navigation;

import com.sap.portal.core.utils.ILocalesListService;
import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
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

public class LightHeaderiView extends AbstractPortalComponent {
	
	/**
	 * Profile property names, which doContent also uses as the keys for the resolved values it
	 * puts on the request node.
	 */
	final String SHOW_PERSONALIZE_LINK = "ShowPersonalizeLink";
	final String SHOW_HELP_LINK = "ShowHelpLink";
	final String SHOW_NEW_WINDOW_LINK = "ShowNewWindowLink";
	final String SHOW_LOGIN_LOGOFF_LINK = "ShowLogInLogOffLink";
	
	/**
	 * Flags are kept as strings because both profile properties and node values here are strings.
	 */
	final String TRUE = "true";
	final String FALSE = "false";
	
	final String HELP_LINK_URL = "HelpUrl";
	final String SHOW_ANONYMOUS_LANGUAGE = "ShowAnonymousLanguage";
	
	final String SAP_STORE_URL = "SAPStoreURL";
	final String SAP_STORE_LINK_TITLE = "SAPStoreURLTitle";
	final String SHOW_SAP_STORE_LINK = "ShowSAPStoreLink";
	/**
	 * Attribute names read from the portal place navigation node; the two constants after them are
	 * the node keys for the resolved title and flag.
	 */
	final String PORTAL_PLACE_TITLE_PROP = "com.sap.portal.navigation.PortalPlace.Title";
	final String IS_PORTALPLACE_PROP = "com.sap.portal.navigation.PortalPlace";
	final String PORTAL_PLACE_TITLE = "PortalPlaceTitle";
	final String SHOW_PORTAL_PLACE = "ShowPortalPlace";

	/**
	 * Session attribute holding the id of the current portal place navigation node; an absent or
	 * empty value skips the portal place lookup.
	 */
	private static final String PORTAL_PLACE_NAVNODE_ID = "PortalPlaceNavNodeId";

	/**
	 * Static, so all instances share it for path and debug tracing.
	 */
	static PPLogger mm_logger = new PPLogger("/Server", "com.sap.portal.navigation");

	/*
	 * When page mode is preview adds putValue("mode",
	 * "preview") to the node. Includes the theme part in the response.
	 */
	public void doContent(IPortalComponentRequest request,
						  IPortalComponentResponse response) {
		
		mm_logger.trace(TracingConsts.PATH, "HeaderiView.doContent", "Start doContent ");

		String isPreviewParameter = request.getParameter("isPreview");
		// The match ignores case, so "TRUE" or "True" also enables preview; a missing parameter
		// means no preview.
		boolean isPreview = isPreviewParameter != null
				&& isPreviewParameter.equalsIgnoreCase("true");

		if (isPreview) {
			request.getNode().putValue("mode", "preview");
		}

		// The theme part is included before the JSP, so its output comes ahead of the header
		// markup in the response.
		ILAFService iLAFService = (ILAFService) request
				.getService("com.sap.portal.themes.lafservice.laf");

		iLAFService.includeThemePartInResponse(
				"portal",
				request, response);

		NavigationEventsHelperService helperService = ((NavigationEventsHelperService) PortalRuntime
				.getRuntimeResources()
				.getService(
						"com.sap.portal.navigation.helperservice.navigation_events_helper"));

		INavigationService navService = (INavigationService) PortalRuntime
				.getRuntimeResources().getService(
						"com.sap.portal.navigation.service.navigation");

		IPortalComponentContext componentContext = request
				.getComponentContext();
		IPortalComponentProfile profile = componentContext.getProfile();

		String personalizeLink = profile.getProperty(this.SHOW_PERSONALIZE_LINK);
		String helpLink = profile.getProperty(this.SHOW_HELP_LINK);
		String newWindowLink = profile.getProperty(this.SHOW_NEW_WINDOW_LINK);
		String logInLogOffLink = profile.getProperty(this.SHOW_LOGIN_LOGOFF_LINK);
		String helpUrl = profile.getProperty(this.HELP_LINK_URL);
		String anonymousLanguageDDL = profile.getProperty(this.SHOW_ANONYMOUS_LANGUAGE);

		String showSAPStoreLink = profile.getProperty(this.SHOW_SAP_STORE_LINK);
		String SAPStoreURL = profile.getProperty(this.SAP_STORE_URL);
		String SAPStoreTitle = profile.getProperty(this.SAP_STORE_LINK_TITLE);
		
		// Defaults kept when no portal place is found: a single space as the title and "false" as
		// the flag.
		String portalPlaceTitle = new String(" ");		
		String showPortalPlace = this.FALSE;		
		
		HttpSession session = request
				.getServletRequest().getSession();
		
		if (session != null) {
			String ppNavNodeId = (String)session.getAttribute(PORTAL_PLACE_NAVNODE_ID);
			if (ppNavNodeId != null && !ppNavNodeId.equals("")) {				
				// The node is looked up in the navigation environment of the current request.
				INavigationNode ppNavNode = navService.getNode(
						helperService.getEnvironment(request), ppNavNodeId);
					try {					
						// The attribute is cast to Boolean, so Boolean.TRUE becomes "true"; if the
						// attribute is missing, showPortalPlace stays "false".
						showPortalPlace = ((Boolean) ppNavNode.getAttributeValue(this.IS_PORTALPLACE_PROP))
								.toString();
					} catch (NoSuchAttributeException e2) {
						mm_logger
								.trace(TracingConsts.DEBUG,
										"HeaderiView is Portal Place property",
										"missing");

					}
					try {					
						// The title falls back in two steps: a null or blank title attribute uses
						// the node's title for the request locale, and a missing attribute uses
						// the node's name.
						portalPlaceTitle = (String)ppNavNode.getAttributeValue(this.PORTAL_PLACE_TITLE_PROP);
						if (portalPlaceTitle == null || portalPlaceTitle.trim().equalsIgnoreCase("")) {
							portalPlaceTitle = ppNavNode.getTitle(request
									.getLocale());
						}			
						
					} catch (NoSuchAttributeException e) {
						mm_logger
								.trace(TracingConsts.DEBUG,
										"HeaderiView Portal Place title property",
										"missing");
						portalPlaceTitle = ppNavNode.getName();
					}
			}
		}
		
		// Defaults for unset properties: the personalize, help and login/logoff links are shown,
		// the new-window link is hidden, and the help URL gets a fixed address. The
		// anonymous-language and store settings get no default, so they may be put on the node as
		// null.
		personalizeLink = (personalizeLink == null) ? TRUE : personalizeLink;
		helpLink = (helpLink == null) ? TRUE : helpLink;
		newWindowLink = (newWindowLink == null) ? FALSE : newWindowLink;
		logInLogOffLink = (logInLogOffLink == null) ? TRUE : logInLogOffLink;
		helpUrl = (helpUrl == null) ? "http://help.sap.com/netweaver" : helpUrl;
		showPortalPlace = (showPortalPlace == null) ? FALSE : showPortalPlace;
		
		request.getNode().putValue(SHOW_PERSONALIZE_LINK, personalizeLink);
		request.getNode().putValue(SHOW_HELP_LINK, helpLink);
		request.getNode().putValue(SHOW_NEW_WINDOW_LINK, newWindowLink);
		request.getNode().putValue(SHOW_LOGIN_LOGOFF_LINK, logInLogOffLink);
		request.getNode().putValue(HELP_LINK_URL, helpUrl);
		request.getNode().putValue(SHOW_ANONYMOUS_LANGUAGE, anonymousLanguageDDL);
		request.getNode().putValue(PORTAL_PLACE_TITLE, portalPlaceTitle);
		request.getNode().putValue(SHOW_PORTAL_PLACE, showPortalPlace);
		request.getNode().putValue(SHOW_SAP_STORE_LINK, showSAPStoreLink);
		request.getNode().putValue(SAP_STORE_URL, SAPStoreURL);
		request.getNode().putValue(SAP_STORE_LINK_TITLE, SAPStoreTitle);
		

		// Header markup comes from this JSP, which is included only after all node values are set.
		IResource jspResource = request.getResource("jsp",
				"jsp/light_HeaderiView.jsp");

		response.include(request, jspResource);
		
		mm_logger.trace(TracingConsts.PATH, "HeaderiView.doContent", "End Of doContent ");

	}

	/*
	 * Adds putValue("mode", "preview") to the node and renders
	 * the content through doContent.
	 */
	public void doPreview(IPortalComponentRequest request,
						  IPortalComponentResponse response) {
		
		mm_logger.trace(TracingConsts.PATH,
				"HeaderiView.doPreview", "Start doPreview ");		
		// Set before doContent runs, so preview mode holds even without the isPreview parameter.
		request.getNode().putValue("mode", "preview");
		doContent(request, response);

		mm_logger.trace(TracingConsts.PATH,
				"HeaderiView.doPreview", "End Of doPreview ");
	}

	/**
	 * Without a "lang" parameter the request locale is read but never stored, so the session is
	 * left unchanged.
	 */
	protected void doOnNodeReady(IPortalComponentRequest request, IEvent event) {
		Locale newLocale = request.getLocale();

		// handling user language choice
		if (request.getParameter("lang")!= null) {
			ILocalesListService localesService = (ILocalesListService) PortalRuntime
					.getRuntimeResources().getService(
							"com.sap.portal.core.utils.locales_list_service");

			// Maps the parameter's technical name to a Locale through the locales list service and
			// keeps it in the session for later requests.
			newLocale = localesService.getLocaleForTechnicalName(request
					.getParameter("lang"));

			HttpSession session = request.getServletRequest()
					.getSession();
			session.setAttribute("sessionLocale", newLocale);
		}

	}

}
