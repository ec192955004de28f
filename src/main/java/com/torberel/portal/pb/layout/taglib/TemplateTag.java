/*
 * A JSP tag that surrounds a layout's body and writes inline client script describing the page and
 * its iViews. doStartTag reads the portal request and response from the page context, the current
 * node and its parent page node, and publishes a PageVariables object. In page editor mode it
 * stops there with design-time run mode; otherwise it loads main storage and layout structure from
 * the parent node, maps each iView to a page-local ID, writes one script block and, when asked, a
 * hidden timeout message template. doEndTag, outside page editor mode, adds full-page sizing and
 * remove-confirmation script when the request asks for them. Later methods read fields that
 * doStartTag fills, so doStartTag must run first on each use of the tag.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.htmlb.Document;
import com.torberel.htmlb.FlowLayout;
import com.torberel.htmlb.MessageBar;
import com.torberel.htmlb.enums.MessageType;
import com.torberel.htmlb.rendering.IPageContext;
import com.torberel.htmlb.rendering.PageContextFactory;
import com.torberel.htmlb.taglib.RendererContextTag;
import com.torberel.portal.pb.IContentStorage;
import com.torberel.portal.pb.IiView;
import com.torberel.portal.pb.IiViewStorage;
import com.torberel.portal.pb.PageBuilderScriptLoader;
import com.torberel.portal.pb.iviewdef.IviewIsolationMode;
import com.torberel.portal.pb.iviewdef.IviewTrayExpansionMode;
import com.torberel.portal.pb.layout.ILayoutStructure;
import com.torberel.portal.pb.layout.LayoutHelper;
import com.torberel.portal.pb.layout.taglib.variabledef.RunMode;
import com.torberel.portal.pb.util.LoggerProvider;
import com.torberel.portal.prt.component.CachingLevel;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.component.IPortalComponentURI;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.util.DeprecatedStringUtils;
import com.torberel.portal.useragent.IUserAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 
 * 
 * This tag is an abstraction of the page's template. It is invoked by a layout
 * AppComponent. It has two roles, one is to prepare creation of the page itself
 * i.e. the visible part of the page. The other one is related to available
 * runtime variables description and creation. It also holds a property to
 * eliminate message messageTemplate creation.
 */
@SuppressWarnings(value = { "unchecked", "serial" })
public class TemplateTag extends TagSupport {
	// Taken from the page context attributes in doStartTag; every script and URL writer below uses
	// this request and response.
	private IPortalComponentRequest mm_req = null;
	private IPortalComponentResponse mm_resp = null;
	private IContentStorage mm_mainStorage = null;
	private ILayoutStructure mm_layoutProfileWrapper = null;
	// Ordered list of iView IDs from the layout structure; each ID's position in this list becomes
	// part of its page-local ID.
	private List mm_pageIViews = null;
	private transient LayoutHelper mm_layoutHelper = null;

	// User Agent Service attributes
	private IUserAgent mm_userAgent = null;
	// Holds "MSIE" when the helper finds no user agent, otherwise the agent's own type.
	private String mm_userAgentType;
	
	private INode mm_currNode = null;
	private INode mm_parentNode = null;
	private String mm_pageDepth = null;
	// Maps iView ID to page-local ID; this is the map object stored on the portal node under
	// "pageIViewsIDs", so it is shared with any other layout reading that value.
	private Map mm_pageIViewsIDs = null;
	private static final PPLogger mm_logger = LoggerProvider.getLogger();

	// Appended to "com.sap.portal.pagebuilder." to name the component whose URL becomes the
	// remove-confirmation path.
	final String REMOVE_CONFIRM_MSG_COMPONENT = "removeIViewConfirmMsg";
	private PageVariables mm_pageVariables = null;
	private String mm_NodeModeValue;
	private String mm_parentNodeName;
	private String mm_parentNodeID;
	// Set from the JSP attribute; when true, needMessagesTemplates returns false and no timeout
	// template is written.
	private boolean eliminatemessagebar = false;

