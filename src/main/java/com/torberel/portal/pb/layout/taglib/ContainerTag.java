/*
 * Renders one page layout container of iviews as a JSP tag, reading its state in doStartTag and
 * writing all of its output in doEndTag. doStartTag takes the request, response and node mode from
 * the page context. In page editor mode both tag callbacks are handed to a tag obtained from the
 * portal registry; otherwise the layout helper, content storage, layout structure and page id map
 * are read from the nodes, with the container's orientation, design class and ordered iview ids.
 * doEndTag writes plain HTML straight to the response through doNoHtmlb when there is no enclosing
 * renderer context and no iview shows a tray; otherwise it collects raw text and htmlb Tray
 * components in a FlowLayout through addVerticalIView and renders that. The fields set in
 * doStartTag are read by every later method, so doStartTag must run first on the same instance.
 */
package com.torberel.portal.pb.layout.taglib;

import com.sap.security.api.IUser;
import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.htmlb.Document;
import com.torberel.htmlb.FlowLayout;
import com.torberel.htmlb.Tray;
import com.torberel.htmlb.hovermenu.HoverMenu;
import com.torberel.htmlb.hovermenu.HoverMenuItem;
import com.torberel.htmlb.rendering.IPageContext;
import com.torberel.htmlb.rendering.PageContextFactory;
import com.torberel.htmlb.taglib.RendererContextTag;
import com.torberel.portal.pb.IContentStorage;
import com.torberel.portal.pb.IPBIncludeResources;
import com.torberel.portal.pb.IiView;
import com.torberel.portal.pb.IiViewStorage;
import com.torberel.portal.pb.PBIncludeStatus;
import com.torberel.portal.pb.PageBuilderScriptLoader;
import com.torberel.portal.pb.iviewdef.IviewAvailabilityMode;
import com.torberel.portal.pb.iviewdef.IviewHeightType;
import com.torberel.portal.pb.iviewdef.IviewIsolationMode;
import com.torberel.portal.pb.iviewdef.IviewTrayExpansionMode;
import com.torberel.portal.pb.layout.ContainerProperties;
import com.torberel.portal.pb.layout.ILayoutStructure;
import com.torberel.portal.pb.layout.ITagSupport;
import com.torberel.portal.pb.layout.LayoutHelper;
import com.torberel.portal.pb.layout.containerdef.ContainerOrientation;
import com.torberel.portal.pb.util.LoggerProvider;
import com.torberel.portal.pb.utils.FormUtils;
import com.torberel.portal.prt.component.CachingLevel;
import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.pom.NodeMode;
import com.torberel.portal.prt.registry.PortalRegistry;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.prt.util.DeprecatedStringUtils;
import com.torberel.portal.useragent.IUserAgent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.servlet.http.Cookie;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * JSP tag rendering a page layout container.
 */

public class ContainerTag extends TagSupport {

	/**
	 * Container request.
	 */
	private IPortalComponentRequest mm_req;

	/**
	 * Container response.
	 */
	private IPortalComponentResponse mm_resp;

	/**
	 * Logging tool.
	 */
	private static final PPLogger mm_logger = LoggerProvider.getLogger();

	/**
	 * Orientation direction (horizontal/vertical).
	 */
	private transient ContainerOrientation mm_orientation;

	/**
	 * The design class of the container.
	 */
	private String mm_designClass;

	/**
	 * Layout structure used to get the container properties and the iviews IDs list.
	 */
	private ILayoutStructure mm_layoutProfileProperties;

	/**
	 * Iview storage object where all the relevant iViews contents are stored.
	 */
	private IContentStorage mm_mainStorage;

	/**
	 * List of container iview IDs.
	 */
	private List mm_iViewsList;

	/**
	 * Layout helper.
	 */
	private transient LayoutHelper mm_layoutHelper;

	/** user agent */
	private IUserAgent mm_userAgent = null;

	/**
	 * Type string of the user agent, or the fixed default literal when the layout helper returns
	 * no agent. buildIFrameHtml compares it to choose a zero height style for closed trays and to
	 * pick the form submit variant.
	 */
	private String mm_userAgentType;

	/** Current node */
	private INode mm_currNode;

	/** Parent node */
	private INode mm_parentNode;

	/** Current node mode (e.g "pageeditor") */
	private String mm_NodeModeValue;

	/**
	 * Mapping of the iview IDs to the IDs used on the page.
	 */
	private Map mm_pageIViewsIDs = null;

	/**
	 * Full screen mode provides some changes in the container output. 
	 */
	private boolean mm_fullscreen = true;

	/**
	 * Holds the pageEditor container Tag object.
	 */
	private TagSupport mm_pageEditorContainerTag;

	/**
	 * indicates the way the container is wrapped (parent container):
	 * WRAPPING_METHOD_TABLE - wrapped with tables.
	 * WRAPPING_METHOD_DIV - wrapped with div.
	 * WRAPPING_METHOD_NONE - no wrapping.
	 */
	private int mm_wrappingMethod = WRAPPING_METHOD_TABLE;

	/**
	 * Wrapping codes that setWrappingMethod maps the tag attribute onto. Every writer tests them
	 * together with the orientation, so a horizontal container and its cells are always wrapped in
	 * a table whatever the code is, and a vertical container with NONE gets no wrapper markup at
	 * all.
	 */
	private static final int WRAPPING_METHOD_TABLE = 0;
	private static final int WRAPPING_METHOD_DIV = 1;
	private static final int WRAPPING_METHOD_NONE = 2;

	/**
	 * Sets the way the container is wrapped: "table", "div" or "none".
	 */
	public void setWrappingMethod(String wrappingMethod) {
		// Matching ignores case. An unknown or null value matches none of the branches and leaves
		// the previous setting, which starts as table wrapping.
		if ("table".equalsIgnoreCase(wrappingMethod)) {
			this.mm_wrappingMethod = ContainerTag.WRAPPING_METHOD_TABLE;
		} else if ("div".equalsIgnoreCase(wrappingMethod)) {
			this.mm_wrappingMethod = ContainerTag.WRAPPING_METHOD_DIV;
		} else if ("none".equalsIgnoreCase(wrappingMethod)) {
			this.mm_wrappingMethod = ContainerTag.WRAPPING_METHOD_NONE;
		}
	}

	/**
	 * Sets the container fullscreen parameter.
	 * 
	 * @param fullscreen "true" for fullscreen mode.
	 */
	public void setFullscreen(String fullscreen) {
		// Any value other than "true" in any letter case, null included, turns fullscreen off. Off
		// makes the wrapper carry the fullScreenHiddenContainer class in both rendering paths.
		this.mm_fullscreen = "true".equalsIgnoreCase(fullscreen);
	}

	/**
	 * Gets the container fullscreen parameter.
	 */
	public String getFullscreen() {
		// Returns "true" or "false" from the stored boolean, not the attribute text as it was
		// given, so "TRUE" reads back as "true".
		return String.valueOf(this.mm_fullscreen);
	}

