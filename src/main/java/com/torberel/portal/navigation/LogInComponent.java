/*
 * Renders the login redirect view: it includes the "ctrl" theme part first and then the
 * LogInRedirect JSP, so the theme output comes before the redirect markup in the response.
 */
package com.torberel.portal.navigation;

import com.torberel.portal.prt.component.AbstractPortalComponent;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.service.laf.ILAFService;

public class LogInComponent extends AbstractPortalComponent {

	public void doContent(IPortalComponentRequest request, IPortalComponentResponse response) {
		
		// The look-and-feel service comes from the runtime resources here, not from the request.
		ILAFService iLAFService = (ILAFService) PortalRuntime
		.getRuntimeResources().getService("com.sap.portal.themes.lafservice.laf");

		iLAFService
				.includeThemePartInResponse(
						"ctrl",
						request, response);
		
		IResource jspResource = request.getResource("jsp",
				"jsp/LogInRedirect.jsp");

		response.include(request, jspResource);
		
		
	}

}
