package com.torberel.portal.pb.layout;

import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.portal.pb.IContentStorage;
import com.torberel.portal.pb.IPageBuilderService;
import com.torberel.portal.pb.IiView;
import com.torberel.portal.pb.IiViewStorage;
import com.torberel.portal.pb.dynamic.IDynPageStructure;
import com.torberel.portal.pb.iviewdef.IviewHeightType;
import com.torberel.portal.pb.iviewdef.IviewIsolationMode;
import com.torberel.portal.pb.util.LoggerProvider;
import com.torberel.portal.prt.component.AbstractPortalComponent;
import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.pom.IEvent;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.pom.NodeMode;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.prt.runtime.PortalRuntime;

import java.util.List;

/**
 * Page builder layout component. It either delegates to the ajax page builder or renders a layout
 * template JSP.
 */
public class PageLayout extends AbstractPortalComponent {

	private static final String AJAX_PB_NODE_NAME = "ajaxPBComponent";

    private static final PPLogger pageLogger = LoggerProvider.getLogger();
      
 	private static final String PB_IVIEW_ID_VALUE = "com.sap.portal.page.value.iViewID";

	/**
     * Handles the presentation of the Page Layout.<br>
     * This method has two FLOWS: <br>
     * One is FLOW A: processing of a pgBuilder as dynamic pagebuilder<br> 
     * The other one is FLOW B: processing of a <b>non-dynamic</b> pagebuilder<br>
     * The two flows are controlled by the DynamicLayout property of the page
     * profile. If it is set, we are in FLOW A and the ajax page builder node
     * is included, otherwise we are in FLOW B and the layout template JSP is
     * included.
     */
	public void doContent(IPortalComponentRequest request, IPortalComponentResponse response) {
	  /** INITIAL DATA:
        1. identify the flow (A or B) by DynamicLayout property
        **/
	  INode parentNode = request.getNode().getParentNode();
      // A missing page profile leaves dynamicLayout null, which selects FLOW B.
      IPortalComponentProfile pbProfile = (IPortalComponentProfile) parentNode.getValue("pageProfile");
      String dynamicLayout  = null;
      if (pbProfile != null)
       dynamicLayout = pbProfile.getProperty("com.sap.portal.reserved.page.DynamicLayout");
      	// Any non-null value selects FLOW A, including "false" or an empty string.
      	if (dynamicLayout != null) { // FLOW A
        try 
        {
        // The child node created in doOnNodeReady. If it is absent, the failure is logged and
        // nothing is rendered.
        INode ajaxPB = request.getNode().getChildNodesByName(AJAX_PB_NODE_NAME).item(0);
        response.include(request, ajaxPB);    	
        } catch (Exception ex) {
            if (pageLogger.beTraced(TracingConsts.ERROR)) 
            {
                pageLogger.traceThrowableT(TracingConsts.ERROR, "doContent - Exception occurred trying to include ajax pb", ex);
            }
        }      
      }
      else{ // FLOW B
      	try {
      	  IPortalComponentProfile layoutProfile = request.getComponentContext().getProfile();
          // The template is resolved under jsp/. It defaults to layoutTemplate.jsp when the
          // property is not set.
          String layoutTemplateFile = layoutProfile.getProperty("com.sap.portal.reserved.layout.TemplateFile");
          if (layoutTemplateFile == null) {
            layoutTemplateFile = "layoutTemplate.jsp";
          }
      		IResource aResource = request.getResource("jsp", "jsp/"+layoutTemplateFile);

            response.include(request, aResource);
                
      	} catch (Exception ex) {
      	  if (pageLogger.beTraced(TracingConsts.ERROR)) 
      	  {
      	  	pageLogger.traceThrowableT(TracingConsts.ERROR, "doContent - Exception occurred", ex);
      	  }
      	}  		
      }
		return;
	}
    
	/**
	 * For a dynamic layout, creates the ajax page builder child node.
	 * Otherwise, stores the layout structure wrapper in the parent node and
	 * sets the page depth and the accumulated iView properties in the request.
	 */
	public void doOnNodeReady(IPortalComponentRequest request, IEvent event) {
		INode currNode = request.getNode();
		INode parentNode = currNode.getParentNode();


		// Unlike doContent, this method assumes the page profile is present.
		IPortalComponentProfile pbProfile = (IPortalComponentProfile) parentNode.getValue("pageProfile");
		NodeMode mode = currNode.getNodeMode();
		// Other node modes get no child node and no layout wrapper.
		if ((mode == NodeMode.REFRESH_MODE) || (mode == NodeMode.DEFAULT_MODE) || (mode==NodeMode.PREVIEW_MODE)) {
              String dynamicLayout  = null;
			  dynamicLayout= pbProfile.getProperty("com.sap.portal.reserved.page.DynamicLayout");
		  if (dynamicLayout != null) {
	        IPortalComponentContext componentContext = null;
			  String ajaxPBComponent = null;
	        IPageBuilderService pbService = (IPageBuilderService) PortalRuntime.getRuntimeResources().getService("com.sap.portal.pagebuilder.PageBuilderService");
	        // Without the page builder service, the default ajax page builder component is used.
	        if (pbService != null) {
	          String pageID = (String)parentNode.getValue(PB_IVIEW_ID_VALUE);  
	          ajaxPBComponent = pbService.getAPBComponentName(pageID, pbProfile);
	          componentContext = request.getComponentContext(ajaxPBComponent);
	        }
	        else {
	          componentContext = request.getComponentContext("com.sap.portal.pb.ajax.AjaxPageBuilder");
              
	        }
	        INode newNode = currNode.getPortalNode().createComponentNode(AJAX_PB_NODE_NAME, componentContext);
	        // The child inherits REFRESH or PREVIEW mode so it renders the same way as this node.
	        if (currNode.getNodeMode() == NodeMode.REFRESH_MODE){
	          newNode.setNodeMode(NodeMode.REFRESH_MODE);
	        }
	        if (currNode.getNodeMode() == NodeMode.PREVIEW_MODE){
	          newNode.setNodeMode(NodeMode.PREVIEW_MODE);
              
	        } 
	        currNode.addChildNode(newNode);
		  }
		  else {

			IContentStorage mainStorage      =  (IContentStorage)parentNode.getValue("MainContentStorage");
			// checking if there is a dynamic page structure in the node value
			IDynPageStructure pageStructure = (IDynPageStructure)parentNode.getValue("com.sap.portal.pb.dynamic.pageStructure");
			ILayoutStructure layoutProfileWrapper;
			// A dynamic page structure stored on the parent node takes precedence over the stored
			// layout profile.
			if (pageStructure == null) {
			  layoutProfileWrapper = new StoredPageProfileWrapper(request.getComponentContext().getProfile(), mainStorage, request);
			}
			else {
			  layoutProfileWrapper = new DynamicPageProfileWrapper(request.getComponentContext().getProfile(), mainStorage,request, pageStructure);
			}
			  // This must happen before accumulatePropeties, which reads the wrapper back from the
			  // parent node.
			  parentNode.putValue("LayoutProfileWrapper", layoutProfileWrapper);

			setUpdatePageDepth(request);
			accumulatePropeties(request);
		  } 
		  }
	  
	}
	
