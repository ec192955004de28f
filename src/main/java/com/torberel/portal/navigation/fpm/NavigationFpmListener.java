/*
 * Turns portal framework-page events into navigation markup. It writes script includes, inline
 * scripts and client events into the response. doPhase picks a path from the event state and the
 * "navigation" topic value, then hands off to one phase helper. Helpers write their markup at once
 * or queue it through NavigationScriptsLoader for the body-end stage, which a state-8 event later
 * writes out. Request values stop each guarded phase from running twice in one request. Session
 * attributes carry the framework type, used connectors and the login-message flag between
 * requests. The mm_isLight field is set before dispatch and trims what several helpers emit.
 */
package com.torberel.portal.navigation.fpm;

import com.sap.portal.admin.util.pcm.IPcmUtil;
import com.sap.portal.core.utils.NavigationScriptsLoader;
import com.sap.portal.navigation.ILoginMessagesAdminService;
import com.sap.portal.navigation.LoginMessageData;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.portal.navigation.HashingUtil;
import com.torberel.portal.navigation.IHistoryNode;
import com.torberel.portal.navigation.IHistoryService;
import com.torberel.portal.navigation.INavigationConstants;
import com.torberel.portal.navigation.INavigationGenerator;
import com.torberel.portal.navigation.INavigationNode;
import com.torberel.portal.navigation.NavigationEventsHelperService;
import com.torberel.portal.navigation.fpm.util.AFPPhaseConfiguration;
import com.torberel.portal.navigation.fpm.util.FrameworkPhaseConfiguration;
import com.torberel.portal.navigation.fpm.util.LogoffUtils;
import com.torberel.portal.pb.fpm.IFPMEvent;
import com.torberel.portal.pb.fpm.IFPMListener;
import com.torberel.portal.pb.fpm.IFPMTopic;
import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.component.IPortalComponentURI;
import com.torberel.portal.prt.event.IPortalRequestEvent;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.service.laf.ILAFService;
import com.torberel.portal.prt.util.DeprecatedStringUtils;
import com.torberel.portal.useragent.IUserAgent;
import com.torberel.portal.useragent.IUserAgentService;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.naming.NamingException;
import javax.naming.directory.NoSuchAttributeException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * An instance is created with the helper service and reused across events, so its fields persist
 * between doPhase calls.
 */
public class NavigationFpmListener implements IFPMListener {
   private static final String STATIC_HEADERLESS_PAGE = "static_headerless_frameworkpage";
   private static final String HEADERLESS_PAGE = "headerless_frameworkpage";
   /**
    * Supplies the tracer and the navigation nodes used throughout. It also supplies the
    * service-profile properties, such as InnerPage, ContentArea and PersonalizePortalPage, that
    * shape the emitted URLs.
    */
   private NavigationEventsHelperService mm_helperService;
   /**
    * Looked up once at construction. It is used only by the topic-0 branch of doPhase to clear
    * history for the next request; addToHistory looks the service up again itself.
    */
   private IHistoryService mm_histService;
   PPLogger logger = new PPLogger("/Server", "com.sap.portal.navigation");
   /**
    * Set from the request on each non-state-8 event before dispatch. When true, it skips history,
    * hierarchy-position and close-all output, and doFrameworkPhase switches to the light
    * personalize script.
    */
   private boolean mm_isLight = false;

   /**
    * The light flag starts false; doPhase overwrites it from the request before any helper reads
    * it.
    */
   public NavigationFpmListener(NavigationEventsHelperService helperService) {
      this.mm_helperService = helperService;
      this.mm_isLight = false;
      this.mm_histService = (IHistoryService)PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.helperservice.history_service");
   }

   /**
    * Entry point for every phase event. State 8 only flushes queued body-end scripts. State 7 only
    * handles login messages. Any other state dispatches on the topic value. Each path except state
    * 8 and a missing topic ends with the close-all script.
    */
   public void doPhase(IPortalComponentRequest request, IPortalComponentResponse response, IFPMEvent event) {
      this.mm_helperService.mm_logger.trace(TracingConsts.PATH, "NavigationFpmListener.doPhase", "Start doPhase");
      IFPMTopic topic;
      // Scripts queued earlier with addInlineScript or addExternalScript, such as by the AFP
      // helpers, reach the page only through this call.
      if (event.getState() == 8) {
         NavigationScriptsLoader.writeScriptOnStage(NavigationScriptsLoader.Stage.BODY_SECTION_END, request, response);
      } else {
         topic = event.getTopic("navigation");
         // Returning here skips both the light-flag update and handleCloseAllWindowsCookie for
         // this event.
         if (topic == null) {
            this.mm_helperService.mm_logger.trace(TracingConsts.PATH, "NavigationFpmListener.doPhase", "End Of doPhase (topic is null)");
            return;
         }
         // Must run before dispatch, because the phase helpers and handleCloseAllWindowsCookie
         // read this field instead of checking the request themselves.
         this.mm_isLight = PomPropertyExtractor.isEPCFLevel0(request);
         if (event.getState() == 7) {
            // Login messages are offered only for topic values 0, 5 and 6, the values that map to
            // doFrameworkPhase, doLightningFWPhase and doAFPPhase.
            if (topic.getTopicValue() == 0 || topic.getTopicValue() == 5 || topic.getTopicValue() == 6) {
               handleLoginMessages(request, response);
            }
         } else {
            switch (topic.getTopicValue()) {
               case 0:
                  // History is cleared before the framework phase writes its scripts, so topic 0
                  // starts a fresh history sequence.
                  this.mm_histService.clearHistoryNextRequest(request);
                  doFrameworkPhase(request, response);
                  break;
               case 1:
                  doNavigatePhase(request, response);
                  break;
               case 2:
                  doPersonPortalPhase(request, response);
                  break;
               case 3:
                  doPersonPagePhase(request, response);
                  break;
               case 4:
                  doStandAlonePhase(request, response);
                  break;
               case 5:
                  doLightningFWPhase(request, response);
                  break;
               case 6:
                  doAFPPhase(request, response);
                  break;
               // Topic value 7 has no case, and neither does any value above 9, so those events
               // only get the close-all script.
               case 8:
                  doBydHeaderlessPhase(request, response);
                  break;
               case 9:
                  doUFPPhase(request, response);
            }
         }
         // Runs for state 7 as well as for dispatched topics, including topic values with no
         // matching case.
         handleCloseAllWindowsCookie(request, response);
         this.mm_helperService.mm_logger.trace(TracingConsts.PATH, "NavigationFpmListener.doPhase", "End Of doPhase");
      }
   }

   /**
    * Includes the closeAll script and writes an inline call that initialises it with the
    * secured-cookie flag and interval from the helper service. It writes nothing in light mode or
    * when enableCloseAll is false.
    */
   private void handleCloseAllWindowsCookie(IPortalComponentRequest request, IPortalComponentResponse response) {
      if (!this.mm_isLight) {
         NavigationEventsHelperService helperService = (NavigationEventsHelperService)PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.helperservice.navigation_events_helper");
         if (helperService.enableCloseAll()) {
            String debugModeSuffix = getAFPScriptsSuffix(request);
            IResource scriptResource = request.getResource("com.sap.portal.navigation.helperservice.navigation_events_helper", "script", "scripts/closeAll" + debugModeSuffix);
            response.include(request, scriptResource);
            response.write("<script type=\"text/javascript\">");
            // The typeof and null guard keeps the page from raising a script error when the
            // included closeAll script did not define CloseAllObj.
            response.write("if( typeof (CloseAllObj) !==  'undefined'  && " + "CloseAllObj !== null ){");
            response.write("CloseAllObj.init(" + helperService.isCloseAllCookieSecured() + "," + helperService.getCloseAllInterval() + ");");
            response.write("CloseAllObj.start();");
            response.write("}");
            response.write("</script>");
         }
      }
   }

