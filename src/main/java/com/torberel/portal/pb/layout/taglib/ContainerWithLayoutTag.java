/*
 * Renders one named page container as a JSP body tag. doStartTag reads the portal request and
 * response, the node mode, and the shared objects on the parent node (layout helper, content
 * storage, layout structure). It also reads the container's ordered list of iView IDs. doInitBody
 * and doAfterBody then wrap each pass over the buffered body in a table row or div, one iView per
 * pass. Each pass publishes that iView's IDs as page attributes, and doEndTag flushes the buffer.
 * mm_currentiView is the shared cursor. In page editor mode the start and end calls go to a
 * looked-up tag, and doNoHtmlb writes every iView straight to the response instead.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.htmlb.FlowLayout;
import com.torberel.htmlb.MessageBar;
import com.torberel.htmlb.Tray;
import com.torberel.htmlb.enums.MessageType;
import com.torberel.htmlb.hovermenu.HoverMenu;
import com.torberel.htmlb.hovermenu.HoverMenuItem;
import com.torberel.htmlb.rendering.IPageContext;
import com.torberel.portal.pb.IContentStorage;
import com.torberel.portal.pb.IPBIncludeResources;
import com.torberel.portal.pb.IiView;
import com.torberel.portal.pb.IiViewStorage;
import com.torberel.portal.pb.PBIncludeStatus;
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

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.servlet.http.Cookie;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This is the Container Tag. Each page will have multiple Container tags. Besides providing support for container with orientation, this
 * tag is used in the PageBuilder to wrap each IView with HTMBL Tray, ..
 *
 */
public class ContainerWithLayoutTag extends BodyTagSupport implements IiViewExposer, BodyTag {

  /**
   * Matching ignores case. Any other value, including null, leaves the previous setting, which
   * starts as table (0). For example "DIV" selects div, while "span" keeps whatever was set
   * before.
   */
  public void setWrappingMethod(String wrappingMethod) {
    if ("table".equalsIgnoreCase(wrappingMethod)) {
      mm_wrappingMethod = WRAPPING_METHOD_TABLE;
    } else if ("div".equalsIgnoreCase(wrappingMethod)) {
      mm_wrappingMethod = WRAPPING_METHOD_DIV;
    } else if ("none".equalsIgnoreCase(wrappingMethod)) {
      mm_wrappingMethod = WRAPPING_METHOD_NONE;
    }
  }

  /**
   * Only "true", in any case, turns fullscreen on. Anything else, null included, sets false, which
   * makes the outer wrapper carry the fullScreenHiddenContainer class.
   */
  public void setFullscreen(String fullscreen) {
    mm_fullscreen = "true".equalsIgnoreCase(fullscreen);
  }

  /**
   * Yields "true" or "false" from the parsed flag, not the raw string that was set.
   */
  public String getFullscreen() {
    return String.valueOf(mm_fullscreen);
  }

  /**
   * A null or empty name is ignored, so an earlier name stays in force. The stored name becomes
   * the page attribute key under which each iView's page iView ID is published.
   */
  public void setCurrentPageIViewID(String currentPageIViewIDVarName) {
    if (currentPageIViewIDVarName != null && !currentPageIViewIDVarName.equals("")) {
      mm_currentPageIViewIDVarName = currentPageIViewIDVarName;
    }
  }

  /**
   * A null or empty name is ignored. The stored name becomes the page attribute key for the
   * current iView ID, set before each body pass.
   */
  public void setCurrentIViewID(String currentIViewIDVarName) {
    if (currentIViewIDVarName != null && !currentIViewIDVarName.equals("")) {
      mm_currentIViewIDVarName = currentIViewIDVarName;
    }
  }

  /**
   * Must run before any other method, because it fills every field they read. In page editor mode
   * it returns the delegate's result early, leaving the layout fields unset. With no iViews it
   * returns SKIP_BODY, so doInitBody and doAfterBody never run and doEndTag finds no body content.
   * Any exception is only logged, and control falls to the final return.
   */
  @Override
  public int doStartTag() throws JspException {
    try {
      //EP GETTING THE IPORTALCOMPONENTREQUEST/RESPONSE FROM PAGECONTEXT
      mm_req = (IPortalComponentRequest) pageContext.getAttribute("javax.servlet.jsp.jspRequest");
      // The request and response are read from page context attributes and cast to the portal
      // interfaces. A failed cast or a missing value surfaces in the catch below.
      mm_resp = (IPortalComponentResponse) pageContext.getAttribute("javax.servlet.jsp.jspResponse");
      if (mm_logger.beTraced(TracingConsts.DEBUG))
        mm_logger.trace(TracingConsts.DEBUG, "doStartTag", "CONTAINER STARTED FOR - {0}", getId());
      // The parent of the current node carries the shared values read below (LayoutHelper,
      // MainContentStorage, LayoutProfileWrapper) and the pageProfile used by isNestedPage.
      mm_currNode = mm_req.getNode();
      mm_NodeModeValue = mm_currNode.getNodeMode().toString();

      mm_parentNode = mm_currNode.getParentNode();

      // Node mode is compared as a string. The same comparison picks the delegate in doEndTag.
      if (mm_NodeModeValue.equals("pageeditor") == true) {

        Context registry = PortalRegistry.getInstance();
        // The registry lookup returns the page editor's tag support. Its tag instance then
        // receives this container's id and page context before its start tag runs.
        ITagSupport editorTagSupport = (ITagSupport) registry.lookup("com.sap.portal.pb.tagsupport");

        if (mm_logger.beTraced(TracingConsts.DEBUG))
          mm_logger.trace(TracingConsts.DEBUG, "doStartTag", "Page Editor activated");
        mm_pageEditorContainerTag = editorTagSupport.getTagSupport();
        //we set the same id used in the current tag support.
        mm_pageEditorContainerTag.setId(this.getId());
        mm_pageEditorContainerTag.setPageContext(pageContext);

        //return the start tag of the PageEditor
        return mm_pageEditorContainerTag.doStartTag();
      }

      mm_layoutHelper = (LayoutHelper) mm_parentNode.getValue("LayoutHelper");
      mm_userAgent = mm_layoutHelper.getUserAgent();
      // A missing user agent falls back to the type "MSIE". That value later selects the MSIE form
      // submit in buildIFrameHtml and is never "Mozilla" or "Netscape", so closed trays get no
      // zero-height style.
      if (mm_userAgent == null) {
        mm_userAgentType = "MSIE";
        if (mm_logger.beTraced(TracingConsts.DEBUG))
          mm_logger.trace(TracingConsts.DEBUG, "doStartTag", "userAgentService.getUserAgent(userAgentString) returned Null. Default user agent type (MSIE) is used. ");
      } else {
        mm_userAgentType = mm_userAgent.getType();
      }
      mm_mainStorage = (IContentStorage) mm_parentNode.getValue("MainContentStorage");
      mm_layoutProfileWrapper = (ILayoutStructure) mm_parentNode.getValue("LayoutProfileWrapper");
      // This map comes from the portal node, not the parent, and maps iView ID to page iView ID.
      // Every element id written later is built from the page ID, for example ivuFrm_<pageId> and
      // trayCover_<pageId>.
      mm_pageIViewsIDs = (Map) mm_currNode.getPortalNode().getValue("pageIViewsIDs");

      // Container properties and the iView list are both looked up by this tag's id, so the id
      // must match a container in the layout structure.
      ContainerProperties containerProperties = mm_layoutProfileWrapper.getContainerProperties(getId());

      mm_orientation = containerProperties.getOrientation();
      mm_designClass = containerProperties.getDesignClass();

      if (mm_logger.beTraced(TracingConsts.DEBUG))
        mm_logger.trace(TracingConsts.DEBUG, "doStartTag", "orientation = {0}", mm_orientation.toString());
      // Holds the iView IDs as strings, in render order. Each index is resolved to storage through
      // mm_mainStorage.
      mm_iViewsList = mm_layoutProfileWrapper.getContainerIViews(getId());

      // Resets the cursor, because a pooled tag handler instance may keep the value from an
      // earlier use.
      mm_currentiView = 0;

      // An empty container renders nothing: no wrapper, no body and no buffered output.
      if (mm_iViewsList.size() == 0) {
        return (BodyTag.SKIP_BODY);
      }

    } catch (Exception e) {
      // Exceptions are swallowed so the page keeps rendering. The fields set before the failure
      // stay set and later ones stay null.
      mm_logger.traceThrowableT(TracingConsts.ERROR, "doStartTag - Exception Occoured", e);
    }
    // Reached in page editor mode only when the editor branch threw. Otherwise buffering is
    // requested, so the body goes to bodyContent and is copied out in doEndTag.
    if (mm_NodeModeValue.equals("pageeditor") == true)
      return SKIP_BODY;
    else
      return (EVAL_BODY_BUFFERED);
  }