	/**
	 * Does all the work of retrieving elements from the node like
	 * LayoutHelper, the ID:s of the IView:s, the Main content storage,
	 * Layout profile etc.. This is the place where the client js code is
	 * created.
	 * 
	 * @throws JspException
	 *             when exception occurs and reports it
	 * @return int value EVAL_BODY_INCLUDE
	 */
	public int doStartTag() throws JspException {
		// Any exception here is traced and swallowed, so the body is still included even if setup
		// stops halfway.
		try {
			mm_req = (IPortalComponentRequest)pageContext.getAttribute("javax.servlet.jsp.jspRequest");
			mm_resp = (IPortalComponentResponse)pageContext.getAttribute("javax.servlet.jsp.jspResponse");

			mm_currNode = mm_req.getNode();
			mm_NodeModeValue = mm_currNode.getNodeMode().toString();
			// The parent node is the page; its name labels traces and debug comments, and its
			// iViewID value becomes the page ID in the script.
			mm_parentNode = mm_currNode.getParentNode(); // Retreives the page
			mm_parentNodeName = mm_parentNode.getNodeName();
			mm_parentNodeID = (String)mm_parentNode.getValue("com.sap.portal.page.value.iViewID");
			mm_pageVariables = new PageVariables();
			mm_logger.trace(TracingConsts.PATH, "doStartTag", "LAYOUT STARTED FOR PAGE {0}",
					mm_parentNodeName);
			// Sets layout helper, do not use a layout Helper from another layout
			// AppComponent!
			mm_layoutHelper = new LayoutHelper(mm_req);
			mm_userAgent = mm_layoutHelper.getUserAgent();
			mm_pageVariables.setUserAgent(mm_userAgent);
			// Published before the run-mode branch, so the body sees the same object in both
			// modes; the run mode is set on it just below.
			pageContext.setAttribute("epPageVariables", mm_pageVariables);

			if (mm_userAgent == null) {
				mm_userAgentType = "MSIE";
				mm_logger
					.trace(
						TracingConsts.DEBUG,
						"doStartTag",
						"userAgentService.getUserAgent(userAgentString) returned Null. Default user agent type (MSIE) is used");
			}
			else {
				mm_userAgentType = mm_userAgent.getType();
			}

			// Page editor mode returns early: no helper is stored on the parent node, no storage
			// is loaded and no script is written. doEndTag checks the same value.
			if (mm_NodeModeValue.equals("pageeditor")) {
				mm_pageVariables.setRunMode(RunMode.DESIGN_TIME);
				mm_logger.trace(TracingConsts.DEBUG, "doStartTag", "Page Editor activate");
				return EVAL_BODY_INCLUDE;
			}
			else {
				mm_pageVariables.setRunMode(RunMode.RUN_TIME);
			}
			// Stored on the parent node under "LayoutHelper" only at run time.
			mm_parentNode.putValue("LayoutHelper", mm_layoutHelper);

			// Following lines cannot run under Design time!
			// DEBUG

			if (mm_logger.beTraced(TracingConsts.DEBUG)) {
				// The begin-of-page HTML comment appears only when debug tracing is on.
				mm_resp.write("\n<!-- PageBuilder:Beginning of Page - ");
				mm_resp.write(mm_parentNodeName);
				mm_resp.write(" -->\n");
			}

			// Load main storage
			mm_mainStorage = (IContentStorage)mm_parentNode.getValue("MainContentStorage");
			// Load wrapper
			mm_layoutProfileWrapper = (ILayoutStructure)mm_parentNode.getValue("LayoutProfileWrapper");
			// ID of page
			mm_pageDepth = getUpdatePageDepth();

			// list of all iViews in page (by order)
			mm_pageIViews = mm_layoutProfileWrapper.getPageIViews();
			// IDs list of all iViews in page in a row
			mm_pageIViewsIDs = getAddPageIViewsIDs();
			// A Boolean read from the node and unboxed when passed to writeScriptBlock.
			Boolean showPagePersonalize = (Boolean)mm_currNode.getValue("com.sap.portal.page.value.showPagePersonalize");

			if ((Boolean)mm_currNode.getValue("isFirstLayout")) {
				mm_logger.trace(TracingConsts.DEBUG, "doStartTag", "{0} -  is First Page",
						mm_parentNodeName);
			}

			// Needs mm_pageDepth and mm_pageIViewsIDs, so it must come after the two lookups
			// above.
			writeScriptBlock(showPagePersonalize.booleanValue());

			if (needMessagesTemplates()) {
				writeTimeoutMessagesTemplate();
			}

		}
		catch (Exception e) {
			mm_logger.traceThrowableT(TracingConsts.ERROR, "doStartTag - Exception occurred", e);
		}

		return EVAL_BODY_INCLUDE;
	}

