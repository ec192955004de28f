package com.torberel.portal.pcd.pcm.builder;

import com.sap.engine.system.naming.provider.IResolver;
import com.sap.engine.system.naming.provider.ResolverManager;
import com.sap.portal.pcm.iview.IiView;
import com.sap.portal.pcm.page.IPage;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.PcdObjectFactory;
import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ObjectFactory;
import javax.naming.spi.StateFactory;

/**
 * Stand-in for the content model's object builder service (another portal application, key
 * "com.sap.portal.pcmbuilderservice.pcmbuilder"): registers the content model's object classes
 * (PAGE_CLASS, IVIEW_CLASS) in the content directory's schema with {@link PcmObjectFactory} as
 * their object factory, and hands that factory to the naming's resolver, where the content
 * directory asks for it by name.
 */
public class PcmObjectService implements IService, IPcmObjectService, IResolver {
    public static final String PAGE_CLASS = "com.sap.portal.pcm.page.Page";
    public static final String IVIEW_CLASS = "com.sap.portal.pcm.iview.iView";

    private final PcmObjectFactory factory = new PcmObjectFactory();
    private IServiceContext context;

    public void init(IServiceContext context) {
        this.context = context;
        try {
            register(PAGE_CLASS, PcmObjectFactory.Page.class, IPage.class);
            register(IVIEW_CLASS, PcmObjectFactory.IView.class, IiView.class);
            ResolverManager.getInstance().registerResolver(this);
        } catch (NamingException e) {
            throw new PortalRuntimeException("content model not registered in the content directory", e);
        }
    }

    private static void register(String objectClass, Class javaClass, Class javaInterface) throws NamingException {
        IPcdAttributes attributes = PcdObjectFactory.getInstance().createPcdAttributes();
        attributes.put("com.sap.portal.pcd.gl.ObjectClass", "com.sap.portal.pcd.gl.ObjectClass");
        attributes.put("com.sap.portal.pcd.gl.ObjectFactory", PcmObjectFactory.class.getName());
        attributes.put("com.sap.portal.pcd.gl.StateFactory", "__IPcdContext__");
        attributes.put("com.sap.portal.pcd.gl.JavaClass", javaClass.getName());
        attributes.put("com.sap.portal.pcd.gl.JavaInterface", javaInterface.getName());
        PcdObjectFactory.getInstance().recreateSchemaEntry(objectClass, attributes, null);
    }

    public void afterInit() {}
    public void configure(IServiceConfiguration configuration) {}
    public void release() {}
    public IServiceContext getContext() { return context; }
    public String getKey() { return "com.sap.portal.pcmbuilderservice.pcmbuilder"; }

    public void destroy() {
        try {
            ResolverManager.getInstance().unregisterResolver(this);
        } catch (NamingException e) {
            // not registered
        }
    }

    public ObjectFactory getObjectFactory(String objectFactoryName) {
        return PcmObjectFactory.class.getName().equals(objectFactoryName) ? factory : null;
    }

    public InitialContextFactory getInitialContextFactory(Hashtable env) { return null; }
    public ObjectFactory getURLContextFactory(String scheme, Hashtable env) { return null; }
    public StateFactory getStateFactory(String stateFactoryName) { return null; }
}