  /**
   * Resolves the iView at the cursor. It is valid only while mm_currentiView is below the list
   * size; once doAfterBody has moved past the last entry, List.get throws
   * IndexOutOfBoundsException.
   */
  public IiViewStorage getiViewStorage() {
    return (mm_mainStorage.getIViewStorage((String) mm_iViewsList.get(mm_currentiView)));
  }

  /**
   * Exposes the iView-to-page-iView ID map loaded in doStartTag. It is null if doStartTag never
   * reached that step.
   */
  public Map getPageIviewIds() {
    return mm_pageIViewsIDs;
  }

  /**
   * Start of the body. Writes the opening wrapper of the container and the opening markup of the first IView.
   */
  @Override
  public void doInitBody() throws JspException {
    // nested pages do not get the design class
    boolean nestedPage = isNestedPage();
    // Opens the outer wrapper and the first iView. doAfterBody later closes each iView and the
    // outer wrapper with the same conditions.
    try {
      int iViewsListSize = mm_iViewsList.size();

      // A horizontal container always gets a table, even when the wrapping method is div or none.
      // Class cases: fullscreen off, not nested, design class "x" gives
      // class="fullScreenHiddenContainer x"; fullscreen on and nested gives no class attribute.
      if (mm_wrappingMethod == WRAPPING_METHOD_TABLE || mm_orientation == ContainerOrientation.HORIZONTAL) {
        bodyContent.write("<table style=\"width:100%\" cellspacing=\"0\" cellpadding=\"0\"");
        if ((nestedPage == false && null != mm_designClass) || mm_fullscreen == false) {
          bodyContent.write(" class=\"");

          if (mm_fullscreen == false)
            bodyContent.write("fullScreenHiddenContainer ");

          if ((nestedPage == false) && (null != mm_designClass)) {
            bodyContent.write(mm_designClass);
          }

          bodyContent.write("\"");
        }
        bodyContent.write(">");
      } else if (mm_wrappingMethod == WRAPPING_METHOD_DIV) {
        // The outer div never carries the design class. That class goes on each per-iView div
        // instead. With method none in a vertical container, no outer wrapper is written at all.
        bodyContent.write("<div");
        if (mm_fullscreen == false)
          bodyContent.write(" class=\"fullScreenHiddenContainer\"");
        bodyContent.write(" >");
      }

      // Only the first iView is opened here; every later one is opened by doAfterBody after the
      // previous one is closed.
      if (iViewsListSize > 0) {

        IiView currIview = getiViewStorage().getIiView();
        String ivuId = currIview.getIviewID();
        String ivuPageId = (String) getPageIviewIds().get(ivuId);

        // The IDs are set before the body is evaluated, so expressions in the body see the iView
        // that this pass renders.
        if (mm_currentIViewIDVarName != null) {
          pageContext.setAttribute(mm_currentIViewIDVarName, ivuId);
        }
        if (mm_currentPageIViewIDVarName != null) {
          pageContext.setAttribute(mm_currentPageIViewIDVarName, ivuPageId);
        }

        // The per-iView wrapper uses the same table or div choice as the outer wrapper, giving one
        // row or div per iView.
        if (mm_wrappingMethod == WRAPPING_METHOD_TABLE || mm_orientation == ContainerOrientation.HORIZONTAL) {
          bodyContent.write("<tr><td>");
        } else if (mm_wrappingMethod == WRAPPING_METHOD_DIV) {
          bodyContent.write("<div style=\"width:100%\"");
          if ((nestedPage == false) && (null != mm_designClass)) {
            bodyContent.write(" class=\"");
            bodyContent.write(mm_designClass);
            bodyContent.write("\"");
          }
          bodyContent.write(">");
        }

        // With a tray, a trayCover span and a start marker are opened and stay open until
        // doAfterBody. For page ID p1 this writes <span id='trayCover_p1'><span
        // id="start_trayBottomBorder_ivuFrm_p1"></span>.
        if (currIview.showTray()) {
          bodyContent.write("<span id='trayCover_" + ivuPageId + "'>");
          String trayBotIdPref = new StringBuffer(200).append("trayBottomBorder_ivuFrm_").append(ivuPageId).toString();
          String trayBotBorderStart = new StringBuffer(240).append("<span id=\"start_").append(trayBotIdPref).append("\"></span>").toString();
          bodyContent.write(trayBotBorderStart);
        }
      }
    } catch (IOException e) {
      throw new JspException(e);
    }
  }


  /**
   * Each call closes the iView whose body just ran and opens the next one. With three iViews:
   * doInitBody opens 0; call one sets the cursor to 1, closes 0, opens 1 and returns
   * EVAL_BODY_AGAIN. Call two opens 2. Call three sets the cursor to 3, closes 2, writes the outer
   * closing tag and returns SKIP_BODY.
   */
  @Override
  public int doAfterBody() throws JspException {

    // The cursor is advanced first, so index mm_currentiView - 1 names the iView being closed and
    // getiViewStorage names the one being opened.
    mm_currentiView++;
    int iViewsListSize = mm_iViewsList.size();

    if (iViewsListSize > 0) {

      try {

        IiView oldcurrIview = mm_mainStorage.getIViewStorage((String) mm_iViewsList.get(mm_currentiView - 1)).getIiView();
        String oldivuId = oldcurrIview.getIviewID();
        String oldivuPageId = (String) getPageIviewIds().get(oldivuId);

        // The end marker is written for every closed iView, tray or not. The trayCover span is
        // closed only when the iView shows a tray.
        String trayBotIdPref = new StringBuffer(200).append("trayBottomBorder_ivuFrm_").append(oldivuPageId).toString();
        String trayBotBorderEnd = new StringBuffer(240).append("<span id=\"end_").append(trayBotIdPref).append("\"></span>").toString();
        bodyContent.write(trayBotBorderEnd);

        if (oldcurrIview.showTray()) {
          bodyContent.write("</span>");
        }
        // Closes the per-iView row or div with the same condition that opened it, keeping the
        // markup balanced.
        if (mm_wrappingMethod == WRAPPING_METHOD_TABLE || mm_orientation == ContainerOrientation.HORIZONTAL) {
          bodyContent.write("</td></tr>");
        } else if (mm_wrappingMethod == WRAPPING_METHOD_DIV) {
          bodyContent.write("</div>");
        }
      } catch (IOException e) {
        throw new JspException(e);
      }

      // Opens the next iView only while entries remain. The IDs are republished so the next body
      // pass sees them.
      if (mm_currentiView < iViewsListSize) {

        try {
          IiView currIview = getiViewStorage().getIiView();
          String ivuId = currIview.getIviewID();
          String ivuPageId = (String) getPageIviewIds().get(ivuId);

          if (mm_currentIViewIDVarName != null) {
            pageContext.setAttribute(mm_currentIViewIDVarName, ivuId);
          }
          if (mm_currentPageIViewIDVarName != null) {
            pageContext.setAttribute(mm_currentPageIViewIDVarName, ivuPageId);
          }

          if (mm_currentiView < iViewsListSize) {

            if (mm_wrappingMethod == WRAPPING_METHOD_TABLE || mm_orientation == ContainerOrientation.HORIZONTAL) {
              bodyContent.write("<tr><td>");
            } else if (mm_wrappingMethod == WRAPPING_METHOD_DIV) {
              bodyContent.write("<div style=\"width:100%\"");
              if ((isNestedPage() == false) && (null != mm_designClass)) {
                bodyContent.write(" class=\"");
                bodyContent.write(mm_designClass);
                bodyContent.write("\"");
              }
              bodyContent.write(">");
            }

            if (currIview.showTray()) {
              bodyContent.write("<span id=\"trayCover_" + ivuPageId + "\">");
              String trayBotIdPref = new StringBuffer(200).append("trayBottomBorder_ivuFrm_").append(ivuPageId).toString();
              String trayBotBorderStart = new StringBuffer(240).append("<span id=\"start_").append(trayBotIdPref).append("\"></span>").toString();
              bodyContent.write(trayBotBorderStart);
            }
          }
        } catch (IOException e) {
          throw new JspException(e);
        }
      }
    }

    // EVAL_BODY_AGAIN repeats the body for the iView just opened. Otherwise the outer wrapper is
    // closed and iteration stops.
    if (mm_currentiView < iViewsListSize) {
      return (BodyTag.EVAL_BODY_AGAIN);
    } else {
      try {
        // Mirrors the outer wrapper condition in doInitBody, so a horizontal container closes a
        // table even under the div method.
        if (mm_wrappingMethod == WRAPPING_METHOD_TABLE || mm_orientation == ContainerOrientation.HORIZONTAL) {
          bodyContent.write("</table>");
        } else if (mm_wrappingMethod == WRAPPING_METHOD_DIV) {
          bodyContent.write("</div>");
        }
        return (BodyTag.SKIP_BODY);
      } catch (IOException e) {
        throw new JspException(e);
      }
    }
  }


