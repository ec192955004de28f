/*
 * Turns framework page attributes held in the shared storage, reached through
 * getNavHelperService(), into client-side initialization scripts. Each public handler reads its
 * own group of attribute names, fills in defaults for missing values and builds a script from the
 * result. Most handlers queue that script with NavigationScriptsLoader for the end of the body
 * section, with order values from 60 to 100; the CCP handler instead writes its script tag
 * straight into the response. The static headerless and screen capture handlers store their
 * defaulted values back together with a done-flag, so later calls take the stored values as they
 * are. The read-only state is cached on the request and the window resize default size in the HTTP
 * session.
 */
package com.torberel.portal.navigation.fpm.util;

import com.sap.portal.core.utils.NavigationScriptsLoader;
import com.sap.security.api.IUser;
import com.torberel.common.TracingConsts;
import com.torberel.portal.pcd.gl.PcdAccess;
import com.torberel.portal.pcd.gl.WriteProtectInfo;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.component.IPortalComponentURI;
import com.torberel.portal.prt.event.IPortalRequestEvent;
import com.torberel.portal.prt.util.DeprecatedStringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds no instance fields of its own; logger and getNavHelperService() come from
 * PhaseConfiguration, and every handler does its own shared storage reads.
 */
public class AFPPhaseConfiguration extends PhaseConfiguration {
	/*
	 * Names of the framework page attributes kept in the shared storage
	 */
	public static final String ATTR_NAME_TITLE_SUFFIX = "com.sap.portal.navigation.DesktopTitle";
	public static final String ATTR_NAME_STATIC_HEADERLESS_DISABLE_MODE = "com.sap.portal.navigation.disableUseOfStaticHeaderless";
	public static final String ATTR_NAME_STATIC_HEADERLESS_INNER_PAGE_PATH = "com.sap.portal.navigation.staticInnerPagePath";
	public static final String ATTR_NAME_STATIC_HEADERLESS_URL = "com.sap.portal.navigation.staticHeaderlessURL";
	public static final String ATTR_NAME_WINDPW_RESIZE_ENABLED_MODE = "com.sap.portal.navigation.resizeWindow";
	public static final String ATTR_NAME_WINDOW_RESIZE_DFL_SIZE = "com.sap.portal.navigation.resizeWindowDefaultSize";
	public static final String ATTR_KEY_USE_URLSCHEMA = "com.sap.portal.navigation.afp.useUrlSchema";
	public static final String ATTR_NAME_SCREEN_CAPTURE_MODE = "com.sap.portal.navigation.screenCaptureMode";
	public static final String ATTR_NAME_SCREEN_CAPTURE_URL = "com.sap.portal.navigation.screenCaptureToolUrl";
	
	public static final String ATTR_NAME_SHOW_SPLASH_SCREEN = "com.sap.portal.navigation.showSplashScreen";
	public static final String ATTR_NAME_SPLASH_SCREEN_URL = "com.sap.portal.navigation.splashScreenUrl";
	public static final String ATTR_NAME_SHOW_COPYRIGHT_TEXT = "com.sap.portal.navigation.showCopyrightText";
	public static final String ATTR_NAME_SHOW_LOADING_IMG = "com.sap.portal.navigation.showLoadImg";
	public static final String ATTR_NAME_CONTENT_AREA_URL = "com.sap.portal.navigation.contentAreaURL";
	public static final String ATTR_NAME_SHOW_LOADING_IN_HEADERLESS = "com.sap.portal.navigation.showLoadImgInHeaderless";
	public static final String ATTR_NAME_HELP_IMPLEMENTATION = "com.sap.portal.navigation.helpImplementation";
    public static final String ATTR_NAME_ENABLE_RTC_SESSION_MANAGER = "EnableRtcSessionManager";
    public static final String ATTR_NAME_RTC_SESSION_MANAGER_COMPONENT = "RtcSessionManagerComponent";
    public static final String ATTR_NAME_NAVIGATION_LEVELS = "com.sap.portal.navigation.levels";
	public static final String ATTR_NAME_IS_CCP = "com.sap.portal.navigation.isCCP";
	public static final String ATTR_NAME_CCP_SIDE_PANEL_APP_URL = "com.sap.portal.navigation.ccp.sidePanelAppURL";
   