	// Builds one inline script: for the first layout only, domain relaxation and helper URLs; then
	// the page ID registration; then one entry per iView. It is handed to PageBuilderScriptLoader
	// with level 1.
	private void writeScriptBlock(boolean showPersonalize) {

		StringBuilder writeScriptBlock = new StringBuilder();
		if ((Boolean)mm_currNode.getValue("isFirstLayout")) {
			writeScriptBlock.append(writeRelaxDocumentDomain());
			writeScriptBlock.append(addGeneralScript());
		}
		// Becomes "remote" when the servlet request has a RemotePage attribute; for example, ID
		// "abc" and depth "2" give pageSupport.addPageId('abc','2','remote').
		String gp = "local";
		if (mm_req.getServletRequest().getAttribute("RemotePage") != null) {
			gp = "remote";
		}

		writeScriptBlock
			.append("pageSupport.addPageId('" + mm_parentNodeID + "','" + mm_pageDepth + "','" + gp + "');\n");

		writeScriptBlock.append(writeIViewsBankAndIViewsIDs());
		PageBuilderScriptLoader.loadInlineScriptByOptimizationLevel(writeScriptBlock, this.mm_req, this.mm_resp, 1);
	}

	/**
	 * Invoked after the tag has been processed in doStart tag. Creates a client
	 * script for fullPage adjustmen and relevant remove iView messages
	 * 
	 * @throws JspException
	 *             when exception occurs and reports it
	 * @return int value 6
	 */
	public int doEndTag() throws JspException {
		try {

			// Should not write end tag if this is page editor mode
			if (mm_NodeModeValue.equals("pageeditor")) {
				// In page editor mode doStartTag skipped setup, so nothing is written here either.
				return this.EVAL_PAGE;
			}

			// Full-page sizing and remove messages are each written only for the first layout and
			// when the matching request attribute is Boolean true.
			if(needFullpage()){
				writeFullPageAdjustment();
			}
			if (needRemoveMessages()) {
				writeRemoveMessages();
			}

			// The end-of-page comment and trace appear only under debug tracing, matching the
			// begin comment in doStartTag.
			if (mm_logger.beTraced(TracingConsts.DEBUG)) {
				mm_resp.write("\n<!-- PageBuilder:End of Page - ");
				mm_resp.write(mm_parentNodeName);
				mm_resp.write(" -->\n");
				mm_logger.trace(TracingConsts.DEBUG, "doEndTag", " LAYOUT ENDED FOR PAGE - {0}",
						mm_parentNodeName);
			}

		}
		catch (Exception e) {
			mm_logger.traceThrowableT(TracingConsts.ERROR, "doEndTag - Exception occurred", e);
		}
		return EVAL_PAGE;
	}

	// ****************************
	// private functions
	// ****************************

	// notice: browser specific
	private String writeRelaxDocumentDomain() {
		// The script calls EPCM.relaxDocumentDomain when EPCM exists. Otherwise it leaves a dotted
		// four-number address alone and strips the first label of a name, so "a.b.com" becomes
		// "b.com", and assigns document.domain only if the value changed.
		return "if(self.EPCM){EPCM.relaxDocumentDomain();}else{var d=document.domain; if (d.search(/^\\d+\\.\\d+\\.\\d+\\.\\d+$/)>=0) {} else { var l=d.indexOf(\".\"); if (l>=0) {d=d.substr(l+1)} } if (document.domain != d) {document.domain = d;}}\n";
	}

	// Returns the node's pageDepth value unchanged; it serves as the page ID in the script and in
	// every page-local iView ID.
	private String getUpdatePageDepth() {
		String currPageDepth = (String)mm_currNode.getValue("pageDepth");
		return currPageDepth;
	}

