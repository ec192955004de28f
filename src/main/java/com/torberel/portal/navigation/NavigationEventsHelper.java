package com.torberel.portal.navigation;

import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.htmlb.ClientEventContainer;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.component.IPortalComponentURI;
import com.torberel.portal.prt.event.IPortalRequestEvent;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.prt.util.DeprecatedStringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.NoSuchAttributeException;
import javax.servlet.http.HttpServletRequest;

/**
 * Navigation events Helper library
 */



public class NavigationEventsHelper {
    private Set mm_dropJScriptIds; // contains all drop js script ids
    private PPLogger mm_logger= new PPLogger("/Server", "com.sap.portal.navigation");
    /**
     * Instantiates a new <tt>NavigationEventsHelper</tt> object which avoids
     * to include same drop javascript multiple times.
     */
    public NavigationEventsHelper () {
    	// A fresh set means every drop script is emitted for this helper's first use of each id.
    	mm_dropJScriptIds = new HashSet();
    }

    
    /**
     * Instantiates a <tt>NavigationEventsHelper</tt> object which avoids
     * to include same drop javascript multiple times.
     * @param alreadyAddedDropJScriptIds set of already added drop javascript ids
     * to the page, the helper will use these ids to avoid adding same drop
     * javascript multiple times
     */
    public NavigationEventsHelper (Set alreadyAddedDropJScriptIds) {
    	if (alreadyAddedDropJScriptIds != null) {
    		mm_dropJScriptIds = alreadyAddedDropJScriptIds;
    	}else {
    		mm_dropJScriptIds = new HashSet();
    	}
    }

    /**
     * Includes the javascript file which are needed in order to add onclick and ondrop
     * javascript events to the supported UI elements. See the supported UI elements in the
     * HTMLB API (link, button, toolbar button and ...).
     * @param request the portal component request
     * @param response the portal component response
     */
    public void includeNavigationEventsHelperJS(IPortalComponentRequest request, IPortalComponentResponse response) {
   	
        IResource scriptResource = request.getResource(
                 "com.sap.portal.navigation.helperservice.navigation_events_helper",
                "script",
                "scripts/NavigationEventsHelper.js");
         response.include(request, scriptResource);  
	}



    /**
     * Adds the onclick event to a specific ui element.
     * @param node the node that is involved in this onclick event, if the node's showType
     * is internal, a double click on the UI element will actually do session navigation,
     * otherwise an open window navigation will take place.
     * @param onClickJScript the string buffer to hold the onclick javascript
     * @param request the portal component request
     * @param isReturnFalse boolean value to indicate whether to add return false
     * to the clicjscript. Please pass true value if there is no previous event handler
     * on the ui element.
     * @param inPlaceParameters query string parameter to be appended to the session
     * navigation request url, this parameter will be passed only in case of
     * session navigation.
     */
     public void addClickEvent(INavigationNode node, StringBuffer onClickJScript, IPortalComponentRequest request,
        boolean isReturnFalse, String inPlaceParameters){

        // Delegates with full node names and direct URLs for external nodes.
        addClickEvent(node,onClickJScript, request, isReturnFalse, false, inPlaceParameters, true);
     }
     
      /**
     * Adds the onclick event to a specific ui element.
     * @param node the node that is involved in this onclick event, if the node's showType
     * is internal, a double click on the UI element will actually do session navigation,
     * otherwise an open window navigation will take place.
     * @param onClickJScript the string buffer to hold the onclick javascript
     * @param request the portal component request
     * @param isReturnFalse boolean value to indicate whether to add return false
     * to the clicjscript. Please pass true value if there is no previous event handler
     * on the ui element.
     * @param inPlaceParameters query string parameter to be appended to the session
     * navigation request url, this parameter will be passed only in case of
     * session navigation.
     * @param useDirectURLforExternal flag to indicate whether to use
     * a direct URL or alias when launching an external node.
     */
     public void addClickEvent(INavigationNode node, StringBuffer onClickJScript, IPortalComponentRequest request,
        boolean isReturnFalse, String inPlaceParameters, boolean useDirectURLforExternal){

        addClickEvent(node,onClickJScript, request, isReturnFalse, false, inPlaceParameters, useDirectURLforExternal);
     }
     