	/**
	 * Collects the attribute keys listed above; none of the done-flags declared below are in this
	 * array, so it holds configuration values only.
	 */
	public static String[] attributeNames = { ATTR_NAME_TITLE_SUFFIX,
			ATTR_NAME_STATIC_HEADERLESS_DISABLE_MODE,
			ATTR_NAME_STATIC_HEADERLESS_INNER_PAGE_PATH,
			ATTR_NAME_STATIC_HEADERLESS_URL, ATTR_NAME_WINDPW_RESIZE_ENABLED_MODE,
			ATTR_NAME_WINDOW_RESIZE_DFL_SIZE,
	                ATTR_KEY_USE_URLSCHEMA,
	                ATTR_NAME_SCREEN_CAPTURE_MODE,
	                ATTR_NAME_SCREEN_CAPTURE_URL,
                    ATTR_NAME_SHOW_SPLASH_SCREEN, 
                    ATTR_NAME_SPLASH_SCREEN_URL,
                    ATTR_NAME_SHOW_COPYRIGHT_TEXT,
                    ATTR_NAME_SHOW_LOADING_IMG,
                    ATTR_NAME_CONTENT_AREA_URL,  
                    ATTR_NAME_SHOW_LOADING_IN_HEADERLESS,
						ATTR_NAME_IS_CCP,
 					 ATTR_NAME_CCP_SIDE_PANEL_APP_URL,
					 ATTR_NAME_HELP_IMPLEMENTATION,
                    ATTR_NAME_ENABLE_RTC_SESSION_MANAGER,
                    ATTR_NAME_RTC_SESSION_MANAGER_COMPONENT,
                    ATTR_NAME_NAVIGATION_LEVELS
	                };
	/*
	 * A query flag which stands for having all atributes stored into the store
	 * i.e.: initial storage of the attributes is done
	 */
	public static final String FLAG_INITIAL_STORE_DONE = "afp.flag.intialStorage";
		
	/*
	 * Flags that tell whether the static headerless and the screen capture
	 * attributes have already been stored into the shared storage
	 */
	private static final String FLAG_STATIC_HEADERLESS_RELATED_CONFIG_DONE = "flag.staticHeaderless";
	/**
	 * Both flags are stored with the value "true", but the handlers only test them for null, so
	 * any stored value counts as done.
	 */
	private static final String FLAG_SCREEN_CAPTURE_CONFIG_DONE = "flag.embeddedSupport";
	
    /**
     * Context names given to IPortalComponentURI.setContextName by getCCPURI and by
     * getPaneControllerURI, which addresses PANE_CONTROLLER_COMP.
     */
    private static final String CCP_COMP = "com.sap.tc~ccp.scn.uiflex~navigationhandler.AdaptPageHandler";
	private static final String PANE_CONTROLLER_COMP = "com.sap.tc~ccp.scn.uiflex~panecontroller.PaneController";
	/**
	 * Fallback side panel application URL, used when the side panel URL attribute is null or an
	 * empty string.
	 */
	private static final String CCP_APP_URL_DFL = "/irj/servlet/prt/portal/prtroot/pcd!3aportal_content!2fevery_user!2fccp_content!2fpage_builder!2fSidePanelApp";
	/**
	 * Request value key under which isPortalInReadOnlyMode caches the read-only state as the
	 * string "true" or "false".
	 */
	private static final String PCD_READ_ONLY = "PCD_READ_ONLY";
	
