/*
 * Renders the content area of one iView for a tag nested in an IiViewExposer, and chooses the
 * markup by the iView's isolation mode. Embedded iViews write their stored content, or a timeout
 * script with a localized message, depending on the include status, and push the iView's cookies
 * and resources into the response. URL-isolated iViews get an iframe that buildIFrameHtml builds
 * from style, attribute and event tables chosen by the height type. doStartTag first stores the
 * request, response, page ID map, layout helper and user-agent type in fields, because
 * addIviewResources and buildIFrameHtml read them. The markup goes into a span whose ID is the
 * page-level ID plus Content, and the span is hidden when the tray starts closed.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IPBIncludeResources;
import com.torberel.portal.pb.IiView;
import com.torberel.portal.pb.IiViewStorage;
import com.torberel.portal.pb.PBIncludeStatus;
import com.torberel.portal.pb.iviewdef.IviewHeightType;
import com.torberel.portal.pb.iviewdef.IviewIsolationMode;
import com.torberel.portal.pb.iviewdef.IviewTrayExpansionMode;
import com.torberel.portal.pb.layout.LayoutHelper;
import com.torberel.portal.pb.utils.FormUtils;
import com.torberel.portal.prt.component.CachingLevel;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.pom.NodeMode;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.useragent.IUserAgent;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class IViewContent extends TagSupport
{
	/**
	 * These fields are set at the start of each doStartTag and read by the private helpers.
	 */
	private IPortalComponentRequest 			mm_req;
	private IPortalComponentResponse			mm_resp;
	private Map 								mm_pageIViewsIDs;
	private transient LayoutHelper 			    mm_layoutHelper;
	// hold data about current browser
	private IUserAgent 		mm_userAgent = null;
	private String 			mm_userAgentType;		// MSIE or Mozilla or Netscape

	public int doStartTag() throws JspException
	{
		try
		{
			// obtain a reference to the closest ancestor of type IiViewExposer
			IiViewExposer iViewExposer = (IiViewExposer)findAncestorWithClass(this, com.torberel.portal.pb.layout.taglib.IiViewExposer.class);

			
			mm_req = iViewExposer.getReq();
			mm_resp = iViewExposer.getResp();
			mm_pageIViewsIDs = iViewExposer.getPageIviewIds();
			mm_layoutHelper = iViewExposer.getLayoutHelper();
			mm_userAgent = mm_layoutHelper.getUserAgent();
			// Without a user agent the type defaults to MSIE, so the Mozilla and Netscape
			// zero-height rule is skipped and the form submit uses its MSIE variant.
			if (mm_userAgent == null)
			{
				mm_userAgentType = "MSIE";
			}
			else
			{
				mm_userAgentType = mm_userAgent.getType();
			}

			IiViewStorage iViewStorage = iViewExposer.getiViewStorage();
			IiView currIview = iViewExposer.getiViewStorage().getIiView();
			 String ivuId = currIview.getIviewID();
			  String ivuPageId = (String)iViewExposer.getPageIviewIds().get(ivuId);  
			  String ivuHtml = "";
			
			IviewIsolationMode ivuIsolationMode = currIview.getIsolationMode();
			IviewHeightType ivuHeightType = currIview.getHeightType();
			PBIncludeStatus ivuIncludeStatus =  iViewExposer.getiViewStorage().getIncludeStatus();
			
			// Any other isolation mode leaves ivuHtml empty, so only the span is written.
			if (ivuIsolationMode == IviewIsolationMode.EMBEDDED)
			{
				if (ivuIncludeStatus == PBIncludeStatus.CONTENT ||
				  ivuIncludeStatus == PBIncludeStatus.CACHE_CONTENT) 
				{
						
						// In case of embedded isolation, the content gets presented by
						//  the JSP tag lib. In the standard, non-tray mode, HTML containers
						//  can by used to enable apearence manipulations (as we use ivuHiding,
						//  in the tray edit page)
						ivuHtml = iViewStorage.getContent(); 
					// Cookies and resources are added only in the branches that show stored
					// content; TIME_OUT_NO_CACHE_CONTENT and a null status add none.
					addIviewResources(iViewStorage.getResources());
				} 
				else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_CACHE_CONTENT)
				{
					//c.	Loading iView content, problem occurred during loading the iView content. For instance – time out. Cache content. <— TimeOutCache
					StringBuffer ivuMsgHtml = new StringBuffer("<script type=\"text/javascript\">var myiVuId =\'" + ivuId + "\'; " + 
										"pageSupport.embedTimeoutMessage(pageSupport.EMBEDDED," +
										"pageSupport.TIME_OUT_CACHE_CONTENT,\"");
					// The reload URL sits inside a double-quoted JavaScript string, so it is
					// escaped; String.valueOf turns a null URL into the text null.
					ivuMsgHtml.append(ivuPageId).append("\",\"" + encodeJavaScriptString(String.valueOf(iViewStorage.getReloadURL())) + "\");</script>");
					ivuMsgHtml.append(mm_layoutHelper.getNLSString("TIME_OUT_CACHE_CONTENT_LABEL"));
					// The script and the localized notice come before the cached content.
					ivuHtml =  ivuMsgHtml.append(iViewStorage.getContent()).toString();
				    addIviewResources(iViewStorage.getResources());
				} 
				else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_NO_CACHE_CONTENT)
				{
					//d.	Loading iView content, problem occurred during loading the iView content. For instance – time out. Cache exists but CacheValidity = 0 <— TimeOutNoCache
					StringBuffer ivuMsgHtml = new StringBuffer("<script type=\"text/javascript\">var myiVuId =\'" + ivuId + "\'; " + 
										"pageSupport.embedTimeoutMessage(pageSupport.EMBEDDED," +
										"pageSupport.TIME_OUT_NO_CACHE_CONTENT,\"");
					ivuMsgHtml.append(ivuPageId).append("\",\"" + encodeJavaScriptString(String.valueOf(iViewStorage.getReloadURL())) + "\");</script>");
					ivuMsgHtml.append(mm_layoutHelper.getNLSString("TIME_OUT_NO_CACHE_CONTENT_LABEL"));
					// No content is appended here, only the script and the message.
					ivuHtml = ivuMsgHtml.toString();
				}  
				else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_CACHE_CONTENT_CACHE_REF)
				{
						//e.	Loading iView content, problem occurred during loading the iView content. For instance – time out. Cache content and CacheValidity changed <– TimeOutCacheRef
					ivuHtml = iViewStorage.getContent();
					// Both CACHE_REF statuses render the stored content without a timeout message.
					addIviewResources(iViewStorage.getResources());
				} 
				else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_NO_CACHE_CONTENT_CACHE_REF)
				{
						//f.	Loading iView content, problem occurred during loading the iView content. For instance – time out. Cache exists but CacheValidity = 0  <— TimeOutNoCacheRef
					ivuHtml = iViewStorage.getContent();
															addIviewResources(iViewStorage.getResources());
				}
				else if (ivuIncludeStatus == null)
				{
						StringBuffer ivuMsgHtml = new StringBuffer(mm_layoutHelper.getNLSString("NULL_NO_CONTENT_LABEL"));
							// The link reloads the whole window, bypassing the browser cache.
							ivuMsgHtml.append(" <a href=\"#\" onclick=\"window.location.reload(true);\">").append(mm_layoutHelper.getNLSString("TIME_OUT_RELOAD_LINK")).append("</a>");
							ivuHtml = ivuMsgHtml.toString();
							System.err.println("IViewContent:   iViewStorage.getIncludeStatus() returned Null");	
				}
			}
			else if (ivuIsolationMode == IviewIsolationMode.URL)
			  {


				 // buildIFrameHtml writes styles into the style attribute, attributes as plain
				 // attributes, and events as handler attributes. Hashtable enumeration order is
				 // unspecified, so their order in the output is not fixed.
				 Hashtable iframeStyles = new Hashtable();
				 Hashtable iframeAdditionalAttribs = new Hashtable();
				 Hashtable iframeEvents = new Hashtable();

				 iframeStyles.put("width", "100%");
				 int ivuHeight = currIview.getHeight();
				 int ivuMinAutoHeight = currIview.getMinAutoHeight();
				 int ivuMaxAutoHeight = currIview.getMaxAutoHeight();
				 
				 if (ivuHeightType == IviewHeightType.AUTOMATIC)
				 {
					String iFrameId = "ivuFrm_" + ivuPageId;
					// Example: minAutoHeight 0 gives 1, and initIframeHeight 300 then raises it to
					// 300; with minAutoHeight 400 and 300 in the profile, 400 stays.
					int iframeInitialHeight = ivuMinAutoHeight ;
					if (iframeInitialHeight == 0)
					{
						iframeInitialHeight = 1;
					}
					
					IPortalComponentProfile profile = mm_req.getComponentContext(ivuId).getProfile();
					String initIviewHeight = profile.getProperty("com.sap.portal.iview.initIframeHeight");
					int initIviewHeightValue = 0;
					if (initIviewHeight != null)
					{
						// A non-numeric value throws NumberFormatException, which the IOException
						// handler does not catch.
						initIviewHeightValue = Integer.parseInt(initIviewHeight);
					}					
					if (initIviewHeightValue > iframeInitialHeight) {
						iframeInitialHeight = initIviewHeightValue;
					}
					
					// The ID built here must match the ivuFrm_ ID that buildIFrameHtml gives the
					// iframe, or adjustHeight finds no element.
					iframeEvents.put("autoHeight",new EventPair("onload", "pageSupport.adjustHeight(document.getElementById('" + iFrameId + "'))"));		
					iframeAdditionalAttribs.put("minAutoHeight", Integer.toString(ivuMinAutoHeight));
					iframeAdditionalAttribs.put("maxAutoHeight", Integer.toString(ivuMaxAutoHeight));
					iframeAdditionalAttribs.put("defaultHeight", ivuHeight +"px");
					iframeAdditionalAttribs.put("height", iframeInitialHeight +"px");
				 }
				 else if(ivuHeightType == IviewHeightType.FIXED) 
				 {
									 
				   // A fixed height goes both into the style and into a fixedHeight attribute.
				   iframeStyles.put("height", ivuHeight + "px");
				   iframeAdditionalAttribs.put("fixedHeight", ivuHeight + "px");
				 }
				 else if(ivuHeightType == IviewHeightType.FULL_PAGE)
				 {
				   // A full-page iView gets no height style, only the fullPage marker.
				   iframeAdditionalAttribs.put("fullPage", "true");
				 }			
				// Every URL-isolated iView gets the hasTray marker.
				iframeAdditionalAttribs.put("hasTray", "true");
				  StringBuffer ivuUrl = iViewStorage.getURL();
				  // When using refresh mode on a non-shared iView, don't use the cached iView - get a new one
				  if ((mm_req.getNode().getNodeMode() == NodeMode.REFRESH_MODE) && (iViewStorage.getIiView().getCachingLevel() != CachingLevel.SHARED)) {
				    ivuUrl = new StringBuffer(200).append(iViewStorage.getRefreshURL());
				  }
			// The iView number is passed on to pad the frame name.
			ivuHtml = buildIFrameHtml(ivuUrl, ivuId, ivuIsolationMode, iframeStyles, iframeAdditionalAttribs, iframeEvents, iViewStorage, iViewExposer.getiViewNumber());	
			}

			  // in case this iview is closed by default - add style="display:none"
			  
			  pageContext.getOut().write("<span id=\"" + ivuPageId + "Content\"");
			  // Closed iViews are hidden here, and buildIFrameHtml also withholds their real src.
			  if (currIview.getTrayExpansionMode() == IviewTrayExpansionMode.CLOSE) {
					  pageContext.getOut().write(" style=\"display:none\"");
			  }
				pageContext.getOut().write(">");
				pageContext.getOut().write(ivuHtml);
				pageContext.getOut().write("</span>");			

			return Tag.EVAL_BODY_INCLUDE;
			
		}
		catch (IOException ex)
		{
			throw new JspException(ex);
		}
		
	}
	
	/**
	 * Null-safe for the container and both arrays: each cookie is added to the response, and each
	 * resource is included with the current request, in array order.
	 */
	private void addIviewResources(IPBIncludeResources ivuResources) {
		if(ivuResources == null) return;
		Cookie[] cookies = ivuResources.getCookies();
		IResource[] resources = ivuResources.getResources();
		if(cookies != null) {
			for (int i = 0; i < cookies.length; i++)
			{
				mm_resp.addCookie(cookies[i]);
			} 	
		}
		if(resources != null) {
			for (int i = 0; i < resources.length; i++)
			{
 				mm_resp.include(mm_req ,resources[i]); 		
			}		
		}

	}
	
	