  /**
   * this method will loop through the IViews and write them directly to the response, without HTMLB trays.
   */
  public int doNoHtmlb() {
    // Uses neither bodyContent nor the cursor. Markup goes straight to the response, so it appears
    // wherever this method is called, not at the tag's body position. Exceptions are logged at
    // debug level and EVAL_PAGE is still returned.
    try {
      int iViewsListSize = mm_iViewsList.size();
      if (mm_logger.beTraced(TracingConsts.DEBUG))
        mm_logger.trace(TracingConsts.DEBUG, "doEndTag", "number of iviews in container = {0}", Integer.toString(iViewsListSize));

      // HTML comment markers are written into the page only while debug tracing is on.
      if (mm_logger.beTraced(TracingConsts.DEBUG))
        mm_resp.write("\n<!-- PageBuilder:Beginning of Container - " + getId() + " -->\n");
      // nested pages do not get the design class
      boolean nestedPage = isNestedPage();

      if (mm_wrappingMethod == WRAPPING_METHOD_TABLE || mm_orientation == ContainerOrientation.HORIZONTAL) {
        mm_resp.write("<table style=\"width:100%\" cellspacing=\"0\" cellpadding=\"0\"");
        if ((nestedPage == false && null != mm_designClass) || mm_fullscreen == false) {
          mm_resp.write(" class=\"");

          if (mm_fullscreen == false)
            mm_resp.write("fullScreenHiddenContainer ");

          if ((nestedPage == false) && (null != mm_designClass)) {
            mm_resp.write(mm_designClass);
          }

          mm_resp.write("\"");
        }
        mm_resp.write(">");
      } else if (mm_wrappingMethod == WRAPPING_METHOD_DIV) {
        mm_resp.write("<div");
        if (mm_fullscreen == false)
          mm_resp.write(" class=\"fullScreenHiddenContainer\"");
        mm_resp.write(" >");
      }

      // In a vertical container each iView gets its own row or div. In a horizontal one, all
      // iViews share one row, with a cell each. An orientation that is neither writes only the
      // wrapper.
      if (mm_orientation == ContainerOrientation.VERTICAL) {
        for (int i = 0; i < iViewsListSize; i++) {
          IiViewStorage iViewStorage = mm_mainStorage.getIViewStorage((String) mm_iViewsList.get(i));
          addVerticalIViewNoHtmlb(iViewStorage, i);
        }
      } else if (mm_orientation == ContainerOrientation.HORIZONTAL) {
        // Opens the single row that holds the horizontal cells. addVerticalIViewNoHtmlb writes
        // only <td> for horizontal containers, so the cells stay in this row.
        mm_resp.write("<tr style=\"vertical-align:top\">");

        for (int i = 0; i < iViewsListSize; i++) {
          IiViewStorage iViewStorage = mm_mainStorage.getIViewStorage((String) mm_iViewsList.get(i));
          addVerticalIViewNoHtmlb(iViewStorage, i);
        }
//          This last <td> is to fill out any extra room left over
        mm_resp.write("<td style=\"width:1000px\">");

        // Closes the filler cell and the shared row opened above.
        mm_resp.write("</td></tr>");
      }

      // Uses the same condition as the opening wrapper, so the table or div is closed exactly when
      // it was opened.
      if (mm_wrappingMethod == WRAPPING_METHOD_TABLE || mm_orientation == ContainerOrientation.HORIZONTAL) {
        mm_resp.write("</table>");
      } else if (mm_wrappingMethod == WRAPPING_METHOD_DIV) {
        mm_resp.write("</div>");
      }

      if (mm_logger.beTraced(TracingConsts.DEBUG))
        mm_resp.write("\n<!-- PageBuilder:End of Container - " + getId() + " -->\n");
    } catch (Exception e) {
      mm_logger.traceThrowableT(TracingConsts.DEBUG, "doEndTag - Exception occoured", e);
    }
    return (BodyTag.EVAL_PAGE);
  }


  /*
    In page editor mode the end tag is delegated to the page editor tag.
    Otherwise the buffered body content is written to the enclosing writer.
  */
  public int doEndTag() throws JspException {

    // In page editor mode the delegate's end tag decides what follows, and nothing buffered here
    // is written.
    if (mm_NodeModeValue.equals("pageeditor") == true) {
      return (mm_pageEditorContainerTag.doEndTag());
    }

    try {
      // bodyContent is null when the body was skipped, for example for an empty container.
      if (bodyContent != null) {
        // The buffered markup from doInitBody, the body passes and doAfterBody is copied to the
        // enclosing writer. Without this call it would never reach the page.
        bodyContent.writeOut(bodyContent.getEnclosingWriter());
      }
      return (BodyTag.EVAL_PAGE);
    } catch (IOException e) {
      throw new JspException(e);
    }
  }


  /**
   * Returns the request captured in doStartTag; it is null before then.
   */
  public IPortalComponentRequest getReq() {
    return mm_req;
  }

  /**
   * Returns the response captured in doStartTag; it is null before then.
   */
  public IPortalComponentResponse getResp() {
    return mm_resp;
  }

  /**
   * Zero-based index of the iView whose body is being evaluated. After the last doAfterBody call
   * it equals the list size.
   */
  public int getiViewNumber() {
    return mm_currentiView;
  }

  /**
   * Returns the layout helper read from the parent node. It is null in page editor mode, because
   * doStartTag returns before reading it.
   */
  public LayoutHelper getLayoutHelper() {
    return mm_layoutHelper;
  }

  /**
   * Reads the ShowSMiView profile property of the iView. A missing value gives false; otherwise
   * the value must equal "true", ignoring case.
   */
  private boolean showSolManager(String iViewID) {
    IPortalComponentContext iViewContext = mm_req.getComponentContext(iViewID);
    IPortalComponentProfile profile = iViewContext.getProfile();
    String value = null;

    value = profile.getProperty("com.sap.portal.iview.ShowSMiView");
    if (value == null) {
      mm_logger.trace(TracingConsts.DEBUG, "showSolManager", "Error looking for property com.sap.portal.iview.ShowSMiView");
      return false;
    }
    return value.equalsIgnoreCase("true");
  }

  /**
   * Returns the SMiViewURL profile property. When it is absent, the fixed component name below is
   * used, so the menu item always has a target.
   */
  private String getSMiView(String iViewID) {
    IPortalComponentContext iViewContext = mm_req.getComponentContext(iViewID);
    IPortalComponentProfile profile = iViewContext.getProfile();
    String value = null;

    value = profile.getProperty("com.sap.portal.iview.SMiViewURL");
    if (value == null) {
      mm_logger.trace(TracingConsts.DEBUG, "showSolManager", "Error looking for property com.sap.portal.iview.SMiViewURL");
      return "com.sap.portal.epsolman.EPSolman";
    }
    return value;
  }