     /**
     * Adds the onclick event to a specific ui element.
     * @param node the node that is involved in this onclick event, if the node's showType
     * is internal, a double click on the UI element will actually do session navigation,
     * otherwise an open window navigation will take place.
     * @param onClickJScript the string buffer to hold the onclick javascript
     * @param request the portal component request
     * @param isReturnFalse boolean value to indicate whether to add return false
     * to the clicjscript. Please pass true value if there is no previous event handler
     * on the ui element.
     * @param useShortNavigationNames this flag tells the Navigation Events Helper library
     * to send the shortened node names instead of their full names. This will be done
     * only if there is no GP prefix in the request.
     * @param inPlaceParameters query string parameter to be appended to the session
     * navigation request url, this parameter will be passed only in case of
     * session navigation.
     * @param useDirectURLforExternal flag to indicate whether to use 
     * a direct URL or alias when launching an external node.
     */
     public void addClickEvent(INavigationNode node, StringBuffer onClickJScript, IPortalComponentRequest request,
        boolean isReturnFalse, boolean useShortNavigationNames, String inPlaceParameters, boolean useDirectURLforExternal) {
        // show type 0: in place
        if (node.getShowType() == INavigationConstants.SHOW_INPLACE) {
            String nodeName = getNodeName(node, useShortNavigationNames, request);
            // In-place nodes navigate by node name; inPlaceParameters are appended after "?"
            // unescaped, so they must already be valid inside the quoted string.
            onClickJScript.append("EPCM.doNavigate('" + DeprecatedStringUtils.escapeToJS(nodeName) );
            if (inPlaceParameters != null && inPlaceParameters.length() > 0) {
                onClickJScript.append("?");
                onClickJScript.append(inPlaceParameters);
            }
            onClickJScript.append("');");
            if (isReturnFalse == true) {
                onClickJScript.append("return false;");
            }
        }else {
        	String fetchMode;
			try {
				String codeLink = (String)node.getAttributeValue("CodeLink");
				// Any other code link leaves fetchMode empty, so the launch URL branch below is
				// skipped.
				if(codeLink!=null && codeLink.equals("com.sap.portal.httpconnectivity.urliviews.runtime"))
					fetchMode = (String)node.getAttributeValue("com.sap.portal.reserved.iview.Redirect");
				else 
					fetchMode = "";
			}
			catch(NoSuchAttributeException e) {
				mm_logger.traceThrowableT(TracingConsts.ERROR, "GETTTIN THE com.sap.portal.reserved.iview.Redirect ATTRIBUTE, EXCECEPTION: " +  node.getName(), e);
				mm_logger.trace(TracingConsts.ERROR, "GETTTIN THE com.sap.portal.reserved.iview.Redirect", "End");
				fetchMode = "";
			}
        					
            
        	String extWindowName;
        	try {
	            // Nodes that do not support window names throw UnsupportedOperationException; an
	            // empty or null name also falls back to "DefaultExternal".
	            extWindowName = node.getWindowName();
	            if (extWindowName == null || extWindowName.equals("") ) {
	                extWindowName = "DefaultExternal";
	            }
        	}catch(UnsupportedOperationException e) {
           		mm_logger.traceThrowableT(TracingConsts.DEBUG , "NavigationEventsHelper.addClickEvent: Cannot set window parameter for node: " + node.getName(), e);
           		extWindowName = "DefaultExternal";
        	}
            
            String extWindowFeatures = getWindowFeatures(node);
            
          
			String nodeURL;
			// Only a node whose code link is the URL iView runtime and whose redirect attribute is
			// "true" with show type 1 gets a full component URI; with a GP prefix the scheme, host
			// and port are prepended so the URL works from the producer side.
			if(fetchMode.equals("true") && node.getShowType() == INavigationConstants.SHOW_EXTERNAL){
				IPortalComponentURI LFWURI = request.createPortalComponentURI();
				LFWURI.setContextName(node.getLaunchURL());
				String nodeLFWName = LFWURI.toString();
				String portalServerURL = "";
				if(getGPPrefix(request) != null) {
					portalServerURL = getServerPath(request);
				}	
				nodeURL = portalServerURL + nodeLFWName;
			}else{
				nodeURL = getNodeName(node, useShortNavigationNames, request);
			}
			
            String DTNClickEvent = (String)request.getValue("DTNClickEvent");
                        

            //Avoid duplicate addition of ExecuteLocally=true to the URL
            if("true".equalsIgnoreCase(DTNClickEvent) && (nodeURL.indexOf("ExecuteLocally")<0))
            {
             if(nodeURL.indexOf("?")<0)
               nodeURL+="?ExecuteLocally=true";
             else
             	nodeURL+="&ExecuteLocally=true";
            }
                        
            // The show type, window features and window name are passed to EPCM.doNavigate to open
            // the non-in-place node.
            onClickJScript.append("EPCM.doNavigate('" + DeprecatedStringUtils.escapeToJS(nodeURL) + "'," + node.getShowType() + ",'" + extWindowFeatures +
                    "','" + DeprecatedStringUtils.escapeToJS(extWindowName) + "');");
            if (isReturnFalse == true) {
                onClickJScript.append("return false;");
            }
        }
    }

