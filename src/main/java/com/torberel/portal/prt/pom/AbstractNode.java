package com.torberel.portal.prt.pom;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.component.IPortalComponent;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Base node that keeps its children, per-type listeners and free-form values, and sends tree
 * events through the portal node when children are added or removed.
 */
public abstract class AbstractNode implements INode, IEventTarget {

    protected String m_nodeName = null;
    private INode mm_parentNode = null;
    private boolean mm_isRootNode;
    private Hashtable mm_values = null;
    protected IPortalNode mm_portalNode = null;
    private boolean mm_markKnown = false;
    /**
     * Maps each event type to a Vector of AListener entries, in registration order.
     */
    private Hashtable mm_eventFilterMap = new Hashtable();
    private String mm_mark = null;
    private IEvent mm_nodeReadyEvent = null;
    private IEvent mm_nodeRemoveEvent = null;
    private IEvent mm_beforeContentEvent = null;
    private IEvent mm_POMReadyEvent = null;

    private NodeList mm_childNodes = null;

    // The portal component assigned to this node
    protected IPortalComponent m_portalComponent;

    // Mode of this node (e.g. default, preview, edit)
    protected NodeMode m_mode = null;

    // Trace location for this package
    private static final Location location = Location.getLocation(AbstractNode.class.getPackage().getName());


    /**
     * Use this to create a node without component
     *
     * @param aNodeName The name to use for the new node
     */
    public AbstractNode(String aNodeName) {
        m_nodeName = aNodeName;
        mm_childNodes = new NodeList();
    }

    /**
     * Use this to create a node with assigned component
     *
     * @param aNodeName  The name for the new node
     * @param aComponent The component to use for the new node
     */
    protected AbstractNode(String aNodeName, IPortalComponent aComponent) {
        this(aNodeName);
        m_portalComponent = aComponent;
    }

    /**
     * Set the portal node associated with this node. PortalNode is typically
     * the root node of the tree the node is attached to.
     */
    public void setPortalNode(IPortalNode portalNode) {
        mm_portalNode = portalNode;
    }

    /**
     * One registration: the listener, its optional filter, and a capture flag that dispatchEvent
     * never reads.
     */
    class AListener {
        public IEventListener listener;
        public boolean useCapture;
        public IEventFilter filter;

        public AListener(IEventListener listener, boolean useCapture, IEventFilter aFilter) {
            this.listener = listener;
            this.useCapture = useCapture;
            this.filter = aFilter;
        }
    }

    /**
     * Only cleared in release; listeners are actually kept in the event filter map.
     */
    private Vector mm_eventListeners = null;

    //-------------- Getter methods

    public String getNodeName() {
        return this.m_nodeName;

    }

    /**
     * Returns the portal component that is assigned to this node.
     *
     * @return The component assigned to this node
     */
    public IPortalComponent getComponent() {
        return m_portalComponent;

    }

    /**
     * Set the mode for this node for rendering. This will be necessary
     * to create numerous choices for the rendering e.g. Preview, Edit,
     * Config
     *
     * @param mode The mode to use for rendering this node
     */
    public void setNodeMode(NodeMode mode) {
        this.m_mode = mode;
    }

    /**
     * Retrieve the mode of this node. If the mode attribute has not been set
     * yet and the node has a parent, the portal node is asked for the mode,
     * which is then stored on this node. Otherwise the default mode is returned.
     */
    public NodeMode getNodeMode() {
        // check if mode attribute already set
        if (this.m_mode != null) {
            return this.m_mode;
        }

        // check if there is a parent node
        else if (this.getParentNode() != null) {
            // use PortalNode to find the right node mode since this may not be
            // a node of the same type (e.g. portal vs. component)
            this.setNodeMode(this.getPortalNode().getNodeMode(this));
            return this.m_mode;
        } else {
            // return default
            return DEFAULT_MODE;
        }
    }


    public INodeList getChildNodes() {
        return this.mm_childNodes;
    }

    public INode getFirstChild() {
        INodeList childNodes = this.getChildNodes();
        if (childNodes.getLength() == 0) {
            return null;
        } else {
            return childNodes.item(0);
        }
    }

    public INode getLastChild() {
        INodeList childNodes = this.getChildNodes();
        if (childNodes.getLength() == 0) {
            return null;
        } else {
            return childNodes.item(childNodes.getLength() - 1);
        }
    }


    public INode getNextSibling() {
        INode parent = this.getParentNode();
        if (parent != null) {
            return parent.getNextSiblingOfChild(this);
        } else {
            return null;
        }
    }

    public INode getPreviousSibling() {

        INode parent = this.getParentNode();
        if (parent != null) {
            return parent.getPreviousSiblingOfChild(this);
        } else {
            return null;
        }
    }