	private Map getAddPageIViewsIDs() {
		int pageIViewsNum = mm_pageIViews.size();

		// The map lives on the portal node, so layouts that read the same node value add their
		// entries to one map; a repeated iView ID overwrites its earlier entry.
		Map pageIViewsIDsMap = (Map)mm_currNode.getPortalNode().getValue("pageIViewsIDs");
		if (pageIViewsIDsMap == null) {
			pageIViewsIDsMap = new HashMap();
			mm_currNode.getPortalNode().putValue("pageIViewsIDs", pageIViewsIDsMap);
		}

		for (int i = 0; i < pageIViewsNum; i++) {
			String currIViewId = (String)mm_pageIViews.get(i);
			// Depth "2" and index 3 give "page2ivu3".
			String currPageIViewId = new StringBuffer(10).append("page").append(mm_pageDepth).append("ivu").append(i)
				.toString();
			pageIViewsIDsMap.put(currIViewId, currPageIViewId);
		}
		return pageIViewsIDsMap;
	}

	// For each iView in profile order, looks up its page-local ID and storage and appends an ID
	// registration and an iviewBank call. An exception for one iView is traced and the loop goes
	// on to the next.
	private StringBuilder writeIViewsBankAndIViewsIDs() {
		int pageIViewsNum = mm_pageIViews.size();
		StringBuilder writeIViewsBankAndIViewsIDs = new StringBuilder();
		for (int i = 0; i < pageIViewsNum; i++) {
			String currIViewId = (String)mm_pageIViews.get(i);
			String currPageIViewId = (String)mm_pageIViewsIDs.get(currIViewId);
			try {
				IiViewStorage currIViewStorage = mm_mainStorage.getIViewStorage(currIViewId);
				IiView currIView = currIViewStorage.getIiView();
				String currIViewReloadUrl = "";
				String currIViewRefreshUrl = "";

				// The client API is needed for this iView when the helper asks for it globally, or
				// when the iView shows a tray with personalize or refresh.
				boolean useClientApiPerIview = (mm_layoutHelper.addClientApi() || ((currIView.showTray()) && (currIView
					.showPersonalize() || currIView.showRefresh())));
				// Create uri for iViews which use embedded mode or user caching
				// or session caching, only when the client API is needed
				if ((currIView.getIsolationMode().equals(IviewIsolationMode.EMBEDDED)
					|| currIView.getCachingLevel() == CachingLevel.USER || currIView.getCachingLevel() == CachingLevel.SESSION)
					&& useClientApiPerIview) {
					// A refresh URL is fetched only for embedded iViews or user or session
					// caching, and only when the client API is needed; otherwise it stays empty.
					currIViewRefreshUrl = currIViewStorage.getRefreshURL();
				}

				// Create uri for iViews which use embedded mode or share
				// caching, only when the client API is needed
				if ((currIView.getIsolationMode().equals(IviewIsolationMode.EMBEDDED)
					|| currIView.getCachingLevel() == CachingLevel.SHARED) && useClientApiPerIview) {
					// A reload URL is fetched only for embedded iViews or shared caching, under
					// the same client API condition.
					currIViewReloadUrl = currIViewStorage.getReloadURL();
				}

				// Get iView paramaters
				String currIviewParams = "";
				currIviewParams = currIViewStorage.getRequestParameters().getURLParams();
				// A null parameter string becomes empty, so the escape and append below always get
				// a string.
				if (currIviewParams == null) currIviewParams = "";

				// Writes, for example, pageSupport._addIvuPageId("myId","page2ivu0"); the iView ID
				// is JS-escaped and the generated ID is not.
				writeIViewsBankAndIViewsIDs.append("pageSupport._addIvuPageId(\"").append(
					DeprecatedStringUtils.escapeToJS(currIViewId)).append("\",\"").append(currPageIViewId).append("\");\n");
				// The iviewBank arguments come in this order: reload URL, refresh URL, the
				// pageSupport isolation-mode constant, tray flag, page depth, escaped parameters,
				// method and form flag.
				writeIViewsBankAndIViewsIDs.append("pageSupport._addIViewBank(\"").append(currPageIViewId)
					.append("\",new iviewBank(\"").append(currIViewReloadUrl).append("\",\"").append(currIViewRefreshUrl)
					.append("\",pageSupport.").append(currIView.getIsolationMode().toString()).append(",");
				// On document load iView tray should be either minimized (false)
				// or maximezid (true).
				IviewTrayExpansionMode mode = currIView.getTrayExpansionMode();
				// Tray flag is "1" when the expansion mode is OPEN and "0" otherwise.
				writeIViewsBankAndIViewsIDs.append(mode == IviewTrayExpansionMode.OPEN ? "1" : "0").append(",\"")
					.append(mm_pageDepth) // page id
					.append("\",\"").append(DeprecatedStringUtils.escapeToJS(currIviewParams)).append("\",\"");
				boolean post = currIViewStorage.getMethod().equalsIgnoreCase("POST");
				boolean useForm = currIViewStorage.isUseForm();

				// in case there are no params, we go back to 'GET' mode
				if (!currIViewStorage.getRequestParameters().getParamCollectionIT().hasNext()) {
					// With no request parameters, the storage's POST and form settings are
					// overridden to GET and no form.
					post = false;
					useForm = false;
				}
				writeIViewsBankAndIViewsIDs.append(post ? "POST" : "GET").append("\",\"").append(
					useForm ? "true" : "false").append("\"");
				writeIViewsBankAndIViewsIDs.append("));\n");
			}
			catch (NullPointerException e) {
				mm_logger
					.traceThrowableT(
						TracingConsts.ERROR,
						"writeIViewsBankCreation - Exception occurred. Possible reason: iViewID from Layout Profile not found in MainContentStorage",
						e);
			}
			catch (Exception e) {
				mm_logger.traceThrowableT(TracingConsts.ERROR, "TemplateTag:writeIViewsBankCreation - Exception occurred", e);
			}
		}
		return writeIViewsBankAndIViewsIDs;
	}