   private String getServerPath(IPortalComponentRequest request) {
		HttpServletRequest _req = request.getServletRequest();  
	    return new StringBuffer(200)
	        .append(_req.getScheme()).append("://")
	        .append(_req.getServerName()).append(":")
	        .append(_req.getServerPort())
	        .toString();
	}   
    
    
    /**
     * Builds the window.open features string; height and width are -1 when the node cannot supply
     * them.
     */
    private String getWindowFeatures(INavigationNode node) {
        // Support of window size for external nodes
        String extWindowFeatures = null;
        int extWindowHeight;
        int extWindowWidth;
        
        try{
        	extWindowHeight = node.getExtWindowHeight();
        	extWindowWidth = node.getExtWindowWidth();        	
        } catch(UnsupportedOperationException e)
        {
        	mm_logger.traceThrowableT(TracingConsts.DEBUG , "NavigationEventsHelper.getWindowFeatures: Cannot get window parameter for node: " + node.getName(), e);
        	extWindowHeight = -1;
        	extWindowWidth = -1;
        }
        
        try{
        extWindowFeatures =(String) node.getAttributeValue("com.torberel.portal.navigation.WinFeatures");
        }
        catch(NoSuchAttributeException e)
        {
        	extWindowFeatures = "";
        }
        
        
        // With no features configured, defaults are used, e.g. height 400 and width 600 give
        // "height=400, width=600,toolbar,location,...". Otherwise height and width are prepended
        // only if missing.
        if (extWindowFeatures.equals("")){
            extWindowFeatures = "height=" +  extWindowHeight + ", width=" + extWindowWidth
                    + ",toolbar,location,status,scrollbars,directories,menubar,resizable";
        }
        else {
            if (extWindowFeatures.indexOf("height") == -1){
                extWindowFeatures = "height=" + extWindowHeight + ", " + extWindowFeatures;
            }
            if (extWindowFeatures.indexOf("width") == -1){
                extWindowFeatures = "width=" + extWindowWidth + ", " + extWindowFeatures;
            }
        }
        return extWindowFeatures;
    }
    /**
     * Adds the onclick event to a specific ui element.
     * @param node the node that is involved in this onclick event, if the node's showType
     * is internal, a double click on the UI element will actually do session navigation,
     * otherwise an open window navigation will take place.
     * @param eventContainer the event container of the ui element
     * @param request the portal component request
     */
    public void addClickEvent(INavigationNode node, ClientEventContainer eventContainer,
            IPortalComponentRequest request) {
    	addClickEvent(node, eventContainer, request, false);
    }
    
