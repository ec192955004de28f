/*
 * Renders the confirmation question for removing an iView from a page: the theme's 'ctrl' part is
 * included first, then the removal-question JSP, so the theme output precedes the JSP in the
 * response.
 */
package com.torberel.portal.pb.util;

import com.torberel.portal.prt.component.AbstractPortalComponent;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.prt.service.laf.ILAFService;

/**
 * Renders a Messages for confirmation of page iview removing
 */
public class RemoveIViewConfirmMsg extends AbstractPortalComponent {

	public void doContent(IPortalComponentRequest request,
			IPortalComponentResponse response) {
		 ILAFService iLAFService = (ILAFService) request.getService("com.sap.portal.themes.lafservice.laf");
         iLAFService.includeThemePartInResponse("ctrl", request, response);
         IResource jspResource = request.getResource("jsp", "jsp/RemoveIviewAlertQuestion.jsp");
         response.include(request, jspResource);
	}
}