	/**
	 * Retrieves the container data from the parent node and the layout profile,
	 * including the orientation and the container iviews list.
	 * In page editor mode the work is delegated to the page editor container tag.
	 * 
	 * @return SKIP_BODY value.
	 */
	public int doStartTag() throws JspException {
		try {
			// Request and response come from page context attributes and are cast to the portal
			// types. Every later write, include and cookie goes through these two fields.
			this.mm_req = (IPortalComponentRequest)pageContext.getAttribute("javax.servlet.jsp.jspRequest");
			this.mm_resp = (IPortalComponentResponse)pageContext.getAttribute("javax.servlet.jsp.jspResponse");

			if (mm_logger.beTraced(TracingConsts.DEBUG)) {
				mm_logger.trace(TracingConsts.DEBUG, "doStartTag", "CONTAINER STARTED FOR - {0}", getId());
			}

			// The node mode string chosen here decides the branch both in this method and in
			// doEndTag, so the two methods always take the same path for one instance.
			this.mm_currNode = mm_req.getNode();
			this.mm_NodeModeValue = this.mm_currNode.getNodeMode().toString();
			this.mm_parentNode = mm_currNode.getParentNode();

			// Only the exact lower-case value selects page editor mode; all other modes, refresh
			// and preview included, use the normal rendering below.
			if (this.mm_NodeModeValue.equals("pageeditor")) {

				Context registry = PortalRegistry.getInstance();
				// The editor tag support is found by name in the portal registry. A failed lookup
				// or cast is caught below and only traced.
				ITagSupport editorTagSupport = (ITagSupport) registry.lookup("com.sap.portal.pb.tagsupport");
				if (mm_logger.beTraced(TracingConsts.DEBUG)) {
					mm_logger.trace(TracingConsts.DEBUG, "doStartTag", "Page Editor activated");
				}

				this.mm_pageEditorContainerTag = editorTagSupport.getTagSupport();
				// The delegate gets this tag's id and page context before its doStartTag runs,
				// because it renders in place of this tag and doEndTag later calls its doEndTag.
				this.mm_pageEditorContainerTag.setId(getId());
				this.mm_pageEditorContainerTag.setPageContext(pageContext);

				// The delegate's own return value is passed on, so the page editor tag decides
				// whether the body is evaluated.
				return this.mm_pageEditorContainerTag.doStartTag();

			} else {

				// Retrieving data from the parent node
				this.mm_layoutHelper = (LayoutHelper) mm_parentNode.getValue("LayoutHelper");
				// When the helper gives no user agent, the type falls back to a fixed literal.
				// That literal is also the value buildIFrameHtml checks for the plain form submit
				// variant.
				this.mm_userAgent = mm_layoutHelper.getUserAgent();
				if (this.mm_userAgent == null) {
					this.mm_userAgentType = "MSIE";
					if (mm_logger.beTraced(TracingConsts.DEBUG)) {
						mm_logger.trace(
								TracingConsts.DEBUG,
								"doStartTag",
								"userAgentService.getUserAgent(userAgentString) returned Null. Default user agent type (MSIE) is used. ");
					}
				} else {
					this.mm_userAgentType = this.mm_userAgent.getType();
				}

				// These three values are read from the parent node, so a page level component has
				// to store them there before the container tag runs. The page id map comes from
				// the current node's portal node and maps iview ids to the ids used in the client
				// markup and scripts.
				this.mm_mainStorage = (IContentStorage) mm_parentNode.getValue("MainContentStorage");
				this.mm_layoutProfileProperties = (ILayoutStructure) mm_parentNode.getValue("LayoutProfileWrapper");
				this.mm_pageIViewsIDs = (Map) mm_currNode.getPortalNode().getValue("pageIViewsIDs");

				// Container properties are looked up by this tag's id, so the id attribute must
				// match a container id in the layout structure.
				ContainerProperties containerProperties = mm_layoutProfileProperties.getContainerProperties(getId());

				mm_orientation = containerProperties.getOrientation();
				mm_designClass = containerProperties.getDesignClass();

				if (mm_logger.beTraced(TracingConsts.DEBUG)) {
					mm_logger.trace(TracingConsts.DEBUG, "doStartTag", "orientation = {0}", mm_orientation.toString());
				}
				// Container iviews list.
				this.mm_iViewsList = mm_layoutProfileProperties.getContainerIViews(getId());

			}
		} catch (Exception e) {
			// Any failure is only traced. Fields already set keep their values and the rest stay
			// unset, which is why doEndTag checks mm_iViewsList for null before it renders.
			if (mm_logger.beTraced(TracingConsts.ERROR)) {
				mm_logger.traceThrowableT(TracingConsts.ERROR, "doStartTag - Exception Occoured", e);
			}
		}
		// The body is never evaluated; all container output is produced in doEndTag.
		return Tag.SKIP_BODY; // Means - do not render content yet.
	}

	/**
	 * Writes the container HTML directly to the response, without htmlb objects.
	 * Used when no iview of the container shows a tray. The <table> or <div>
	 * tags are written here, the iviews are written by addVerticalIViewNoHtmlb.
	 * 
	 * @return EVAL_PAGE value.
	 */
	public int doNoHtmlb() {

		try {
			// Only reached from doEndTag after its null check, so the list is present here. An
			// empty list still writes the wrapper markup and a script entry with numOfIViews:0.
			int iViewsListSize = this.mm_iViewsList.size();
			if (mm_logger.beTraced(TracingConsts.DEBUG)) {
				mm_logger.trace(
						TracingConsts.DEBUG,
						"doEndTag",
						"number of iviews in container = {0}",
						Integer.toString(iViewsListSize));
			}

			if (mm_logger.beTraced(TracingConsts.DEBUG)) {
				StringBuffer msg = new StringBuffer(60);
				// Debug HTML comments are written into the page output only while debug tracing is
				// enabled, so the markup differs between trace levels.
				msg.append("\n<!-- PageBuilder:Beginning of Container - ").append(getId()).append(" -->\n");
				this.mm_resp.write(msg.toString());
			}

			// For a page nested in another page the design class is left off the container table,
			// so the outer page's styling is not repeated.
			boolean nestedPage = isNestedPage();
			// A table is opened for table wrapping or for any horizontal container. For example
			// div wrapping with horizontal orientation still gives a table, while none wrapping
			// with vertical orientation writes nothing here.
			if (this.mm_wrappingMethod == ContainerTag.WRAPPING_METHOD_TABLE
					|| this.mm_orientation == ContainerOrientation.HORIZONTAL) {
				this.mm_resp.write("<table style=\"width:100%\" cellspacing=\"0\" cellpadding=\"0\"");
				// The class attribute is written only when it has content. Example: fullscreen
				// off, not nested, design class "x" gives class="fullScreenHiddenContainer x";
				// fullscreen on with no design class gives no class attribute.
				if ((nestedPage == false && this.mm_designClass != null) || this.mm_fullscreen == false) {
					this.mm_resp.write(" class=\"");
					if (this.mm_fullscreen == false) {
						this.mm_resp.write("fullScreenHiddenContainer ");
					}
					if (nestedPage == false && this.mm_designClass != null) {
						this.mm_resp.write(this.mm_designClass);
					}
					this.mm_resp.write("\"");
				}
				this.mm_resp.write(">");
			} else if (this.mm_wrappingMethod == ContainerTag.WRAPPING_METHOD_DIV) {
				this.mm_resp.write("<div");
				if (this.mm_fullscreen == false) {
					this.mm_resp.write(" class=\"fullScreenHiddenContainer\"");
				}
				this.mm_resp.write(" >");
			}

			// In a vertical container each iview writes its own row or div, so no row is opened
			// here.
			if (this.mm_orientation == ContainerOrientation.VERTICAL) {
				// Adding the container iviews
				for (int i = 0; i < iViewsListSize; i++) {
					IiViewStorage iViewStorage = this.mm_mainStorage.getIViewStorage((String)this.mm_iViewsList.get(i));
					this.addVerticalIViewNoHtmlb(iViewStorage, i);
				}

			} else if (this.mm_orientation == ContainerOrientation.HORIZONTAL) {
				// A horizontal container places every iview in a cell of this one row, with
				// content aligned to the top of each cell.
				this.mm_resp.write("<tr style=\"vertical-align: top\">");
				// Adding the container iviews, each in a cell of the row
				for (int i = 0; i < iViewsListSize; i++) {
					IiViewStorage iViewStorage = this.mm_mainStorage.getIViewStorage((String)this.mm_iViewsList.get(i));
					// addVerticalIViewNoHtmlb reads the orientation and writes a bare cell instead
					// of a row for horizontal containers.
					this.addVerticalIViewNoHtmlb(iViewStorage, i);
				}
				// A trailing wide empty cell takes up the rest of the row, so the iview cells keep
				// their natural widths.
				this.mm_resp.write("<td style=\"width:1000px\"></td></tr>");
			}

			// The closing tag repeats the opening test, so the table or div opened above is always
			// closed and NONE writes nothing.
			if (this.mm_wrappingMethod == ContainerTag.WRAPPING_METHOD_TABLE
					|| this.mm_orientation == ContainerOrientation.HORIZONTAL) {
				this.mm_resp.write("</table>");
			} else if (this.mm_wrappingMethod == ContainerTag.WRAPPING_METHOD_DIV) {
				this.mm_resp.write("</div>");
			}

			if (mm_logger.beTraced(TracingConsts.DEBUG)) {
				StringBuffer msg = new StringBuffer(60);
				msg.append("\n<!-- PageBuilder:End of Container - ").append(getId()).append(" -->\n");
				this.mm_resp.write(msg.toString());
			}

			// Preparing javascript objects for containers
			StringBuilder prepareContainerJS = new StringBuilder();
			// The script creates the containers array only if it is missing, then declares a
			// global named by the container id. Example for id "c1" with 3 iviews: var c1 =
			// {numOfIViews:3};containers['c1'] = c1; so the id must be usable as a script
			// identifier.
			prepareContainerJS.append("if(!self.containers){containers=[]}");
			prepareContainerJS.append("var ").append(getId()).append(" = ").append("{numOfIViews:").append(
					iViewsListSize).append("};");
			prepareContainerJS.append("containers['").append(getId()).append("'] = ").append(getId()).append(";");
			if (mm_logger.beTraced(TracingConsts.DEBUG)) {
				// In debug mode the marker comment is appended to the script text itself, not to
				// the HTML around it.
				prepareContainerJS.append("\n<!-- PageBuilder: Prepare JS Obj for Container - ").append(getId()).append(
						" -->\n");
				mm_logger.trace(TracingConsts.DEBUG, "doEndTag", "CONTAINER ENDED FOR - {0}", getId());
			}

			// Level 1 is passed to the loader, which decides how the inline script reaches the
			// response.
			PageBuilderScriptLoader.loadInlineScriptByOptimizationLevel(prepareContainerJS, mm_req, mm_resp, 1);

		} catch (Exception e) {

			// Output written before the failure stays in the response, so a failure partway
			// through can leave an unclosed table or div.
			if (mm_logger.beTraced(TracingConsts.ERROR)) {
				mm_logger.traceThrowableT(TracingConsts.ERROR, "doNoHtmlb - Exception occoured", e);
			}
		}

		// EVAL_PAGE lets the rest of the JSP page continue after the container.
		return Tag.EVAL_PAGE;

	}