    public INode getPreviousSiblingOfChild(INode childNode) {
        INodeList childNodes = this.getChildNodes();
        int index = childNodes.getNodeIndex(childNode);
        // Index 0 has no previous sibling, and -1 means the child is not in this list.
        if (index > 0 && index < childNodes.getLength()) {
            return childNodes.item(index - 1);
        } else {
            return null;
        }
    }

    public INode getNextSiblingOfChild(INode childNode) {
        INodeList childNodes = this.getChildNodes();
        int index = childNodes.getNodeIndex(childNode);
        // The last child, or a node not in the list, has no next sibling.
        if (index >= 0 && index < childNodes.getLength() - 1) {
            return childNodes.item(index + 1);
        } else {
            return null;
        }

    }

    /**
     * Links the node under this one, hands on the portal node and sends the ready events; the node
     * must be detached first and this node must already belong to a portal tree.
     */
    public INode addChildNode(INode node) throws PortalOMException {
        // do various checks
        if (node == null) {
            throw new PortalOMException("null node cannot be added");
        }

        if (node.getParentNode() != null) {
            throw new PortalOMException("parent already exists. Release Node before adding!");
        }

        // get portal node
        IPortalNode portalNode = this.getPortalNode();
        if (portalNode == null) {
            throw new PortalOMException("Corrupt POM detected on addChildNode in AbstractPortalNode: PortalNode not set!");
        }

        // set parent node
        node.setParentNode(this);

        // propagate portal node
        node.setPortalNode(portalNode);

        // A node marked SUBNODE gets a parent but is kept out of the child list and gets no node
        // ready event.
        if (node.getValue("SUBNODE") == null) {
            // add the child node
            NodeList childNodes = (NodeList) this.getChildNodes();
            childNodes.addNode(node);
        }

        //-------------- Create new Events

        // create onPOMReadyEvent
        if (mm_POMReadyEvent == null) {
            mm_POMReadyEvent = portalNode.createEvent(EventType.ON_POM_READY_EVENT, false);
        }

        // post onPOMReadyEvent for the new node
        portalNode.postEventForNode(mm_POMReadyEvent, node);


        // create onNodeReadyEvent
        if (mm_nodeReadyEvent == null) {
            mm_nodeReadyEvent = portalNode.createEvent(EventType.ON_NODE_READY_EVENT, false);
        }

        // fire onNodeReadyEvent to the new node
        if (node.getValue("SUBNODE") == null) {
            portalNode.fireEventOnNode(mm_nodeReadyEvent, node);
        }

        // create beforeContentEvent
        if (mm_beforeContentEvent == null) {
            mm_beforeContentEvent = portalNode.createEvent(EventType.BEFORE_CONTENT_EVENT, false);
        }

        // post beforeContentEvent for the new node
        portalNode.postEventForNode(mm_beforeContentEvent, node);

        // return this (not necessarily the node that was added)
        return this;
    }

    /**
     * Nodes that are null or not children are ignored; the remove event fires while the node is
     * still attached.
     */
    public void removeChildNode(INode node) throws PortalOMException {
        INodeList childNodes = this.getChildNodes();
        if (node != null && childNodes.getNodeIndex(node) >= 0) {
            // create onNodeRemoveEvent
            if (mm_nodeRemoveEvent == null) {
                // Uses the portal node field directly and assumes this node is attached to a tree.
                mm_nodeRemoveEvent = mm_portalNode.createEvent(EventType.ON_NODE_REMOVE_EVENT, false);
            }

            // fire onNodeRemoveEvent to the removed node
            mm_portalNode.fireEventOnNode(mm_nodeRemoveEvent, node);

            // remove node from child list
            mm_childNodes.removeNode(node);

            // detach the removed node
            node.setParentNode(null);
            node.setPortalNode(null);
        }
    }

    public INode getParentNode() {
        return mm_parentNode;
    }

    public IPortalNode getPortalNode() {
        return mm_portalNode;
    }

    public void setParentNode(INode parentNode) {
        this.mm_parentNode = parentNode;
    }

    public boolean hasChildNodes() {
        return (this.getChildNodes().getLength() > 0);
    }

    public boolean isRootNode() {
        return (this.getParentNode() == null);
    }