   /**
    * Sets up the AFP framework. Unlike the other phases, most of its inline script is queued for
    * the body-end stage rather than written at once, so it appears only after a state-8 event. The
    * request value doAFPPhase makes later calls in the same request do nothing.
    */
   private void doAFPPhase(IPortalComponentRequest request, IPortalComponentResponse response) {
      if (request.getValue("doAFPPhase") == null) {
         this.mm_helperService.mm_logger.trace(TracingConsts.PATH, "NavigationFpmListener.doPhase", "topic value is: {0}", "AFP");
         getAFPScriptsSuffix(request);
         // doUFPPhase overwrites this value with "ufp" right after calling this method, so the
         // order of those two steps matters.
         request.getServletRequest().getSession().setAttribute("frameworkType", "afp");
         addWorkProtectParams(request, response);
         AFPPhaseConfiguration afpPhaseConfiguration = new AFPPhaseConfiguration();
         // The string argument is the flag name handed to storeRelatedAttributesInSharedStorage
         // together with AFPPhaseConfiguration's attribute names.
         afpPhaseConfiguration.storeRelatedAttributesInSharedStorage(request, AFPPhaseConfiguration.attributeNames, "afp.flag.intialStorage");
         // Passing "afp" makes initChildHtmlPath and handlePersonalizePortal queue their scripts
         // under the numbers 40 and 50 instead of writing them directly.
         initChildHtmlPath(request, response, "afp");
         afpPhaseConfiguration.initModalPopupURL(request, response);
         handlePersonalizePortal(request, response, "afp");
         addAFPScripts(request, response);
         afpPhaseConfiguration.handleStaticHeaderlessRelatedAttributes(request, response);
         afpPhaseConfiguration.handleTitleSuffix(request, response);
         afpPhaseConfiguration.handleWindowResizeRelatedAttributes(request, response);
         afpPhaseConfiguration.handleEmbeddedSupportRelatedAttributes(request, response);
         LogoffUtils logoffUtils = new LogoffUtils();
         logoffUtils.handleLogoffRelatedAttributes(request, response, "afp");
         // Connector names come only from the session here; a missing attribute becomes an empty
         // string, so the emitted JS variable is always a quoted string.
         String usedConnectorsNames = (String)request.getServletRequest().getSession().getAttribute("used_connectors");
         if (usedConnectorsNames == null) {
            usedConnectorsNames = "";
         }

         // The flag depends only on whether the session attribute exists: any value, even an empty
         // string, yields true.
         boolean supportPresonalizeData = true;
         String supportPresonailzeFilter = (String)request.getServletRequest().getSession().getAttribute("supportInitialNavNodesFilter");
         if (supportPresonailzeFilter == null) {
            supportPresonalizeData = false;
         }

         // Collects the AFP globals and the frameworkSupport.init call into one builder, which is
         // queued once at the end of the method.
         StringBuilder inlineScriptBuilder = new StringBuilder();
         inlineScriptBuilder.append("var usedConnectors= '" + DeprecatedStringUtils.escapeToJS(usedConnectorsNames) + "';");
         inlineScriptBuilder.append("var supportPresonailzedData = " + supportPresonalizeData + ";");
         IResource jspNavResource = request.getResource("com.sap.portal.navigation.helperservice.JspComponent", "jsp", "jsp/NavigationForms.jsp");
         response.include(request, jspNavResource);
         // Marks the current node as a framework page; the Lightning, framework and headerless
         // phases set the same node value.
         request.getNode().putValue("IsFrameworkPage", Boolean.TRUE);
         request.putValue("doAFPPhase", "true");
         String portal_mode = getPortalModeParam(request);
         inlineScriptBuilder.append("frameworkSupport.init({");
         inlineScriptBuilder.append("portal_mode:'" + portal_mode + "'");
         inlineScriptBuilder.append("});");
         inlineScriptBuilder.append("var AFPGlobal = {};");
         // Queued under the number 10, the same number addAFPScripts uses for the core navigation
         // script; the username goes under 20, the unload message under 30, the child path under
         // 40 and the personalize script under 50.
         NavigationScriptsLoader.addInlineScript(NavigationScriptsLoader.Stage.BODY_SECTION_END, 10, inlineScriptBuilder, request);
      }

   }

   /**
    * Runs the full AFP phase first and then relabels the session framework type as "ufp". The UI5
    * loader is added after the AFP output. This part is not guarded by a request value, so each
    * call writes the UI5 loader again.
    */
   private void doUFPPhase(IPortalComponentRequest request, IPortalComponentResponse response) {
      this.mm_helperService.mm_logger.trace(TracingConsts.PATH, "NavigationFpmListener.doPhase", "topic value is: {0}", "UFP");
      doAFPPhase(request, response);
      request.getServletRequest().getSession().setAttribute("frameworkType", "ufp");
      addUI5Scripts(request, response);
   }

   /**
    * Includes the UI5Loader script and calls its load function with the text direction and theme
    * id. For example, a right-to-left request with a theme id "t1" writes
    * window.UI5Loader.load(true, 't1').
    */
   private void addUI5Scripts(IPortalComponentRequest request, IPortalComponentResponse response) {
      String suffix = getAFPScriptsSuffix(request);
      IResource scriptResource = request.getResource("com.sap.portal.navigation.helperservice.navigation_events_helper", "script", "scripts/UI5Loader" + suffix);
      response.include(request, scriptResource);
      boolean rtl = isRTL(request);
      String theme = getCurrentTheme(request);
      response.write("<script type=\"text/javascript\"> /* <![CDATA[ */");
      response.write("window.UI5Loader.load(" + rtl + ", '" + theme + "');");
      response.write("/* ]]> */ </script>");
   }

   /**
    * Reads the direction from the look-and-feel service. The round trip through String.valueOf and
    * parseBoolean yields the same boolean the service returned.
    */
   private Boolean isRTL(IPortalComponentRequest pcReq) {
      ILAFService iLAFService = (ILAFService)PortalRuntime.getRuntimeResources().getService("com.sap.portal.themes.lafservice.laf");
      String result = String.valueOf(iLAFService.isRtl(pcReq));
      return Boolean.parseBoolean(result);
   }

   /**
    * Returns the id of the current theme object from the look-and-feel service.
    */
   private String getCurrentTheme(IPortalComponentRequest pcReq) {
      ILAFService iLAFService = (ILAFService)PortalRuntime.getRuntimeResources().getService("com.sap.portal.themes.lafservice.laf");
      String theme = iLAFService.getCurrentTheme(pcReq).getId();
      return theme;
   }