	/**
	 * Renders the container with htmlb objects. Without a renderer context
	 * and without any iview showing a tray, the work is passed to doNoHtmlb.
	 * The iviews are added by the addVerticalIView function.
	 * 
	 * @return EVAL_PAGE value.
	 */
	public int doEndTag() throws JspException {

		try {

			// In page editor mode the whole end handling is delegated to the tag prepared in
			// doStartTag.
			if (this.mm_NodeModeValue.equals("pageeditor")) {

				return this.mm_pageEditorContainerTag.doEndTag();
			} else {
				// A null list means doStartTag did not finish reading the layout data, so no
				// container markup is written.
				if (mm_iViewsList == null) {
					// nothing to render
					return Tag.EVAL_PAGE;
				}
				int iViewsListSize = this.mm_iViewsList.size();

				// An enclosing RendererContextTag means this container renders into an existing
				// htmlb context instead of creating its own.
				RendererContextTag rendererContextTag =
					(RendererContextTag)TagSupport.findAncestorWithClass(this, RendererContextTag.class);
				// Without a renderer context, htmlb is only needed when at least one iview shows a
				// tray. The scan stops at the first such iview, and if none is found the cheaper
				// direct write path is used.
				if (rendererContextTag == null) {
					boolean defaultTrayNeeded = false;
					for (int i = 0; i < iViewsListSize; ++i) {
						IiViewStorage iViewStorage =
							this.mm_mainStorage.getIViewStorage((String)this.mm_iViewsList.get(i));
						if (iViewStorage.getIiView().showTray()) {
							defaultTrayNeeded = true;
							break;
						}
					}
					if (defaultTrayNeeded == false) {
						return doNoHtmlb();
					}
				}

				IPageContext myContext; // The htmlb page context object
				// The flow layout keeps raw text and components in the order they are added, so
				// the markup is assembled here and written only at render time.
				FlowLayout contFlowLayout = new FlowLayout();

				if (rendererContextTag == null) {
					// An own page context writes to the JSP output and gets a document named by
					// the container id. The document is filled and rendered at the end of this
					// method.
					myContext = PageContextFactory.createPageContext(this.mm_req, this.mm_resp);
					myContext.setWriter(pageContext.getOut());
					myContext.createDocument(getId());
				} else {
					// Inside a renderer context the enclosing context is reused, and the flow
					// layout is rendered into it without a document of its own.
					myContext = RendererContextTag.getTagRendererContext(this, pageContext);
				}

				if (mm_logger.beTraced(TracingConsts.DEBUG)) {
					mm_logger.trace(
						TracingConsts.DEBUG,
						"doEndTag",
						"number of iviews in container = {0}",
						Integer.toString(iViewsListSize));
					// In this path the debug markers become raw text in the flow layout rather
					// than direct writes.
					contFlowLayout.addRawText("\n<!-- PageBuilder:Beginning of Container - ");
					contFlowLayout.addRawText(getId());
					contFlowLayout.addRawText(" -->\n");
				}

				// Same nesting rule as in doNoHtmlb: a nested page's container table carries no
				// design class.
				boolean nestedPage = isNestedPage();

				if (this.mm_wrappingMethod == ContainerTag.WRAPPING_METHOD_TABLE
						|| this.mm_orientation == ContainerOrientation.HORIZONTAL) {
					contFlowLayout.addRawText("<table style=\"width:100%\" cellspacing=\"0\" cellpadding=\"0\"");
					if ((nestedPage == false && this.mm_designClass != null) || this.mm_fullscreen == false) {
						contFlowLayout.addRawText(" class=\"");
						if (this.mm_fullscreen == false) {
							contFlowLayout.addRawText("fullScreenHiddenContainer ");
						}
						if (nestedPage == false && this.mm_designClass != null) {
							contFlowLayout.addRawText(this.mm_designClass);
						}
						contFlowLayout.addRawText("\"");
					}
					contFlowLayout.addRawText(">");
				} else if (this.mm_wrappingMethod == ContainerTag.WRAPPING_METHOD_DIV) {
					contFlowLayout.addRawText("<div");
					if (this.mm_fullscreen == false) {
						contFlowLayout.addRawText(" class=\"fullScreenHiddenContainer\"");
					}
					contFlowLayout.addRawText(" >");
				}

				// Each vertical iview adds its own row or div; the iview index is passed on for
				// the iframe names.
				if (this.mm_orientation == ContainerOrientation.VERTICAL) {
					// Adding the container iviews
					for (int i = 0; i < iViewsListSize; i++) {
						IiViewStorage iViewStorage =
							this.mm_mainStorage.getIViewStorage((String)this.mm_iViewsList.get(i));

						this.addVerticalIView(myContext, contFlowLayout, iViewStorage, i);

					}

				} else if (this.mm_orientation == ContainerOrientation.HORIZONTAL) {
					// Horizontal iviews share this one row. addHorizontalIView only forwards to
					// addVerticalIView, which writes a cell because of the orientation.
					contFlowLayout.addRawText("<tr style=\"vertical-align: top\">");
					// Adding the container iviews
					for (int i = 0; i < iViewsListSize; i++) {
						IiViewStorage iViewStorage =
							this.mm_mainStorage.getIViewStorage((String)this.mm_iViewsList.get(i));
						this.addHorizontalIView(myContext, contFlowLayout, iViewStorage, i);
					}
					// A trailing wide empty cell after the iview cells, as in the direct write
					// path.
					contFlowLayout.addRawText("<td style=\"width:1000px\"></td></tr>");
				}

				if (this.mm_wrappingMethod == ContainerTag.WRAPPING_METHOD_TABLE
						|| this.mm_orientation == ContainerOrientation.HORIZONTAL) {
					contFlowLayout.addRawText("</table>");
				} else if (this.mm_wrappingMethod == ContainerTag.WRAPPING_METHOD_DIV) {
					contFlowLayout.addRawText("</div>");
				}

				if (mm_logger.beTraced(TracingConsts.DEBUG)) {
					StringBuffer msg = new StringBuffer(60);
					msg.append("\n<!-- PageBuilder:End of Container - ").append(getId()).append(" -->\n");
					contFlowLayout.addRawText(msg.toString());
				}

				// With an own context the flow layout is wrapped in the container document and the
				// whole document is rendered to the JSP output.
				if (rendererContextTag == null) {
					Document contDocument = myContext.getDocument();
					contDocument.addComponent(contFlowLayout);
					myContext.render(contDocument);
				} else {
					// render into the enclosing renderer context
					myContext.render(contFlowLayout);
				}

				if (mm_logger.beTraced(TracingConsts.DEBUG)) {
					mm_logger.trace(TracingConsts.DEBUG, "doEndTag", "CONTAINER ENDED FOR - {0}", getId());
				}
			}

		} catch (Exception e) {

			// Components already rendered stay in the output; the error is only traced and the
			// page continues.
			if (mm_logger.beTraced(TracingConsts.ERROR)) {
				mm_logger.traceThrowableT(TracingConsts.ERROR, "doEndTag - Exception occoured", e);
			}
		}

		return Tag.EVAL_PAGE;
	}

