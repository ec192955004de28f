package com.torberel.portal.prt.component;

import com.torberel.portal.prt.annotations.ResourceEvent;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

// ----------------------------------------------------------------------
// CLASS AbstractResourceComponent
// ----------------------------------------------------------------------

/**
 * The AbstractResourceComponent is an implementation of AbstractPortalComponent
 * which enables implementation of asynchronous handlers.<br>
 * It is capable of invoking methods annoted with the @ResourceEvent annotation as well
 * as GWT like event calls which describe event methods in a familiar <code>doXXXX</code> pattern.<br>
 *
 * <br>To implement an annotated event method, simply annotate a method with the <code>@ResourceEvent</code>
 * tag and supply it with it's event name.<br>
 *
 * <br>To implement a GWT like event method, please implement the following method-signature:
 * <br><code>public void doEventMethodName(IPortalComponentRequest request, IPortalComponentResponse response, AsyncEventData eventData)
 * </code><br>
 * This signature will match methods following a <code>doXXXX</code> naming convention.
 *
 * <br>
 */
abstract public class AbstractResourceComponent extends AbstractPortalComponent {
    //virtual servlet path elements to identify an event call
    private static final String ASYNC_EVENT = "asynchevent";
    /**
     * Path element that marks an event call; the element right after it is taken as the event
     * name.
     */
    private static final String GWT_ASYNC_EVENT = "gwtasynchevent";
    /**
     * Request value shared by every component serving one request; it makes only the first
     * AbstractResourceComponent handle the event.
     */
    private static final String GWT_EVENT_BUBBLE = "GWT_Async_Event_Bubble";

    /**
     * Parameter types that a doXxx handler must declare exactly, or getMethod finds nothing.
     */
    private static final Class[] asyncHandlerSignature = new Class[]{IPortalComponentRequest.class, IPortalComponentResponse.class, AsyncEventData.class};

    /**
     * Filled once in init and only read afterwards.
     */
    private Map<String, Method> eventMethodMap = new HashMap<String, Method>();

    /**
     * init implementation of super class. This method will cache all
     * event handler methods that are annotated with the @ResourceEvent
     * annotation.
     *
     * @param config
     * @throws PortalComponentException
     */
    public void init(IPortalComponentConfig config) throws PortalComponentException {
        super.init(config);
        cacheAnnotations();
    }


    /**
     * Overridden service implementation:
     * @param request
     * @param response
     * @throws PortalComponentException
     */
    public void service(IPortalComponentRequest request, IPortalComponentResponse response) throws PortalComponentException {
        String eventName = getEventName(request);
        Object bubbleParam = request.getValue(GWT_EVENT_BUBBLE);
        // Defaults to handling the event when no earlier component has set the flag.
        boolean toBubbleEvent = true;
        if (bubbleParam != null) {
            //a component earlier in the chain already set the flag; it decides
            // whether this component handles the event.
            toBubbleEvent = (Boolean) bubbleParam;
        } else {
            //first component in the chain: later components must not handle the event again
            request.putValue(GWT_EVENT_BUBBLE, false);
        }
        if (eventName != null && toBubbleEvent) {
            //found an event
            handleAsynchEvent(eventName, request, response);
        } else {
            //super's behavior
            super.service(request, response);
        }
    }

    /**
     * Iterates the class's methods, finds methods annotated with the
     * @ResourceEvent annotation and maps them by their event name to
     * a name/Method Hash Map.
     */
    private void cacheAnnotations() {
        // getMethods returns public methods only, inherited ones included, so an annotated handler
        // must be public to be found.
        Method[] methods = this.getClass().getMethods();
        for (Method method : methods) {
            Annotation[] annotations = method.getAnnotations();
            for (Annotation annotation : annotations) {
                if (annotation.annotationType().equals(ResourceEvent.class)) {
                    // When two methods carry the same event name, the one seen last wins, and
                    // getMethods gives no fixed order.
                    eventMethodMap.put(((ResourceEvent) annotation).eventName(), method);
                }
            }
        }
    }