    /**
     * Makes two shared storage reads, one inside checkIsCCP and one for the side panel URL, and
     * produces output only in the CCP case; response is written to directly at call time.
     */
    public void handleCCPRelatedAttributes(IPortalComponentRequest request, IPortalComponentResponse response){
      String ccpDummyAppPageURL;
       Set paramNames = new HashSet();
       String isCCP = checkIsCCP();

       paramNames.add(ATTR_NAME_CCP_SIDE_PANEL_APP_URL);
       Map parameters = getNavHelperService().getDataFromSharedStorage(
                paramNames);
       if(logger.beTraced(TracingConsts.DEBUG)){
    	   logger.trace(TracingConsts.DEBUG,"AFPPhaseConfiguration.handleCCPRelatedAttributes","isCCP = "+isCCP);
       }
       // The comparison is exact and case-sensitive, so a stored "TRUE" or "yes" leaves the
       // response untouched.
       if (isCCP != null && "true".equals(isCCP)){
    	   ccpDummyAppPageURL = (String) parameters
                .get(ATTR_NAME_CCP_SIDE_PANEL_APP_URL);
    	   if ((ccpDummyAppPageURL == null) || ("".equals(ccpDummyAppPageURL)  )) {
    		    ccpDummyAppPageURL = CCP_APP_URL_DFL;
    	   }
    	   ccpHandler(request,response,ccpDummyAppPageURL);
       }
    }
    
	/**
	 * Returns the stored string unchanged, or null when the attribute is absent; callers compare
	 * it against "true" themselves.
	 */
	public String checkIsCCP() {
        String isCCP;
        Set paramNames = new HashSet();
        paramNames.add(ATTR_NAME_IS_CCP);
        Map parameters = getNavHelperService().getDataFromSharedStorage(
                paramNames);

        isCCP = (String) parameters
                .get(ATTR_NAME_IS_CCP);
		return isCCP;
	}
	
	
	/**
	 * Content is shown exactly when the portal content directory is not write-protected, so a
	 * read-only portal yields false.
	 */
	private boolean getIsShowContent(IPortalComponentRequest request){
		boolean isReadOnlyMode = isPortalInReadOnlyMode(request);
		if(isReadOnlyMode) {
			return false;
		}
		return true;
	}

	/**
	 * Builds a URL that fires eventName on CCP_COMP; ccpHandler calls it three times, once each
	 * for the AdaptPage, IsAdapted and ResetPage events.
	 */
	private String getCCPURI(String eventName, IPortalComponentRequest request) {
		IPortalRequestEvent event = request
				.createRequestEvent(eventName);
		IPortalComponentURI uri = request
				.createPortalComponentURI();
		uri.setContextName(CCP_COMP);
		uri.setPortalRequestEvent(event);
		String url = uri.toString();
		// Here we replace the slash portal with slash prt rw
		url = url.replaceAll("/portal/", "/prtrw/");
		return url;
	}
	
    /**
     * Collects three CCP event URLs, the pane controller URL and the show-content flag, then emits
     * one script calling CCPPlugin.init with six string arguments in this order: show-content,
     * adapt, is-adapted, reset, pane controller, side panel URL.
     */
    private void ccpHandler(IPortalComponentRequest request, IPortalComponentResponse response,String ccpDummyAppPageURL) {
    	String adaptURL;
    	String isAdaptedURL;
    	String resetPageURL;
    	String paneControllerURL;
    	boolean isShowContent;
    	
    	adaptURL = getCCPURI("AdaptPage", request);
    	isAdaptedURL  = getCCPURI("IsAdapted", request);
    	resetPageURL  = getCCPURI("ResetPage", request);
    	paneControllerURL = getPaneControllerURI("GetContentProvider", request);
    	isShowContent = getIsShowContent(request);
    	// The capacity of 200 is only a starting size; the buffer grows as the URLs are appended.
    	StringBuffer buf=new StringBuffer(200);
    	buf.append("<script type=\"text/javascript\"> /* <![CDATA[ */ EPCM.getSAPTop().LSAPI.CCPPlugin.init('");
    	// The boolean is appended as the text true or false inside quotes, so the client receives
    	// the string 'true' or 'false'.
    	buf.append(isShowContent);
    	buf.append("','");
    	buf.append(adaptURL);
    	buf.append("','");
    	buf.append(isAdaptedURL);
    	buf.append("','");
    	buf.append(resetPageURL);
    	buf.append("','");
    	buf.append(paneControllerURL);
    	buf.append("','");
    	buf.append(ccpDummyAppPageURL);
    	buf.append("'); /* ]]> */ </script>");
    	// This handler writes into the response immediately instead of queuing with
    	// NavigationScriptsLoader, so where the tag lands depends on when the handler is called.
    	response.write(buf.toString());
	}
    