	// The script runs adjustFullPageIViews once and, when EPCM exists, subscribes it to the
	// browser resize and load events.
	private void writeFullPageAdjustment() {
	    StringBuilder writeFullPageAdjustmentStringBuilder = new StringBuilder();
	    
	    writeFullPageAdjustmentStringBuilder
		.append("     pageSupport.adjustFullPageIViews();\n")
		.append(
			"     if(self.EPCM){EPCM.subscribeEvent(\"urn:com.torberel.portal:browser\",\"resize\",pageSupport.adjustFullPageIViews);\n")
		.append(
			"     EPCM.subscribeEvent( \"urn:com.torberel.portal:browser\", \"load\", pageSupport.adjustFullPageIViews); }\n");

		PageBuilderScriptLoader.loadInlineScriptByOptimizationLevel(writeFullPageAdjustmentStringBuilder, this.mm_req, this.mm_resp, 1);
	}

	private void writeTimeoutMessagesTemplate() {
		// Messages text NLS
		String TIME_OUT_CACHE_CONTENT_LABEL = mm_layoutHelper.getNLSString("TIME_OUT_CACHE_CONTENT_LABEL");
		String TIME_OUT_NO_CACHE_CONTENT_LABEL = mm_layoutHelper
			.getNLSString("TIME_OUT_NO_CACHE_CONTENT_LABEL");
		String TIME_OUT_RELOAD_LINK = mm_layoutHelper.getNLSString("TIME_OUT_RELOAD_LINK");

		try {
			// The whole template sits inside a hidden span, so it is in the page but not shown.
			mm_resp.write("<span style=\"display:none\">");

			// Create My Own context
			FlowLayout flowLayout = new FlowLayout();
			// Uses the renderer context of an enclosing RendererContextTag when there is one;
			// otherwise it makes its own context that writes to the JSP output, with a new
			// document.
			RendererContextTag rendererContextTag = (RendererContextTag)TagSupport.findAncestorWithClass(this,
				RendererContextTag.class);

			IPageContext myContext;
			if (rendererContextTag == null) {
				myContext = PageContextFactory.createPageContext(mm_req, mm_resp);
				myContext.setWriter(pageContext.getOut());
				myContext.createDocument("");
			}
			else {
				myContext = RendererContextTag.getTagRendererContext(this, pageContext);
			}

			// Writes messages template for messages with No interaction
			// jsAction!
			flowLayout
				.addRawText("\n<span style=\"display:none\" tabindex=\"-1\">\n<span id=\"pageMsgTimeoutCacheContent\" >");

			MessageBar timeoutCacheMessageBar = getTimeoutCacheCotent();
			// Each bar is turned into a string and fixed up by manipulateLink before being added
			// as raw text.
			StringBuffer messageBarAsString = manipulateLink(timeoutCacheMessageBar, myContext);
			flowLayout.addRawText(messageBarAsString.toString());

			// Repeat for above messages with interaction
			flowLayout.addRawText("</span>\n\n<span id=\"pageMsgTimeoutNoCacheContent\" >");

			MessageBar timeoutNoCacheMessageBar = getTimeoutNoCacheCotent();
			messageBarAsString = manipulateLink(timeoutNoCacheMessageBar, myContext);
			flowLayout.addRawText(messageBarAsString.toString());

			flowLayout.addRawText("</span>\n</span>\n");

			// With its own context the flow layout is added to the new document and the document
			// is rendered; with a shared context the flow layout alone is rendered.
			if (rendererContextTag == null) {
				Document myDocument = myContext.getDocument();
				myDocument.addComponent(flowLayout);

				myContext.render(myDocument);
			}
			else {
				myContext.render(flowLayout);
			}

			mm_resp.write("</span>");
		}
		catch (Exception e) {
			mm_logger.traceThrowableT(TracingConsts.ERROR, "writeTimeoutMessagesTemplate - Exception occurred",
					e);
		}
	}