    /**
     * Extracts the event name from the request path
     * @param request
     * @return
     */
    private String getEventName(IPortalComponentRequest request) {
        // A null path info or any other failure yields null, so service falls back to the default
        // behavior.
        try {
            HttpServletRequest servletRequest = request.getServletRequest();
            String pathInfo = servletRequest.getPathInfo();
            String[] pathInfoElems = pathInfo.split("/");
            for (int i = 0; i < pathInfoElems.length; i++) {
                String element = pathInfoElems[i];
                if ((ASYNC_EVENT.equals(element) || GWT_ASYNC_EVENT.equals(element)) && pathInfoElems.length > i) {
                    return pathInfoElems[i + 1];
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Dispatches an event dependent on the given event name.<br>
     * If the event is mapped to an @ResourceEvent annotated method, that method
     * will be invoked.<br>
     * If not it will be tried to invoke a suitable GWT like method.
     *
     * @param event
     * @param request
     * @param response
     */
    private void handleAsynchEvent(final String event, IPortalComponentRequest request, final IPortalComponentResponse response) {

        final HttpServletRequest req = request.getServletRequest();
        // The event data is read before the handler lookup, so the request body is consumed even
        // when no handler exists.
        final AsyncEventData eventData = extractEventDataFromRequest(req);

        try {
            if (eventMethodMap.containsKey(event)) {
                Method method = eventMethodMap.get(event);
                // The handler must accept exactly these three arguments; any failure, including
                // one thrown by the handler, reaches the catch below.
                method.invoke(this, new Object[]{request, response, eventData});
            } else {
                //GWT event
                String methodName = "do" + Character.toUpperCase(event.charAt(0)) + event.substring(1);
                Method method = this.getClass().getMethod(methodName, asyncHandlerSignature);
                method.invoke(this, new Object[]{request, response, eventData});
            }
        } catch (Exception e) {
            // A failing handler, or none for the event, fails the request like any other component.
            throw new PortalComponentException("Asynchronous event " + event + " failed", e);
        }

    }

    /**
     * Collects event parameters: from the first line of a POST body, or the query parameters of a
     * GET; any other method gives empty data.
     */
    private AsyncEventData extractEventDataFromRequest(HttpServletRequest req) {
        AsyncEventData eventData = new AsyncEventData();
        if (req.getMethod().equals("POST")) {
            try {
                String postBody = req.getReader().readLine();
                if (postBody != null) {
                    StringTokenizer st = new StringTokenizer(postBody, "&");
                    while (st.hasMoreTokens()) {
                        String token = st.nextToken();
                        // Each token is split at its first '=', so "b=x%3Dy=z" gives key "b" and
                        // value "x=y=z". A repeated key keeps its last value. The one-argument
                        // decode uses the platform default charset.
                        eventData.addData(URLDecoder.decode(token.substring(0, token.indexOf("="))), URLDecoder.decode(token.substring(token.indexOf("=") + 1)));
                    }
                }
            } catch (IOException e) {
            }
        } else if (req.getMethod().equals("GET")) {
            Map paramMap = req.getParameterMap();
            if (paramMap != null && paramMap.size() > 0) {
                Iterator iter = paramMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    // Only the first value of a multi-valued parameter is kept.
                    eventData.addData((String) entry.getKey(), ((String[]) entry.getValue())[0]);
                }
            }
        }
        return eventData;
    }

    /**
     * AsyncEventData class to generify gathered URL data.<br>
     */
    public static class AsyncEventData {

        private Map<String, String> _eventParams = new HashMap<String, String>();

        /**
         * Add a passed key value to the internal map.
         *
         * @param key
         * @param value
         */
        public void addData(String key, String value) {
            _eventParams.put(key, value);
        }

        /**
         * Get a value for a given key.
         * @param key
         * @return
         */
        public String getData(String key) {
            return _eventParams.get(key);
        }

        public void removeData(String key) {
            _eventParams.remove(key);
        }

        public String[] getKeys() {
            // Returns a new array, so changes to it do not touch the map.
            return _eventParams.keySet().toArray(new String[_eventParams.size()]);
        }
    }

}
