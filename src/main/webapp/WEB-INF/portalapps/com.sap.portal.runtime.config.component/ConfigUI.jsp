<%@ page session="false" import="com.sap.portal.prt.servlets_jsp.PortalComponentRequestProvider, com.torberel.portal.prt.component.IPortalComponentRequest, com.torberel.portal.prt.util.StringUtils" %><%
  // Runs inside the portal response: the request is the component request's provider.
  IPortalComponentRequest componentRequest = ((PortalComponentRequestProvider) request).getComponentRequest();
  String rootItem = (String) componentRequest.getNode().getValue("RootItem");
%><div class="prtlConfigUI">Configuration items below <span class="prtlConfigRoot"><%= StringUtils.escapeToHTML(rootItem) %></span></div>
