/*
 * Collects the parts of a link to a page node through setters: target node, context name, request
 * event and mode. toString then builds the URL from the portal request behind the component
 * request this URI was made for.
 */
package com.torberel.portal.prt.core;

import com.torberel.portal.prt.component.IPortalComponentURI;
import com.torberel.portal.prt.event.IPortalRequestEvent;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.pom.NodeMode;

/**
 * A URL back to a node of the current page. It keeps the page's root and, unless told otherwise,
 * the node's current mode.
 */
public class ComponentURI implements IPortalComponentURI
{
    private final ComponentRequest mm_request;
    private IPortalRequestEvent mm_event;
    private String mm_contextName;
    private INode mm_targetNode;
    private NodeMode mm_nodeMode;

    ComponentURI(ComponentRequest request)
    {
        mm_request = request;
        // The target starts as the node the request was made for, so a URI with no setters called
        // links back to that same node.
        mm_targetNode = request.getNode();
    }

    public void setPortalRequestEvent(IPortalRequestEvent pageEvent)
    {
        mm_event = pageEvent;
    }

    public IPortalRequestEvent getPortalRequestEvent()
    {
        return mm_event;
    }

    public void setContextName(String contextName)
    {
        mm_contextName = contextName;
    }

    public String getContextName()
    {
        return mm_contextName;
    }

    public void setTargetNode(INode node)
    {
        mm_targetNode = node;
    }

    public INode getTargetNode()
    {
        return mm_targetNode;
    }

    public void setNodeMode(NodeMode nodemode)
    {
        mm_nodeMode = nodemode;
    }

    public NodeMode getNodeMode()
    {
        // With no mode set, the target node's mode is read at the time of the call.
        return mm_nodeMode != null ? mm_nodeMode : mm_targetNode.getNodeMode();
    }

    public String toString()
    {
        NodeMode mode = getNodeMode();
        // The default mode, compared by its string form, becomes null so the URL carries no mode.
        String modeName = mode == null || NodeMode.DEFAULT_MODE.toString().equals(mode.toString()) ? null : mode.toString();
        return mm_request.getPortalRequest().createURL(mm_targetNode, mm_contextName, mm_targetNode, mm_event, modeName, null, false);
    }
}
