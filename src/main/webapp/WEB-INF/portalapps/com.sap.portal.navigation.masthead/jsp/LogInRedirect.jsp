<%@ page session="false" import="com.sap.portal.prt.servlets_jsp.PortalComponentRequestProvider, com.torberel.portal.prt.component.IPortalComponentRequest, com.torberel.portal.prt.util.StringUtils" %><%
  // Sends the browser to the portal's entry, where the portal connection signs the user on.
  IPortalComponentRequest componentRequest = ((PortalComponentRequestProvider) request).getComponentRequest();
  String logonUrl = request.getContextPath() + "/servlet/prt/portal";
%><div class="prtlLogIn"><a id="LogInLink" href="<%= StringUtils.escapeToHTML(logonUrl) %>">Log On</a></div>
<script type="text/javascript">window.top.location.href = "<%= StringUtils.escapeToJS(logonUrl) %>";</script>