     /**
     * Adds the onclick event to a specific ui element.
     * @param node the node that is involved in this onclick event, if the node's showType
     * is internal, a double click on the UI element will actually do session navigation,
     * otherwise an open window navigation will take place.
     * @param eventContainer the event container of the ui element
     * @param request the portal component request
     * @param useShortNavigationNames this flag tells the Navigation Events Helper library
     * to send the shortened node names instead of their full names. This will be done
     * only if there is no GP prefix in the request.
     */
    public void addClickEvent(INavigationNode node, ClientEventContainer eventContainer,
            IPortalComponentRequest request, boolean useShortNavigationNames) {
        StringBuffer onClickEventJScript = new StringBuffer();
        // The onClick handler from ClientEventContainer overloads always ends with return false.
        addClickEvent(node, onClickEventJScript, request, true, useShortNavigationNames, null, true);
        eventContainer.addEvent("onClick", onClickEventJScript.toString());
    }
    
    /**
     * Adds the onclick event to a specific ui element.
     * @param node the node that is involved in this onclick event, if the node's showType
     * is internal, a double click on the UI element will actually do session navigation,
     * otherwise an open window navigation will take place.
     * @param eventContainer the event container of the ui element
     * @param request the portal component request
     * @param inPlaceParameters query string parameter to be appended to the
     * node in place url if the node show type is in place.
     */
    public void addClickEvent(INavigationNode node, ClientEventContainer eventContainer,
            IPortalComponentRequest request, String inPlaceParameters) {
        StringBuffer onClickEventJScript = new StringBuffer();
        addClickEvent(node, onClickEventJScript, request, true, false, inPlaceParameters, true);
        eventContainer.addEvent("onClick", onClickEventJScript.toString());
    }

     /**
     * Adds a drop event to the specific ui element.
     * @param node the node that is involved in this drop event, if the node's showType
     * is internal, dropping a link on the UI element will actually do session navigation,
     * otherwise an open window navigation will take place.
     * @param eventsMap map holds different events like ondrop, onpaste, etc..
     * @param dropJScriptsMap a map that will hold the drop javascript for every node.
     * @param request the portal component request
     * @param isReturnFalse boolean value to indicate whether to add return false
     * to the clicjscript. Please pass true value if there is no previous event handler
     * on the ui element.
     * @param inPlaceParameters query string parameter to be appended to the
     * node url if the node show type is in place.
     */
    public void addDropEvent(INavigationNode node, Map eventsMap, Map dropJScriptsMap,
        IPortalComponentRequest request, boolean isReturnFalse, String inPlaceParameters) {

        addDropEvent(node, eventsMap,dropJScriptsMap, request, isReturnFalse, false, inPlaceParameters, null, false );

    }
    
     /**
     * Adds a drop event to the specific ui element.
     * @param node the node that is involved in this drop event, if the node's showType
     * is internal, dropping a link on the UI element will actually do session navigation,
     * otherwise an open window navigation will take place.
     * @param eventsMap map holds different events like ondrop, onpaste, etc..
     * @param dropJScriptsMap a map that will hold the drop javascript for every node.
     * @param request the portal component request
     * @param isReturnFalse boolean value to indicate whether to add return false
     * to the clicjscript. Please pass true value if there is no previous event handler
     * on the ui element.
     * @param inPlaceParameters query string parameter to be appended to the
     * node url if the node show type is in place.
     * @param postParameters map contains the POST parameters. If there are no parameters
     * it is recommended to put just null.
     * @param isOBN - flag to indicate that this is an OBN node
     * navigation without building the whole path before that.
     */
    public void addDropEvent(INavigationNode node, Map eventsMap, Map dropJScriptsMap,
            IPortalComponentRequest request, boolean isReturnFalse,
            String inPlaceParameters, Map postParameters, boolean isOBN) {

        addDropEvent(node, eventsMap,dropJScriptsMap, request, isReturnFalse, false, inPlaceParameters, postParameters, isOBN );

    }  
        