	/**
	 * Writes the HTML of one iview of a container directly to the response, in a row of its own
	 * in a vertical container and in a cell of the row in a horizontal one.
	 * Embedded iviews write the content retrieved from the iviewStorage object,
	 * URL iviews are written as iframes.
	 *
	 * @param iViewStorage The iView storage object from the content storage.
	 * @param iviewNumber The ordinal number of the current iview, required for addressing iframes in the DOM tree.
	 */
	private void addVerticalIViewNoHtmlb(IiViewStorage iViewStorage, int iviewNumber) {
		// Declare basic iView properties
		IiView currIview = iViewStorage.getIiView();
		String ivuId = currIview.getIviewID();
		// Page id used in client ids and scripts, such as ivuFrm_<pageId> for the iframe.
		String ivuPageId = (String) this.mm_pageIViewsIDs.get(ivuId);
		// ivuHtml stays empty when the isolation mode is neither EMBEDDED nor URL, or when an
		// embedded status matches no branch below.
		String ivuHtml = ""; // Raw HTML to be added to container document
		boolean ivuShowTray = currIview.showTray();
		IviewIsolationMode ivuIsolationMode = currIview.getIsolationMode();
		IviewHeightType ivuHeightType = currIview.getHeightType();
		PBIncludeStatus ivuIncludeStatus = iViewStorage.getIncludeStatus();

		// Per iview opening: a horizontal container writes <td>, table wrapping writes <tr><td>,
		// div wrapping writes a full width div with the design class unless the page is nested,
		// and none wrapping in a vertical container writes nothing.
		if (this.mm_wrappingMethod == ContainerTag.WRAPPING_METHOD_TABLE
				|| this.mm_orientation == ContainerOrientation.HORIZONTAL) {
			this.mm_resp.write(this.mm_orientation == ContainerOrientation.HORIZONTAL ? "<td>" : "<tr><td>");
		} else if (this.mm_wrappingMethod == ContainerTag.WRAPPING_METHOD_DIV) {
			this.mm_resp.write("<div style=\"width:100%\"");
			if (this.isNestedPage() == false && this.mm_designClass != null) {
				this.mm_resp.write(" class=\"");
				this.mm_resp.write(this.mm_designClass);
				this.mm_resp.write("\"");
			}
			this.mm_resp.write(">");
		}

		if (mm_logger.beTraced(TracingConsts.DEBUG)) {
			this.mm_resp.write("\n<!-- PageBuilder:Beginning of iView - ");
			this.mm_resp.write(ivuId);
			this.mm_resp.write(" -->\n");
		}
		// Embedded iviews carry content already produced and stored in the iview storage; the
		// include status tells whether that content is fresh, cached or missing.
		if (ivuIsolationMode == IviewIsolationMode.EMBEDDED) {
			if (ivuIncludeStatus == PBIncludeStatus.CONTENT || ivuIncludeStatus == PBIncludeStatus.CACHE_CONTENT) {
				ivuHtml = iViewStorage.getContent();
				// Resources are written into the response right away, while the content is written
				// later, so included resources appear ahead of the iview content.
				addIviewResources(iViewStorage.getResources());

			} else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_CACHE_CONTENT) {
				ivuHtml = iViewStorage.getContent();
				addIviewResources(iViewStorage.getResources());
			} else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_NO_CACHE_CONTENT) {
				/* Timeout without cached content: notify the user through
				 * an inline script and show a timeout message.
				 */

				StringBuilder ivuMsgHtmlInlineScript = new StringBuilder(
						"pageSupport.embedTimeoutMessage(pageSupport.EMBEDDED,pageSupport.TIME_OUT_NO_CACHE_CONTENT,\"").append(
						ivuPageId).append("\",\"" + escapeJsString(iViewStorage.getReloadURL()) + "\");");

				PageBuilderScriptLoader.loadInlineScriptByOptimizationLevel(ivuMsgHtmlInlineScript, mm_req, mm_resp, 1);

				StringBuffer ivuMsgHtml =
					new StringBuffer(this.mm_layoutHelper.getNLSString("TIME_OUT_NO_CACHE_CONTENT_LABEL"));
				ivuHtml = ivuMsgHtml.toString();
			} else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_CACHE_CONTENT_CACHE_REF) {
				/* Timeout: use the cached content. */
				ivuHtml = iViewStorage.getContent();
				addIviewResources(iViewStorage.getResources());
			} else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_NO_CACHE_CONTENT_CACHE_REF) {
				/* Timeout: use the cached content. */
				ivuHtml = iViewStorage.getContent();
				addIviewResources(iViewStorage.getResources());
			} else if (ivuIncludeStatus == null) {
				StringBuffer ivuMsgHtml =
					new StringBuffer(this.mm_layoutHelper.getNLSString("NULL_NO_CONTENT_LABEL1"));
				ivuMsgHtml.append(" <a href=\"#\" onclick=\"window.location.reload(true);\">").append(
						this.mm_layoutHelper.getNLSString("TIME_OUT_RELOAD_LINK")).append("</a>");
				ivuMsgHtml.append(this.mm_layoutHelper.getNLSString("NULL_NO_CONTENT_LABEL2"));
				ivuHtml = ivuMsgHtml.toString();
				if (mm_logger.beTraced(TracingConsts.DEBUG)) {
					mm_logger.trace(
						TracingConsts.DEBUG,
						"addVerticalIViewNoHtmlb",
						"iViewStorage.getIncludeStatus() returned Null");
				}
			}
		} else if (ivuIsolationMode == IviewIsolationMode.URL) {
			/* Handling iView content in container URL mode (iframe) */
			Hashtable iframeStyles = new Hashtable();
			Hashtable iframeAdditionalAttribs = new Hashtable();
			Hashtable iframeEvents = new Hashtable();
			iframeStyles.put("width", "100%");

			/* Handling the iframe height - fixed, automatic or full page */
			int ivuHeight = currIview.getHeight();
			int ivuMinAutoHeight = currIview.getMinAutoHeight();
			int ivuMaxAutoHeight = currIview.getMaxAutoHeight();
			// Automatic height starts from the minimum auto height, with zero raised to 1, and the
			// initIframeHeight property raises it further when larger. Examples: min 0 and
			// property "300" give 300px; min 400 and property "300" give 400px.
			if (ivuHeightType == IviewHeightType.AUTOMATIC) {
				String iFrameId = "ivuFrm_" + ivuPageId;
				int iframeInitialHeight = ivuMinAutoHeight;
				if (iframeInitialHeight == 0) {
					iframeInitialHeight = 1;
				}
				String initIviewHeight =
					this.getPropertyValue(ivuId, "com.sap.portal.iview.initIframeHeight");
				int initIviewHeightValue = 0;
				if (initIviewHeight != null) {
					// A non-numeric property value makes parseInt throw, and the exception leaves
					// this method and is caught in the caller's try block.
					initIviewHeightValue = Integer.parseInt(initIviewHeight);
				}

				if (initIviewHeightValue > iframeInitialHeight) {
					iframeInitialHeight = initIviewHeightValue;
				}
				iframeEvents.put(
					"autoHeight",
					new EventPair("onload", "pageSupport.adjustHeight(document.getElementById('" + iFrameId + "'))"));
				iframeAdditionalAttribs.put("minAutoHeight", Integer.toString(ivuMinAutoHeight));
				iframeAdditionalAttribs.put("maxAutoHeight", Integer.toString(ivuMaxAutoHeight));
				// defaultHeight keeps the configured height, while height holds the initial value
				// worked out above.
				iframeAdditionalAttribs.put("defaultHeight", ivuHeight + "px");
				iframeAdditionalAttribs.put("height", iframeInitialHeight + "px");
			} else if (ivuHeightType == IviewHeightType.FIXED) {
				// A fixed height is set both as a style and as an attribute.
				iframeStyles.put("height", ivuHeight + "px");
				iframeAdditionalAttribs.put("fixedHeight", ivuHeight + "px");
			} else if (ivuHeightType == IviewHeightType.FULL_PAGE) {
				iframeAdditionalAttribs.put("fullPage", "true");
			}

			// in a framework page the auto-height handler is replaced by a refreshTitle one
			if (this.mm_req.getNode().getParentNode().getValue("IsFrameworkPage") != null) {
				if (iframeEvents.containsKey("autoHeight")) {
					String iFrameId = "ivuFrm_" + ivuPageId;
					iframeEvents.remove("autoHeight");
					iframeEvents.put(
						"refreshTitle",
						new EventPair(
							"onload",
							"pageSupport.adjustHeight(document.getElementById(\\'" + iFrameId + "\\'));"));
				}

			}

			/* Handling the iView tray */
			if (ivuShowTray) {
				// With a tray the iframe is only marked; without one, users with a nonzero
				// accessibility level get ti and tabIndex set to 0.
				iframeAdditionalAttribs.put("hasTray", "true");
			} else { // If no tray - make the iframe reachable by the Tab key for accessibility users

				IUser user = this.mm_req.getUser();
				boolean isAcc = 0 != user.getAccessibilityLevel();
				if (isAcc) {
					iframeAdditionalAttribs.put("ti", "0");
					iframeAdditionalAttribs.put("tabIndex", "0");
				}
			}

			/* Building the whole iframe HTML */
			StringBuffer ivuUrl = iViewStorage.getURL();
			if (this.mm_req.getNode().getNodeMode() == NodeMode.REFRESH_MODE
					&& iViewStorage.getIiView().getCachingLevel() != CachingLevel.SHARED) {
				ivuUrl = new StringBuffer(200).append(iViewStorage.getRefreshURL());
			}

			if (this.mm_req.getNode().getNodeMode() == NodeMode.PREVIEW_MODE
					&& iViewStorage.getIiView().getCachingLevel() != CachingLevel.SHARED) {
				ivuUrl = new StringBuffer(200).append(iViewStorage.getPreviewURL());
			}

			ivuHtml =
				buildIFrameHtml(
					ivuUrl,
					ivuId,
					ivuIsolationMode,
					iframeStyles,
					iframeAdditionalAttribs,
					iframeEvents,
					iViewStorage,
					iviewNumber);
		}
		// The finished content is written once, after the resources and any inline scripts have
		// been written by the steps above.
		this.mm_resp.write(ivuHtml);

		if (mm_logger.beTraced(TracingConsts.DEBUG)) {
			StringBuffer msg = new StringBuffer(200);
			msg.append("\n<!-- PageBuilder:End of iView - ").append(ivuId).append(" -->\n");
			this.mm_resp.write(msg.toString());
		}

		// Closing tags mirror the opening ones chosen at the start of this method.
		if (this.mm_wrappingMethod == ContainerTag.WRAPPING_METHOD_TABLE
				|| this.mm_orientation == ContainerOrientation.HORIZONTAL) {
			this.mm_resp.write(this.mm_orientation == ContainerOrientation.HORIZONTAL ? "</td>" : "</td></tr>");
		} else if (this.mm_wrappingMethod == ContainerTag.WRAPPING_METHOD_DIV) {
			this.mm_resp.write("</div>");
		}

	}

	/**
	 * This method is responsible for:
	 * 1. - Building html text for iViews which are not build from htmlb objects.
	 * 		That iview html string is retrieved from iviewStorage object.
	 * 2. - If iview has tray this method constructs the Tray to be added
	 * 		to the container flow layout.
	 *
	 * @param context The htmlb page context.
	 * @param contFlowLayout The container flow layout.
	 * @param iViewStorage The iView storage object from the content storage.
	 * @param iviewNumber The ordinal number of the current iview, required for addressing iframes in the DOM tree.
	 */
	private void addVerticalIView(
			IPageContext context,
			FlowLayout contFlowLayout,
			IiViewStorage iViewStorage,
			int iviewNumber) {

		// Declare basic iView properties
		IiView currIview = iViewStorage.getIiView();
		String ivuId = currIview.getIviewID();
		String ivuPageId = (String) this.mm_pageIViewsIDs.get(ivuId);
		String ivuHtml = ""; // Raw HTML to be added to container document
		boolean ivuShowTray = currIview.showTray();
		IviewIsolationMode ivuIsolationMode = currIview.getIsolationMode();
		IviewHeightType ivuHeightType = currIview.getHeightType();
		PBIncludeStatus ivuIncludeStatus = iViewStorage.getIncludeStatus();

		if (this.mm_wrappingMethod == ContainerTag.WRAPPING_METHOD_TABLE
				|| this.mm_orientation == ContainerOrientation.HORIZONTAL) {
			// Same opening rules as the direct write path, but added to the flow layout so they
			// surround the tray component.
			contFlowLayout.addRawText(this.mm_orientation == ContainerOrientation.HORIZONTAL ? "<td>" : "<tr><td>");
		} else if (this.mm_wrappingMethod == ContainerTag.WRAPPING_METHOD_DIV) {
			contFlowLayout.addRawText("<div style=\"width:100%\"");
			if (this.isNestedPage() == false && this.mm_designClass != null) {
				contFlowLayout.addRawText(" class=\"");
				contFlowLayout.addRawText(this.mm_designClass);
				contFlowLayout.addRawText("\"");
			}
			contFlowLayout.addRawText(">");
		}

		if (mm_logger.beTraced(TracingConsts.DEBUG)) {
			contFlowLayout.addRawText("\n<!-- PageBuilder:Beginning of iView - ");
			contFlowLayout.addRawText(ivuId);
			contFlowLayout.addRawText(" -->\n");
		}
		if (ivuIsolationMode == IviewIsolationMode.EMBEDDED) {
			if (ivuIncludeStatus == PBIncludeStatus.CONTENT || ivuIncludeStatus == PBIncludeStatus.CACHE_CONTENT) {
				ivuHtml = iViewStorage.getContent();
				addIviewResources(iViewStorage.getResources());

			} else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_CACHE_CONTENT) {
				ivuHtml = iViewStorage.getContent();
				addIviewResources(iViewStorage.getResources());

			} else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_NO_CACHE_CONTENT) {
				// Timeout without cached content: no content is added.

			} else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_CACHE_CONTENT_CACHE_REF) {
				// Timeout: use the cached content.
				ivuHtml = ivuHtml + iViewStorage.getContent();
				addIviewResources(iViewStorage.getResources());

			} else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_NO_CACHE_CONTENT_CACHE_REF) {
				// Timeout: use the cached content.
				ivuHtml = ivuHtml + iViewStorage.getContent();
				addIviewResources(iViewStorage.getResources());

			} else if (ivuIncludeStatus == null) {
				// A null status gives a single localized label followed by a reload link.
				StringBuffer ivuMsgHtml = new StringBuffer(this.mm_layoutHelper.getNLSString("NULL_NO_CONTENT_LABEL"));
				ivuMsgHtml.append(" <a href=\"#\" onclick=\"window.location.reload(true);\">").append(
						this.mm_layoutHelper.getNLSString("TIME_OUT_RELOAD_LINK")).append("</a>");
				ivuHtml = ivuMsgHtml.toString();
				if (mm_logger.beTraced(TracingConsts.DEBUG)) {
					mm_logger.trace(TracingConsts.DEBUG, "addVerticalIView", "iViewStorage.getIncludeStatus() returned Null");
				}
			}
			// The debug trace logs the status and the full iview HTML, which can be large.
			if (mm_logger.beTraced(TracingConsts.DEBUG)) {
				mm_logger.trace(
					TracingConsts.DEBUG,
					"addVerticalIView",
					"The status of iView: " + currIview.getIviewID() + " is: " + ivuIncludeStatus);
				mm_logger.trace(
					TracingConsts.DEBUG,
					"addVerticalIView",
					"The iView ivuHtml of iView: " + currIview.getIviewID() + " is: " + ivuHtml);

			}
		} else if (ivuIsolationMode == IviewIsolationMode.URL) {
			/* Handling iView content in container URL mode (iframe) */
			Hashtable iframeStyles = new Hashtable();
			Hashtable iframeAdditionalAttribs = new Hashtable();
			Hashtable iframeEvents = new Hashtable();
			iframeStyles.put("width", "100%");

			/* Handling the iframe height - fixed, automatic or full page */
			int ivuHeight = currIview.getHeight();
			int ivuMinAutoHeight = currIview.getMinAutoHeight();
			int ivuMaxAutoHeight = currIview.getMaxAutoHeight();
			if (ivuHeightType == IviewHeightType.AUTOMATIC) {
				String iFrameId = "ivuFrm_" + ivuPageId;
				int iframeInitialHeight = ivuMinAutoHeight;
				if (iframeInitialHeight == 0) {
					iframeInitialHeight = 1;
				}
				String initIviewHeight =
					this.getPropertyValue(ivuId, "com.sap.portal.iview.initIframeHeight");
				int initIviewHeightValue = 0;
				if (initIviewHeight != null) {
					initIviewHeightValue = Integer.parseInt(initIviewHeight);
				}

				if (initIviewHeightValue > iframeInitialHeight) {
					iframeInitialHeight = initIviewHeightValue;
				}
				// The auto height rules are the same as in addVerticalIViewNoHtmlb. Example: min 0
				// with no property gives an initial height of 1px.
				iframeEvents.put(
					"autoHeight",
					new EventPair("onload", "pageSupport.adjustHeight(document.getElementById('" + iFrameId + "'))"));
				iframeAdditionalAttribs.put("minAutoHeight", Integer.toString(ivuMinAutoHeight));
				iframeAdditionalAttribs.put("maxAutoHeight", Integer.toString(ivuMaxAutoHeight));
				iframeAdditionalAttribs.put("defaultHeight", ivuHeight + "px");
				iframeAdditionalAttribs.put("height", iframeInitialHeight + "px");
			} else if (ivuHeightType == IviewHeightType.FIXED) {
				iframeStyles.put("height", ivuHeight + "px");
				iframeAdditionalAttribs.put("fixedHeight", ivuHeight + "px");
			} else if (ivuHeightType == IviewHeightType.FULL_PAGE) {
				iframeAdditionalAttribs.put("fullPage", "true");
			}

			// in a framework page the auto-height handler is replaced by a refreshTitle one
			if (this.mm_req.getNode().getParentNode().getValue("IsFrameworkPage") != null) {
				if (iframeEvents.containsKey("autoHeight")) {
					String iFrameId = "ivuFrm_" + ivuPageId;
					iframeEvents.remove("autoHeight");
					// The quote form follows the tray expansion mode. Open uses backslash-escaped
					// quotes, matching the document.write literal that buildIFrameHtml writes for
					// an open tray without a form in a framework page; other modes put plain
					// quotes straight into the attribute.
					if (currIview.getTrayExpansionMode() == IviewTrayExpansionMode.OPEN) {
						iframeEvents.put(
							"refreshTitle",
							new EventPair(
								"onload",
								"pageSupport.adjustHeight(document.getElementById(\\'" + iFrameId + "\\'));"));
					} else {
						iframeEvents.put(
							"refreshTitle",
							new EventPair(
								"onload",
								"pageSupport.adjustHeight(document.getElementById('" + iFrameId + "'));"));
					}
				}

			}

			/* Handling the iView tray */
			if (ivuShowTray) {
				iframeAdditionalAttribs.put("hasTray", "true");
			} else { // If no tray - make the iframe reachable by the Tab key for accessibility users

				IUser user = this.mm_req.getUser();
				boolean isAcc = 0 != user.getAccessibilityLevel();
				if (isAcc) {
					iframeAdditionalAttribs.put("ti", "0");
					iframeAdditionalAttribs.put("tabIndex", "0");
				}
			}

			/* Building the whole iframe HTML */
			StringBuffer ivuUrl = iViewStorage.getURL();
			if (this.mm_req.getNode().getNodeMode() == NodeMode.REFRESH_MODE
					&& iViewStorage.getIiView().getCachingLevel() != CachingLevel.SHARED) {
				ivuUrl = new StringBuffer(200).append(iViewStorage.getRefreshURL());
			}

			ivuHtml =
				buildIFrameHtml(
					ivuUrl,
					ivuId,
					ivuIsolationMode,
					iframeStyles,
					iframeAdditionalAttribs,
					iframeEvents,
					iViewStorage,
					iviewNumber);
		}

		/* Adding iView data to the container document, inside a tray if needed */
		if (ivuShowTray) {
			// The tray is wrapped in a span with id trayCover_<pageId>, so client script can find
			// the whole tray by the iview page id.
			String trayWrapper = new StringBuffer(200)
				.append("<span style=\"margin:0;padding:0\" id=\"")
				.append("trayCover_")
				.append(ivuPageId)
				.append("\">")
				.toString();
			contFlowLayout.addRawText(trayWrapper);
			Tray ivuTray = buildIViewTray(iViewStorage);
			// Htmlb parameter ids are taken from the context for the tray and its menu, with an
			// empty string when the tray has no menu. The script hands them to the client together
			// with the page id, so it can link its own ids to the htmlb ones.
			String htmlbTrayId = context.getParamIdForComponent(ivuTray);
			HoverMenu trayMenu = ivuTray.getHoverMenu();
			String htmlbHoverMenuId = trayMenu != null ? context.getParamIdForComponent(trayMenu) : "";
			StringBuilder st = new StringBuilder();
			st.append("pageSupport._setHtmlbIds(\"" + ivuPageId + "\",\"" + htmlbTrayId + "\",\"" + htmlbHoverMenuId + "\");");
			PageBuilderScriptLoader.loadInlineScriptByOptimizationLevel(st, mm_req, mm_resp, 1);

			// The iview HTML becomes raw content inside the tray, not a sibling of it.
			ivuTray.addRawText(ivuHtml);

			// For full page height a start marker span is added inside the tray and an end marker
			// span right after it. Both ids are built from trayBottomBorder_ivuFrm_<pageId>, so
			// the two spans bracket the tray's bottom border.
			if (ivuHeightType == IviewHeightType.FULL_PAGE) {
				String trayBotIdPref = new StringBuffer(200).append("trayBottomBorder_ivuFrm_").append(ivuPageId).toString();
				String trayBotBorderStart =
					new StringBuffer(240).append("<span id=\"start_").append(trayBotIdPref).append("\"></span>").toString();
				String trayBotBorderEnd =
					new StringBuffer(240).append("<span id=\"end_").append(trayBotIdPref).append("\"></span>").toString();

				ivuTray.addRawText(trayBotBorderStart);
				contFlowLayout.addComponent(ivuTray);
				contFlowLayout.addRawText(trayBotBorderEnd);
			} else {
				contFlowLayout.addComponent(ivuTray);
			}

			contFlowLayout.addRawText("</span>");
		} else {

			// Without a tray the HTML is added to the flow layout as raw text.
			contFlowLayout.addRawText(ivuHtml);
		}

		if (mm_logger.beTraced(TracingConsts.DEBUG)) {
			StringBuffer msg = new StringBuffer(200);
			msg.append("\n<!-- PageBuilder:End of iView - ").append(ivuId).append(" -->\n");
			contFlowLayout.addRawText(msg.toString());
		}

		if (this.mm_wrappingMethod == ContainerTag.WRAPPING_METHOD_TABLE
				|| this.mm_orientation == ContainerOrientation.HORIZONTAL) {
			contFlowLayout.addRawText(this.mm_orientation == ContainerOrientation.HORIZONTAL ? "</td>" : "</td></tr>");
		} else if (this.mm_wrappingMethod == ContainerTag.WRAPPING_METHOD_DIV) {
			contFlowLayout.addRawText("</div>");
		}

	}

	/**
	 * Horizontal iviews are rendered exactly like vertical ones; addVerticalIView itself chooses a
	 * cell instead of a row from the orientation field.
	 */
	private void addHorizontalIView(
			IPageContext context,
			FlowLayout contFlowLayout,
			IiViewStorage iViewStorage,
			int iviewNumber) {
		this.addVerticalIView(context, contFlowLayout, iViewStorage, iviewNumber);
	}

	/**
	 * Creates the iframe HTML text and its java script code.
	 *
	 * @param ivuUrl iview url.
	 * @param ivuId iview id.
	 * @param ivuIsolationMode iview isolation mode.
	 * @param iframeStyles iframe style entries.
	 * @param iframeAdditionalAttribs iframe attributes.
	 * @param iframeEvents iframe event handlers.
	 * @param storage the iview storage.
	 * @param iviewNumber the ordinal number of the iview.
	 *
	 * @return String - the iframe HTML text.
	 */
	private String buildIFrameHtml(
			StringBuffer ivuUrl,
			String ivuId,
			IviewIsolationMode ivuIsolationMode,
			Hashtable iframeStyles,
			Hashtable iframeAdditionalAttribs,
			Hashtable iframeEvents,
			IiViewStorage storage,
			int iviewNumber) {

		// Example: page id "p5" gives iframe id "ivuFrm_p5", the same id the auto height handlers
		// look up.
		String ivuPageId = (String)this.mm_pageIViewsIDs.get(ivuId);
		String iFrameId = "ivuFrm_" + ivuPageId;
		StringBuffer iFrameHtml = new StringBuffer(1000);

		// Hashtable enumerations have no fixed order, so styles, attributes and events may appear
		// in any order in the tag.
		Enumeration stylesEnum = iframeStyles.keys();
		Enumeration attributesEnum = iframeAdditionalAttribs.keys();
		Enumeration eventsEnum = iframeEvents.keys();

		// An iview without a tray is treated as open, so its iframe gets the real URL as its
		// source.
		IviewTrayExpansionMode trayMode = storage.getIiView().getTrayExpansionMode();
		if (storage.getIiView().showTray() == false) {
			trayMode = IviewTrayExpansionMode.OPEN;
		}

		// A form is used only when the storage asks for one and there is at least one request
		// parameter.
		boolean useForm = storage.isUseForm();
		if (storage.getRequestParameters().getParamCollectionIT().hasNext() == false) {
			// no request parameters - the form mode is not needed
			useForm = false;
		}

		// URL parameters are appended with ? or & depending on whether the URL already has a
		// query. Examples: "/x" with "a=1" gives "/x?a=1", and "/x?b=2" gives "/x?b=2&a=1". The
		// buffer is changed in place and later serves as src, script value and form target.
		String urlParams = storage.getRequestParameters().getURLParams();
		if (urlParams != null) {
			if (ivuUrl.toString().indexOf("?") == -1) {
				ivuUrl.append("?").append(storage.getRequestParameters().getURLParams());
			} else {
				ivuUrl.append("&").append(storage.getRequestParameters().getURLParams());
			}
		}

		// Page level data goes ahead of the iframe in the returned markup.
		if (storage.getPageLevelData() != null) {
			iFrameHtml.append(storage.getPageLevelData());
		}

		// The JSP component is included straight into the response at call time, ahead of whatever
		// the caller does with the returned string.
		if (storage.getJspComponentName() != null) {
			IResource resource =
				mm_req.getResource(storage.getJspComponentName(), "jsp", storage.getJspFileName());

			this.mm_resp.include(mm_req, resource);

		}
		/* Building the iframe tag itself. */

		StringBuffer iframeName = new StringBuffer(100);
		iframeName.append(storage.getIiView().getTitle());
		for (int i = 0; i < iviewNumber; i++) {
			iframeName.append(' ');
		}

		// A framework page needs a client window id on the URL.
		boolean needWindowId = false;
		if (this.mm_req.getNode().getParentNode().getValue("IsFrameworkPage") != null) {
			needWindowId = true;
		}
		// The iframe is written through document.write only in a framework page with an open tray
		// and no form. These are the same conditions under which the window id is added, and that
		// fragment only works inside a script literal.
		boolean isUsedDocumentWrite = needWindowId && trayMode == IviewTrayExpansionMode.OPEN && useForm == false;

		StringBuilder iFrameHtmlStringBuilder = new StringBuilder();

		if (isUsedDocumentWrite) {
			iFrameHtml.append("<script type=\"text/javascript\">document.write('");
		}

		iFrameHtmlStringBuilder.append("<iframe  frameborder=\"0\" ");

		// Quotes, backslashes and line breaks in the title become entities, so they close neither
		// the attribute nor the document.write literal.
		String iframeNameAttr = escapeAttribute(iframeName);
		iFrameHtmlStringBuilder.append(" id=\"").append(iFrameId).append("\" name=\"").append(iframeNameAttr).append("\"");
		iFrameHtmlStringBuilder.append(" title=\"").append(iframeNameAttr).append("\"");

		// The real source is set only for an open tray without a form. Otherwise the iframe starts
		// with a placeholder, and its URL reaches it later through _setSrc for a closed tray or
		// through the form for a form iview.
		if (trayMode == IviewTrayExpansionMode.OPEN && useForm == false) {
			iFrameHtmlStringBuilder.append(" src=\"").append(DeprecatedStringUtils.escapeToURL(ivuUrl.toString()));

			if (needWindowId) {
				// The ? test runs on the unescaped buffer. The appended fragment closes and
				// reopens the script string so the window id is worked out in the browser.
				if (ivuUrl.indexOf("?") == -1) {
					iFrameHtmlStringBuilder.append("?windowId=' + EPCM.getUniqueWindowId() +'");

				} else {
					iFrameHtmlStringBuilder.append("&windowId=' + EPCM.getUniqueWindowId() +'");
				}
			}
			iFrameHtmlStringBuilder.append("\" ");
		} else {
			// The placeholder is the loading animation when the storage asks for it, and an empty
			// document otherwise.
			if (storage.isLoadingAnimationNeeded()) {
				iFrameHtmlStringBuilder.append(" src=\"" + this.mm_layoutHelper.getLoadingAnimationUrl() + "\"");
			} else {
				iFrameHtmlStringBuilder.append(" src=\"" + this.mm_layoutHelper.getEmptyDocumentUrl() + "\"");

			}
		}
		iFrameHtmlStringBuilder.append(" style=\"");
		while (stylesEnum.hasMoreElements() == true) {
			String styleKey = (String)stylesEnum.nextElement();
			iFrameHtmlStringBuilder
				.append(styleKey)
				.append(":")
				.append((String)iframeStyles.get(styleKey))
				.append(";");
		}
		// For the two listed agent types a closed tray also gets a zero height style, added after
		// the mapped styles.
		if ((this.mm_userAgentType.equals("Mozilla") || this.mm_userAgentType.equals("Netscape"))
			&& trayMode == IviewTrayExpansionMode.CLOSE) {
			iFrameHtmlStringBuilder.append("height:0px;");
		}
		iFrameHtmlStringBuilder.append("\" ");

		while (attributesEnum.hasMoreElements() == true) {
			String attribeKey = (String)attributesEnum.nextElement();
			iFrameHtmlStringBuilder
				.append(" ")
				.append(attribeKey)
				.append("=\"")
				.append((String)iframeAdditionalAttribs.get(attribeKey))
				.append("\" ");
		}
		// Each map entry becomes one handler attribute, so the replaced autoHeight entry never
		// appears next to its refreshTitle replacement.
		while (eventsEnum.hasMoreElements() == true) {
			String eventKey = (String)eventsEnum.nextElement();
			EventPair pair = (EventPair)iframeEvents.get(eventKey);
			iFrameHtmlStringBuilder.append(" ").append(pair.eventName).append("=\"").append(pair.eventFunc).append("\"");
		}
		iFrameHtmlStringBuilder.append(" ></iframe>");

		// In document.write mode the iframe markup is closed inside the literal and the script tag
		// is closed after it.
		if (isUsedDocumentWrite) {
			iFrameHtml.append(iFrameHtmlStringBuilder.toString());
			iFrameHtml.append("');</script>");
		} else {
			iFrameHtml.append(iFrameHtmlStringBuilder.toString());
		}

		// End marker span after the iframe
		iFrameHtml.append("<span tp=\"END\" ti=\"0\" tabindex=\"0\"></span>");

		/* Collapsed tray: the iframe source is handed to the client script */
		if (trayMode == IviewTrayExpansionMode.CLOSE) {
			StringBuilder iFrameHtmlInlineScript = new StringBuilder();
			iFrameHtmlInlineScript.append(" pageSupport._setSrc(\"" + ivuPageId + "\", \"" + escapeJsString(ivuUrl) + "\");");
			PageBuilderScriptLoader.loadInlineScriptByOptimizationLevel(iFrameHtmlInlineScript, mm_req, mm_resp, 1);

		}

		/* Building the Form HTML tags (if needed) */
		if (useForm) {
			String formId = "ivuFormObj_" + ivuPageId;
			if (this.mm_req.getNode().getNodeMode() == NodeMode.REFRESH_MODE
				&& storage.getIiView().getCachingLevel() != CachingLevel.SHARED) {
				FormUtils.getForm(
					iFrameHtml,
					storage.getRefreshRequestParameters(),
					ivuUrl,
					formId,
					iframeName.toString(),
					storage.getMethod());
			} else {
				FormUtils.getForm(
					iFrameHtml,
					storage.getRequestParameters(),
					ivuUrl,
					formId,
					iframeName.toString(),
					storage.getMethod());
			}

			// Form submit code is added only for an open tray. With a loading animation the
			// delayed variant is used, and otherwise the boolean tells whether the agent type
			// equals the default literal.
			if (trayMode == IviewTrayExpansionMode.OPEN) {
				if (storage.isLoadingAnimationNeeded() == false) {
					FormUtils.getFormSubmit(iFrameHtml, formId, this.mm_userAgentType.equals("MSIE"));
				} else {
					FormUtils.getFormSubmitWithLoading(iFrameHtml, formId, storage.getLoadingAnimationDelayTime());
				}

			}
		}

		return iFrameHtml.toString();

	}

	/**
	 * Encodes a value for use inside a double quoted HTML attribute,
	 * also when the markup is written through a JavaScript string literal.
	 */
	private static String escapeAttribute(Object value) {
		// A null value becomes the text "null" through String.valueOf. Example: a"b becomes
		// a&quot;b, and O'x becomes O&#39;x.
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				case '\\': out.append("&#92;"); break;
				case '\n': out.append("&#10;"); break;
				case '\r': out.append("&#13;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Encodes a value for use inside a quoted JavaScript string literal.
	 */
	private static String escapeJsString(Object value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\\': out.append("\\\\"); break;
				case '"': out.append("\\\""); break;
				case '\'': out.append("\\'"); break;
				case '<': out.append("\\u003c"); break;
				case '>': out.append("\\u003e"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\u2028': out.append("\\u2028"); break;
				case '\u2029': out.append("\\u2029"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Creates iView tray htmlb object.
	 *
	 * @param iViewStorage reference to the iViewStorage for obtaining the the relevant iViews
	 * 		properties.
	 * @return The iview tray htmlb object.
	 */
	private Tray buildIViewTray(IiViewStorage iViewStorage) {

		// Declare basic iView properties
		IiView currIview = iViewStorage.getIiView();
		String ivuId = currIview.getIviewID();
		String ivuPageId = (String)this.mm_pageIViewsIDs.get(ivuId);
		IviewIsolationMode ivuIsolation = currIview.getIsolationMode();

		/* Creating the menu for the tray with the menu items */
		boolean needIvuMenu = false;
		// The hover menu is always created but is attached to the tray only when at least one item
		// was added, which the needIvuMenu flag records.
		HoverMenu ivuMenu = new HoverMenu(ivuPageId);
		ivuMenu.setRequiresForm(false);

		if (currIview.showExpand()) {
			HoverMenuItem itemExpand = new HoverMenuItem("expand", this.mm_layoutHelper.getNLSString("TRAY_EXPAND_LABEL"));
			itemExpand.setClientSideScript(
				new StringBuffer(200).append("me.pageSupport._ivuExpand('").append(ivuPageId).append("');").toString());
			ivuMenu.addMenuItem(itemExpand);
			needIvuMenu = true;
		}

		if (currIview.showRefresh()) {
			HoverMenuItem itemRefresh =
				new HoverMenuItem("refresh", this.mm_layoutHelper.getNLSString("TRAY_REFRESH_LABEL"));

			// SHARED iviews get the reload action and all others the refresh action, in line with
			// refresh URLs being used only for non-shared iviews.
			if (currIview.getCachingLevel() == CachingLevel.SHARED) {
				itemRefresh.setClientSideScript(
					new StringBuffer(200).append("me.pageSupport._ivuReload('").append(ivuPageId).append("');").toString());
			} else {
				itemRefresh.setClientSideScript(
					new StringBuffer(200).append("me.pageSupport._ivuRefresh('").append(ivuPageId).append("');").toString());
			}
			ivuMenu.addMenuItem(itemRefresh);
			needIvuMenu = true;
		}

		if (currIview.showPersonalize()) {
			HoverMenuItem itemPersonalize =
				new HoverMenuItem("personalize", this.mm_layoutHelper.getNLSString("TRAY_PERSONALIZE_LABEL"));

			itemPersonalize.setClientSideScript(
				new StringBuffer(200).append("me.pageSupport._ivuPersonalize('").append(ivuPageId).append(
					"');").toString());
			ivuMenu.addMenuItem(itemPersonalize);
			needIvuMenu = true;
		}

		boolean isDynamic = false;
		// A DynamicPage value on the parent node hides the remove item. Mandatory iviews never get
		// it either, even when showRemove is set.
		if (this.mm_req.getNode().getParentNode().getValue("DynamicPage") != null) {
			isDynamic = true;
		}

		if (currIview.showRemove() && currIview.getAvailability() != IviewAvailabilityMode.MANDATORY && (!isDynamic)) {
			HoverMenuItem itemRemove =
				new HoverMenuItem("remove from page", this.mm_layoutHelper.getNLSString("TRAY_REMOVE_LABEL"));
			itemRemove.setClientSideScript(
				new StringBuffer(200).append("me.pageSupport._ivuRemove('").append(ivuPageId).append("');").toString());
			ivuMenu.addMenuItem(itemRemove);
			needIvuMenu = true;
		}

		if (currIview.showHelp()) {
			HoverMenuItem itemHelp = new HoverMenuItem("help", this.mm_layoutHelper.getNLSString("TRAY_HELP_LABEL"));
			itemHelp.setClientSideScript(
				new StringBuffer(200).append("me.pageSupport._ivuHelp('").append(ivuPageId).append("');").toString());
			ivuMenu.addMenuItem(itemHelp);
			needIvuMenu = true;
		}

		if (currIview.showAbout()) {
			HoverMenuItem itemAbout = new HoverMenuItem("about", this.mm_layoutHelper.getNLSString("TRAY_ABOUT_LABEL"));
			itemAbout.setClientSideScript(
				new StringBuffer(200).append("me.pageSupport._ivuAbout('").append(ivuPageId).append("');").toString());
			ivuMenu.addMenuItem(itemAbout);
			needIvuMenu = true;
		}

		// The report item runs only when the iview's ShowSMiView property is "true". Its script
		// gets the target from getSMiView and a parameter string naming this iview.
		if (this.showSolManager(ivuId)) {
			HoverMenuItem itemSMiView =
				new HoverMenuItem("Report a Problem", this.mm_layoutHelper.getNLSString("TRAY_SM_LABEL"));
			itemSMiView.setClientSideScript(
				new StringBuffer(200)
					.append("me.pageSupport._ivuSM('")
					.append(this.getSMiView(ivuId))
					.append("','")
					.append("requestSupportiView=" + ivuId)
					.append("');")
					.toString());
			ivuMenu.addMenuItem(itemSMiView);
			needIvuMenu = true;
		}

		Tray ivuTray = new Tray();
		if (currIview.showTitle()) {
			ivuTray.setTitle(currIview.getTitle());
			ivuTray.setAccessibilityDescription(currIview.getTitle());
		}
		// Only CLOSE starts the tray collapsed; the same mode makes buildIFrameHtml give the
		// iframe a placeholder source.
		if (currIview.getTrayExpansionMode() == IviewTrayExpansionMode.CLOSE) {
			ivuTray.setCollapsed(true);
		}
		// The tray stays collapsible unless the ShowMinimize property exists and is not "true"; a
		// missing property keeps the icon.
		if (this.showExpandCollapseIcon(ivuId) == false) {
			ivuTray.setCollapsible(false);
		}

		// The toggle handler passes the page id to the client, which can then load or resize the
		// iframe that belongs to the tray.
		ivuTray.setOnClientToggle("pageSupport._ivuToogle('" + ivuPageId + "');");

		if (needIvuMenu) {
			ivuTray.setHoverMenu(ivuMenu);
		}
		ivuTray.setWidth("100%");
		ivuTray.setDesignExt(currIview.getTrayType());
		// URL isolated iviews never get content padding, so the iframe fills the tray; embedded
		// iviews follow their own setting.
		if (ivuIsolation == IviewIsolationMode.URL) {
			ivuTray.setHasContentPadding(false);
		} else {
			if (currIview.hasContentPadding()) {
				ivuTray.setHasContentPadding(true);
			} else {
				ivuTray.setHasContentPadding(false);
			}
		}

		return ivuTray;
	}

	/**
	 * Embed the resources cookies and iviews into the container response.
	 *
	 * @param ivuResources The iview resource wrapper object.
	 */
	private void addIviewResources(IPBIncludeResources ivuResources) {
		// A missing wrapper adds nothing, and so do missing cookie or resource arrays below.
		if (ivuResources == null) {
			return;
		}

		// Extract resources from resource wrapper.
		Cookie[] cookies = ivuResources.getCookies();
		IResource[] resources = ivuResources.getResources();

		// Embed the cookies into the container response.
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				// Cookies are added to the container response so they reach the browser with this
				// page.
				mm_resp.addCookie(cookies[i]);
			}
		}

		// Embed the resources into the container response (adding html).
		if (resources != null) {
			for (int i = 0; i < resources.length; i++) {
				// Resources are included in array order, each written into the response at this
				// moment.
				this.mm_resp.include(mm_req, resources[i]);
			}
		}
	}

	/**
	 * Detects whether the container's page is a page nested in another page.
	 */
	private boolean isNestedPage() {
		// A page counts as nested only when its profile has the unique key property and its
		// component type equals the page type literal, ignoring case. This is read from the parent
		// node on every call.
		IPortalComponentProfile profile = (IPortalComponentProfile)this.mm_parentNode.getValue("pageProfile");
		String underPage = profile.getProperty("com.sap.portal.reserved.iview.UniqueKey");
		if (underPage != null) {
			String isPage = profile.getProperty("com.sap.portal.ComponentType");
			if ((isPage != null) && (isPage.equalsIgnoreCase("com.torberel.portal.page"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Event pair - use to create html template of iframes.
	 *
	 */
	private class EventPair {

		/**
		 * Fields are public and read directly in buildIFrameHtml, which writes them as
		 * name="function".
		 */
		public String eventName; // event name (ex. "onload")
		public String eventFunc; // event function handler

		public EventPair(String eventName, String eventFunc) {
			this.eventName = eventName;
			this.eventFunc = eventFunc;
		}

	}

	private boolean showSolManager(String iViewID) {
		String value = null;

		// Only the value "true" in any case shows the item; a missing property or a failed lookup
		// returns false.
		value = getPropertyValue(iViewID, "com.sap.portal.iview.ShowSMiView");

		if (value == null) {
			if (mm_logger.beTraced(TracingConsts.DEBUG)) {
				mm_logger.trace(
					TracingConsts.DEBUG,
					"showSolManager",
					"Error looking for property com.sap.portal.iview.ShowSMiView");
			}
			return false;
		} else {
			return value.equalsIgnoreCase("true");
		}
	}

	private boolean showExpandCollapseIcon(String iViewID) {
		String value = null;

		// Unlike showSolManager, a missing property here returns true, so the expand and collapse
		// icon is shown by default.
		value = getPropertyValue(iViewID, "com.sap.portal.iview.ShowMinimize");

		if (value == null) {
			if (mm_logger.beTraced(TracingConsts.DEBUG)) {
				mm_logger.trace(
					TracingConsts.DEBUG,
					"showExpandCollapseIcon",
					"Error looking for property com.sap.portal.iview.ShowMinimize");
			}
			return true;
		} else {
			return value.equalsIgnoreCase("true");
		}
	}

	private String getPropertyValue(String iViewID, String propertyId) {

		String value = null;
		try {
			// The iview's profile is reached through its component context. Any exception on the
			// way is caught and turned into null, so callers treat a failed lookup like a missing
			// property.
			IPortalComponentContext iViewContext = this.mm_req.getComponentContext(iViewID);
			IPortalComponentProfile profile = iViewContext.getProfile();
			value = profile.getProperty(propertyId);
			return value;
		} catch (Exception e) {
			if (mm_logger.beTraced(TracingConsts.ERROR)) {
				mm_logger.trace(TracingConsts.ERROR, "getPropertyValue", "Error looking for property " + propertyId);
			}
			return null;
		}

	}

	private String getSMiView(String iViewID) {
		try {
			IPortalComponentContext iViewContext = this.mm_req.getComponentContext(iViewID);
			IPortalComponentProfile profile = iViewContext.getProfile();

			String value = null;

			// The configured value is used as it is; when it is missing, or the lookup fails, the
			// fixed fallback name below is returned instead.
			value = profile.getProperty("com.sap.portal.iview.SMiViewURL");

			if (value != null) {
				return value;
			} else {
				if (mm_logger.beTraced(TracingConsts.DEBUG)) {
					mm_logger.trace(
						TracingConsts.DEBUG,
						"getSMiView",
						"Error looking for property com.sap.portal.iview.SMiViewURL");
				}
				return "com.sap.portal.epsolman.EPSolman";

			}
		} catch (Exception e) {
			if (mm_logger.beTraced(TracingConsts.ERROR)) {
				mm_logger.trace(
					TracingConsts.ERROR,
					"getSMiView",
					"Error looking for property com.sap.portal.iview.SMiViewURL");
			}
			return "com.sap.portal.epsolman.EPSolman";
		}
	}
}