	/**
	 * Same construction as getCCPURI, but it targets PANE_CONTROLLER_COMP; ccpHandler calls it
	 * with the GetContentProvider event.
	 */
	private String getPaneControllerURI(String eventName, IPortalComponentRequest request) {
		 IPortalRequestEvent event = request.createRequestEvent(eventName);
		 IPortalComponentURI uri = request.createPortalComponentURI();
		 uri.setContextName(PANE_CONTROLLER_COMP);
		 uri.setPortalRequestEvent(event);
		 String url = uri.toString();
		// Here we replace the slash portal with slash prt rw
		 url = url.replaceAll("/portal/", "/prtrw/");
		 return url;
	}
	
	/**
	 * Only the first call within a request asks the content directory for its write-protect state;
	 * it stores the answer on the request so that later calls in the same request reuse it.
	 */
	private boolean isPortalInReadOnlyMode(IPortalComponentRequest  portalRequest){	   

        String value = (String) portalRequest.getValue(PCD_READ_ONLY);
        if(value == null) {
            WriteProtectInfo writeProtectInfo = PcdAccess.getPcdUtils()
            .getWriteProtectInfo();
            Boolean isWriteProtected = writeProtectInfo.isWriteProtected();
            // If isWriteProtected yields null, String.valueOf gives "null", which Boolean.valueOf
            // below reads as false.
            value = String.valueOf(isWriteProtected);
            portalRequest.putValue(PCD_READ_ONLY, value);
        }
        // Boolean.valueOf(String) is true only for "true", ignoring case; every other string,
        // including "null", gives false.
        Boolean isWriteProtected = Boolean.valueOf(value);

        return isWriteProtected;
    }
    