  /**
   * Renders the timeout message bar for the given status and patches its text so the reload link markup is kept unencoded.
   */
  private StringBuffer getTimeoutRenderedMessage(PBIncludeStatus status, IPageContext context, String ivuId) {
    // Status other than the two timeout values leaves an empty bar. The rendered text is cut at
    // its last occurrence of the label, and the raw message text is appended there with fixed
    // closing tags. Example: with '<' at index 8 of "Label X <a…", msg becomes "Label " (indexes 0
    // to 5). If '<' is at index 0 or absent, or the label is not found past index 0, the rendering
    // is kept as is.
    MessageBar mes = new MessageBar("");
    if (status == PBIncludeStatus.TIME_OUT_CACHE_CONTENT) {
      mes = getTimeoutCacheCotent();
    }
    if (status == PBIncludeStatus.TIME_OUT_NO_CACHE_CONTENT) {
      mes = getTimeoutNoCacheCotent();
    }
    String updatedMsg = mes.renderAsString(context);
    String msg = mes.getMessageText();
    if (msg.indexOf("<") > 0) {
      msg = msg.substring(0, msg.indexOf("<") - 2);
    }
    int location = updatedMsg.lastIndexOf(msg);
    if (location > 0) {
      updatedMsg = updatedMsg.substring(0, location) + mes.getMessageText() + "</span></td></tr></table></div>";
    }
    // The script defines myiVuId, which the reload link's onclick handler passes to
    // pageSupport.ivuReload. So the script has to come before the message markup.
    StringBuffer ivuMsgHtml = new StringBuffer("<script type=\"text/javascript\">var myiVuId='");
    ivuMsgHtml.append(ivuId);
    ivuMsgHtml.append("';</script>");
    ivuMsgHtml.append(updatedMsg);
    return ivuMsgHtml;
  }


  /**
   * Reads the ShowMinimize property through getPropertyValue. A missing value or a lookup failure
   * means true, so trays stay collapsible by default. Otherwise the value must equal "true",
   * ignoring case.
   */
  private boolean showExpandCollapseIcon(String iViewID) {
    String value = null;

    value = getPropertyValue(iViewID, "com.sap.portal.iview.ShowMinimize");
    if (value == null) {
      mm_logger.trace(TracingConsts.DEBUG, "showExpandCollapseIcon", "Error looking for property com.sap.portal.iview.ShowMinimize");
      return true;
    }
    return value.equalsIgnoreCase("true");
  }

  /**
   * Any exception from the context or profile lookup is logged and turned into null. Callers
   * therefore cannot tell a failed lookup from an absent property.
   */
  private String getPropertyValue(String iViewID, String propertyId) {
    String value = null;

    try {
      IPortalComponentContext iViewContext = mm_req.getComponentContext(iViewID);
      IPortalComponentProfile profile = iViewContext.getProfile();

      value = profile.getProperty(propertyId);
      return value;
    } catch (Exception e) {
      mm_logger.trace(TracingConsts.DEBUG, "getPropertyValue", "Error looking for property " + propertyId);
      return null;
    }
  }

  /**
   * One logger shared by all instances; it is also used to gate the debug markers written into the
   * page.
   */
  private static final PPLogger mm_logger = LoggerProvider.getLogger();

  /**
   * Request and response are set by doStartTag and used by every rendering path, including
   * resource includes.
   */
  private IPortalComponentRequest mm_req;
  private IPortalComponentResponse mm_resp;

  /**
   * Read from the container properties. HORIZONTAL forces table wrapping, whatever the wrapping
   * method.
   */
  private transient ContainerOrientation mm_orientation;
  /**
   * Applied only when isNestedPage is false: on the outer table, or on each per-iView div.
   */
  private String mm_designClass;
  private ILayoutStructure mm_layoutProfileWrapper;
  //holds the main storage object to store all ivuStorage objects
  private IContentStorage mm_mainStorage;
  /**
   * Ordered iView IDs; mm_currentiView indexes into this list.
   */
  private List mm_iViewsList;
  /**
   * Supplies translated strings, the user agent, the loading animation and empty document URLs,
   * and the secure request flag.
   */
  private transient LayoutHelper mm_layoutHelper;
  private IUserAgent mm_userAgent = null;
  /**
   * Compared to "MSIE", "Mozilla" and "Netscape" when building iframes.
   */
  private String mm_userAgentType;
  private INode mm_currNode;
  private INode mm_parentNode;
  /**
   * The node mode as a string; "pageeditor" switches both start and end tags to the delegate.
   */
  private String mm_NodeModeValue;
  //this is the map that holds the pageiview ids for each iview in the portalComp.
  private Map mm_pageIViewsIDs = null;


  //currentIView is the index of the current IView being processed
  private int mm_currentiView = 0;
  private boolean lastIViewHasTray = true;
  /**
   * When fullscreen is set to false, the output div or table will have a class named "fullScreenHiddenContainer".
   * This class must exists in the css file that is included.
   */
  private boolean mm_fullscreen = true;
  /**
   * Set in page editor mode; the start and end tag calls are then delegated to it.
   */
  private TagSupport mm_pageEditorContainerTag;

  /**
   * Holds one of the three constants below; 0 means table, which is the default.
   */
  private int mm_wrappingMethod = 0;

  private static final int WRAPPING_METHOD_TABLE = 0;
  private static final int WRAPPING_METHOD_DIV = 1;
  private static final int WRAPPING_METHOD_NONE = 2;

  /**
   * If not null, will store the iView ID of the current working IView, under this variable name.
   *
   * Not used when using the PB with pageEditor/IViewExposer
   */
  private String mm_currentIViewIDVarName = null;
  /**
   * If not null, will store the pageIView ID of the current working IView, under this variable name.
   *
   * Not used when using the PB with pageEditor/IViewExposer
   */
  private String mm_currentPageIViewIDVarName = null;

  /**
   * Describes one iframe event attribute. buildIFrameHtml writes eventName="eventFunc", and the
   * Hashtable key only identifies the entry.
   */
  private class EventPair {
    public EventPair(String eventName, String eventFunc) {
      this.eventName = eventName;
      this.eventFunc = eventFunc;
    }

    public String eventName;
    public String eventFunc;
  }

  /**
   * Builds an info-type bar with an unencoded reload link. The link relies on myiVuId, which
   * getTimeoutRenderedMessage defines just before the bar.
   */
  private MessageBar getTimeoutCacheCotent() {
    String TIME_OUT_CACHE_CONTENT_LABEL = mm_layoutHelper.getNLSString("TIME_OUT_CACHE_CONTENT_LABEL");
    String TIME_OUT_RELOAD_LINK = mm_layoutHelper.getNLSString("TIME_OUT_RELOAD_LINK");

    MessageBar timeoutCacheMessageBar = new MessageBar("");
    // the reload link calls pageSupport.ivuReload
    timeoutCacheMessageBar.setMessageText(TIME_OUT_CACHE_CONTENT_LABEL + " <a href=\"#\" onclick=\"pageSupport.ivuReload(myiVuId);return false;\">" + TIME_OUT_RELOAD_LINK + "</a>");
    // to set message bar icon
    timeoutCacheMessageBar.setMessageTypeExt(MessageType.INFO);
    timeoutCacheMessageBar.setEncode(false);

    return timeoutCacheMessageBar;
  }

  /**
   * Same as the cached variant, but with the error message type and the label for the case where
   * no cached content exists.
   */
  private MessageBar getTimeoutNoCacheCotent() {
    String TIME_OUT_NO_CACHE_CONTENT_LABEL = mm_layoutHelper.getNLSString("TIME_OUT_NO_CACHE_CONTENT_LABEL");
    String TIME_OUT_RELOAD_LINK = mm_layoutHelper.getNLSString("TIME_OUT_RELOAD_LINK");

    MessageBar timeoutNoCacheMessageBar = new MessageBar("");
    timeoutNoCacheMessageBar.setMessageText(TIME_OUT_NO_CACHE_CONTENT_LABEL + " <a href=\"#\" onclick=\"pageSupport.ivuReload(myiVuId);return false;\">" + TIME_OUT_RELOAD_LINK + "</a>");
    timeoutNoCacheMessageBar.setMessageTypeExt(MessageType.ERROR);
    timeoutNoCacheMessageBar.setEncode(false);

    return timeoutNoCacheMessageBar;
  }