    /**
     * Adds a drop event to the specific ui element.
     * @param node the node that is involved in this drop event, if the node's showType
     * is internal, dropping a link on the UI element will actually do session navigation,
     * otherwise an open window navigation will take place.
     * @param eventsMap map holds different events like ondrop, onpaste, etc..
     * @param dropJScriptsMap a map that will hold the drop javascript for every node.
     * @param request the portal component request
     * @param isReturnFalse boolean value to indicate whether to add return false
     * to the clicjscript. Please pass true value if there is no previous event handler
     * on the ui element.
     * @param useShortNavigationNames this flag tells the Navigation Events Helper library
     * to send the shortened node names instead of their full names. This will be done
     * only if there is no GP prefix in the request.
     * @param inPlaceParameters query string parameter to be appended to the request url
     * if the node is inplace.
     * @param postParameters map contains the POST parameters.
     * If there are no postparameters or they are passed as inPlaceParameters
     * as string(i.e. checht=..&dd=..) then it is recommended to put just null. 
     * @param isOBN - flag to indicate that this is an OBN node
     * navigation without building the whole path before that.
     */
    public void addDropEvent(INavigationNode node, Map eventsMap, Map dropJScriptsMap, IPortalComponentRequest request, boolean isReturnFalse, boolean useShortNavigationNames, String inPlaceParameters, Map postParameters, boolean isOBN)
    {
            //get the drop js for the node.
            String strJSId = node.getDropJScriptId();
            StringBuffer dropJScriptsBuffer = new StringBuffer();
            // Without a drop script id, no drop, paste or drag events are added at all.
            if ((strJSId != null ) && !strJSId.equals("") ) {
                StringBuffer doubleEncodedJS;
                // Each drop script id is emitted only once per helper instance; a set passed to
                // the constructor is shared and updated, so ids seen by other helpers on the same
                // page are skipped too.
                if (mm_dropJScriptIds.contains(strJSId) == false) {
                    mm_dropJScriptIds.add(strJSId);
                    dropJScriptsBuffer.append("gNavEventsHelperObj.AddEventHandler('").append(strJSId).append("', '");
                    dropJScriptsBuffer.append("drop_").append(strJSId).append("', '");
                    doubleEncodedJS = new StringBuffer();
                    // The drop script is escaped twice because it is placed inside a quoted
                    // JavaScript string argument that itself ends up inside an HTML event
                    // attribute string.
                    String encodedJs = DeprecatedStringUtils.escapeToJS(node.getDropJScript());
                    doubleEncodedJS.append(DeprecatedStringUtils.escapeToJS(encodedJs));

                    dropJScriptsBuffer.append(doubleEncodedJS.append("', 'draggedLink');\n"));
                    dropJScriptsMap.put( strJSId, dropJScriptsBuffer.toString());
                }

                //add the ondragenter ondragover and onbeforepeast events to the ui element.
                //these events are needed in order to customize the drag&drop events.
                eventsMap.put("onDragEnter", "return false;");
                eventsMap.put("onDragOver", "return false;");
                eventsMap.put("onBeforePaste", "event.returnValue = false");

                String launchURL = node.getLaunchURL();
                String dropPRTEvent =null;
                try{
                        dropPRTEvent= node.getDropPRTEvent();
                        if(dropPRTEvent!=null  && !dropPRTEvent.equals(""))
                        {
                         // A non-empty drop PRT event rewrites launchURL to a component URI
                         // carrying that event.
                         IPortalComponentURI componentURI= request.createPortalComponentURI();
                         componentURI.setContextName(launchURL);
                         IPortalRequestEvent dropRequestEvent= request.createRequestEvent(dropPRTEvent);
                         componentURI.setPortalRequestEvent(dropRequestEvent);
                         launchURL=componentURI.toString();
                        }

                }
                catch(UnsupportedOperationException e)
                {
               	 mm_logger.traceThrowableT(TracingConsts.DEBUG, "NavigationEventsHelper.addDropEvent: Cannot get Drop PRT Event from navigation node: " + node.getName(), e);
                }


                String postStr = null;
                if (postParameters != null && !postParameters.isEmpty()) {
                    postStr = generatePostParamsStr(postParameters); 
                }
                
                //create the onpaste and ondrop events.
                // show type 0: in place
                if(node.getShowType() == INavigationConstants.SHOW_INPLACE) {
                    StringBuffer onDropBuffer = new StringBuffer();
                    StringBuffer onPasteBuffer = new StringBuffer();
                    boolean questionMark = false;

                    onDropBuffer.append("EPCM.doNavigate('" + DeprecatedStringUtils.escapeToJS(isOBN ? getNodeName(node, useShortNavigationNames, request) : launchURL));
                    if (inPlaceParameters != null && inPlaceParameters.length() > 0) {
                        onDropBuffer.append("?");
                        onDropBuffer.append(inPlaceParameters);
                        questionMark = true;
                    }

                    // The drop PRT event is added as a query parameter only for in-place nodes;
                    // for other show types it is already folded into launchURL above.
                    if (dropPRTEvent != null && !dropPRTEvent.equals("")) {
                        if (questionMark) {
                            onDropBuffer.append("&nodePRTEvent=");
                        } else {
                            onDropBuffer.append("?nodePRTEvent=");
                            questionMark = true;
                        }
                        onDropBuffer.append(dropPRTEvent);
                    }



                    if (questionMark) {
                        // The URL is closed here and the JavaScript expression drop_<id>(data) is
                        // concatenated at run time, so the dropped text is appended as query data
                        // after "?" or "&".
                        onDropBuffer.append("&' + drop_");
                    } else {
                        onDropBuffer.append("?' + drop_");
                    }

                    onDropBuffer.append(strJSId);
                    if (isReturnFalse ) {
                        onPasteBuffer.append("event.returnValue = false;");
                    }

                    // The paste handler reuses the drop prefix copied at this point, before the
                    // drop-specific data argument is appended next.
                    onPasteBuffer.append(onDropBuffer);
                    // postStr is null when there are no POST parameters, which appends the
                    // JavaScript literal null.
                    onDropBuffer.append("(event.dataTransfer.getData('TEXT')), 0,null,null,0,null,null,").append(postStr).append(");");
                    onPasteBuffer.append("(window.clipboardData.getData('Text')));");
                    if (isReturnFalse) {  //add return false at the end of the events.
                        onDropBuffer.append("return false;");
                        onPasteBuffer.append("return false;");
                    }
                    eventsMap.put("onPaste", onPasteBuffer.toString());
                    eventsMap.put("onDrop", onDropBuffer.toString());
                }
                else {

                 String extWindowName;
                 try {
	                  extWindowName =node.getWindowName();
	                    if(extWindowName == null || extWindowName.equals(""))
	                        extWindowName="DefaultExternal";
                 }catch(UnsupportedOperationException e) {
                 	mm_logger.traceThrowableT(TracingConsts.DEBUG , "NavigationEventsHelper.addDropEvent: Cannot set window parameter for node: " + node.getName(), e);
                 	extWindowName="DefaultExternal";	
                 }
                  String extWindowFeatures = getWindowFeatures(node);

                    StringBuffer onDropBuffer = new StringBuffer();
                    StringBuffer onPasteBuffer = new StringBuffer();
                    onDropBuffer.append("EPCM.doNavigate('" + DeprecatedStringUtils.escapeToJS(isOBN ? getNodeName(node, useShortNavigationNames, request) : launchURL) +"?' + drop_").append(strJSId);
                    onDropBuffer.append("(event.dataTransfer.getData('TEXT'))");
                    onDropBuffer.append("," + node.getShowType() + ",'" + extWindowFeatures + "',");
                    onDropBuffer.append("'" + DeprecatedStringUtils.escapeToJS(extWindowName) + "',0,null,null," + postStr + ");");
                    if (isReturnFalse ) {
                        onPasteBuffer.append("event.returnValue = false;");
                    }
                    onPasteBuffer.append("EPCM.doNavigate('" + DeprecatedStringUtils.escapeToJS(isOBN ? getNodeName(node, useShortNavigationNames, request) : launchURL) + "?' + drop_").append(strJSId);
                    onPasteBuffer.append("(window.clipboardData.getData('Text'))");
                    onPasteBuffer.append( "," + node.getShowType() + ",'" + extWindowFeatures + "',");
                    onPasteBuffer.append( "'" + DeprecatedStringUtils.escapeToJS(extWindowName) + "'");
                    onPasteBuffer.append(");");
                    if (isReturnFalse) {
                        onDropBuffer.append("return false;");
                        onPasteBuffer.append("return false;");
                    }
                    eventsMap.put("onPaste",onPasteBuffer.toString());
                    eventsMap.put("onDrop", onDropBuffer.toString());
                }
            }
    }