    /**
	 * The handleStaticHeaderlessRelatedAttributes method reads the static
	 * headerless related attributes from the shared storage and passes them to
	 * the client side. On the first call the missing attributes get default
	 * values, the static headerless URL is extended with the session id and the
	 * user id, and the values are stored back into the shared storage together
	 * with a flag so that this is done only once.
	 */
   public void handleStaticHeaderlessRelatedAttributes(IPortalComponentRequest request, IPortalComponentResponse response){
	   // The done-flag is read in the same storage call as the two attributes, so one read tells
	   // both whether defaulting is needed and what the current values are.
	   Set staticHeaderlessParamNames = new HashSet();
	   staticHeaderlessParamNames.add(FLAG_STATIC_HEADERLESS_RELATED_CONFIG_DONE);
	   staticHeaderlessParamNames.add(ATTR_NAME_STATIC_HEADERLESS_DISABLE_MODE);
	   staticHeaderlessParamNames.add(ATTR_NAME_STATIC_HEADERLESS_URL);
	   
	   Map staticHeaderlessParameters = getNavHelperService().getDataFromSharedStorage(staticHeaderlessParamNames);
       /*
        * If the flag is null the storage does not contain the configuration yet,
        * so the attributes are completed and stored back together with the flag.
        * staticHeaderlessParameters maps each property attribute to it's value
        */
	   String flagStaticHeaderlessConfigDone = (String) staticHeaderlessParameters.get(FLAG_STATIC_HEADERLESS_RELATED_CONFIG_DONE);
	   if (flagStaticHeaderlessConfigDone == null) {
		   if(logger.beTraced(TracingConsts.DEBUG)){
			   logger.trace(TracingConsts.DEBUG,"AFPPhaseConfiguration.handleStaticHeaderlessRelatedAttributes","first time reading static headerless params from shared storage, about to change and restore them. staticHeaderlessParameters {0}",staticHeaderlessParameters.toString());
		   }
		   String disableStaticHeaderlessAttrVal = (String) staticHeaderlessParameters.get(ATTR_NAME_STATIC_HEADERLESS_DISABLE_MODE);
		   if (disableStaticHeaderlessAttrVal == null) {
			   // A missing disable mode defaults to "true", which turns the static headerless
			   // feature off.
			   disableStaticHeaderlessAttrVal = "true";
			   logger.trace(TracingConsts.DEBUG,"AFPPhaseConfiguration.handleStaticHeaderlessRelatedAttributes","Can't find attribute "+ATTR_NAME_STATIC_HEADERLESS_INNER_PAGE_PATH+" on frameworkpage -> by default feature is disabled");
		   }
		   String staticHeaderlessURLAttrVal = (String) staticHeaderlessParameters.get(ATTR_NAME_STATIC_HEADERLESS_URL);
		   if (staticHeaderlessURLAttrVal == null) {
			   // With no URL attribute the base is empty, so the stored URL becomes just "?"
			   // followed by the session id and user id.
			   staticHeaderlessURLAttrVal = "";
			   logger.trace(TracingConsts.DEBUG,"AFPPhaseConfiguration.handleStaticHeaderlessRelatedAttributes","Can't find attribute "+ATTR_NAME_STATIC_HEADERLESS_URL+" on frameworkpage");
		   }
		   // read the current user
	       IUser user = request.getUser();
	       String userId = user.getUniqueID();
		   // read the current session id
	       String sessionId = request.getServletRequest().getSession().getId();
		   // Example: base "/x/inner.html", session id "ABC" and user id "u1" give
		   // "/x/inner.html?ABCu1"; the session id and the JS-escaped user id are joined with no
		   // separator.
		   String staticHeaderlessPageURL = staticHeaderlessURLAttrVal+"?"+ sessionId+DeprecatedStringUtils.escapeToJS(userId);
		   if(logger.beTraced(TracingConsts.DEBUG)){
			   logger.trace(TracingConsts.DEBUG,"AFPPhaseConfiguration.handleStaticHeaderlessRelatedAttributes staticHeaderlessPageURL = {0} ",staticHeaderlessPageURL);
		   }
		   
		   Map restoreStaticParameters = new HashMap();
		   restoreStaticParameters.put(ATTR_NAME_STATIC_HEADERLESS_DISABLE_MODE,disableStaticHeaderlessAttrVal);
		   restoreStaticParameters.put(ATTR_NAME_STATIC_HEADERLESS_URL,staticHeaderlessPageURL);
		   // Storing the flag along with the values makes later calls skip this block, so the
		   // session id and user id of this first request stay in the stored URL.
		   restoreStaticParameters.put(FLAG_STATIC_HEADERLESS_RELATED_CONFIG_DONE,"true");
		   if(logger.beTraced(TracingConsts.DEBUG)){
			   logger.trace(TracingConsts.DEBUG,"AFPPhaseConfiguration.handleStaticHeaderlessRelatedAttributes"," About to restore to shared storade the static paramters: {0} ",restoreStaticParameters.toString());
		   }
		   getNavHelperService().storeDataToSharedStorage( restoreStaticParameters);
		   // Reads the data again after storing, so the script below uses the values as the
		   // storage returns them, not the local map.
		   staticHeaderlessParameters = getNavHelperService().getDataFromSharedStorage(staticHeaderlessParamNames);
	   }
	   
	   if(logger.beTraced(TracingConsts.DEBUG)){
		   logger.trace(TracingConsts.DEBUG,"AFPPhaseConfiguration.handleStaticHeaderlessRelatedAttributes","Rreading static headerless params from shared storage to pass it to the client side staticHeaderlessParameters = {0} ",staticHeaderlessParameters.toString());
	   }
	   // generates an inline script that takes the real data and insert to the
        // generated inline script
        StringBuilder staticHeaderlessAttributesBuilder = new StringBuilder();

        // Produces, for example,
        // staticHeaderlessConfig.init({disableStaticHeaderless:'true',staticHeaderlessURL:'?ABCu1'});
        // a missing key would appear as the text null.
        staticHeaderlessAttributesBuilder
                .append("staticHeaderlessConfig.init({");
        staticHeaderlessAttributesBuilder
                .append("disableStaticHeaderless:'"
                        + staticHeaderlessParameters
                                .get(ATTR_NAME_STATIC_HEADERLESS_DISABLE_MODE)
                        + "'" + ",");
        staticHeaderlessAttributesBuilder
        .append("staticHeaderlessURL:'"
                + staticHeaderlessParameters
                        .get(ATTR_NAME_STATIC_HEADERLESS_URL)
                + "'");        
        staticHeaderlessAttributesBuilder.append("});");
        
        // Queued with order value 70; the other queued handlers use 60 for the modal popup URL, 80
        // for the title suffix, 90 for window resize and 100 for screen capture.
        NavigationScriptsLoader.addInlineScript(NavigationScriptsLoader.Stage.BODY_SECTION_END, 70, staticHeaderlessAttributesBuilder, request);
   }
    
