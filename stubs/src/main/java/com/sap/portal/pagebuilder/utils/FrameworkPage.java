package com.sap.portal.pagebuilder.utils;

import com.torberel.portal.prt.component.AbstractPortalComponent;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.runtime.PortalRuntime;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the page builder's framework page (another portal application): the page around
 * the portal's content. It runs the phases of its phase manager: the page phase with the topic
 * "navigation" of its profile property "navigation" (0 when not set), the login phase (state 7)
 * and the end of the body (state 8).
 */
public class FrameworkPage extends AbstractPortalComponent {
    public void doContent(IPortalComponentRequest request, IPortalComponentResponse response) {
        FPM fpm = (FPM) PortalRuntime.getRuntimeResources().getService("com.sap.portal.pagebuilder.utils.FPM");
        String topic = request.getComponentContext().getProfile().getProperty("navigation");
        Map<String, Integer> topics = Collections.singletonMap("navigation", Integer.valueOf(topic == null ? 0 : Integer.parseInt(topic)));
        response.write("<div class=\"prtlFrameworkPage\">");
        fpm.firePhase(request, response, 0, topics);
        fpm.firePhase(request, response, FPM.LOGIN_STATE, topics);
        fpm.firePhase(request, response, 8, topics);
        response.write("</div>");
    }
}