	// Builds an ERROR bar: the label, a space, then a reload link. The literal IVU_ID_PLACE_HOLDER
	// stays in the onclick, and encoding is off so the link passes through as markup.
	private MessageBar getTimeoutNoCacheCotent() {
		String TIME_OUT_NO_CACHE_CONTENT_LABEL = mm_layoutHelper
			.getNLSString("TIME_OUT_NO_CACHE_CONTENT_LABEL");
		String TIME_OUT_RELOAD_LINK = mm_layoutHelper.getNLSString("TIME_OUT_RELOAD_LINK");

		MessageBar timeoutNoCacheMessageBar = new MessageBar("");

		timeoutNoCacheMessageBar
			.setMessageText(TIME_OUT_NO_CACHE_CONTENT_LABEL
				+ " <a href='' onclick='pageSupport.ivuReload(IVU_ID_PLACE_HOLDER);return false;'>"
				+ TIME_OUT_RELOAD_LINK + "</a>");

		timeoutNoCacheMessageBar.setMessageTypeExt(MessageType.ERROR);
		timeoutNoCacheMessageBar.setEncode(false);
		return timeoutNoCacheMessageBar;
	}

	// Same as the no-cache bar but with INFO type and no space between the label and the link.
	private MessageBar getTimeoutCacheCotent() {
		String TIME_OUT_CACHE_CONTENT_LABEL = mm_layoutHelper.getNLSString("TIME_OUT_CACHE_CONTENT_LABEL");
		String TIME_OUT_RELOAD_LINK = mm_layoutHelper.getNLSString("TIME_OUT_RELOAD_LINK");

		MessageBar timeoutCacheMessageBar = new MessageBar("");

		timeoutCacheMessageBar.setMessageText(TIME_OUT_CACHE_CONTENT_LABEL
			+ "<a href='' onclick='pageSupport.ivuReload(IVU_ID_PLACE_HOLDER);return false;'>" + TIME_OUT_RELOAD_LINK
			+ "</a>");

		timeoutCacheMessageBar.setMessageTypeExt(MessageType.INFO);
		timeoutCacheMessageBar.setEncode(false);
		return timeoutCacheMessageBar;
	}

	// Renders the bar and turns three numeric entities back into a space, an apostrophe and a
	// semicolon. The text before "<", less two characters, serves as a key: in "Timed out <a...>"
	// the "<" is at 10, giving "Timed ou". From the key's last position in the HTML onward,
	// everything is replaced by the raw message text plus fixed closing tags. If the key is not
	// found or is at position 0, only the entity fixes apply.
	private StringBuffer manipulateLink(MessageBar timeoutMessageBar, IPageContext context) {

		String updatedMsg = timeoutMessageBar.renderAsString(context);
		updatedMsg = updatedMsg.replaceAll("&#x20;", " ").replaceAll("&#x27;", "'").replaceAll("&#x3b;", ";");
		String msg = timeoutMessageBar.getMessageText();

		if (msg.indexOf("<") > 0) {
			msg = msg.substring(0, msg.indexOf("<") - 2);
		}

		int location = updatedMsg.lastIndexOf(msg);
		if (location > 0)
			updatedMsg = updatedMsg.substring(0, location) + timeoutMessageBar.getMessageText()
				+ "</span></td></tr></table></div>";
		return new StringBuffer(updatedMsg);
	}

