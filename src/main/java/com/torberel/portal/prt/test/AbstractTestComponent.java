/*
 * Gives a test component a small page of links into its test modes, the name of its default-mode
 * context once its node is ready, and helpers that store and read values on a portal node or in
 * the component session. The single-key getters remove the value after reading it, while the
 * bRemove overloads leave that choice to the caller.
 */
package com.torberel.portal.prt.test;

import com.torberel.portal.prt.component.AbstractPortalComponent;
import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.component.IPortalComponentURI;
import com.torberel.portal.prt.pom.IEvent;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.pom.NodeMode;

public abstract class AbstractTestComponent extends AbstractPortalComponent
		implements ITestable {
	/**
	 * Stays "default name" until doOnNodeReady replaces it, so getTestName called before that
	 * event returns the default.
	 */
	private String mm_contextName = "default name";

	public void doContent(IPortalComponentRequest request,
			IPortalComponentResponse response) {
		IPortalComponentURI uri = request.createPortalComponentURI();

		// Aims the URI at the current node, so both links reach this node with a test path
		// appended to the URI's string form.
		uri.setTargetNode(request.getNode());
		response.write("<a href=\"" + uri + "/prtmode/test\">test mode (html)</a><br>");
		response.write("<a href=\"" + uri +
				"/prttest/components\">test mode (xml)</a>");
	}
 
	public String getTestName() {
		return mm_contextName;
	}

	public void doOnNodeReady(IPortalComponentRequest request, IEvent event) {
		request.getNode().getPortalNode();
		IPortalComponentContext compContext =
				request.getComponentContext(NodeMode.DEFAULT_MODE);

		// Taken from the DEFAULT_MODE context, whatever mode the request itself is in.
		mm_contextName = compContext.getContextName();
	}
	
	public void putValueOnNode(INode inode, String name, Object value) {
		inode.putValue(name, value);
	}
	
	/**
	 * The value is read and then removed, so it can be taken only once; use the bRemove overload
	 * with false to keep it.
	 */
	public Object getValueOnNode(INode inode, String name) {
		Object value = inode.getValue(name);
		inode.removeValue(name);
		return value;
	}
	
	public Object getValueOnNode(INode inode, String name, boolean bRemove) {
		Object value = inode.getValue(name);
		if(bRemove) {
			inode.removeValue(name);
		}
		return value;
	}
     
	public void putValueOnSession(IPortalComponentRequest request, String sKey, Object value) {
		request.getComponentSession().putValue(sKey,value);
	}
	
	/**
	 * Same read-then-remove behaviour as getValueOnNode, applied to the component session.
	 */
	public Object getValueOnSession(IPortalComponentRequest request, String sKey) {
		Object value = request.getComponentSession().getValue( sKey );
		request.getComponentSession().removeValue(sKey);
		return value;
	}

	public Object getValueOnSession(IPortalComponentRequest request, String sKey, boolean bRemove) {
		Object value = request.getComponentSession().getValue( sKey );
		if(bRemove) {
			request.getComponentSession().removeValue(sKey);
		}
		return value;
	}
	
	public void putValueOnSession(IPortalComponentRequest request, String sKey, Object value, short scope) {
		request.getComponentSession().putValue(sKey, value, scope);
	}

	/**
	 * Removal uses the same scope as the read, so only the entry in that scope is cleared.
	 */
	public Object getValueOnSession(IPortalComponentRequest request, String sKey, short scope) {
		Object value = request.getComponentSession().getValue(sKey, scope);
		request.getComponentSession().removeValue(sKey, scope);
		return value;
	}

	public Object getValueOnSession(IPortalComponentRequest request, String sKey, short scope, boolean bRemove) {
		Object value = request.getComponentSession().getValue(sKey, scope);
		if(bRemove) {
			request.getComponentSession().removeValue(sKey, scope);
		}
		return value;
	}
		
}