  /**
   * A null bundle, or null cookie or resource arrays, are skipped. Cookies are added first, then
   * each resource is included into the response in array order.
   */
  private void addIviewResources(IPBIncludeResources ivuResources) {
    if (ivuResources == null)
      return;

    Cookie[] cookies = ivuResources.getCookies();
    IResource[] resources = ivuResources.getResources();

    if (cookies != null) {
      for (int i = 0; i < cookies.length; i++) {
        mm_resp.addCookie(cookies[i]);
      }
    }

    if (resources != null) {
      for (int i = 0; i < resources.length; i++) {
        mm_resp.include(mm_req, resources[i]);
      }

    }
  }

  /**
   * Returns the iframe markup, optional page-level data, form and deferred-load script as one
   * string. It appends URL parameters to the caller's ivuUrl buffer in place. A configured JSP
   * component is included into the response directly, not into the returned string.
   */
  private String buildIFrameHtml(StringBuffer ivuUrl, String ivuId, IviewIsolationMode ivuIsolationMode, Hashtable iframeStyles, Hashtable iframeAdditionalAttribs, Hashtable iframeEvents, IiViewStorage storage, int iviewNumber) {

    String ivuPageId = (String) mm_pageIViewsIDs.get(ivuId);
    String iFrameId = "ivuFrm_" + ivuPageId;
    String iFramespanId = "ivuFrmSpan_" + ivuPageId;
    StringBuffer iFrameHtml = new StringBuffer(1000);
    Enumeration stylesEnum = iframeStyles.keys();
    Enumeration attributesEnum = iframeAdditionalAttribs.keys();
    Enumeration eventsEnum = iframeEvents.keys();
    IviewTrayExpansionMode trayMode = storage.getIiView().getTrayExpansionMode();
    boolean useForm = storage.isUseForm();
    //Added to support URL Params
    if (!storage.getRequestParameters().getParamCollectionIT().hasNext()) {
      useForm = false; //No Parameters here, set form to false
    }
    //URL parameter string is appended to the URL.
    String urlParams = storage.getRequestParameters().getURLParams();
    // Parameters join with "?" or "&" depending on whether the URL already has a query. "/comp"
    // becomes "/comp?a=1", and "/comp?b=2" becomes "/comp?b=2&a=1".
    if (urlParams != null) {
      if (ivuUrl.toString().indexOf("?") == -1) {
        ivuUrl.append("?").append(urlParams);
      } else {
        ivuUrl.append("&").append(urlParams);
      }
    }
    //Special handling for PageLevelData
    if (storage.getPageLevelData() != null) {
      iFrameHtml.append(storage.getPageLevelData());
    }
    if (storage.getJspComponentName() != null) {

      IResource resource = mm_req.getResource(storage.getJspComponentName(), "jsp", storage.getJspFileName());
      mm_resp.include(mm_req, resource);
    }


    //set Iframe name same as iView Title with iviewnum of blanks
    StringBuffer iframeName = new StringBuffer(100);
    iframeName.append(storage.getIiView().getTitle());
    for (int i = 0; i < iviewNumber; i++)
      iframeName.append(' ');

    iFrameHtml.append("<iframe frameborder=\"0\" ");
    iFrameHtml.append(" id=\"").append(iFrameId).append("\" name=\"").append(iframeName).append("\"");
    iFrameHtml.append(" title=\"").append(iframeName).append("\""); //Added to support accessibility
    // Only an open tray without a form gets the real URL as src. Otherwise src is the loading
    // animation, about:blank for plain requests, or the empty document URL for secured requests.
    // The real content arrives later through _setSrc or the form submit.
    if ((trayMode == IviewTrayExpansionMode.OPEN) && (useForm == false)) {
      String ivuUrlEscaped = DeprecatedStringUtils.escapeToURL(ivuUrl.toString());
      iFrameHtml.append(" src=\"").append(ivuUrlEscaped).append("\" ");
    } else {
      if (storage.isLoadingAnimationNeeded()) {
        iFrameHtml.append(" src=\"" + mm_layoutHelper.getLoadingAnimationUrl() + "\"");
      } else {
        if (!mm_layoutHelper.isSecuredRequest()) {
          iFrameHtml.append(" src=\"about:blank\" ");
        } else {
          iFrameHtml.append(" src=\"" + mm_layoutHelper.getEmptyDocumentUrl() + "\"");
        }
      }
    }
    iFrameHtml.append(" style=\"");
    // Each style is written as key:value;. Hashtable enumeration order is unspecified, so the
    // declaration order may vary.
    while (stylesEnum.hasMoreElements()) {
      String styleKey = (String) stylesEnum.nextElement();
      iFrameHtml.append(styleKey).append(":").append((String) iframeStyles.get(styleKey)).append(";");
    }
    // mozilla workarround: if tray is closed, the ivu is fully rendered (but not visible, height=0px).
    if ((mm_userAgentType.equals("Mozilla") || mm_userAgentType.equals("Netscape")) && (trayMode == IviewTrayExpansionMode.CLOSE)) {
      iFrameHtml.append("height:0px;");
    }
    iFrameHtml.append("\" ");

    // Each extra attribute is written as key="value", unescaped; values are taken as given.
    while (attributesEnum.hasMoreElements()) {
      String attribeKey = (String) attributesEnum.nextElement();
      iFrameHtml.append(" ").append(attribeKey).append("=\"").append((String) iframeAdditionalAttribs.get(attribeKey)).append("\" ");
    }
    while (eventsEnum.hasMoreElements()) {
      String eventKey = (String) eventsEnum.nextElement();
      EventPair pair = (EventPair) iframeEvents.get(eventKey);
      iFrameHtml.append(" ").append(pair.eventName).append("=\"").append(pair.eventFunc).append("\"");
    }
    iFrameHtml.append(" ></iframe>");

    // A closed tray gets a script that hands the page ID and the unescaped URL to
    // pageSupport._setSrc, which can load the content later.
    if (trayMode == IviewTrayExpansionMode.CLOSE) {
      iFrameHtml.append("<script type=\"text/javascript\"> pageSupport._setSrc(\"" + ivuPageId + "\", \"" + ivuUrl + "\");<" + "/script>");
    }
    // In refresh mode, iViews whose caching is not shared post the refresh parameters. The form is
    // submitted at once only for open trays, with the MSIE flag or a loading delay; closed trays
    // get no submit here.
    if (useForm == true) {
      String formId = "ivuFormObj_" + ivuPageId;
      //Special Handling for Refresh
      if (mm_req.getNode().getNodeMode() == NodeMode.REFRESH_MODE && (storage.getIiView().getCachingLevel() != CachingLevel.SHARED)) {
        FormUtils.getForm(iFrameHtml, storage.getRefreshRequestParameters(), ivuUrl, formId, iframeName.toString(), storage.getMethod());
      } else {
        FormUtils.getForm(iFrameHtml, storage.getRequestParameters(), ivuUrl, formId, iframeName.toString(), storage.getMethod());
      }
      if (trayMode == IviewTrayExpansionMode.OPEN) {
        if (!storage.isLoadingAnimationNeeded()) {
          FormUtils.getFormSubmit(iFrameHtml, formId, mm_userAgentType.equals("MSIE"));
        } else {
          FormUtils.getFormSubmitWithLoading(iFrameHtml, formId, storage.getLoadingAnimationDelayTime());
        }
      }
    }
    return iFrameHtml.toString();
  }