  /**
 * Generates the string representation of the post parameters that will be passed 
 * to the event handlers. Only the first value of each parameter is used.
 *
 * @param postParameters the map holding the post parameters - parameter names are 
 * the keys in the map and parameter values are the map values (as string arrays)
 * @return JavaScript array, describing the post parameters in the format of:
 * <code>
 * new Array({name:'param1', value:'pvalue1'}, {name:'param2', value:'pvalue2'})
 * </code>, or null if the map has no entries
 */
private String generatePostParamsStr(Map postParameters) {
    // Only the first value of each String[] entry is used; null or empty arrays give an empty
    // value.
    Iterator iter = postParameters.keySet().iterator();

    StringBuffer paramsStr = null;
    while (iter.hasNext()) {
        String paramName = (String) iter.next();
        
        String paramValue = "";
 
        
        String[] paramsValue = (String[]) postParameters.get(paramName);            
        
        if (paramsValue != null && paramsValue.length > 0) {
            paramValue = paramsValue[0];       
        }            
        
        if (paramsStr == null) {
            paramsStr = new StringBuffer( 1024);
            paramsStr.append("new Array(");           
            
            paramsStr.append("{name:'").append(DeprecatedStringUtils.escapeToJS(paramName));
            paramsStr.append("', value:'").append( DeprecatedStringUtils.escapeToJS(paramValue)).append("'}");
        } else {
            paramsStr.append(", ");
            paramsStr.append("{name:'").append(DeprecatedStringUtils.escapeToJS(paramName));
            paramsStr.append("', value:'").append( DeprecatedStringUtils.escapeToJS(paramValue)).append("'}");            
        }
    }
    
    if (paramsStr != null) {
        paramsStr.append(")");
        return paramsStr.toString();
    }
    
    // An empty map yields null rather than an empty array.
    return null;
}
    
    
    