    /**
     * Emits a script only when the title suffix attribute exists; an empty stored value still
     * produces a call to init with ''.
     */
    public void handleTitleSuffix(IPortalComponentRequest request, IPortalComponentResponse response){
        Set titleAttrSet = new HashSet();
        titleAttrSet.add(AFPPhaseConfiguration.ATTR_NAME_TITLE_SUFFIX);
        Map params = getNavHelperService().getDataFromSharedStorage(titleAttrSet);
        String titleSuffixAttrVal = (String) params.get(AFPPhaseConfiguration.ATTR_NAME_TITLE_SUFFIX);
        if(logger.beTraced(TracingConsts.DEBUG)){
            logger.trace(TracingConsts.DEBUG,"AFPPhaseConfiguration.Suffix"," about to init title suffix to be {0} ",titleSuffixAttrVal);
        }
        if (titleSuffixAttrVal!=null){
            StringBuilder titleSuffixBuilder = new StringBuilder();            
            titleSuffixBuilder.append("if (LSAPI!='undefined'&& LSAPI!=null) { LSAPI.getVisualPlugin().init('");
            // The suffix is inserted between single quotes in the form it was stored.
            titleSuffixBuilder.append(titleSuffixAttrVal);           
            titleSuffixBuilder.append("'); }");
            NavigationScriptsLoader.addInlineScript(NavigationScriptsLoader.Stage.BODY_SECTION_END, 80, titleSuffixBuilder, request);        
        }
    }
    