	// Writes the PageHelper and IviewModeProxy component URLs into pageSupport, with the suffix
	// "_gp" when the request has a RemotePage attribute. One URI object is reused and only its
	// context name changes.
	private StringBuilder addGeneralScript() {
		String prefix = "";
		StringBuilder addGeneralScript = new StringBuilder();
		if (mm_req.getServletRequest().getAttribute("RemotePage") != null) prefix = "_gp";
		IPortalComponentURI uri = mm_req.createPortalComponentURI();
		uri.setContextName("com.sap.portal.pagebuilder.PageHelper");
		addGeneralScript.append("pageSupport.pageHelperUrl" + prefix + " = '" + uri.toString() + "';\n");
		uri.setContextName("com.sap.portal.pagebuilder.IviewModeProxy");
		addGeneralScript.append("pageSupport.proxyModesUrl" + prefix + " = '" + uri.toString() + "';\n");
		return addGeneralScript;
	}

	private void writeRemoveMessages() {
		StringBuilder writeRemoveMessagesStringBuilder = new StringBuilder();
		
		// The path is the URL of the removeIViewConfirmMsg component built by
		// GetRemoveiViewConfirmMsgURL.
		writeRemoveMessagesStringBuilder.append("pageSupport.removeIviewAlertPath = \""
			+ this.GetRemoveiViewConfirmMsgURL(this.mm_req) + "\";");
		
		PageBuilderScriptLoader.loadInlineScriptByOptimizationLevel(writeRemoveMessagesStringBuilder, this.mm_req, this.mm_resp, 1);
	}

	private String GetRemoveiViewConfirmMsgURL(IPortalComponentRequest request) {
		String componentName = "com.sap.portal.pagebuilder." + REMOVE_CONFIRM_MSG_COMPONENT;
		IPortalComponentURI msgURI = request.createPortalComponentURI();
		msgURI.setContextName(componentName);
		return msgURI.toString();
	}

	// True only when eliminatemessagebar is false, the node is the first layout and the
	// NeedMessages request attribute is Boolean true; a missing attribute counts as false.
	private boolean needMessagesTemplates() {

		if (this.getEliminatemessagebar() == false) {
			if (((Boolean)mm_currNode.getValue("isFirstLayout")).booleanValue()) {
				Boolean past = (Boolean)mm_req.getServletRequest().getAttribute("NeedMessages");
				if (past == null) return false;
				return past.booleanValue();
			}
			else
				return false;
		}
		return false;
	}
	
	// True only for the first layout when the NeedSizing request attribute is Boolean true; a
	// missing attribute counts as false.
	private boolean needFullpage() {

		if (((Boolean)mm_currNode.getValue("isFirstLayout")).booleanValue()) {
			Boolean past = (Boolean)mm_req.getServletRequest().getAttribute("NeedSizing");
			if (past == null) return false;
			return past.booleanValue();
		}
		else
			return false;
	}

	// True only for the first layout when the NeedRemove request attribute is Boolean true; a
	// missing attribute counts as false.
	private boolean needRemoveMessages() {
		if (((Boolean)mm_currNode.getValue("isFirstLayout")).booleanValue()) {
			Boolean past = (Boolean)mm_req.getServletRequest().getAttribute("NeedRemove");
			if (past == null) return false;
			return past.booleanValue();
		}
		else
			return false;
	}

	/**
	 * This function is called by the JSP as an attribute and it is further used
	 * to determine whether templates passed to the client should include
	 * messages templates or not.
	 * 
	 * @param eliminatemessagebar
	 *            true to remove template
	 */
	public void setEliminatemessagebar(boolean eliminatemessagebar) {
		this.eliminatemessagebar = eliminatemessagebar;
	}

	/**
	 * Returns the value set by setEliminateMessagebar
	 * 
	 * @return true if messages are eliminated
	 */
	public boolean getEliminatemessagebar() {
		return eliminatemessagebar;
	}

	/**
	 * Returns the page variables that were updated during the doStartTag method
	 * 
	 * @return PageVariables
	 */
	public PageVariables getPageVariables() {
		// Null until doStartTag has run on this tag instance.
		return this.mm_pageVariables;
	}
}