    /**
     * Adds a drop event to the specific ui element. This method is a simplified
     * version of instantiate , same behaviour as addDropEvent(node, eventContainer, dropJscriptsMap,request);
     * @param node the node that is involved in this drop event, if the node's showType
     * is internal, dropping a link on the UI element will actually do session navigation,
     * otherwise an open window navigation will take place.
     * @param eventContainer the event container of the <code>ui</code> element.
     * @param dropJScriptsMap a map that will hold the drop javascript for every node.
     * @param request the portal component request
     */
    public void addDropEvent(INavigationNode node, ClientEventContainer eventContainer,
            Map dropJScriptsMap, IPortalComponentRequest request) {
    	addDropEvent(node, eventContainer, dropJScriptsMap, request, false);
    }

       /**
     * Adds a drop event to the specific ui element. This method is a simplified
     * version of instantiate , same behaviour as addDropEvent(node, eventContainer, dropJscriptsMap,request);
     * @param node the node that is involved in this drop event, if the node's showType
     * is internal, dropping a link on the UI element will actually do session navigation,
     * otherwise an open window navigation will take place.
     * @param eventContainer the event container of the <code>ui</code> element.
     * @param dropJScriptsMap a map that will hold the drop javascript for every node.
     * @param request the portal component request
     * @param useShortNavigationNames this flag tells the Navigation Events Helper library
     * to send the shortened node names instead of their full names. This will be done
     * only if there is no GP prefix in the request.
     */
    public void addDropEvent(INavigationNode node, ClientEventContainer eventContainer,
            Map dropJScriptsMap, IPortalComponentRequest request, boolean useShortNavigationNames) {
        //need to create a map which will hold the events.
        Map eventsMap = new HashMap();
        // Drop events from this overload always end with return false and carry no POST
        // parameters.
        addDropEvent(node, eventsMap, dropJScriptsMap, request, true, useShortNavigationNames, null, null, false);
        Set eventsSet = eventsMap.entrySet();
        Iterator it = eventsSet.iterator();
        while (it.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) it.next();
            String eventName = (String) mapEntry.getKey();
            String eventJScript = (String) mapEntry.getValue();
            eventContainer.addEvent(eventName, eventJScript);
        }
    }
    
    /**
     * Hashed short names are used only without a GP prefix; with a prefix the full name is
     * prefixed, and merge names get the prefix on each member.
     */
    private String getNodeName(INavigationNode node, boolean useShortNavigationNames, IPortalComponentRequest request) {     
        if (node == null ) {
            return null;
        }
        
        String GPPrefix = getGPPrefix(request);
        String nodeName = null;

        if (useShortNavigationNames && GPPrefix == null) {
            nodeName = node.getHashedName();
        } else {
            nodeName = node.getName();
        }
        
        if (GPPrefix != null){
            if (nodeName.startsWith("merge(")){
                nodeName = getNodeNameForMerge(nodeName, request);                
            }else {
                nodeName = GPPrefix + nodeName;
            }
        }
        return nodeName;
    }

     // prefixes every name inside "merge(a|b|...)" with the GP prefix
     private String getNodeNameForMerge(String nodeName, IPortalComponentRequest request){
        String GPPrefix = getGPPrefix(request);
        int firstIndex = nodeName.indexOf("merge(");
        // The substring drops the leading "merge(" text; the next substring starts from
        // firstIndex, which is 0 whenever the name begins with "merge(", as the only caller
        // ensures. Example: "merge(a|b)" with prefix P gives "merge(Pa|Pb)".
        nodeName = nodeName.substring("merge(".length());
        int nextIndex = nodeName.indexOf("|");
        // Assumes at least one "|" after "merge("; with no "|" nextIndex is -1 and substring
        // throws StringIndexOutOfBoundsException.
        String tmp = "merge(" + GPPrefix + nodeName.substring(firstIndex,nextIndex);
        nodeName = nodeName.substring(nextIndex);
        // Each pass strips the leading "|" and copies up to the next "|", or up to the last ")"
        // for the final name, so every inner name gets the prefix once.
        while(nodeName.indexOf("|") != -1){
            nodeName = nodeName.substring(1);
            nextIndex = nodeName.indexOf("|");
            if (nextIndex == -1){
                nextIndex = nodeName.lastIndexOf(")");
            }
            tmp = tmp + "|" + GPPrefix + nodeName.substring(0, nextIndex);
            nodeName = nodeName.substring(nextIndex);

        }
        tmp = tmp + ")";
        return tmp;

   }
   
   public String getGPPrefix(IPortalComponentRequest request) {
    	String GPPrefix = null;
    	
    	String producerPrefix = request.getParameter("sap-pp-producerid");
    	if (producerPrefix != null)
    	    GPPrefix = "gpn://gp:"+producerPrefix+"/";
    	
    	return GPPrefix;
 
    }
}