    /**
   	 * 1.	The handleWindowResizeRelatedAttributes method is responsible for passing
   	 * the resize window related attributes to the client side.
   	 * 2.  It also responsible for handling the resizeWindow default size
   	 * attribute. The first time this attribute (default size) is found in the
   	 * shared storage it is stored in the session in order to be able to use it
   	 * in the future without reading it from the shared storage each request
   	 *
   	 */
   public void handleWindowResizeRelatedAttributes(IPortalComponentRequest request, IPortalComponentResponse response){
	   // The shared storage is read on every call, even when the session already holds the default
	   // size.
	   Set windowResizeParamNames = new HashSet();
	   windowResizeParamNames.add(ATTR_NAME_WINDPW_RESIZE_ENABLED_MODE);
	   windowResizeParamNames.add(ATTR_NAME_WINDOW_RESIZE_DFL_SIZE);
	   Map windowResizeParameters = getNavHelperService().getDataFromSharedStorage(windowResizeParamNames);
	   if(logger.beTraced(TracingConsts.DEBUG)){
		   logger.trace(TracingConsts.DEBUG,"AFPPhaseConfiguration.handleWindowResizeRelatedAttributes"," read the following WindowResizeRelatedAttributes from shared storage {0} ",windowResizeParameters.toString());
	   }
	   String windowResizeEnabledVal = (String) windowResizeParameters.get(ATTR_NAME_WINDPW_RESIZE_ENABLED_MODE);
	   if (windowResizeEnabledVal == null) {
		   // Without the enabled mode attribute the client is initialized with "disabled".
		   windowResizeEnabledVal = "disabled";
	   }
	   if(logger.beTraced(TracingConsts.DEBUG)){
		   logger.trace(TracingConsts.DEBUG,"AFPPhaseConfiguration.handleWindowResizeRelatedAttributes"," About to update value for doResizeWindow = {0} ",windowResizeEnabledVal);
	   }
	   StringBuilder windowResizeAttributesBuilder = new StringBuilder();
       windowResizeAttributesBuilder.append("if(doResize!='undefined'&& doResize!=null){doResize.init('" + windowResizeEnabledVal + "');}");
	   // Default window size of 890,88%, replaced by the session or shared storage value
	   String resizedWindowDefaultSizeValue = "width=890,height=88%";
       // Three cases: a session value wins over storage; without one, a stored size is cached in
       // the session and used; with neither, "width=890,height=88%" is used and nothing is cached,
       // so storage is consulted again on the next call.
       String dflSizeValue = (String) request.getServletRequest().getSession().getAttribute("ResizeDefaultValue");
       if (dflSizeValue == null) {
    	   dflSizeValue = (String) windowResizeParameters.get(ATTR_NAME_WINDOW_RESIZE_DFL_SIZE);
    	   if (dflSizeValue!=null){
    		   // From here on, storage changes to the default size are not seen for the rest of
    		   // this HTTP session.
    		   request.getServletRequest().getSession().setAttribute("ResizeDefaultValue", dflSizeValue);
    		   resizedWindowDefaultSizeValue = dflSizeValue;
    	   }
       } else {
    	   resizedWindowDefaultSizeValue = dflSizeValue;
       }
       if(logger.beTraced(TracingConsts.DEBUG)){
	   logger.trace(TracingConsts.DEBUG,"AFPPhaseConfiguration.handleWindowResizeRelatedAttributes"," About to update value for resizedWindowDefaultSize = {0} ",resizedWindowDefaultSizeValue);                 
       }
       // Both init calls go into one builder, so resize mode and default size reach the client as
       // a single inline script at order 90.
       windowResizeAttributesBuilder.append("if(windowDefaultSizeObject!='undefined'&& windowDefaultSizeObject!=null){windowDefaultSizeObject.init('" + resizedWindowDefaultSizeValue + "');}");
       NavigationScriptsLoader.addInlineScript(NavigationScriptsLoader.Stage.BODY_SECTION_END, 90, windowResizeAttributesBuilder, request);
   }
   
/**
	 * Passes the screen capture attributes to the client side, storing their
	 * defaults into the shared storage on the first call.
	 */  
   public void handleEmbeddedSupportRelatedAttributes(IPortalComponentRequest request, IPortalComponentResponse response){
       // Follows the same flag-and-restore pattern as the static headerless handler, but with its
       // own flag, so each group is defaulted independently.
       Set screenCaptureParamNames = new HashSet();
       screenCaptureParamNames.add(FLAG_SCREEN_CAPTURE_CONFIG_DONE);
       screenCaptureParamNames.add(ATTR_NAME_SCREEN_CAPTURE_MODE);
       screenCaptureParamNames.add(ATTR_NAME_SCREEN_CAPTURE_URL);
       
       Map screenCaptureParameters = getNavHelperService().getDataFromSharedStorage(screenCaptureParamNames);
       String flagScreenCaptureConfigDone = (String) screenCaptureParameters.get(FLAG_SCREEN_CAPTURE_CONFIG_DONE);
       if (flagScreenCaptureConfigDone == null) {
           if(logger.beTraced(TracingConsts.DEBUG)){
               logger.trace(TracingConsts.DEBUG,"AFPPhaseConfiguration.handleEmbeddedSupportRelatedAttributes","first time reading screen capture params from shared storage, about to change and restore them. screenCaptureParameters {0}",screenCaptureParameters.toString());
           }
           String screenCaptureModeAttrVal = (String) screenCaptureParameters.get(ATTR_NAME_SCREEN_CAPTURE_MODE);
           if (screenCaptureModeAttrVal == null) {
               // A missing capture mode is stored as "None" and a missing tool URL as "", and from
               // then on these defaults count as the configured values.
               screenCaptureModeAttrVal = "None";
               logger.trace(TracingConsts.DEBUG,"AFPPhaseConfiguration.handleEmbeddedSupportRelatedAttributes","Can't find attribute "+ATTR_NAME_SCREEN_CAPTURE_MODE+" on frameworkpage -> by default feature is None");
           }
           String screenCaptureToolUrlAttrVal = (String) screenCaptureParameters.get(ATTR_NAME_SCREEN_CAPTURE_URL);
           if (screenCaptureToolUrlAttrVal == null) {
               screenCaptureToolUrlAttrVal = "";
               logger.trace(TracingConsts.DEBUG,"AFPPhaseConfiguration.handleEmbeddedSupportRelatedAttributes","Can't find attribute "+ATTR_NAME_SCREEN_CAPTURE_URL+" on frameworkpage -> by default feature is empty");
           }
           
           Map restorescreenCaptureParameters = new HashMap();
           restorescreenCaptureParameters.put(ATTR_NAME_SCREEN_CAPTURE_MODE,screenCaptureModeAttrVal);
           restorescreenCaptureParameters.put(ATTR_NAME_SCREEN_CAPTURE_URL,screenCaptureToolUrlAttrVal);
           restorescreenCaptureParameters.put(FLAG_SCREEN_CAPTURE_CONFIG_DONE,"true");
           if(logger.beTraced(TracingConsts.DEBUG)){
               logger.trace(TracingConsts.DEBUG,"AFPPhaseConfiguration.handleEmbeddedSupportRelatedAttributes"," About to restore to shared storade the screen capature paramters: {0} ",restorescreenCaptureParameters.toString());
           }
           getNavHelperService().storeDataToSharedStorage(restorescreenCaptureParameters);
           // Reads the group again after storing so that the script uses the values as the storage
           // now returns them.
           screenCaptureParameters = getNavHelperService().getDataFromSharedStorage(screenCaptureParamNames);
       }
       if(logger.beTraced(TracingConsts.DEBUG)){
           logger.trace(TracingConsts.DEBUG,"AFPPhaseConfiguration.handleEmbeddedSupportRelatedAttributes","About to init ScreenCapturingPlugin with  screenCaptureParameters =  |{0}| ",screenCaptureParameters.toString());
       }
       // generates an inline script that takes the real data and insert to the
       // generated inline script
       StringBuilder EmbeddedSupportAttributesBuilder = new StringBuilder();        
       // With the defaults this yields if(LSAPI!='undefined'&&
       // LSAPI!=null){LSAPI.getScreenCapturingPlugin().init('None','');}.
       EmbeddedSupportAttributesBuilder.append("if(LSAPI!='undefined'&& LSAPI!=null){LSAPI.getScreenCapturingPlugin().init('"
                       + screenCaptureParameters.get(ATTR_NAME_SCREEN_CAPTURE_MODE)
                       + "'" + "," + "'"
                       + screenCaptureParameters.get(ATTR_NAME_SCREEN_CAPTURE_URL)
                       + "'" + ");" + "}");
       NavigationScriptsLoader.addInlineScript(NavigationScriptsLoader.Stage.BODY_SECTION_END, 100, EmbeddedSupportAttributesBuilder, request);        
   }
	
