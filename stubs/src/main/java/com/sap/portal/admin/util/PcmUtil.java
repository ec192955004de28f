package com.sap.portal.admin.util;

import com.sap.portal.admin.util.pcm.IPcmUtil;
import com.sap.security.api.IUser;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;

import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Stand-in for the portal administration's content model helper (another portal application, key
 * "com.sap.portal.admin.util.PcmUtil"): looks an object up in the content directory, through its
 * JNDI provider, as the given user and with the given aspect.
 */
public class PcmUtil implements IService, IPcmUtil {
    private IServiceContext context;

    public void init(IServiceContext context) { this.context = context; }
    public void afterInit() {}
    public void configure(IServiceConfiguration configuration) {}
    public void destroy() {}
    public void release() {}
    public IServiceContext getContext() { return context; }
    public String getKey() { return "com.sap.portal.admin.util.PcmUtil"; }

    public Object loadObject(String url, String aspect, IUser user, HashMap extraEnvironment, boolean personalize)
            throws NamingException {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
        env.put(Context.SECURITY_PRINCIPAL, user);
        env.put("com.sap.portal.jndi.requested_aspect", aspect);
        if (personalize) env.put("com.torberel.portal.pcd.gl.personalization_principal", user);
        if (extraEnvironment != null) env.putAll(extraEnvironment);
        return new InitialContext(env).lookup(url);
    }
}