  /**
   * Builds the tray and its hover menu. Each menu item's script calls a parent.pageSupport
   * function with the page ID. The menu is attached only when at least one item was added, and
   * Remove is offered only for iViews that are not mandatory.
   */
  private Tray buildIViewTray(IiViewStorage iViewStorage) {

    IiView currIview = iViewStorage.getIiView();
    String ivuId = currIview.getIviewID();
    String ivuPageId = (String) mm_pageIViewsIDs.get(ivuId);
    IviewIsolationMode ivuIsolation = currIview.getIsolationMode();
    boolean needIvuMenu = false;

    HoverMenu ivuMenu = new HoverMenu(ivuPageId);
    ivuMenu.setRequiresForm(false);

    if (currIview.showExpand()) {
      HoverMenuItem itemExpand = new HoverMenuItem("expand", mm_layoutHelper.getNLSString("TRAY_EXPAND_LABEL"));
      itemExpand.setClientSideScript(new StringBuffer(200).append("parent.pageSupport._ivuExpand('").append(ivuPageId).append("');").toString());
      ivuMenu.addMenuItem(itemExpand);
      needIvuMenu = true;
    }
    if (currIview.showRefresh()) {
      HoverMenuItem itemRefresh = new HoverMenuItem("refresh", mm_layoutHelper.getNLSString("TRAY_REFRESH_LABEL"));
      // Shared caching uses _ivuReload; any other caching level uses _ivuRefresh.
      if (currIview.getCachingLevel() == CachingLevel.SHARED) {
        itemRefresh.setClientSideScript(new StringBuffer(200).append("parent.pageSupport._ivuReload('").append(ivuPageId).append("');").toString());
      } else {
        itemRefresh.setClientSideScript(new StringBuffer(200).append("parent.pageSupport._ivuRefresh('").append(ivuPageId).append("');").toString());
      }
      ivuMenu.addMenuItem(itemRefresh);
      needIvuMenu = true;
    }
    if (currIview.showPersonalize()) {
      HoverMenuItem itemPersonalize = new HoverMenuItem("personalize", mm_layoutHelper.getNLSString("TRAY_PERSONALIZE_LABEL"));
      itemPersonalize.setClientSideScript(new StringBuffer(200).append("parent.pageSupport._ivuPersonalize('").append(ivuPageId).append("');").toString());
      ivuMenu.addMenuItem(itemPersonalize);
      needIvuMenu = true;
    }
    if (currIview.showRemove() && currIview.getAvailability() != IviewAvailabilityMode.MANDATORY) {
      HoverMenuItem itemRemove = new HoverMenuItem("remove from page", mm_layoutHelper.getNLSString("TRAY_REMOVE_LABEL"));
      itemRemove.setClientSideScript(new StringBuffer(200).append("parent.pageSupport._ivuRemove('").append(ivuPageId).append("');").toString());
      ivuMenu.addMenuItem(itemRemove);
      needIvuMenu = true;
    }
    if (currIview.showHelp()) {
      HoverMenuItem itemHelp = new HoverMenuItem("help", mm_layoutHelper.getNLSString("TRAY_HELP_LABEL"));
      itemHelp.setClientSideScript(new StringBuffer(200).append("parent.pageSupport._ivuHelp('").append(ivuPageId).append("');").toString());
      ivuMenu.addMenuItem(itemHelp);
      needIvuMenu = true;
    }
    if (currIview.showAbout()) {
      HoverMenuItem itemAbout = new HoverMenuItem("about", mm_layoutHelper.getNLSString("TRAY_ABOUT_LABEL"));
      itemAbout.setClientSideScript(new StringBuffer(200).append("parent.pageSupport._ivuAbout('").append(ivuPageId).append("');").toString());
      ivuMenu.addMenuItem(itemAbout);
      needIvuMenu = true;
    }
    // Solution Manager menu item
    if (showSolManager(ivuId)) {
      HoverMenuItem itemSMiView = new HoverMenuItem("Report a Problem", mm_layoutHelper.getNLSString("TRAY_SM_LABEL"));
      // For iView ID a.b the script calls parent.pageSupport._ivuSM with the target component and
      // the string 'requestSupportiView=a.b'.
      itemSMiView.setClientSideScript(new StringBuffer(200).append("parent.pageSupport._ivuSM('").append(getSMiView(ivuId)).append("','").append("requestSupportiView=" + ivuId).append("');").toString());
      ivuMenu.addMenuItem(itemSMiView);
      needIvuMenu = true;
    }
    Tray ivuTray = new Tray();

    if (currIview.showTitle()) {
      ivuTray.setTitle(currIview.getTitle());
      //Added to support accessibility
      ivuTray.setAccessibilityDescription(currIview.getTitle());
    }
    // A closed expansion mode starts the tray collapsed; any other mode leaves the Tray default.
    if (currIview.getTrayExpansionMode() == IviewTrayExpansionMode.CLOSE) {
      ivuTray.setCollapsed(true);
    }


    if (!showExpandCollapseIcon(ivuId)) {
      ivuTray.setCollapsible(false);
    }
    // The toggle script passes the page ID so the client can load or resize the iView when the
    // tray opens or closes.
    ivuTray.setOnClientToggle("pageSupport._ivuToogle('" + ivuPageId + "');");

    if (needIvuMenu) {
      ivuTray.setHoverMenu(ivuMenu);
    }
    ivuTray.setWidth("100%");

    ivuTray.setDesignExt(currIview.getTrayType());

    // URL-isolated iViews never get content padding; embedded ones follow their own padding flag.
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
   * Writes the html of the IView directly to the response, wrapped according to the wrapping method (a cell of the row
   * in a horizontal container), without HTMLB trays.
   */
  private void addVerticalIViewNoHtmlb(IiViewStorage iViewStorage, int iviewNumber) {

    // Gathers what this path needs: ID, page ID, tray flag, isolation mode, height type and
    // include status.
    IiView currIview = iViewStorage.getIiView();
    String ivuId = currIview.getIviewID();
    String ivuPageId = (String) mm_pageIViewsIDs.get(ivuId);
    String ivuHtml = "";

    boolean ivuShowTray = currIview.showTray();
    IviewIsolationMode ivuIsolationMode = currIview.getIsolationMode();
    IviewHeightType ivuHeightType = currIview.getHeightType();
    PBIncludeStatus ivuIncludeStatus = iViewStorage.getIncludeStatus();

    // In a horizontal container only a cell is written, because doNoHtmlb already opened the
    // shared row. A vertical table gets a full row. The div method gets a div with the design
    // class unless the page is nested.
    if (mm_wrappingMethod == WRAPPING_METHOD_TABLE || mm_orientation == ContainerOrientation.HORIZONTAL) {
      mm_resp.write(mm_orientation == ContainerOrientation.HORIZONTAL ? "<td>" : "<tr><td>");
    } else if (mm_wrappingMethod == WRAPPING_METHOD_DIV) {
      mm_resp.write("<div style=\"width:100%\"");
      if ((isNestedPage() == false) && (null != mm_designClass)) {
        mm_resp.write(" class=\"");
        mm_resp.write(mm_designClass);
        mm_resp.write("\"");
      }
      mm_resp.write(">");
    }

    // The same debug text goes both to the trace and into the page as an HTML comment.
    if (mm_logger.beTraced(TracingConsts.DEBUG)) {
      StringBuffer msg = new StringBuffer(200);
      msg.append("\n<!-- PageBuilder:Beginning of iView - ").append(ivuId).append(" \n").append("ivuIsolationMode - ").append(ivuIsolationMode).append("\n");
      msg.append("ivuIncludeStatus - ").append(ivuIncludeStatus).append("-->\n");
      mm_logger.trace(TracingConsts.DEBUG, "addVerticalIView", msg.toString());
      mm_resp.write(msg.toString());
    }

    // Every status that has stored content writes it and adds its resources; no timeout message
    // bar is rendered in this path. Statuses not listed leave the html empty, so only the wrappers
    // are written.
    if (ivuIsolationMode == IviewIsolationMode.EMBEDDED) {

      if (ivuIncludeStatus == PBIncludeStatus.CONTENT || ivuIncludeStatus == PBIncludeStatus.CACHE_CONTENT) {
        ivuHtml = iViewStorage.getContent();
        addIviewResources(iViewStorage.getResources());

      } else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_CACHE_CONTENT) {
        ivuHtml = iViewStorage.getContent();
        addIviewResources(iViewStorage.getResources());
      } else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_NO_CACHE_CONTENT) {
        // Without cached content, a script passes the page ID and reload URL to
        // pageSupport.embedTimeoutMessage, followed by the plain label.
        StringBuffer ivuMsgHtml = new StringBuffer("<script type=\"text/javascript\">pageSupport.embedTimeoutMessage(pageSupport.EMBEDDED,pageSupport.TIME_OUT_NO_CACHE_CONTENT,\"").append(ivuPageId).append("\",\"" + iViewStorage.getReloadURL() + "\");<" + "/script>");
        ivuMsgHtml.append(mm_layoutHelper.getNLSString("TIME_OUT_NO_CACHE_CONTENT_LABEL"));
        ivuHtml = ivuMsgHtml.toString();
      } else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_CACHE_CONTENT_CACHE_REF) {
        ivuHtml = iViewStorage.getContent();
        addIviewResources(iViewStorage.getResources());
      } else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_NO_CACHE_CONTENT_CACHE_REF) {
        ivuHtml = iViewStorage.getContent();
        addIviewResources(iViewStorage.getResources());
      } else if (ivuIncludeStatus == null) {
        // A null status gives a message with a link that reloads the whole window.
        StringBuffer ivuMsgHtml = new StringBuffer(mm_layoutHelper.getNLSString("NULL_NO_CONTENT_LABEL"));
        ivuMsgHtml.append(" <a href=\"#\" onclick=\"window.location.reload(true);\">").append(mm_layoutHelper.getNLSString("TIME_OUT_RELOAD_LINK")).append("</a>");
        ivuHtml = ivuMsgHtml.toString();

        mm_logger.trace(TracingConsts.DEBUG, "addVerticalIView", "iViewStorage.getIncludeStatus() returned Null");
      }
    } else if (ivuIsolationMode == IviewIsolationMode.URL) {
      Hashtable iframeStyles = new Hashtable();
      Hashtable iframeAdditionalAttribs = new Hashtable();
      Hashtable iframeEvents = new Hashtable();

      iframeStyles.put("width", "100%");
      int ivuHeight = currIview.getHeight();
      int ivuMinAutoHeight = currIview.getMinAutoHeight();
      int ivuMaxAutoHeight = currIview.getMaxAutoHeight();

      if (ivuHeightType == IviewHeightType.AUTOMATIC) {
        String iFrameId = "ivuFrm_" + ivuPageId;
        // The initial height starts at the minimum auto height, with 0 raised to 1. It then rises
        // to the initIframeHeight property when that is larger. Min 0 with property "250" gives
        // 250px; min 300 with "250" gives 300px. A non-numeric property throws
        // NumberFormatException.
        int iframeInitialHeight = ivuMinAutoHeight;
        if (iframeInitialHeight == 0) {
          iframeInitialHeight = 1;
        }
        //optional initial iframe height taken from the iView property
        String initIviewHeight = getPropertyValue(ivuId, "com.sap.portal.iview.initIframeHeight");

        int initIviewHeightValue = 0;
        if (initIviewHeight != null) {
          initIviewHeightValue = Integer.parseInt(initIviewHeight);
        }

        if (initIviewHeightValue > iframeInitialHeight) {
          iframeInitialHeight = initIviewHeightValue;
        }

        // On load, pageSupport.adjustHeight resizes the iframe, presumably within the min and max
        // attributes written below.
        iframeEvents.put("autoHeight", new EventPair("onload", "pageSupport.adjustHeight(document.getElementById('" + iFrameId + "'))"));

        iframeAdditionalAttribs.put("minAutoHeight", Integer.toString(ivuMinAutoHeight));
        iframeAdditionalAttribs.put("maxAutoHeight", Integer.toString(ivuMaxAutoHeight));
        iframeAdditionalAttribs.put("defaultHeight", ivuHeight + "px");
        iframeAdditionalAttribs.put("height", iframeInitialHeight + "px");
      } else if (ivuHeightType == IviewHeightType.FIXED) {
        // A fixed height is set both as a CSS height and as a fixedHeight attribute.
        iframeStyles.put("height", ivuHeight + "px");
        iframeAdditionalAttribs.put("fixedHeight", ivuHeight + "px");
      } else if (ivuHeightType == IviewHeightType.FULL_PAGE) {
        // Full-page iViews get only a marker attribute and no explicit height.
        iframeAdditionalAttribs.put("fullPage", "true");
      }
      if (ivuShowTray) {
        iframeAdditionalAttribs.put("hasTray", "true");
      }

      //Handling for NodeMode
      StringBuffer ivuUrl = iViewStorage.getURL();
      // In refresh mode, iViews whose caching is not shared load from the refresh URL, in a new
      // buffer.
      if (mm_req.getNode().getNodeMode() == NodeMode.REFRESH_MODE && iViewStorage.getIiView().getCachingLevel() != CachingLevel.SHARED) {
        //Get the refreshmode url
        ivuUrl = new StringBuffer(200).append(iViewStorage.getRefreshURL());
      }

      // buildIFrameHtml may append URL parameters to ivuUrl and include a JSP into the response
      // before this html is written.
      ivuHtml = buildIFrameHtml(ivuUrl, ivuId, ivuIsolationMode, iframeStyles, iframeAdditionalAttribs, iframeEvents, iViewStorage, iviewNumber);
    }

    mm_resp.write(ivuHtml);

    if (mm_logger.beTraced(TracingConsts.DEBUG))
      mm_resp.write("\n<!-- PageBuilder:End of iView - " + ivuId + " -->\n");

    // Closes the wrapper opened above with the same condition and the same horizontal cell rule.
    if (mm_wrappingMethod == WRAPPING_METHOD_TABLE || mm_orientation == ContainerOrientation.HORIZONTAL) {
      mm_resp.write(mm_orientation == ContainerOrientation.HORIZONTAL ? "</td>" : "</td></tr>");
    } else if (mm_wrappingMethod == WRAPPING_METHOD_DIV) {
      mm_resp.write("</div>");
    }
  }

  /**
   * Adds the html of the IView to the flow layout, wrapped in an htmlb Tray when the IView shows a tray.
   */
  private void addVerticalIView(IPageContext context, FlowLayout contFlowLayout, IiViewStorage iViewStorage, int iviewNumber) {

    // Builds the iView into a flow layout instead of the response. Timeouts get a rendered message
    // bar, and a tray wraps the html when the iView shows one.
    IiView currIview = iViewStorage.getIiView();
    String ivuId = currIview.getIviewID();
    String ivuPageId = (String) mm_pageIViewsIDs.get(ivuId);
    String ivuHtml = "";

    boolean ivuShowTray = currIview.showTray();
    IviewIsolationMode ivuIsolationMode = currIview.getIsolationMode();
    IviewHeightType ivuHeightType = currIview.getHeightType();
    PBIncludeStatus ivuIncludeStatus = iViewStorage.getIncludeStatus();

    // Always writes a table row and cell, whatever the wrapping method or orientation.
    contFlowLayout.addRawText("<tr><td>");

    if (mm_logger.beTraced(TracingConsts.DEBUG)) {
      StringBuffer msg = new StringBuffer(200);
      msg.append("\n<!-- PageBuilder:Beginning of iView - ").append(ivuId).append("\n").append("ivuIsolationMode - ").append(ivuIsolationMode).append("\n");
      msg.append("ivuIncludeStatus - ").append(ivuIncludeStatus).append(" -->\n");
      mm_logger.trace(TracingConsts.DEBUG, "addVerticalIView", msg.toString());
      contFlowLayout.addRawText(msg.toString());
    }

    if (ivuIsolationMode == IviewIsolationMode.EMBEDDED) {

      if (ivuIncludeStatus == PBIncludeStatus.CONTENT || ivuIncludeStatus == PBIncludeStatus.CACHE_CONTENT) {
        ivuHtml = iViewStorage.getContent();
        addIviewResources(iViewStorage.getResources());

      } else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_CACHE_CONTENT) {
        // Timeout with cached content: the message bar comes first, then the stale content.
        StringBuffer ivuMsgHtml = getTimeoutRenderedMessage(ivuIncludeStatus, context, ivuId);
        ivuHtml = ivuMsgHtml.append(iViewStorage.getContent()).toString();
        addIviewResources(iViewStorage.getResources());
      } else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_NO_CACHE_CONTENT) {

        StringBuffer ivuMsgHtml = getTimeoutRenderedMessage(ivuIncludeStatus, context, ivuId);
        ivuHtml = ivuMsgHtml.toString();
      } else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_CACHE_CONTENT_CACHE_REF) {
        // The CACHE_REF variants render the message of their base timeout status and still append
        // the stored content.
        StringBuffer ivuMsgHtml = getTimeoutRenderedMessage(PBIncludeStatus.TIME_OUT_CACHE_CONTENT, context, ivuId);
        ivuHtml = ivuMsgHtml.toString();
        ivuHtml = ivuHtml + iViewStorage.getContent();

        addIviewResources(iViewStorage.getResources());
      } else if (ivuIncludeStatus == PBIncludeStatus.TIME_OUT_NO_CACHE_CONTENT_CACHE_REF) {

        StringBuffer ivuMsgHtml = getTimeoutRenderedMessage(PBIncludeStatus.TIME_OUT_NO_CACHE_CONTENT, context, ivuId);
        ivuHtml = ivuMsgHtml.toString();
        ivuHtml = ivuHtml + iViewStorage.getContent();

        addIviewResources(iViewStorage.getResources());
      } else if (ivuIncludeStatus == null) {
        // A null status shows a message with a link that reloads the window.
        StringBuffer ivuMsgHtml = new StringBuffer(mm_layoutHelper.getNLSString("NULL_NO_CONTENT_LABEL"));
        ivuMsgHtml.append("<a href='' onClick=window.location.reload(true);> ").append(mm_layoutHelper.getNLSString("TIME_OUT_RELOAD_LINK")).append(" </a>");
        ivuHtml = ivuMsgHtml.toString();

        mm_logger.trace(TracingConsts.DEBUG, "addVerticalIView", "iViewStorage.getIncludeStatus() returned Null");
      }
    } else if (ivuIsolationMode == IviewIsolationMode.URL) {
      Hashtable iframeStyles = new Hashtable();
      Hashtable iframeAdditionalAttribs = new Hashtable();
      Hashtable iframeEvents = new Hashtable();

      // CSS property names ignore case, so WIDTH and HEIGHT behave like their lowercase forms.
      iframeStyles.put("WIDTH", "100%");
      int ivuHeight = currIview.getHeight();
      int ivuMinAutoHeight = currIview.getMinAutoHeight();
      int ivuMaxAutoHeight = currIview.getMaxAutoHeight();


      if (ivuHeightType == IviewHeightType.AUTOMATIC) {
        String iFrameId = "ivuFrm_" + ivuPageId;
        int iframeInitialHeight = ivuMinAutoHeight;
        if (iframeInitialHeight == 0) {
          iframeInitialHeight = 1;
        }
        //optional initial iframe height taken from the iView property
        String initIviewHeight = getPropertyValue(ivuId, "com.sap.portal.iview.initIframeHeight");

        int initIviewHeightValue = 0;
        if (initIviewHeight != null) {
          initIviewHeightValue = Integer.parseInt(initIviewHeight);
        }

        if (initIviewHeightValue > iframeInitialHeight) {
          iframeInitialHeight = initIviewHeightValue;
        }

        iframeEvents.put("autoHeight", new EventPair("onload", "pageSupport.adjustHeight(document.getElementById('" + iFrameId + "'))"));

        iframeAdditionalAttribs.put("minAutoHeight", Integer.toString(ivuMinAutoHeight));
        iframeAdditionalAttribs.put("maxAutoHeight", Integer.toString(ivuMaxAutoHeight));
        iframeAdditionalAttribs.put("defaultHeight", ivuHeight + "px");
        // HTML attribute names ignore case, so this sets the iframe height like the lowercase key
        // does elsewhere.
        iframeAdditionalAttribs.put("Height", iframeInitialHeight + "px");
      } else if (ivuHeightType == IviewHeightType.FIXED) {
        iframeStyles.put("HEIGHT", ivuHeight + "px");
        iframeAdditionalAttribs.put("fixedHeight", ivuHeight + "px");
      } else if (ivuHeightType == IviewHeightType.FULL_PAGE) {
        iframeAdditionalAttribs.put("fullPage", "true");
      }
      if (ivuShowTray) {
        iframeAdditionalAttribs.put("hasTray", "true");
      }

      //Handling for NodeMode
      StringBuffer ivuUrl = iViewStorage.getURL();
      // In refresh mode, non-shared caching switches to the refresh URL for building the iframe.
      if (mm_req.getNode().getNodeMode() == NodeMode.REFRESH_MODE && iViewStorage.getIiView().getCachingLevel() != CachingLevel.SHARED) {
        //Get the refreshmode url
        ivuUrl = new StringBuffer(200).append(iViewStorage.getRefreshURL());
//Use this url to build the Iframe Html only!!! 
      }

      ivuHtml = buildIFrameHtml(ivuUrl, ivuId, ivuIsolationMode, iframeStyles, iframeAdditionalAttribs, iframeEvents, iViewStorage, iviewNumber);
    }

    // Wraps the tray in a trayCover span. The tray and hover menu IDs from the rendering context
    // are passed to pageSupport._setHtmlbIds, with an empty string when there is no menu. The
    // tray's raw text carries the iView html.
    if (ivuShowTray) {
      String trayWrapper = new StringBuffer(200).append("<span style=\"margin:0;padding:0\" id=\"").append("trayCover_").append(ivuPageId).append("\">").toString();
      contFlowLayout.addRawText(trayWrapper);

      Tray ivuTray = buildIViewTray(iViewStorage);
      String htmlbTrayId = context.getParamIdForComponent(ivuTray);
      HoverMenu trayMenu = ivuTray.getHoverMenu();
      String htmlbHoverMenuId = (trayMenu != null) ? context.getParamIdForComponent(trayMenu) : "";
      contFlowLayout.addRawText("<script type=\"text/javascript\">pageSupport._setHtmlbIds(\"" + ivuPageId + "\",\"" + htmlbTrayId + "\",\"" + htmlbHoverMenuId + "\");<" + "/script>");

      ivuTray.addRawText(ivuHtml);
      // For full-page height, the start marker goes inside the tray and the end marker follows it
      // outside, so both sides of the tray's bottom border can be located.
      if (ivuHeightType == IviewHeightType.FULL_PAGE) {
        String trayBotIdPref = new StringBuffer(200).append("trayBottomBorder_ivuFrm_").append(ivuPageId).toString();
        String trayBotBorderStart = new StringBuffer(240).append("<span id=\"start_").append(trayBotIdPref).append("\"></span>").toString();
        String trayBotBorderEnd = new StringBuffer(240).append("<span id=\"end_").append(trayBotIdPref).append("\"></span>").toString();
        ivuTray.addRawText(trayBotBorderStart);
        contFlowLayout.addComponent(ivuTray);
        contFlowLayout.addRawText(trayBotBorderEnd);
      } else {
        contFlowLayout.addComponent(ivuTray);
      }

      // Closes the trayCover span opened above, after the tray and any end marker.
      contFlowLayout.addRawText("</span>");
    } else {
      // Without a tray the html is added as raw text directly in the cell.
      contFlowLayout.addRawText(ivuHtml);
    }


    if (mm_logger.beTraced(TracingConsts.DEBUG)) {
      StringBuffer msg = new StringBuffer(200);
      msg.append("\n<!-- PageBuilder:End of iView - ").append(ivuId).append(" -->\n");
      contFlowLayout.addRawText(msg.toString());
    }

    // Closes the row cell opened at the start of this method.
    contFlowLayout.addRawText("</td></tr>");
  }

  private void addHorizontalIView(IPageContext context, FlowLayout contFlowLayout, IiViewStorage iViewStorage) {
  }

  /**
   * True only when the parent node's page profile has a UniqueKey property and its ComponentType
   * equals the page component type, ignoring case. Callers use it to leave out the design class.
   * It is re-read on each call.
   */
  private boolean isNestedPage() {
    // here we have to check if this page container is contained in another page container.
    // This should happen when we work inside a nested page. When this happen, the isNestedPage
    // flag should be on.
    IPortalComponentProfile profile = (IPortalComponentProfile) mm_parentNode.getValue("pageProfile");
    String underPage = profile.getProperty("com.sap.portal.reserved.iview.UniqueKey");
    if (underPage != null) {
      String isPage = profile.getProperty("com.sap.portal.ComponentType");
      if ((isPage != null) && isPage.equalsIgnoreCase("com.torberel.portal.page")) {
        return true;
      }
    }
    return false;
  }
}
