<%@ page session="false" %><%
  // Log On's target. web.xml lets only a user of the realm "portal" in, so the browser asks for the credentials here;
  // as this page lies at the top of the web application, the browser then sends them with every later request to
  // the portal's pages. Once signed in, back to the portal's entry.
  response.sendRedirect(request.getContextPath() + "/servlet/prt/portal");
%>