/**
 * Builds the HTML of the iframe (and, if needed, the form) that shows an isolated iView.
 */
private String buildIFrameHtml(StringBuffer ivuUrl, String ivuId, IviewIsolationMode ivuIsolationMode, Hashtable iframeStyles, Hashtable iframeAdditionalAttribs, Hashtable iframeEvents, IiViewStorage storage, int iviewNumber) 
{
	// The page ID is looked up again from the same map, so it matches the one doStartTag used for
	// the span and the onload handler.
	String ivuPageId = (String)mm_pageIViewsIDs.get(ivuId);
	String iFrameId = "ivuFrm_" + ivuPageId;
	String iFramespanId = "ivuFrmSpan_" + ivuPageId;
	
	StringBuffer iFrameHtml = new StringBuffer(1000);
	Enumeration stylesEnum = iframeStyles.keys();
	Enumeration attributesEnum = iframeAdditionalAttribs.keys();
	Enumeration eventsEnum = iframeEvents.keys();
	IviewTrayExpansionMode trayMode = storage.getIiView().getTrayExpansionMode();
	
	// A form is used only when the storage asks for one and at least one request parameter exists.
	boolean useForm = storage.isUseForm();
	if(!storage.getRequestParameters().getParamCollectionIT().hasNext()) {
		useForm = false;
	}
  
	
	//APPEND REQUEST PARAMETERS
	String urlParams = storage.getRequestParameters().getURLParams();
	// This changes ivuUrl itself: /x with a=1 becomes /x?a=1, and /x?b=2 becomes /x?b=2&a=1.
	if(urlParams != null) {
		if (ivuUrl.toString().indexOf("?") == -1)
						{
				ivuUrl.append("?").append(urlParams);
						}
		else {
		  ivuUrl.append("&").append(urlParams);
		}
	}
	// Page-level data goes ahead of the iframe in the returned string.
	if(storage.getPageLevelData() != null) {
		iFrameHtml.append(storage.getPageLevelData());
	}
		
		
	//add the JSP component 
	if(storage.getJspComponentName() != null) {
		// The JSP's output goes to the response through include, not into the returned string.
		IResource resource = mm_req.getResource(storage.getJspComponentName(), "jsp", storage.getJspFileName()) ;
		mm_resp.include(mm_req, resource);
	}

	StringBuffer iframeName = new StringBuffer(100);
	iframeName.append(storage.getIiView().getTitle());
	// Example: title News with iviewNumber 2 gives a name ending in two spaces, so iViews that
	// share a title but differ in number get different names.
	for(int i=0; i<iviewNumber; i++) {
		iframeName.append(' ');
	}
	iFrameHtml.append("<iframe  frameBorder=\"0\" ");
	iFrameHtml.append(" id=\"").append(iFrameId).append("\" name=\"").append(encodeHtmlAttribute(iframeName.toString())).append("\"");
	// add title for accessibility support
	iFrameHtml.append(" title=\"").append(encodeHtmlAttribute(iframeName.toString())).append("\"");
	//just set the src for iVus that are open, the others will get their content if expanded 
	if ((trayMode == IviewTrayExpansionMode.OPEN) && (!useForm)) {
		iFrameHtml.append(" src=\"").append(encodeHtmlAttribute(ivuUrl.toString())).append("\" ");
	}
	else {
	  // Iframes that don't load their URL now get the loading-animation URL, about:blank for
	  // non-secured requests, or the layout helper's empty document URL for secured ones.
	  if (storage.isLoadingAnimationNeeded()) {
			  iFrameHtml.append(" src=\"" + mm_layoutHelper.getLoadingAnimationUrl() + "\"");
	  }
	  else if (mm_layoutHelper.isSecuredRequest() == false) {
			  iFrameHtml.append(" src=\"about:blank\" ");
	  }
	  else {
		  iFrameHtml.append(" src=\"").append(mm_layoutHelper.getEmptyDocumentUrl()).append("\"");
	  }
	}
	iFrameHtml.append(" style=\"");
	// Each style is written as key:value; inside the style attribute.
	while ( stylesEnum.hasMoreElements()) {
		 String styleKey = (String) stylesEnum.nextElement();
	  iFrameHtml.append(styleKey).append(":").append((String)iframeStyles.get(styleKey)).append(";");
	}
	// closed iViews get height:0px; in Mozilla and Netscape
	
	if ((mm_userAgentType.equals("Mozilla") || mm_userAgentType.equals("Netscape")) && trayMode == IviewTrayExpansionMode.CLOSE) {
	  iFrameHtml.append("height:0px;");
	}
	
	iFrameHtml.append("\" ");
	// Attribute values are written without escaping.
	while ( attributesEnum.hasMoreElements()) {
		String attribeKey = (String)attributesEnum.nextElement();
	  iFrameHtml.append(" ").append(attribeKey).append("=\"").append((String)iframeAdditionalAttribs.get(attribeKey)).append("\" ");
	}
	// The table key, such as autoHeight, is used only for lookup; the attribute name comes from
	// the pair.
	while ( eventsEnum.hasMoreElements()) {
		String eventKey = (String)eventsEnum.nextElement();
		EventPair pair = (EventPair)iframeEvents.get(eventKey);
		iFrameHtml.append(" ").append(pair.eventName).append("=\"").append(pair.eventFunc).append("\"");
	}
	iFrameHtml.append(" ></iframe>");
	// mark the iVu's url, so we can later load it if the iVu is expanded
	if (trayMode == IviewTrayExpansionMode.CLOSE) {
	  // The URL is escaped for a double-quoted JavaScript string so that _setSrc can load it
	  // later.
	  iFrameHtml.append("<script type=\"text/javascript\"> pageSupport._setSrc(\"" + ivuPageId + "\", \"" + encodeJavaScriptString(ivuUrl.toString()) + "\");</script>");
	}
	
	if (useForm) { 
		// create a form object for the iView, and use is for submiting open iViews and 
		//  as a "mark" for closed iViews
		String formId = "ivuFormObj_" + ivuPageId;

			// If in Refresh mode on a non-shared iView - use the refresh request parameters.
			if ((mm_req.getNode().getNodeMode() == NodeMode.REFRESH_MODE) && (storage.getIiView().getCachingLevel() != CachingLevel.SHARED)) {
			FormUtils.getForm(iFrameHtml, storage.getRefreshRequestParameters(), ivuUrl , formId, iframeName.toString(), storage.getMethod());
			}
			else {
		    FormUtils.getForm(iFrameHtml, storage.getRequestParameters(), ivuUrl , formId, iframeName.toString(), storage.getMethod());
			}

		// Only open iViews submit the form at once; closed ones keep it as a mark.
		if (trayMode == IviewTrayExpansionMode.OPEN) {
		  if(!storage.isLoadingAnimationNeeded()) {
		  // The last argument is true only for MSIE, including the default used when no user agent
		  // was found.
		  FormUtils.getFormSubmit(iFrameHtml, formId, mm_userAgentType.equals("MSIE"));
		  }
		  else {
			  // With a loading animation, the submit is issued through the variant that takes the
			  // storage's delay time.
			  FormUtils.getFormSubmitWithLoading(iFrameHtml, formId, storage.getLoadingAnimationDelayTime());
		  	  }
		}
	}
	return iFrameHtml.toString();
}
	
	/**
	 * Escapes the five HTML-special characters, so a"b&c becomes a&quot;b&amp;c; null returns
	 * null.
	 */
	private static String encodeHtmlAttribute(String value) {
		if (value == null) return null;
		StringBuffer sb = new StringBuffer(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Backslash-escapes backslash and both quote kinds, so a'b becomes a\'b; null returns null.
	 */
	private static String encodeJavaScriptString(String value) {
		if (value == null) return null;
		StringBuffer sb = new StringBuffer(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '"' || c == '\'') {
				sb.append('\\').append(c);
			}
			else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Holds an iframe event attribute name, such as onload, and the JavaScript it runs;
	 * buildIFrameHtml writes them as name="code".
	 */
	private class EventPair {
	  public EventPair(String eventName, String eventFunc) {
		this.eventName = eventName;
		this.eventFunc = eventFunc;
	  }
	 
	   public String eventName;
	   public String eventFunc;
	}

	
}
