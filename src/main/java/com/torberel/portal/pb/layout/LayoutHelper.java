/*
 * Per-request helper for page layout rendering that derives values from the portal request. These
 * include translated UI strings, the user agent, the empty-document and loading-animation URLs,
 * and whether the client API is enabled. Most of these are computed on first use and cached in
 * fields, so an instance reflects the single request it was built with. The secure flag is read
 * once in the constructor. The public constants supply fixed id prefixes and component names.
 */
package com.torberel.portal.pb.layout;

import com.torberel.portal.navigation.loadinganimation.ILoadingAnimationService;
import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.useragent.IUserAgent;
import com.torberel.portal.useragent.IUserAgentService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Page Layout helper class
 */
public class LayoutHelper {

  public static final String IVU_IFRM_PREFIX = "ivuFrm_";           // $NON-NLS-1$
  public static final String IVU_IFRM_OBJ_PREFIX = "ivuFrmObj_";
  public static final String IVU_FORM_PREFIX = "ivuFormObj_";
  public static final String IVU_XMP_PREFIX = "ivuXmp_";            // $NON-NLS-1$
  public static final String IVU_IFRM_SPAN_PREFIX = "ivuFrmSpan_";  // $NON-NLS-1$
  public static final String TRAY_BOTTOM_BORDER_PREFIX = "trayBottomBorder_"; // $NON-NLS-1$
  public static final String TRAY_COVER_PREFIX = "trayCover_";  // $NON-NLS-1$
  public static final String PAGE_ID_PREFIX = "pageId_";        // $NON-NLS-1$
  public static final String PAGE_BUILDER_COMPONENT_NAME = "com.sap.portal.pagebuilder.pageBuilder";  // $NON-NLS-1$
  public static final String EMPTY_DOC_COMPONENT_NAME = "com.sap.portal.pagebuilder.emptyDocument";   // $NON-NLS-1$
  public static final String PROXY_MODES_COMPONENT_NAME = "com.sap.portal.pagebuilder.IviewModeProxy";   // $NON-NLS-1$
  public static final String PAGE_HELPER_COMPONENT_NAME = "com.sap.portal.pagebuilder.PageHelper";   // $NON-NLS-1$
  public static final String PB_PAGE_PROFILE = "pageProfile";

  public static final int PAGE_IVUS_NUM = 20;

  
  private IPortalComponentRequest mm_req    = null;
  private IUserAgent              mm_userAgent = null;
  private boolean                 mm_isSecuredRequest;
  private String                  mm_emptyDocumentUrl    = null;
  private String                  mm_loadingAnimationUrl = null;
  
  private ResourceBundle mm_bundle = null;
  private Map            mm_NLSStrings = new HashMap(20);
  private Boolean mm_addClientApi = null;
  private Boolean mm_addSizingApi = null;
  private Boolean mm_addReloadMessages = null;
  private Boolean mm_addEvents    = null;
  
  public  LayoutHelper(IPortalComponentRequest request) {
    mm_req = request;
    // The request must be non-null, because its secure flag is captured here; isSecuredRequest
    // returns that flag unchanged.
    mm_isSecuredRequest = request.getServletRequest().isSecure();
  }

  
  
  /**
   * Replaces the characters '/', '.' and ':' with '_' so the value can be used as a script identifier
   */
  public static String jScriptCompEncode(String jsValue){
    // Each of the three characters is replaced independently, so "a/b.c:d" becomes "a_b_c_d"; a
    // null value throws a NullPointerException.
    String jsEncoded = jsValue.replace('/','_');
    jsEncoded = jsEncoded.replace('.','_');
    jsEncoded = jsEncoded.replace(':','_');
    return jsEncoded;
  }

  public String getNLSString(String resource_key) {
    // The bundle for the request locale is loaded from the page builder component context on the
    // first call only and reused afterwards.
    if (  mm_bundle == null
        && null != mm_req) {

      Locale locale = mm_req.getLocale();

      IPortalComponentContext pageBuilderContext = mm_req.getComponentContext(PAGE_BUILDER_COMPONENT_NAME);
      mm_bundle = pageBuilderContext.getResourceBundle(locale);
    }
    
    if (mm_bundle != null) {
      // Translations are memoised per key in mm_NLSStrings, so a repeated key skips the bundle
      // lookup.
      String NLSString = (String)mm_NLSStrings.get(resource_key);
      if ( null == NLSString) {
        NLSString = getTranslatedString( resource_key, mm_bundle);
        mm_NLSStrings.put( resource_key, NLSString);
      }
      
      return NLSString;
    }
    
    // Without a bundle, the key itself is returned as the text.
    return resource_key;
  }
  
  public static String getTranslatedString( String resource_key, ResourceBundle bundle) {
    if (bundle != null) {
      // ResourceBundle.getString throws a MissingResourceException for an unknown key, so that
      // exception propagates out of getNLSString and nothing is cached for the key.
      String NLSString = bundle.getString(resource_key);
      return NLSString;
    }
    return resource_key;
  }
  
  /**
   * Returns the user agent of the request. It is resolved on the first call
   * and cached for later calls.
   *
   * @return IUserAgent
   */
  public IUserAgent getUserAgent(){
    if (mm_userAgent == null) {
      // The user agent service resolves the User-Agent header once, and later calls reuse the
      // cached object.
      IUserAgentService userAgentService = (IUserAgentService)PortalRuntime.getRuntimeResources().getService( "com.sap.portal.useragent.useragent");
      HttpServletRequest httpRequest = mm_req.getServletRequest();
      String userAgentString = httpRequest.getHeader( "User-Agent"); //$NON-NLS-1$
      mm_userAgent = userAgentService.getUserAgent(userAgentString);
    }
    return mm_userAgent;
  }

  public boolean isSecuredRequest () {
    return mm_isSecuredRequest;
  }
  
  public String getEmptyDocumentUrl() {
    if (mm_emptyDocumentUrl == null) {
    	// Built once by appending the fixed HTML path to the default page builder web resource
    	// path.
    	mm_emptyDocumentUrl = mm_req.getWebResourcePath("com.sap.portal.pagebuilder.default")
          + "/html/EmptyDocument.html"; //$NON-NLS-1$
    }
    return mm_emptyDocumentUrl;
  }

  public String getLoadingAnimationUrl() {
	  
	// Unlike the other getters, this looks up the service and asks it for the URL on every call.
	ILoadingAnimationService service = (ILoadingAnimationService) PortalRuntime.getRuntimeResources().
      getService( "com.sap.portal.navigation.contentarea.LoadingAnimationService");

	  return service.getLoadingAnimationComponentURL(mm_req);
  }

  
  public boolean addClientApi() {
      
  

    if (mm_addClientApi == null) {    
          // The page profile is stored on the parent node under PB_PAGE_PROFILE. Only a trayApi
          // value of "false", in any letter case, disables the API, so "FALSE" gives false while a
          // missing value or "no" gives true.
          String clientApiStr = ((IPortalComponentProfile) mm_req.getNode().getParentNode().getValue(LayoutHelper.PB_PAGE_PROFILE)).getProperty("trayApi"); //$NON-NLS-1$
       
            if (  clientApiStr != null
                  && clientApiStr.equalsIgnoreCase( "false"))  { //$NON-NLS-1$
                  mm_addClientApi = Boolean.FALSE;
          }
            else {
          mm_addClientApi = Boolean.TRUE;      	
          }
      
    }
    // The cached Boolean is unboxed to the primitive return type.
    return mm_addClientApi;
  }

      
  
}