   /**
    * Queues the hashed user name and the core navigation script for the body-end stage. In debug
    * mode it also includes the logger script directly. The EBN script is included only when the
    * component profile selects event-based navigation.
    */
   private void addAFPScripts(IPortalComponentRequest request, IPortalComponentResponse response) {
      StringBuilder afpScriptBuilder = new StringBuilder();
      // Only a hash of the user name is placed in the page, via HashingUtil.
      String userName = HashingUtil.getHashedValue(request.getUser().getName());
      afpScriptBuilder.append("var afp_username = '" + userName + "'; ");
      NavigationScriptsLoader.addInlineScript(NavigationScriptsLoader.Stage.BODY_SECTION_END, 20, afpScriptBuilder, request);
      boolean inDebugMode = isAFPDebugMode(request);
      String coreNavigationPath;
      // Debug mode picks the standard core_navigation script over the optimize one; the same
      // afpDebugMode parameter also picks the .org.js suffix.
      if (inDebugMode) {
         coreNavigationPath = "scripts/standard/core_navigation";
      } else {
         coreNavigationPath = "scripts/optimize/core_navigation";
      }

      NavigationScriptsLoader.addExternalScript(NavigationScriptsLoader.Stage.BODY_SECTION_END, 10, coreNavigationPath, "com.sap.portal.navigation.afp.resources.AFPResources", request, response);
      String suffix = getAFPScriptsSuffix(request);
      if (inDebugMode) {
         response.include(request, request.getResource("com.sap.portal.navigation.afp.resources.AFPResources", "script", "/scripts/AFPLogger" + suffix));
      }

      IPortalComponentContext componentContext = request.getComponentContext();
      IPortalComponentProfile profile = componentContext.getProfile();
      String navigationMechanism = profile.getProperty("com.sap.portal.navigation.navigationMechanism");
      this.mm_helperService.mm_logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.addAFPScripts", "navigationMechanism = \"" + navigationMechanism + "\"");
      String ebnPath;
      // The comparison is exact and case-sensitive, and a missing profile property simply skips
      // the EBN include.
      if ("EventBasedNavigation".equals(navigationMechanism)) {
         this.mm_helperService.mm_logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.addAFPScripts", "adding EBN scripts");
         ebnPath = "/scripts/EBN" + suffix;
         IResource ebnResource = request.getResource("com.sap.portal.navigation.afp.resources.AFPResources", "script", ebnPath);
         response.include(request, ebnResource);
      }

   }

   /**
    * Sets up the Lightning framework. Everything is written directly, with child-html and
    * personalize scripts in "default" form. The request value doLightningFWPhase keeps it to one
    * run per request.
    */
   private void doLightningFWPhase(IPortalComponentRequest request, IPortalComponentResponse response) {
      if (request.getValue("doLightningFWPhase") == null) {
         this.mm_helperService.mm_logger.trace(TracingConsts.PATH, "NavigationFpmListener.doPhase", "topic value is: {0}", "LIGHTNING_FW");
         String suffix = getAFPScriptsSuffix(request);
         IResource scriptResource = request.getResource("com.sap.portal.navigation.helperservice.navigation_events_helper", "script", "scripts/HistoryFramework" + suffix);
         response.include(request, scriptResource);
         scriptResource = request.getResource("com.sap.portal.navigation.helperservice.navigation_events_helper", "script", "scripts/FrameworkSupport" + suffix);
         response.include(request, scriptResource);
         scriptResource = request.getResource("com.sap.portal.navigation.helperservice.navigation_events_helper", "script", "scripts/HeaderlessSupport" + suffix);
         response.include(request, scriptResource);
         // The "default" phase makes initChildHtmlPath write its script block immediately instead
         // of queueing it.
         initChildHtmlPath(request, response, "default");
         scriptResource = request.getResource("com.sap.portal.navigation.helperservice.JspComponent", "jsp", "jsp/WorkProtect.jsp");
         response.include(request, scriptResource);
         handlePersonalizePortal(request, response, "default");
         addLSAPIScripts(request, response);
         addLightningScripts(request, response);
         AFPPhaseConfiguration afpPhaseConfiguration = new AFPPhaseConfiguration();
         afpPhaseConfiguration.storeRelatedAttributesInSharedStorage(request, AFPPhaseConfiguration.attributeNames, "afp.flag.intialStorage");
         afpPhaseConfiguration.handleEmbeddedSupportRelatedAttributes(request, response);
         afpPhaseConfiguration.handleStaticHeaderlessRelatedAttributes(request, response);
         afpPhaseConfiguration.handleWindowResizeRelatedAttributes(request, response);
         request.getNode().putValue("IsFrameworkPage", Boolean.TRUE);
         request.putValue("doLightningFWPhase", "true");
         String portal_mode = getPortalModeParam(request);
         // Written directly here, so frameworkSupport must already be defined by the
         // FrameworkSupport script included above.
         response.write("<script type=\"text/javascript\"> /* <![CDATA[ */");
         response.write("frameworkSupport.init({");
         response.write("portal_mode:'" + portal_mode + "'");
         response.write("});");
         response.write("/* ]]> */ </script>");
      }

   }

   /**
    * Writes the hashed user name as lightning_username, then includes the optimised Lightning
    * script and a stylesheet chosen by browser type from the NavigationServlet resources.
    */
   private void addLightningScripts(IPortalComponentRequest request, IPortalComponentResponse response) {
      String userName = HashingUtil.getHashedValue(request.getUser().getName());
      response.write("<script type=\"text/javascript\"> /* <![CDATA[ */ var lightning_username = '" + userName + "'; /* ]]> */ </script>");
      String suffix = getAFPScriptsSuffix(request);
      IUserAgent userAgent = getUserAgent(request);
      String path = "\\script\\optimize\\core_lightning?" + suffix;
      String csspath;
      // Only a user agent whose type is exactly "MSIE" gets core_lightning.css; every other type
      // gets core_lightning-ff.css.
      if (userAgent.getType().equals("MSIE")) {
         csspath = "\\css\\standard\\core_lightning.css";
      } else {
         csspath = "\\css\\standard\\core_lightning-ff.css";
      }

      IResource res = request.getResource("NavigationServlet", "script", path);
      response.include(request, res);
      res = request.getResource("NavigationServlet", "css", csspath);
      response.include(request, res);
   }

   /**
    * Resolves the User-Agent header of the servlet request through the user-agent service. It is
    * protected rather than private, so subclasses can call or replace it.
    */
   protected IUserAgent getUserAgent(IPortalComponentRequest request) {
      IUserAgentService userAgentService = (IUserAgentService)PortalRuntime.getRuntimeResources().getService("com.sap.portal.useragent.useragent");
      HttpServletRequest httpRequest = request.getServletRequest();
      String userAgentString = httpRequest.getHeader("User-Agent");
      return userAgentService.getUserAgent(userAgentString);
   }

   /**
    * Writes, at most once per request, a script that sets the active history entry's title from
    * the DynamicTitle request value when present, then refreshes the page title bar.
    */
   private void updateTitle(IPortalComponentRequest request, IPortalComponentResponse response) {
      if (request.getValue("UPDATE_TITLE") == null) {
         StringBuffer scriptBuffer = new StringBuffer(200);
         String dynamicTitle = (String)request.getValue("DynamicTitle");
         scriptBuffer.append("<script type=\"text/javascript\"> /* <![CDATA[ */");
         if (dynamicTitle != null) {
            scriptBuffer.append("EPCM.getSAPTop().gHistoryFrameworkObj.GetActiveTrackingEntryValue().title = '" + DeprecatedStringUtils.escapeToJS(dynamicTitle) + "';");
         }

         // The refresh is wrapped in try/catch, so a page without pageTitleBar still renders
         // without a script error.
         scriptBuffer.append("try{EPCM.getSAPTop().pageTitleBar.Update();}catch(e){}");
         scriptBuffer.append(" /* ]]> */ </script>");
         response.write(scriptBuffer.toString());
         request.putValue("UPDATE_TITLE", "true");
      }

   }

   /**
    * Runs once per request, guarded by NAVIGATE_PHASE_DONE. It adds a history entry (skipped in
    * light mode), raises the hierarchy position and updates the title, in that order.
    */
   private void doNavigatePhase(IPortalComponentRequest request, IPortalComponentResponse response) {
      this.mm_helperService.mm_logger.trace(TracingConsts.PATH, "NavigationFpmListener.doPhase", "topic value is: {0}", "NAVIGATE");
      if (request.getValue("NAVIGATE_PHASE_DONE") == null) {
         if (!this.mm_isLight) {
            addToHistory(request, response);
         }

         handleSetHeirarchyPosition(request, response);
         updateTitle(request, response);
         request.putValue("NAVIGATE_PHASE_DONE", "true");
      }

   }

   /**
    * Raises a SetHierarchyPosition client event carrying the hashed names of the current context
    * and launch nodes. For example, context "h1" with launch "h2" gives
    * {context:'h1',launch:'h2'}, and launch only gives {launch:'h2'}.
    */
   private void handleSetHeirarchyPosition(IPortalComponentRequest request, IPortalComponentResponse response) {
      String setHierarchyPositionFlag = request.getParameter("SetHierarchyPosition");
      // A missing SetHierarchyPosition parameter counts as true; only "false" in any letter case,
      // or light mode, turns the event off.
      if ((setHierarchyPositionFlag == null || !"false".equalsIgnoreCase(setHierarchyPositionFlag)) && !this.mm_isLight) {
         INavigationNode navContextNode = this.mm_helperService.getCurrentContextNavNode(request);
         INavigationNode launchNode = this.mm_helperService.getCurrentLaunchNavNode(request);
         StringBuffer jsEvent = new StringBuffer(100);
         // With neither node there is nothing to position, so no script is written.
         if (navContextNode == null && launchNode == null) {
            return;
         }

         if (navContextNode != null) {
            jsEvent.append("{context:'");
            jsEvent.append(navContextNode.getHashedName());
            jsEvent.append("'");
         }

         if (launchNode != null) {
            // An empty buffer means no context entry was written, so the launch entry must open
            // the object literal itself.
            if (jsEvent.length() == 0) {
               jsEvent.append("{");
            } else {
               jsEvent.append(",");
            }

            jsEvent.append("launch:'");
            jsEvent.append(launchNode.getHashedName());
            jsEvent.append("'");
         }

         jsEvent.append("}");
         response.write("<script type=\"text/javascript\"> /* <![CDATA[ */ EPCM.raiseEvent('urn:com.torberel:navigation', 'SetHierarchyPosition'," + jsEvent.toString() + "); /* ]]> */ </script>");
      }
   }

   /**
    * Sets up the standard framework, once per request, via doFrameworkPhase. It includes the
    * framework scripts, writes frameworkSupport.init with user and connector data, and then adds
    * navigation events, the personalize script and logoff attributes. In light mode it writes only
    * the light personalize script, with no once-per-request guard.
    */
   private void doFrameworkPhase(IPortalComponentRequest request, IPortalComponentResponse response) {
      if (!this.mm_isLight) {
         if (request.getValue("doFrameworkPhase") == null) {
            this.mm_helperService.mm_logger.trace(TracingConsts.PATH, "NavigationFpmListener.doPhase", "topic value is: {0}", "FRAMEWORK");
            String debugModeSuffix = getAFPScriptsSuffix(request);
            request.getServletRequest().getSession().setAttribute("frameworkType", "default");
            IResource scriptResource = request.getResource("com.sap.portal.navigation.helperservice.navigation_events_helper", "script", "scripts/HistoryFramework" + debugModeSuffix);
            response.include(request, scriptResource);
            scriptResource = request.getResource("com.sap.portal.navigation.helperservice.navigation_events_helper", "script", "scripts/NavigationFramework" + debugModeSuffix);
            response.include(request, scriptResource);
            scriptResource = request.getResource("com.sap.portal.navigation.helperservice.navigation_events_helper", "script", "scripts/FrameworkSupport" + debugModeSuffix);
            response.include(request, scriptResource);
            scriptResource = request.getResource("com.sap.portal.navigation.helperservice.navigation_events_helper", "script", "scripts/HeaderlessSupport" + debugModeSuffix);
            response.include(request, scriptResource);
            FrameworkPhaseConfiguration phaseConfiguration = new FrameworkPhaseConfiguration();
            phaseConfiguration.storeRelatedAttributesInSharedStorage(request, FrameworkPhaseConfiguration.attributeNames, "framework.flag.intialStorage");
            addLSAPIScripts(request, response);
            initChildHtmlPath(request, response, "default");
            scriptResource = request.getResource("com.sap.portal.navigation.helperservice.JspComponent", "jsp", "jsp/WorkProtect.jsp");
            response.include(request, scriptResource);
            IPortalComponentContext componentContext = request.getComponentContext();
            IPortalComponentProfile profile = componentContext.getProfile();
            String navigationMechanism = profile.getProperty("com.sap.portal.navigation.navigationMechanism");
            // Precedence for connector names: the usedConnectors request parameter, then the
            // used_connectors session attribute, then an empty string.
            String usedConnectorsNames = request.getParameter("usedConnectors");
            if (usedConnectorsNames == null) {
               usedConnectorsNames = (String)request.getServletRequest().getSession().getAttribute("used_connectors");
               if (usedConnectorsNames == null) {
                  usedConnectorsNames = "";
               }
            }

            boolean anon = this.mm_helperService.isAnonymousUser(request);
            String portal_mode = getPortalModeParam(request);
            String quickLink = request.getParameter("QuickLink");
            // Only non-empty values are URL-escaped; an empty QuickLink parameter is still written
            // below as quickLink:''.
            if (quickLink != null && quickLink.length() > 0) {
               quickLink = DeprecatedStringUtils.escapeToURL(quickLink);
            }

            response.write("<script type=\"text/javascript\"> /* <![CDATA[ */");
            response.write("frameworkSupport.init({");
            response.write("anonymous:" + anon);
            response.write(",phase:'framework'");
            if (quickLink != null) {
               response.write(",quickLink:'");
               response.write(quickLink);
               response.write("'");
            }

            response.write(",navigationMechanism:'" + navigationMechanism + "'");
            response.write(",usedConnectors:'" + DeprecatedStringUtils.escapeToJS(usedConnectorsNames) + "'");
            response.write(",portal_mode:'" + portal_mode + "'");
            response.write("});");
            response.write("/* ]]> */ </script>");
            // false selects the inner-page content area rather than the framework page itself.
            addNavigationEvents(request, response, false);
            handlePersonalizePortal(request, response, "default");
            request.getNode().putValue("IsFrameworkPage", Boolean.TRUE);
            request.putValue("doFrameworkPhase", "true");
            LogoffUtils logoffUtils = new LogoffUtils();
            logoffUtils.handleLogoffRelatedAttributes(request, response, "default");
         }
      } else {
         // Light mode writes only the light personalize script on every call; it sets no framework
         // flags.
         handleLightPersonalizePortal(request, response);
      }

   }

   /**
    * Runs the standard framework phase and then applies the AFP headerless, title, resize,
    * embedded-support and modal-popup settings, once per request. If doFrameworkPhase already ran
    * in this request, only the AFP settings are added.
    */
   private void doBydHeaderlessPhase(IPortalComponentRequest request, IPortalComponentResponse response) {
      if (request.getValue("doBydHeaderlessPhase") == null) {
         this.logger.trace(TracingConsts.PATH, "NavigationFpmListener.doPhase", "topic value is: {0}", "BYD_HEADERLESS");
         // In light mode this writes only the light personalize script, but the AFP handlers below
         // still run.
         doFrameworkPhase(request, response);
         this.logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.doPhase", "Finish the loading of standard framework phase feature, about to load ByDesign specific features ");
         AFPPhaseConfiguration afpPhaseConfiguration = new AFPPhaseConfiguration();
         afpPhaseConfiguration.handleStaticHeaderlessRelatedAttributes(request, response);
         afpPhaseConfiguration.handleTitleSuffix(request, response);
         afpPhaseConfiguration.handleWindowResizeRelatedAttributes(request, response);
         afpPhaseConfiguration.handleEmbeddedSupportRelatedAttributes(request, response);
         afpPhaseConfiguration.initModalPopupURL(request, response);
         request.getNode().putValue("IsFrameworkPage", Boolean.TRUE);
         request.putValue("doBydHeaderlessPhase", "true");
      }

   }

   /**
    * Includes the lsapi, helpCenterPlugin, JSUtils and sessionPlugin scripts from the AFP
    * resources in that order, all with the same debug or optimised suffix.
    */
   private void addLSAPIScripts(IPortalComponentRequest request, IPortalComponentResponse response) {
      String debugModeSuffix = getAFPScriptsSuffix(request);
      String apiPath = "scripts/lsapi" + debugModeSuffix;
      IResource res1 = request.getResource("com.sap.portal.navigation.afp.resources.AFPResources", "script", apiPath);
      response.include(request, res1);
      String helpPath = "scripts/helpCenterPlugin" + debugModeSuffix;
      IResource res2 = request.getResource("com.sap.portal.navigation.afp.resources.AFPResources", "script", helpPath);
      response.include(request, res2);
      String jsUtils = "scripts/JSUtils" + debugModeSuffix;
      IResource res3 = request.getResource("com.sap.portal.navigation.afp.resources.AFPResources", "script", jsUtils);
      response.include(request, res3);
      String sessionPlugin = "scripts/sessionPlugin" + debugModeSuffix;
      IResource res4 = request.getResource("com.sap.portal.navigation.afp.resources.AFPResources", "script", sessionPlugin);
      response.include(request, res4);
   }

   /**
    * Writes, at most once per session, a script that opens login message windows after the browser
    * load event. Popup messages each open their own window. Regular messages open one container
    * iView. Nothing is written when the service is disabled or the session already launched them.
    */
   private void handleLoginMessages(IPortalComponentRequest request, IPortalComponentResponse response) {
      long enterTimeStamp = System.currentTimeMillis();
      this.logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.handleLoginMessages", "Start handleLoginMessages");
      String loginMsgSrvEnabledStr = getLoginMsgAdmSrv().getContext().getServiceProfile().getProperty("isEnabled");
      // Boolean.valueOf yields true only for "true" in any case; a missing isEnabled property
      // counts as disabled.
      boolean loginMsgSrvEnabled = Boolean.valueOf(loginMsgSrvEnabledStr);
      long timeStamp;
      if (!loginMsgSrvEnabled) {
         timeStamp = System.currentTimeMillis();
         this.logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.handleLoginMessages", "Service is disabled. Total time in method: " + String.valueOf(timeStamp - enterTimeStamp));
      } else {
         this.logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.handleLoginMessages", "Login messages service is enabled");
         String loginMsgLaunchedStr = (String)request.getServletRequest().getSession().getAttribute("LoginMsgLaunched");
         // Any session value other than "true" in some case, including none, means the messages
         // have not been launched yet.
         boolean loginMsgLaunched = Boolean.valueOf(loginMsgLaunchedStr);
         if (loginMsgLaunched) {
            timeStamp = System.currentTimeMillis();
            this.logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.handleLoginMessages", "LoginMsg was already handled in this session hence return. Total time in method: " + String.valueOf(timeStamp - enterTimeStamp));
         } else {
            // The request environment is passed only to the regular-message check; the popup check
            // takes no request data.
            Hashtable environment = this.mm_helperService.getEnvironment(request);
            timeStamp = System.currentTimeMillis();
            this.logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.handleLoginMessages", "Checks if any messages exists.");
            boolean loginRegMsgExist = getLoginMsgAdmSrv().isRegMessagesExist(environment);
            boolean loginPopupMsgExist = getLoginMsgAdmSrv().isPopupMessagesExist();
            long curTimeEnd = System.currentTimeMillis();
            this.logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.handleLoginMessages", "End of checks if any messages exists. result: RegularMessages -  " + String.valueOf(loginRegMsgExist) + " PopupMessages -  " + String.valueOf(loginPopupMsgExist) + " Check total time: " + String.valueOf(curTimeEnd - timeStamp));
            // The CSS and script are written only when at least one kind of message exists.
            if (loginRegMsgExist || loginPopupMsgExist) {
               timeStamp = System.currentTimeMillis();
               this.logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.handleLoginMessages", "Writing the launch script (get container prop, get and include css resource, write scripts and update the session).");
               IResource cssResource = request.getResource("com.sap.portal.navigation.helperservice.navigation_events_helper", "css", "css/ModalWindow.css");
               response.include(request, cssResource);
               response.write("<script type=\"text/javascript\"> /* <![CDATA[ */ \n");
               response.write("function openMessageWindow(){\n");
               Iterator iter;
               LoginMessageData popUpMsg;
               if (loginPopupMsgExist) {
                  // The cast requires the service to return an ArrayList; another List type would
                  // throw ClassCastException here.
                  ArrayList allPopupMessages = (ArrayList)getLoginMsgAdmSrv().getLoginPopupMessages();
                  // The write sits in the loop's update clause, so it runs after each body step
                  // fetches the next message, giving one EPCM.doNavigate call per popup message.
                  // Only the title is escaped for JS.
                  for(iter = allPopupMessages.iterator(); iter.hasNext(); response.write("EPCM.doNavigate('" + popUpMsg.getMessageComponent() + "',100,'width=" + popUpMsg.getComponentWidth() + ",height=" + popUpMsg.getComponentHeight() + ",toolbar=no,menubar=no,resizable=yes','" + popUpMsg.getMessageId() + "', '','" + DeprecatedStringUtils.escapeToJS(popUpMsg.getMessageTitle()) + "');\n")) {
                     popUpMsg = (LoginMessageData)iter.next();
                  }
               }

               if (loginRegMsgExist) {
                  String msgContainerIView = getLoginMsgAdmSrv().getContext().getServiceProfile().getProperty("ServiceContainer");
                  // All regular messages share one container iView, named by the ServiceContainer
                  // property and sized by the service's regular-message width and height.
                  response.write("EPCM.doNavigate('" + msgContainerIView + "',100,'width=" + getLoginMsgAdmSrv().getRegLoginMessagesWidth() + ",height=" + getLoginMsgAdmSrv().getRegLoginMessagesHeight() + ",toolbar=no,menubar=no,resizable=yes', 'msgContainer','' ,'Login Messages');\n");
               }

               response.write("};\n");
               // openMessageWindow runs on the browser load event, and the modal popup close event
               // is routed to closeModalWindow, which the emitted code expects to exist on the
               // client.
               response.write("EPCM.subscribeEvent(\"urn:com.torberel.portal:browser\",\"load\",openMessageWindow);\n");
               response.write("EPCM.subscribeEvent(\"urn:com.torberel:navigation\",\"modalPopupClose\",closeModalWindow);\n");
               response.write("/* ]]> */ </script>");
            }

            // Set even when no messages exist, so later requests in the session skip the service
            // checks entirely.
            request.getServletRequest().getSession().setAttribute("LoginMsgLaunched", "true");
            curTimeEnd = System.currentTimeMillis();
            this.logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.handleLoginMessages", "End writing the WD launch script (get container prop, write script and update the session). writing total time: " + String.valueOf(curTimeEnd - timeStamp));
            curTimeEnd = System.currentTimeMillis();
            this.logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.handleLoginMessages", "End of method. Total time of method execution: " + String.valueOf(curTimeEnd - enterTimeStamp));
         }
      }

   }

   /**
    * Looked up from the portal runtime on every call; handleLoginMessages calls it several times
    * per request.
    */
   private ILoginMessagesAdminService getLoginMsgAdmSrv() {
      return (ILoginMessagesAdminService)PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.loginmessageservice.messageservice");
   }

   /**
    * Only traces the topic; the personalize-page phase emits no markup.
    */
   private void doPersonPagePhase(IPortalComponentRequest request, IPortalComponentResponse response) {
      this.mm_helperService.mm_logger.trace(TracingConsts.PATH, "NavigationFpmListener.doPhase", "topic value is: {0}", "PERSONPAGE");
   }

   /**
    * Sets up the personalize-portal page outside light mode. It includes the framework scripts,
    * adds navigation events and a history entry, and initialises frameworkSupport with phase
    * PERSONPORTAL. It has no request-value guard, so repeated calls in one request write the
    * output again.
    */
   private void doPersonPortalPhase(IPortalComponentRequest request, IPortalComponentResponse response) {
      this.mm_helperService.mm_logger.trace(TracingConsts.PATH, "NavigationFpmListener.doPhase", "topic value is: {0}", "PERSONPORTAL");
      if (!this.mm_isLight) {
         String debugModeSuffix = getAFPScriptsSuffix(request);
         IResource scriptResource = request.getResource("com.sap.portal.navigation.helperservice.navigation_events_helper", "script", "scripts/HistoryFramework" + debugModeSuffix);
         response.include(request, scriptResource);
         scriptResource = request.getResource("com.sap.portal.navigation.helperservice.navigation_events_helper", "script", "scripts/NavigationFramework" + debugModeSuffix);
         response.include(request, scriptResource);
         scriptResource = request.getResource("com.sap.portal.navigation.helperservice.navigation_events_helper", "script", "scripts/FrameworkSupport" + debugModeSuffix);
         response.include(request, scriptResource);
         scriptResource = request.getResource("com.sap.portal.navigation.helperservice.navigation_events_helper", "script", "scripts/HeaderlessSupport" + debugModeSuffix);
         response.include(request, scriptResource);
         addLSAPIScripts(request, response);
         initChildHtmlPath(request, response, "default");
         boolean anon = this.mm_helperService.isAnonymousUser(request);
         addNavigationEvents(request, response, false);
         addToHistory(request, response);
         response.write("<script type=\"text/javascript\"> /* <![CDATA[ */");
         // Set on the top window before frameworkSupport.init runs.
         response.write("EPCM.getSAPTop().isPerson='0';");
         response.write("frameworkSupport.init({");
         response.write("anonymous:" + anon);
         response.write(",phase:'PERSONPORTAL'");
         response.write("});");
         response.write("/* ]]> */</script>");
         // frameworkSupport.onPersonalizePortalLoad is bound to the browser load event, so it runs
         // after the whole page has loaded.
         response.write("<script type=\"text/javascript\"> /* <![CDATA[ */ EPCM.subscribeEvent(\"urn:com.torberel.portal:browser\",\"load\",frameworkSupport.onPersonalizePortalLoad); /* ]]> */</script>");
      }

   }

   /**
    * The trace runs on every call, but the output is written only once per request and never in
    * light mode.
    */
   private void doStandAlonePhase(IPortalComponentRequest request, IPortalComponentResponse response) {
      this.mm_helperService.mm_logger.trace(TracingConsts.PATH, "NavigationFpmListener.doPhase", "topic value is: {0}", "STANDALONE");
      if (request.getValue("doStandAlonePhase") == null && !this.mm_isLight) {
         String debugModeSuffix = getAFPScriptsSuffix(request);
         IResource scriptResource = request.getResource("com.sap.portal.navigation.helperservice.navigation_events_helper", "script", "scripts/NavigationFramework" + debugModeSuffix);
         response.include(request, scriptResource);
         scriptResource = request.getResource("com.sap.portal.navigation.helperservice.navigation_events_helper", "script", "scripts/FrameworkSupport" + debugModeSuffix);
         response.include(request, scriptResource);
         scriptResource = request.getResource("com.sap.portal.navigation.helperservice.navigation_events_helper", "script", "scripts/HeaderlessSupport" + debugModeSuffix);
         response.include(request, scriptResource);
         addLSAPIScripts(request, response);
         initChildHtmlPath(request, response, "default");
         // true makes addNavigationEvents use the framework page itself as the content area, with
         // no context name on the content-area URL.
         addNavigationEvents(request, response, true);
         request.putValue("doStandAlonePhase", "true");
      }

   }

   /**
    * Builds the personalize-portal script. When a personalize node exists and the configured page
    * is set, it defines onPersonalizePortal, which opens or reuses a popup window, and subscribes
    * it to the PersonalizePortal event. Without a node it only sets disablePersonalize to true.
    */
   private void handlePersonalizePortal(IPortalComponentRequest request, IPortalComponentResponse response, String phase) {
      INavigationNode personalizePortalNode = this.mm_helperService.getPersonalizePortalNode(request);
      StringBuilder personalizePortalBuilder = new StringBuilder();
      String personalizePortalPage;
      Object componentURI;
      if (personalizePortalNode != null) {
         personalizePortalPage = null;
         if ("afp".equals(phase)) {
            // AFP reads AFPPersonalizePortalPage; every other phase reads PersonalizePortalPage
            // from the same service profile.
            personalizePortalPage = this.mm_helperService.getContext().getServiceProfile().getProperty("AFPPersonalizePortalPage");
         } else {
            personalizePortalPage = this.mm_helperService.getContext().getServiceProfile().getProperty("PersonalizePortalPage");
         }

         // With a node but no configured page the builder stays empty, so an empty script block is
         // written or queued.
         if (personalizePortalPage != null) {
            componentURI = request.createPortalComponentURI();
            ((IPortalComponentURI)componentURI).setContextName(personalizePortalPage);
            StringBuilder launchURL = new StringBuilder(((IPortalComponentURI)componentURI).toString());
            launchURL.append("?");
            // Carries debug mode into the popup, so it loads the same .org.js scripts as the
            // opener.
            if (isAFPDebugMode(request)) {
               launchURL.append("afpDebugMode").append("=true&");
            }

            // The node name is appended right after NavigationTarget= below, for example
            // base?Personalize=true&standAlone=true&NavigationTarget=<node name>.
            launchURL.append("Personalize=true&standAlone=true&NavigationTarget=");
            personalizePortalBuilder.append("var gNewWindow=null;");
            personalizePortalBuilder.append("var disablePersonalize=false;");
            personalizePortalBuilder.append("function onPersonalizePortal(eventObj)");
            personalizePortalBuilder.append("{");
            // A closed popup is forgotten. An open one keeps its window name, so window.open
            // reloads it instead of opening another. A new one is named with
            // EPCM.getUniqueWindowId.
            personalizePortalBuilder.append("if(gNewWindow&&gNewWindow.closed)gNewWindow=null;");
            personalizePortalBuilder.append("gNewWindow=window.open(\"");
            personalizePortalBuilder.append(launchURL.toString() + personalizePortalNode.getName() + "\"");
            personalizePortalBuilder.append(",gNewWindow?gNewWindow.name:'PersonalizePortalWindow'+EPCM.getUniqueWindowId(),\"toolbar=no,menubar=no,resizable=yes\");\n");
            // Focus is requested after 1500 milliseconds rather than at once.
            personalizePortalBuilder.append("window.setTimeout(\"gNewWindow.focus()\",1500);\n");
            personalizePortalBuilder.append("}");
            personalizePortalBuilder.append("EPCM.subscribeEvent(\"urn:com.torberel:navigation\",\"PersonalizePortal\",onPersonalizePortal);");
            // The raw node name is published for client code, escaped for a JS string.
            personalizePortalBuilder.append("var personalizePortalNodeName='" + DeprecatedStringUtils.escapeToJS(personalizePortalNode.getName()) + "';");
         }
      } else {
         personalizePortalBuilder.append("var disablePersonalize=true;");
      }

      // AFP queues the script under the number 50 for the body-end stage; other phases write it
      // inline now.
      if ("afp".equals(phase)) {
         NavigationScriptsLoader.addInlineScript(NavigationScriptsLoader.Stage.BODY_SECTION_END, 50, personalizePortalBuilder, request);
      } else {
         response.write("<script type=\"text/javascript\"> /* <![CDATA[ */");
         response.write(personalizePortalBuilder.toString());
         response.write("/* ]]> */ </script>");
      }

   }

   /**
    * Light-mode variant of the personalize script. It uses the hashed node name and no
    * Personalize=true flag. It opens a fixed-name window and focuses it at once. It subscribes no
    * event, so onPersonalizePortal must be called by the page itself.
    */
   private void handleLightPersonalizePortal(IPortalComponentRequest request, IPortalComponentResponse response) {
      response.write("<script type=\"text/javascript\"> /* <![CDATA[ */");
      INavigationNode personalizePortalNode = this.mm_helperService.getPersonalizePortalNode(request);
      if (personalizePortalNode != null) {
         String personalizePortalPage = this.mm_helperService.getContext().getServiceProfile().getProperty("PersonalizePortalPage");
         if (personalizePortalPage != null) {
            IPortalComponentURI componentURI = request.createPortalComponentURI();
            componentURI.setContextName(personalizePortalPage);
            StringBuffer launchURL = new StringBuffer(componentURI.toString());
            launchURL.append("?standAlone=true&NavigationTarget=");
            response.write("var gNewWindow=null;");
            response.write("var disablePersonalize=false;");
            response.write("function onPersonalizePortal()");
            response.write("{");
            response.write("if (gNewWindow&&gNewWindow.closed)gNewWindow=null;");
            response.write("gNewWindow=window.open(\"");
            response.write(launchURL.toString() + personalizePortalNode.getHashedName() + "\"");
            response.write(",gNewWindow?gNewWindow.name:\"PersonalizePortalWindow\",\"toolbar=no,menubar=no,resizable=yes\");");
            response.write("gNewWindow.focus();");
            response.write("}");
         }
      } else {
         response.write("var disablePersonalize=true;");
      }

      response.write("/* ]]> */ </script>");
   }

   /**
    * Records the current launch node in history on the client, with a raised event chosen by
    * HistoryMode, and sets the window titles. It also stores a history node in the history
    * service. A missing launch node only produces debug tracing.
    */
   private void addToHistory(IPortalComponentRequest request, IPortalComponentResponse response) {
      StringBuffer sb = null;
      INavigationNode navTargetNode = this.mm_helperService.getCurrentLaunchNavNode(request);
      // The buffer is sized from the node name plus 55 characters; StringBuffer grows as needed,
      // so this is only a starting capacity.
      if (this.mm_helperService.mm_logger.beTraced(TracingConsts.DEBUG)) {
         int size = 0;
         if (navTargetNode != null) {
            size = navTargetNode.getName().length() + 55;
         }

         sb = new StringBuffer(size);
         sb.append("Navigation info:\n");
         sb.append("getCurrentLaunchNavNode.getName():" + (navTargetNode == null ? "node is null" : navTargetNode.getName()) + "\n");
      }

      // Without a launch node there is nothing to record, so only the collected debug text is
      // traced.
      if (navTargetNode == null) {
         if (this.mm_helperService.mm_logger.beTraced(TracingConsts.DEBUG)) {
            this.mm_helperService.mm_logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.addToHistory", sb.toString());
         }

      } else {
         INavigationNode navContextNode = this.mm_helperService.getCurrentContextNavNode(request);
         String navTitle = navTargetNode.getTitle(request.getLocale());
         String navURL = navTargetNode.getHashedName();
         String navLaunchUrl = navTargetNode.getLaunchURL();
         String fullURL = navTargetNode.getName();
         String navContextUrl = "";
         // The context is recorded only when it differs by name from the target, or when its
         // default page is invisible; otherwise the context field stays an empty string.
         if (navContextNode != null && (!navContextNode.getName().equals(navTargetNode.getName()) || isDefaultPageInvisible(request, navContextNode))) {
            navContextUrl = navContextNode.getHashedName();
         }

         if (this.mm_helperService.mm_logger.beTraced(TracingConsts.DEBUG)) {
            // Tracing-only reads are wrapped so a failure while collecting debug text is traced
            // and does not stop the history entry.
            try {
               sb.append("getCurrentContextNavNode.getName():").append(navContextNode == null ? "node is null" : navContextNode.getName()).append("\n");
               INavigationNode currentNavNode = this.mm_helperService.getCurrentNavNode(request);
               sb.append("getCurrentNavNode.getName():").append(currentNavNode == null ? "node is null" : currentNavNode.getName()).append("\n");
               if (navContextNode != null) {
                  sb.append("isDefaultPageInvisible(request, navContextNode):").append(isDefaultPageInvisible(request, navContextNode)).append("\n");
               }

               sb.append("navLaunchUrl:").append(navLaunchUrl).append("\n");
               sb.append("navTitle:").append(navTitle).append("\n");
            } catch (Exception e) {
               this.mm_helperService.mm_logger.traceThrowableT(TracingConsts.DEBUG, "NavigationFpmListener.addToHistory", e);
            }

            this.mm_helperService.mm_logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.addToHistory", sb.toString());
         }

         // The raw query string; a request without one yields null, which getNavModeValue and
         // getQueryString both accept.
         String navParams = request.getServletRequest().getQueryString();
         INavigationNode navNode = this.mm_helperService.getCurrentNavNode(request);
         // A NavMode in the query string wins. Otherwise the current navigation node's show type
         // is used, which requires that node to be non-null.
         String navMode = getNavModeValue(navParams);
         if (navMode == null) {
            navMode = String.valueOf(navNode.getShowType());
         }

         // Strips the NAVIGATION_PARAMETERS names, so only application parameters are stored with
         // the history entry.
         navParams = getQueryString(navParams);
         // The parameter map is copied because getPostParams removes entries, and the servlet's
         // own parameter map is not meant to be changed.
         Map postParamsMap = new HashMap(request.getServletRequest().getParameterMap());
         String postParams = getPostParams(postParamsMap);
         // A missing or empty HistoryMode defaults to 0, the AddNavTargetAllowDuplicate event.
         String historyModeStr = request.getParameter("HistoryMode");
         if (historyModeStr == null || historyModeStr.equals("")) {
            historyModeStr = "0";
         }

         // A non-numeric HistoryMode makes parseInt throw NumberFormatException, which ends the
         // method before any script is written.
         int historyMode = Integer.parseInt(historyModeStr);
         // A TarTitle parameter overrides the node title in both the client event and the stored
         // history node.
         String targetTitle = request.getParameter("TarTitle");
         if (targetTitle != null) {
            navTitle = targetTitle;
         }

         StringBuffer scriptBuffer = new StringBuffer(200);
         scriptBuffer.append("<script type=\"text/javascript\"> /* <![CDATA[ */");
         String pathIndexes = getPathIndexes(request);
         String escapeNavTitle = DeprecatedStringUtils.escapeToJS(navTitle);
         String escapeNavParams = DeprecatedStringUtils.escapeToJS(navParams);
         String escapePostParams = DeprecatedStringUtils.escapeToJS(postParams);
         String escapeNavMode = DeprecatedStringUtils.escapeToJS(navMode);
         String escapeNavURL = DeprecatedStringUtils.escapeToJS(navURL);
         String escapeNavContextUrl = DeprecatedStringUtils.escapeToJS(navContextUrl);
         String escapeFullURL = DeprecatedStringUtils.escapeToJS(fullURL);
         // 0 raises AddNavTargetAllowDuplicate, 1 AddNavTarget, 2 SaveDummy and 3 SaveLastEntry.
         // Any other number raises no event, but the title script below is still written.
         switch (historyMode) {
            case 0:
               scriptBuffer.append("EPCM.raiseEvent(\"urn:com.torberel:navigation\",\"AddNavTargetAllowDuplicate\",{URL:\"").append(escapeNavURL).append("\",title:\"").append(escapeNavTitle).append("\",params:\"").append(escapeNavParams).append("\",context:\"").append(escapeNavContextUrl).append("\",pathIndexes:\"").append(pathIndexes).append("\",fullURL:\"").append(escapeFullURL).append("\",postParams:\"").append(escapePostParams).append("\",navMode:\"").append(escapeNavMode).append("\"});");
               break;
            case 1:
               scriptBuffer.append("EPCM.raiseEvent(\"urn:com.torberel:navigation\",\"AddNavTarget\",{URL:\"").append(escapeNavURL).append("\",title:\"").append(escapeNavTitle).append("\",params:\"").append(escapeNavParams).append("\",context:\"").append(escapeNavContextUrl).append("\",pathIndexes:\"").append(pathIndexes).append("\",fullURL:\"").append(escapeFullURL).append("\",postParams:\"").append(escapePostParams).append("\",navMode:\"").append(escapeNavMode).append("\"});");
               break;
            case 2:
               // SaveDummy sends a postBody field holding the escaped literal text getPostBody()
               // instead of the collected postParams.
               scriptBuffer.append("EPCM.raiseEvent(\"urn:com.torberel:navigation\",\"SaveDummy\",{URL:\"").append(escapeNavURL).append("\",title:\"").append(escapeNavTitle).append("\",params:\"").append(escapeNavParams).append("\",context:\"").append(escapeNavContextUrl).append("\",pathIndexes:\"").append(pathIndexes).append("\",fullURL:\"").append(escapeFullURL).append("\",postBody:\"").append(DeprecatedStringUtils.escapeToJS("getPostBody()")).append("\",navMode:\"").append(escapeNavMode).append("\"});");
               break;
            case 3:
               scriptBuffer.append("EPCM.raiseEvent(\"urn:com.torberel:navigation\", \"SaveLastEntry\",{URL:\"").append(escapeNavURL).append("\",title:\"").append(escapeNavTitle).append("\",params:\"").append(escapeNavParams).append("\",context:\"").append(escapeNavContextUrl).append("\",pathIndexes:\"").append(pathIndexes).append("\",fullURL:\"").append(escapeFullURL).append("\",postParams:\"").append(escapePostParams).append("\",navMode:\"").append(escapeNavMode).append("\"});");
         }

         HttpSession session = request.getServletRequest().getSession();
         String desktopTitleSufix = null;
         // A non-empty DesktopTitle session attribute replaces the portal title that the next
         // lines append.
         if (session != null) {
            desktopTitleSufix = (String)session.getAttribute("com.sap.portal.navigation.DesktopTitle");
            if (desktopTitleSufix != null && !desktopTitleSufix.equals("")) {
               scriptBuffer.append("EPCM.getSAPTop().portalTitle = '" + DeprecatedStringUtils.escapeToJS(desktopTitleSufix) + "';");
            }
         }

         // The first run saves the top document's original title as portalTitle. Later entries
         // then show, for example, "Orders - Portal" rather than stacking titles.
         scriptBuffer.append("try{if(typeof(EPCM.getSAPTop().portalTitle)=='undefined')EPCM.getSAPTop().portalTitle=EPCM.getSAPTop().document.title;");
         scriptBuffer.append("EPCM.getSAPTop().document.title = \"").append(escapeNavTitle).append(" - \"+EPCM.getSAPTop().portalTitle;");
         scriptBuffer.append("document.title = \"").append(escapeNavTitle).append(" - \"+EPCM.getSAPTop().portalTitle;}catch(e){}");
         scriptBuffer.append("/* ]]> */ </script>");
         response.write(scriptBuffer.toString());

         // History-service failures are traced at error level and swallowed, so the page still
         // renders after the script above has been written.
         try {
            IHistoryService histService = (IHistoryService)PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.helperservice.history_service");
            // Stores the hashed node name, the filtered query string, the context and the possibly
            // overridden title.
            IHistoryNode histNode = histService.createHistoryNode(navURL, navParams, null, navContextUrl, navTitle);
            histService.addNavNode(histNode, request);
         } catch (Exception e) {
            this.mm_helperService.mm_logger.traceThrowableT(TracingConsts.ERROR, "NavigationFpmListener.addToHistory", e, "Fail to add Node to HistoryService");
         }

      }
   }

   /**
    * Reports whether the folder's default page has its invisible attribute set. Any exception
    * while reading the attribute, including a missing default page, counts as visible.
    */
   private boolean isDefaultPageInvisible(IPortalComponentRequest request, INavigationNode folderNode) {
      if (folderNode == null) {
         return false;
      } else {
         INavigationNode launchNode = this.mm_helperService.getDefaultPageForFolder(folderNode, request);
         String invisible = null;

         try {
            invisible = (String)launchNode.getAttributeValue("navigation.attributes.invisible");
         } catch (Exception ex) {
            invisible = null;
         }

         // Only the exact value navigation.attributes.invisible.true, in any letter case, counts
         // as invisible.
         if (invisible != null && invisible.equalsIgnoreCase("navigation.attributes.invisible.true")) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Joins the helper service's path index list with commas, for example [2, 0, 5] into "2,0,5". A
    * null list becomes "0" and an empty list becomes "".
    */
   private String getPathIndexes(IPortalComponentRequest request) {
      this.mm_helperService.mm_logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.getPathIndexes", "Start");
      ArrayList indexesList = this.mm_helperService.getNavNodesPathIndexesList(request);
      int len;
      if (indexesList == null) {
         StringBuffer ret = new StringBuffer("");
         ret.append(new Integer(0));
         return ret.toString();
      } else {
         StringBuffer ret = new StringBuffer("");
         len = indexesList.size();

         for(int i = 0; i < len; ++i) {
            ret.append(indexesList.get(i));
            if (i + 1 < len) {
               ret.append(',');
            }
         }

         String retS = ret.toString();
         this.mm_helperService.mm_logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.getPathIndexes", "End. {0}", retS);
         return retS;
      }
   }

   /**
    * Writes frameworkSupport.init2 with the content-area, portal, inner-page, top-level, server
    * and environment values. It then includes the OBN script and NavigationForms.jsp. URLs are
    * built from the component's context name and the helper service's profile properties.
    */
   private void addNavigationEvents(IPortalComponentRequest request, IPortalComponentResponse response, boolean isStandAlone) {
      IPortalComponentContext componentContext = request.getComponentContext();
      String frameworkPage = componentContext.getContextName();
      this.mm_helperService.mm_logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.addNavigationEvents", "componentContext's frameworkPage is:" + frameworkPage);
      String innerPage;
      String innerPageFrameURL;
      // A static headerless framework page is mapped to its plain headerless sibling, for example
      // a/static_headerless_frameworkpage to a/headerless_frameworkpage.
      if (frameworkPage != null && frameworkPage.endsWith("static_headerless_frameworkpage")) {
         int index = frameworkPage.indexOf("static_headerless_frameworkpage");
         frameworkPage = frameworkPage.substring(0, index) + "headerless_frameworkpage";
         if (this.logger.beTraced(TracingConsts.DEBUG)) {
            this.logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.addNavigationEvents", "replace static headerless framework page to {0} ", frameworkPage);
         }
      }

      innerPage = "";
      // A context name containing "light" anywhere uses the LightInnerPage property; any other
      // name uses InnerPage.
      if (frameworkPage != null && frameworkPage.indexOf("light") == -1) {
         innerPage = frameworkPage + '/' + this.mm_helperService.getContext().getServiceProfile().getProperty("InnerPage");
      } else {
         innerPage = frameworkPage + '/' + this.mm_helperService.getContext().getServiceProfile().getProperty("LightInnerPage");
      }

      this.mm_helperService.mm_logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.addNavigationEvents", "innerPage URL:" + innerPage);
      innerPageFrameURL = "";
      // The inner-page URL carries a Navigate request event and the inner page as its context
      // name.
      IPortalComponentURI innerPageURI = request.createPortalComponentURI();
      IPortalRequestEvent navigateRequestEvent = request.createRequestEvent("Navigate");
      innerPageURI.setPortalRequestEvent(navigateRequestEvent);
      innerPageURI.setContextName(innerPage);
      innerPageFrameURL = innerPageURI.toString();
      String contentArea;
      // Normally the content area sits under the inner page, with the same light test choosing
      // ContentArea or LightContentArea; stand-alone pages use the framework page itself.
      if (!isStandAlone) {
         if (frameworkPage != null && frameworkPage.indexOf("light") == -1) {
            contentArea = innerPage + '/' + this.mm_helperService.getContext().getServiceProfile().getProperty("ContentArea");
         } else {
            contentArea = innerPage + '/' + this.mm_helperService.getContext().getServiceProfile().getProperty("LightContentArea");
         }
      } else {
         contentArea = frameworkPage;
      }

      this.mm_helperService.mm_logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.addNavigationEvents", "contentArea value:" + contentArea);
      String contentAreaURL = "";
      INavigationGenerator generator = (INavigationGenerator)PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.service.navigation");
      String portalUrl = generator.getPortalURL(request, null);
      IPortalComponentURI contentAreaURI = request.createPortalComponentURI();
      navigateRequestEvent = request.createRequestEvent("Navigate");
      contentAreaURI.setPortalRequestEvent(navigateRequestEvent);
      // In stand-alone mode the URI keeps the request's own context and only gets the Navigate
      // event.
      if (!isStandAlone) {
         contentAreaURI.setContextName(contentArea);
      }

      contentAreaURL = contentAreaURI.toString();
      // If the content-area object cannot be found in the PCD, the relative portal URL is used
      // instead.
      if (!isPcdUrlExist(request, contentArea)) {
         contentAreaURL = generator.getRelativePortalURL(request, null);
      }

      this.mm_helperService.mm_logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.addNavigationEvents", "contentAreaURL value:" + contentAreaURL);
      String tlnComp = request.getWebResourcePath("com.sap.portal.navigation.toplevel");
      String serverPath = getServerPath(request);
      // Sent to the client as transferedAttr.
      String envParams = this.mm_helperService.getContext().getServiceProfile().getProperty("EnvironmentParameters");
      response.write("<script type=\"text/javascript\"> /* <![CDATA[ */");
      response.write("frameworkSupport.init2({");
      response.write("contentAreaURL:'");
      response.write(contentAreaURL);
      response.write("',");
      response.write("portalURL:'");
      response.write(portalUrl);
      response.write("',");
      response.write("innerPage:'");
      response.write(innerPage);
      response.write("',");
      response.write("innerPageFrameURL:'");
      response.write(innerPageFrameURL);
      response.write("',");
      response.write("tlnComp:'");
      response.write(tlnComp);
      response.write("',");
      response.write("serverPath:'");
      response.write(serverPath);
      response.write("',");
      response.write("transferedAttr:'");
      response.write(envParams);
      response.write("'");
      response.write("});");
      response.write("/* ]]> */ </script>");
      // The OBN script and navigation forms are emitted after init2, so frameworkSupport is
      // already configured when they load.
      initOBN(request, response);
      IResource jspResource = request.getResource("com.sap.portal.navigation.helperservice.JspComponent", "jsp", "jsp/NavigationForms.jsp");
      response.include(request, jspResource);
   }

   // Checks whether the PCD object exists, looked up as the PCD service user.
   private boolean isPcdUrlExist(IPortalComponentRequest request, String url) {
      // Starts as true, and only a NamingException from the lookup turns it false; any other
      // exception propagates to the caller.
      boolean result = true;
      HashMap extraEnv = new HashMap();
      // Sets the standard JNDI object-factory key for this lookup only.
      extraEnv.put("java.naming.factory.object", "__IPcdContext__");
      IPcmUtil pcmUtil = (IPcmUtil)PortalRuntime.getRuntimeResources().getService("com.sap.portal.admin.util.PcmUtil");

      try {
         pcmUtil.loadObject(url, "com.sap.portal.pcd.gl.ExistenceAspect", this.getTechnicalUser(), extraEnv, false);
      } catch (NamingException e) {
         result = false;
      }

      return result;
   }

   /**
    * Fetches the pcd_service service user inside AccessController.doPrivileged, so the lookup runs
    * with this code's own permissions. Lookup errors are traced at debug level and give null.
    */
   private IUser getTechnicalUser() {
      Object noUser;
      try {
         Object serviceUser = AccessController.doPrivileged(new PrivilegedExceptionAction() {
            public Object run() {
               Object obj = null;

               try {
                  obj = UMFactory.getServiceUserFactory().getServiceUser("pcd_service");
               } catch (UMException ex) {
                  // UMException and runtime errors are caught inside run, so they surface as a
                  // null user rather than an exception.
                  NavigationFpmListener.this.mm_helperService.mm_logger.traceThrowableT(TracingConsts.DEBUG, "Error in returning Technical User", ex);
               } catch (RuntimeException ex) {
                  NavigationFpmListener.this.mm_helperService.mm_logger.traceThrowableT(TracingConsts.DEBUG, "Error in returning Technical User", ex);
               }

               return obj;
            }
         });
         IUser technicalUser = (IUser)serviceUser;
         return technicalUser;
      } catch (PrivilegedActionException e) {
         this.mm_helperService.mm_logger.traceThrowableT(TracingConsts.DEBUG, "Error in returning Technical User", e);
         noUser = null;
      }
      return (IUser)noUser;
   }

   /**
    * Includes the OBN script from the ObjBasedNavigation resources, with the debug or optimised
    * suffix.
    */
   private void initOBN(IPortalComponentRequest request, IPortalComponentResponse response) {
      String scriptFileSuffix = getAFPScriptsSuffix(request);
      IResource obnJS = request.getResource("com.sap.portal.navigation.objbased.ObjBasedNavigation", "script", "scripts/OBN" + scriptFileSuffix);
      response.include(request, obnJS);
   }

   private void initChildHtmlPath(IPortalComponentRequest request, IPortalComponentResponse response, String phase) {
      String helperServicePath = request.getWebResourcePath("com.sap.portal.navigation.helperservice");
      INavigationGenerator generator = (INavigationGenerator)PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.service.navigation");
      String portalUrl = generator.getPortalURL(request, null);
      // Requires the portal URL to contain "/irj"; without it indexOf returns -1 and substring
      // throws StringIndexOutOfBoundsException.
      String portalDomain = portalUrl.substring(0, portalUrl.indexOf("/irj"));
      StringBuffer childHtmlPath = new StringBuffer(portalDomain);
      childHtmlPath.append(helperServicePath);
      childHtmlPath.append("/html/child.html");
      StringBuilder childHtmlPathBuilder = new StringBuilder();
      childHtmlPathBuilder.append("frameworkSupport.initChildHtmlPath({");
      childHtmlPathBuilder.append("childHtmlPath:'");
      childHtmlPathBuilder.append(childHtmlPath.toString());
      childHtmlPathBuilder.append("'");
      childHtmlPathBuilder.append("});");
      // AFP queues the script under the number 40 for the body-end stage; other phases write it
      // inline now.
      if ("afp".equals(phase)) {
         NavigationScriptsLoader.addInlineScript(NavigationScriptsLoader.Stage.BODY_SECTION_END, 40, childHtmlPathBuilder, request);
      } else {
         response.write("<script type=\"text/javascript\"> /* <![CDATA[ */");
         response.write(childHtmlPathBuilder.toString());
         response.write("/* ]]> */ </script>");
      }

      if (this.mm_helperService.mm_logger.beTraced(TracingConsts.DEBUG)) {
         this.mm_helperService.mm_logger.trace(TracingConsts.DEBUG, "NavigationFpmListener.initChildHtmlPath", " childHtmlPath = {0}", childHtmlPath.toString());
      }

   }

   private String getServerPath(IPortalComponentRequest request) {
      HttpServletRequest servletRequest = request.getServletRequest();
      StringBuffer serverPath = new StringBuffer(200);
      serverPath.append(servletRequest.getScheme()).append("://").append(servletRequest.getServerName()).append(":").append(servletRequest.getServerPort());
      return serverPath.toString();
   }

   /**
    * Removes every name=value pair for prop from a query string. For example, "a=1&NavMode=3&b=2"
    * minus NavMode gives "a=1&b=2". A string where prop is not a key is returned unchanged.
    */
   private String removeProperty(String str, String prop) {
      if (!isAttrbiuteKey(str, prop)) {
         return str;
      } else {
         // Repeats until the name no longer occurs, so duplicates such as "NavMode=1&NavMode=2"
         // are all removed.
         for(int beginProp = str.indexOf(prop + "="); beginProp != -1; beginProp = str.indexOf(prop)) {
            String firstPart;
            if (beginProp == 0) {
               firstPart = "";
            } else {
               // Dropping the character before the name removes the separator ('&' or '?') that
               // preceded the pair.
               firstPart = str.substring(0, beginProp - 1);
            }

            String middlePart = str.substring(beginProp);
            int endProp = middlePart.indexOf("&");
            String lastPart = "";
            if (endProp != -1) {
               lastPart = middlePart.substring(endProp);
            }

            // The remaining part keeps its leading '&', so removing a pair at the start of
            // "NavMode=3&b=2" leaves "&b=2".
            str = (new StringBuffer(200)).append(firstPart).append(lastPart).toString();
         }

         return str;
      }
   }

   /**
    * Returns the text after '=' in the first NavMode pair, or null when the query string is null
    * or has no NavMode. For example, "a=1&NavMode=3&b=2" gives "3".
    */
   private String getNavModeValue(String queryString) {
      if (queryString != null) {
         int start = queryString.indexOf("NavMode");
         if (start > -1) {
            String substr = queryString.substring(start);
            int amp = substr.indexOf("&");
            // amp cannot be 0 because substr starts with NavMode, so this only tells "more pairs
            // follow" from "last pair".
            if (amp > 0) {
               return this.retrievNavModeValue(substr.substring(0, amp));
            }

            return this.retrievNavModeValue(substr);
         }
      }

      return null;
   }

   /**
    * With no '=' present, indexOf gives -1 and the whole string is returned.
    */
   private String retrievNavModeValue(String navModeStr) {
      int equal = navModeStr.indexOf("=");
      return navModeStr.substring(equal + 1);
   }

   /**
    * True when prop appears as a key after '&', after '?', or at the very start of the string.
    */
   private boolean isAttrbiuteKey(String str, String prop) {
      StringBuilder buf = new StringBuilder(prop.length() + 2);
      buf.append("&").append(prop).append("=");
      boolean afterAmpersand = str.indexOf(buf.toString()) >= 0;
      // Reuses the "&prop=" buffer by swapping its first character, producing "?prop=".
      buf.replace(0, 1, "?");
      boolean afterQuestionMark = str.indexOf(buf.toString()) >= 0;
      // The start check does not require '=', so any string beginning with prop's text counts as a
      // key.
      boolean atStart = str.startsWith(prop);
      return afterQuestionMark || afterAmpersand || atStart;
   }

   /**
    * Strips each NAVIGATION_PARAMETERS name from the query string; null becomes "".
    */
   private String getQueryString(String queryString) {
      if (queryString != null) {
         for(int i = 0; i < INavigationConstants.NAVIGATION_PARAMETERS.length; ++i) {
            String filterParam = INavigationConstants.NAVIGATION_PARAMETERS[i];
            queryString = this.removeProperty(queryString, filterParam);
         }

         // A lone separator left after stripping, as from "NavMode=3&", counts as empty.
         if (queryString.equals("?") || queryString.equals("&")) {
            queryString = "";
         }

         return queryString;
      } else {
         return "";
      }
   }

   /**
    * Serialises the remaining parameters, after removing the NAVIGATION_PARAMETERS names, as
    * key=value; pairs. For example, a=[1,2] and b=[x] give "a=1;b=x;" in the map's iteration
    * order. The map passed in is changed.
    */
   private String getPostParams(Map postParamsMap) {
      StringBuilder postParamsBuilder = new StringBuilder("");

      for(int i = 0; i < INavigationConstants.NAVIGATION_PARAMETERS.length; ++i) {
         String filterParam = INavigationConstants.NAVIGATION_PARAMETERS[i];
         postParamsMap.remove(filterParam);
      }

      Iterator postParamsIterator = postParamsMap.keySet().iterator();

      while(postParamsIterator.hasNext()) {
         String key = (String)postParamsIterator.next();
         String[] values = (String[])postParamsMap.get(key);
         // Only the first value of a multi-valued parameter is kept.
         String value = values[0];
         postParamsBuilder.append(key).append("=").append(value).append(";");
      }

      return postParamsBuilder.toString();
   }

   /**
    * True for a work-center folder itself, or for a page or iView that has a work-center folder
    * among its ancestors. Any other visualisation type gives false.
    */
   public boolean isInWorkCenter(IPortalComponentRequest request, INavigationNode navTarget) {
      NavigationEventsHelperService navHelperService = (NavigationEventsHelperService)PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.helperservice.navigation_events_helper");
      int targetType = navTarget.getVisualizationType();
      if (targetType == INavigationConstants.TYPE_FOLDER && this.isWorkCenter(navTarget)) {
         return true;
      } else if (targetType == INavigationConstants.TYPE_PAGE || targetType == INavigationConstants.TYPE_IVIEW) {
         // Walks up parent nodes through the helper service until a parent is null, stopping at
         // the first work-center folder.
         for(INavigationNode navTargetParent = navHelperService.getParentNode(navTarget, request); navTargetParent != null; navTargetParent = navHelperService.getParentNode(navTargetParent, request)) {
            if (navTargetParent.getVisualizationType() == INavigationConstants.TYPE_FOLDER && this.isWorkCenter(navTargetParent)) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * A node is a work center when its ObjectClass attribute equals the work-center class name; a
    * missing attribute means false.
    */
   private boolean isWorkCenter(INavigationNode navTarget) {
      try {
         Object oClass = navTarget.getAttributeValue("com.sap.portal.pcd.gl.ObjectClass");
         return oClass.equals("com.sap.portal.workcenter") ? true : false;
      } catch (NoSuchAttributeException ex) {
         return false;
      }
   }

   /**
    * Reads a request value set by other code, not an HTTP parameter; the key is spelled
    * portla_mode.
    */
   private String getPortalModeParam(IPortalComponentRequest request) {
      return (String)request.getValue("portla_mode");
   }

   /**
    * Queues workProtectUnloadMsg under the number 30 for the body-end stage, taken from the
    * request's resource bundle.
    */
   private void addWorkProtectParams(IPortalComponentRequest request, IPortalComponentResponse response) {
      String unloadMsgKey = "UNLOAD_MSG";
      String unloadMsgValue = null;

      try {
         ResourceBundle bundle = request.getResourceBundle();
         // A missing bundle or a missing UNLOAD_MSG key falls back to the key text itself.
         if (bundle != null) {
            unloadMsgValue = bundle.getString(unloadMsgKey);
         } else {
            unloadMsgValue = unloadMsgKey;
         }
      } catch (MissingResourceException e) {
         unloadMsgValue = unloadMsgKey;
      }

      StringBuilder workProtectParamsBuilder = new StringBuilder();
      workProtectParamsBuilder.append("var workProtectUnloadMsg = '" + DeprecatedStringUtils.escapeToJS(unloadMsgValue) + "';");
      NavigationScriptsLoader.addInlineScript(NavigationScriptsLoader.Stage.BODY_SECTION_END, 30, workProtectParamsBuilder, request);
   }

   /**
    * Selects the script file suffix: ".org.js" when afpDebugMode is present, otherwise ".js".
    */
   private String getAFPScriptsSuffix(IPortalComponentRequest request) {
      String debugModeSuffix = isAFPDebugMode(request) ? ".org.js" : ".js";
      return debugModeSuffix;
   }

   /**
    * Only presence counts, so afpDebugMode=false still turns debug mode on.
    */
   private boolean isAFPDebugMode(IPortalComponentRequest request) {
      return request.getParameter("afpDebugMode") != null;
   }
}
