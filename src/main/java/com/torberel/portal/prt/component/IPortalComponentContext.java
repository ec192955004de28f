package com.torberel.portal.prt.component;

import com.torberel.portal.prt.event.IPortalComponentEvent;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.pom.IPortalNode;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

// ----------------------------------------------------------------------
// INTERFACE IPortalComponentContext
// ----------------------------------------------------------------------

/**
 * IPortalComponentContext<br>
 * <br>
 */
public interface IPortalComponentContext {
    /**
     * get portal component instance within thils context.<br>
     * @return
     */
    public IPortalComponent getComponent();

    /**
     * returns the name of this context<br>
     * @return
     */
    public String getContextName();

    /**
     * returns component name this context belongs to<br>
     *
     * @return
     */
    public String getComponentName();

    /**
     * access profile<br>
     *
     * @return
     */
    public IPortalComponentProfile getProfile();

    /**
     * access resource bundle<br>
     *
     * @param locale
     * @return
     */
    public ResourceBundle getResourceBundle(Locale locale);

    /**
     * store an arbitrary object in this context.<br>
     *
     * @param key
     * @param value
     */
    public void putValue(String key, Object value);

    /**
     * get a value stored in this context.<br>
     *
     * @param key
     * @return
     */
    public Object getValue(String key);

    /**
     * remove a value stored in this context.<br>
     *
     * @param key
     */
    public void removeValue(String key);

    /**
     * access names of all values stored in this context.<br>
     *
     * @return
     */
    public Enumeration getAttributeNames();

    /**
     * register for events of the given type.<br>
     */
    public void register(String eventType, String uidPrefixFilter);

    /**
     * unregister from events of the given type.<br>
     */
    public void unregister(String eventType, String uidPrefixFilter);

    /**
     * initialize.<br>
     */
    public void initialize(IPortalNode component, INode hostingFolder);

    /**
     * fire event.<br>
     *
     * @param evt
     * @param request
     */
    public void fireEvent(IPortalComponentEvent evt, IPortalComponentRequest request);

    /**
     * create new event.<br>
     *
     * @param request
     * @param eventType
     * @param uid
     * @return
     */
    public IPortalComponentEvent createComponentEvent(IPortalComponentRequest request, String eventType, String uid);

    /**
     * Values set with putValue are kept in this context apart from the profile's properties;
     * getValue returns Object, so callers cast.
     */
    public String getApplicationName();

}