	/**
	 * Nesting depth kept in a servlet request attribute. The first page gets "0" and each nested
	 * page adds one, so the third level is "2". A non-numeric value throws NumberFormatException.
	 */
	private void setUpdatePageDepth(IPortalComponentRequest request) {
	  String newPageDepth = null; 
      String currPageDepth = (String)(request.getServletRequest().getAttribute("pageDepth"));
	  if (currPageDepth == null) {
		newPageDepth = "0";
	  }
	  else{
		int tempNewPageDepth = Integer.parseInt(currPageDepth)+1;
		newPageDepth = String.valueOf(tempNewPageDepth);
	  }
	  request.getServletRequest().setAttribute("pageDepth",newPageDepth);
	  request.getNode().putValue("pageDepth",newPageDepth);
		  
	}

    /**
     * Accumulates the propeties, needed for the messages, from the page iViews
     * and puts values in the servlet request. 
     */
    private void accumulatePropeties(IPortalComponentRequest request) {
      // call getPageIViews and get list pageIViews
      ILayoutStructure structure = (ILayoutStructure)request.getNode().getParentNode().getValue("LayoutProfileWrapper");
      List pageIViews = structure.getPageIViews(); 
      IContentStorage storage = (IContentStorage)request.getNode().getParentNode().getValue("MainContentStorage");
      int pageIViewsNum = pageIViews.size();
      for (int i=0;i<pageIViewsNum;i++) {
        String currIViewId = (String)pageIViews.get(i);
        // getIviewProperties for currIviewId from the storage
        IiViewStorage currIViewStorage = storage.getIViewStorage(currIViewId);
        
        // Every page iView must have storage here. Unlike the dynamic wrapper, a missing entry
        // causes a NullPointerException.
        IiView currIView = currIViewStorage.getIiView();
        

        setNeedRemoveMessages(currIView, request);
        setNeedFullPage(currIView, request);
        setNeedMessagesTemplates(currIView, request);
      }
    }
	
    private void setNeedMessagesTemplates(IiView iview, IPortalComponentRequest request) {
      // decide if we need the MessagesTemplate
      boolean present = ((iview.getIsolationMode() == IviewIsolationMode.EMBEDDED) || (iview.getIsolationMode() == IviewIsolationMode.PUMPED));
      // Flags are OR-ed across all iViews and nested pages in the request. Once TRUE, a flag stays
      // TRUE.
      Boolean past = (Boolean) request.getServletRequest().getAttribute("NeedMessages");
      if (past != null) {
        present = (present || past.booleanValue());
      }
      request.getServletRequest().setAttribute("NeedMessages", present ? Boolean.TRUE : Boolean.FALSE);
            
    }
    private void setNeedRemoveMessages(IiView iview, IPortalComponentRequest request) {
      // decide if we need the RemoveMessages
      boolean present = iview.showTray() && iview.showRemove();
      // Set when any iView shows a tray with a remove option.
      Boolean past = (Boolean) request.getServletRequest().getAttribute("NeedRemove");
      if (past != null) {
        present = (present || past.booleanValue());
      }
      request.getServletRequest().setAttribute("NeedRemove", present ? Boolean.TRUE : Boolean.FALSE);
      
    	
    }
    private void setNeedFullPage(IiView iview, IPortalComponentRequest request) {
      
      
      // decide if we need full page
      boolean present = iview.getHeightType() == IviewHeightType.FULL_PAGE 
                        && 
                        (iview.getIsolationMode() == IviewIsolationMode.URL || iview.getIsolationMode() == IviewIsolationMode.PUMPED);
      Boolean past = (Boolean) request.getServletRequest().getAttribute("NeedSizing");
      if (past != null) {
        present = (present || past.booleanValue());
      }
      request.getServletRequest().setAttribute("NeedSizing", present ? Boolean.TRUE : Boolean.FALSE);
    }
}