    /**
     * Always returns a new list, possibly empty, never null; a child with a null name throws.
     */
    public INodeList getChildNodesByName(String name) {
        if (this.hasChildNodes()) {
            INodeList children = this.getChildNodes();
            NodeList selchildren = new NodeList();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeName().equals(name)) {
                    selchildren.addNode(children.item(i));
                }
            }
            if (selchildren.getLength() > 0) {
                return selchildren;
            } else {
                return new NodeList();
            }
        } else {
            return new NodeList();
        }
    }

    //-------------- Event Target methods

    private Vector _getAListener(com.torberel.portal.prt.pom.EventType type) {
        Vector listeners = null;

        listeners = (Vector) mm_eventFilterMap.get(type);
        if (listeners == null) {
            listeners = new Vector();
            mm_eventFilterMap.put(type, listeners);
        }
        return listeners;
    }

    public void removeEventListener(EventType type, IEventListener listener) {
        removeEventListener(type, listener, null);
    }

    public void removeEventListener(com.torberel.portal.prt.pom.EventType type, com.torberel.portal.prt.pom.IEventListener listener, IEventFilter filter) {
        List allListeners = _getAListener(type);
        Iterator it = allListeners.iterator();
        while (it.hasNext()) {
            com.torberel.portal.prt.pom.AbstractNode.AListener li = (com.torberel.portal.prt.pom.AbstractNode.AListener) it.next();
            // Matches by identity on both listener and filter, so the same listener with another
            // filter stays registered.
            if ((li.listener == listener) && (li.filter == filter)) {
                it.remove();
            }
        }
    }

    public void addEventListener(com.torberel.portal.prt.pom.EventType type, com.torberel.portal.prt.pom.IEventListener listener, IEventFilter filter) throws PortalOMException {

        try {
            // Removing first keeps a listener and filter pair from being registered twice.
            removeEventListener(type, listener, filter);
            Vector v = _getAListener(type);
            v.add(new AListener(listener, false, filter));
        } catch (Exception e) {
            throw new PortalOMException(e);
        }
    }

    public void addEventListener(com.torberel.portal.prt.pom.EventType type, com.torberel.portal.prt.pom.IEventListener listener) throws PortalOMException {
        addEventListener(type, listener, null);
    }

    /**
     * Calls every matching listener in registration order; no capture or bubbling happens here.
     */
    public void dispatchEvent(com.torberel.portal.prt.pom.IEvent evt) throws PortalOMException {
        com.torberel.portal.prt.pom.EventType type = evt.getType();
        List allListeners = _getAListener(type);

        try {
            Iterator it = allListeners.iterator();

            while (it.hasNext()) {
                com.torberel.portal.prt.pom.AbstractNode.AListener li = (com.torberel.portal.prt.pom.AbstractNode.AListener) it.next();
                if (li.filter != null) {
                    if (li.filter.accept(evt)) {
                        li.listener.handleEvent(evt);
                    }
                } else {
                    li.listener.handleEvent(evt);
                }
            }


        }
        catch (Exception e) {
            location.traceThrowableT(Severity.WARNING, "exception in dispatchEvent method of AbstractNode", e);

        }

    }

    //-------------- Generic value setter methods

    public void putValue(String name, Object value) {

        if (mm_values == null)
            mm_values = new Hashtable();
        // A null name is dropped without error, though the table is still created.
        if (name != null)
            mm_values.put(name, value);

    }

    public Object getValue(String name) {
        if (mm_values != null)
            return mm_values.get(name);
        else
            return null;
    }

    public void removeValue(String name) {
        if (mm_values != null)
            mm_values.remove(name);
    }

    public void setNodeMark(String mark) {
        mm_mark = mark;
        mm_markKnown = true;
    }

    /**
     * The mark is looked up from the portal node once and cached, even when the result is null.
     */
    public String getNodeMark() {
        if (mm_markKnown == false) {
            mm_mark = this.getPortalNode().getNodeMark(this);
            mm_markKnown = true;
        }
        return mm_mark;
    }


    /**
     * Releases all children recursively and clears this node's state so it can be reused.
     */
    public void release() {
        m_nodeName = null;
        mm_parentNode = null;
        if (mm_childNodes != null) {
            int nbChild = mm_childNodes.getLength();
            for (int i = 0; i < nbChild; i++) {
                mm_childNodes.item(i).release();
            }
            mm_childNodes.removeAllNodes();
        }
        mm_isRootNode = false;
        if (mm_values != null)
            mm_values.clear();
        mm_portalNode = null;
        mm_markKnown = false;
        mm_mark = null;
        // The default mode is stored here, so after release getNodeMode no longer asks the portal
        // node.
        m_mode = DEFAULT_MODE;
        if (mm_eventListeners != null)
            mm_eventListeners.removeAllElements();
        mm_eventFilterMap.clear();
        m_portalComponent = null;
        mm_nodeReadyEvent = null;
        mm_nodeRemoveEvent = null;
        mm_beforeContentEvent = null;
        mm_POMReadyEvent = null;
    }
}