	/**
	 * Has no done-flag: the content area URL is read on every call and emitted at order 60, or
	 * only traced when it is absent.
	 */
	public void initModalPopupURL(IPortalComponentRequest request, IPortalComponentResponse response) {
		Set set = new HashSet();
		set.add(ATTR_NAME_CONTENT_AREA_URL);
		final Map params = getNavHelperService().getDataFromSharedStorage(set);
		final String contentAreaURLAttrVal = (String)params.get(ATTR_NAME_CONTENT_AREA_URL);
		if (logger.beTraced(TracingConsts.DEBUG)) {
			logger.trace(TracingConsts.DEBUG,"AFPPhaseConfiguration.initModalPopupURL"," about to init modalPopUpURL with contentAreaURL {0} ", contentAreaURLAttrVal);
		}
		if(contentAreaURLAttrVal!=null) {
			StringBuilder modalPopupURLBuilder = new StringBuilder();
			modalPopupURLBuilder.append("frameworkSupport.initModalPopupURL({");
			// Produces, for a stored value "/content",
			// frameworkSupport.initModalPopupURL({modalPopupURL:'/content'}); with the value
			// placed between single quotes as it is stored.
			modalPopupURLBuilder.append("modalPopupURL:'" + contentAreaURLAttrVal + "'");
			modalPopupURLBuilder.append("});");
			NavigationScriptsLoader.addInlineScript(NavigationScriptsLoader.Stage.BODY_SECTION_END, 60 , modalPopupURLBuilder,request);
		} else if (logger.beTraced(TracingConsts.DEBUG)) {
			logger.trace(TracingConsts.DEBUG,"AFPPhaseConfiguration.initModalPopupURL"," failed to init modalPopUpURL since we got null contentAreaURL  ");
		}
	}
	
}
