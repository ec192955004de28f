<%@ page session="false" import="com.sap.portal.prt.servlets_jsp.PortalComponentRequestProvider, com.torberel.portal.prt.component.IPortalComponentRequest, com.torberel.portal.prt.util.StringUtils" %><%
  // Sends the browser to the container's sign-in (web.xml guards /logon.jsp), which then leads to the portal's entry.
  IPortalComponentRequest componentRequest = ((PortalComponentRequestProvider) request).getComponentRequest();
  String logonUrl = request.getContextPath() + "/logon.jsp";
%><div class="prtlLogIn"><a id="LogInLink" href="<%= StringUtils.escapeToHTML(logonUrl) %>">Log On</a></div>
<script type="text/javascript">window.top.location.href = "<%= StringUtils.escapeToJS(logonUrl) %>";</script>
