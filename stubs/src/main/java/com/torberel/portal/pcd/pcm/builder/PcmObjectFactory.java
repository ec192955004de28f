package com.torberel.portal.pcd.pcm.builder;

import com.sap.portal.pcm.OperationFailedException;
import com.sap.portal.pcm.iview.IiView;
import com.sap.portal.pcm.page.IPage;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.PcdObjectFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.spi.DirObjectFactory;

/**
 * Stand-in for the content model's object factory: for the aspect "com.sap.portal.pcm.Semantics"
 * the content directory hands it a page or iView object (its PCD context) and it answers the
 * content model's IPage or IiView over that context; for other aspects it answers nothing, so the
 * content directory's own object is returned.
 */
public class PcmObjectFactory implements DirObjectFactory {

    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment, Attributes attrs)
            throws NamingException {
        if (!(obj instanceof DirContext) || attrs == null
                || !"com.sap.portal.pcm.Semantics".equals(environment.get("com.sap.portal.jndi.requested_aspect"))) {
            return null;
        }
        Attribute objectClass = attrs.get("com.sap.portal.pcd.gl.ObjectClass");
        if (objectClass != null && PcmObjectService.PAGE_CLASS.equals(objectClass.get())) {
            return new Page((DirContext) obj);
        }
        if (objectClass != null && PcmObjectService.IVIEW_CLASS.equals(objectClass.get())) {
            return new IView((DirContext) obj);
        }
        return null;
    }

    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws NamingException {
        return getObjectInstance(obj, name, nameCtx, environment, null);
    }

    /** An iView: attributes put are written to its context on save. */
    static class IView implements IiView {
        final DirContext context;
        private final IPcdAttributes changes = PcdObjectFactory.getInstance().createPcdAttributes();

        IView(DirContext context) {
            this.context = context;
        }

        public void putAttribute(String id, String value) {
            changes.put(id, value);
        }

        public void save() throws OperationFailedException {
            try {
                if (changes.size() > 0) {
                    context.modifyAttributes("", DirContext.REPLACE_ATTRIBUTE, changes);
                }
            } catch (NamingException e) {
                throw new OperationFailedException(e.toString());
            }
        }
    }

    /** A page: its iViews are its child objects. */
    static class Page extends IView implements IPage {
        Page(DirContext context) {
            super(context);
        }

        public NamingEnumeration getiViews() throws NamingException {
            return context.listBindings("");
        }

        public void removeiView(String name) throws NamingException {
            context.destroySubcontext(name);
        }
    }
}
