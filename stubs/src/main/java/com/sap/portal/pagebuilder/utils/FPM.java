package com.sap.portal.pagebuilder.utils;

import com.torberel.portal.pb.fpm.IFPM;
import com.torberel.portal.pb.fpm.IFPMEvent;
import com.torberel.portal.pb.fpm.IFPMListener;
import com.torberel.portal.pb.fpm.IFPMTopic;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the page builder's framework page phase manager (another portal application, key
 * "com.sap.portal.pagebuilder.utils.FPM"). The framework page fires its phases through it; a
 * listener added without a state hears every phase but state 7 (the login phase), which only
 * listeners added for that state hear.
 */
public class FPM implements IService, IFPM {
    public static final int LOGIN_STATE = 7;
    private IServiceContext context;
    private final List<Object[]> listeners = new ArrayList<Object[]>();

    public void init(IServiceContext context) { this.context = context; }
    public void afterInit() {}
    public void configure(IServiceConfiguration configuration) {}
    public void destroy() {}
    public void release() {}
    public IServiceContext getContext() { return context; }
    public String getKey() { return "com.sap.portal.pagebuilder.utils.FPM"; }

    public synchronized void addFPMListener(IFPMListener listener) {
        listeners.add(new Object[] {listener, null});
    }

    public synchronized void addFPMListener(IFPMListener listener, int state) {
        listeners.add(new Object[] {listener, Integer.valueOf(state)});
    }

    public synchronized void removeFPMListener(IFPMListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i)[0] == listener) listeners.remove(i);
        }
    }

    /**
     * Runs a phase of the framework page: the listeners for the state get an event that carries
     * the page's topics, each a name with its integer value.
     */
    public void firePhase(IPortalComponentRequest request, IPortalComponentResponse response, final int state,
            final Map<String, Integer> topics) {
        IFPMEvent event = new IFPMEvent() {
            public int getState() {
                return state;
            }

            public IFPMTopic getTopic(String name) {
                final Integer value = topics.get(name);
                return value == null ? null : new IFPMTopic() {
                    public int getTopicValue() {
                        return value.intValue();
                    }
                };
            }
        };
        List<Object[]> current;
        synchronized (this) {
            current = new ArrayList<Object[]>(listeners);
        }
        for (Object[] entry : current) {
            Integer only = (Integer) entry[1];
            if (only == null ? state != LOGIN_STATE : only.intValue() == state) {
                ((IFPMListener) entry[0]).doPhase(request, response, event);
            }
        }
    }
}
