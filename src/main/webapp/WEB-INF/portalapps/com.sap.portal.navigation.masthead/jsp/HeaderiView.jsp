<%@ page session="false" import="com.sap.portal.prt.servlets_jsp.PortalComponentRequestProvider, com.sap.portal.prt.servlets_jsp.JSPResponseProvider, com.sap.portal.prt.servlets_jsp.JSPResponse, com.torberel.portal.prt.component.IPortalComponentRequest, com.torberel.portal.prt.pom.INode, com.torberel.portal.prt.session.IUserContext, com.torberel.portal.prt.util.StringUtils, java.util.Locale" %><%@ taglib uri="/WEB-INF/tld/pb_framework.tld" prefix="fw" %><%
  // The masthead: the values HeaderiView put on the node decide which links show.
  IPortalComponentRequest componentRequest = ((PortalComponentRequestProvider) request).getComponentRequest();
  JSPResponse componentResponse = ((JSPResponseProvider) response).getJSPResponse();
  componentResponse.setJspWriter(out);
  pageContext.setAttribute("javax.servlet.jsp.jspRequest", componentRequest);
  pageContext.setAttribute("javax.servlet.jsp.jspResponse", componentResponse);
  INode node = componentRequest.getNode();
  IUserContext user = componentRequest.getUser();
  // The language chosen in this session (HeaderiView stores it as "sessionLocale").
  Object sessionLocale = request.getSession(true).getAttribute("sessionLocale");
  String language = sessionLocale instanceof Locale ? ((Locale) sessionLocale).toString() : componentRequest.getLocale().getLanguage();
%><%! static final String[] LANGUAGES = {"en", "English", "de", "Deutsch", "fr", "Fran&#231;ais"}; %><div class="prtlHeader" id="prtlHeader">
<span class="prtlWelcome"><fw:welcomeTitle/><% if (user != null && user.getFirstName() != null) { %> <fw:userFirstName/><% } %><% if (user != null && user.getLastName() != null) { %> <fw:userLastName/><% } %></span>
<% if ("true".equals(node.getValue("ShowPortalPlace"))) { %><span class="prtlPortalPlace"><%= StringUtils.escapeToHTML((String) node.getValue("PortalPlaceTitle")) %></span><% } %>
<% if ("true".equals(node.getValue("ShowPersonalizeLink"))) { %><fw:personalizePortalAnchor>Personalize</fw:personalizePortalAnchor><% } %>
<% if ("true".equals(node.getValue("ShowHelpLink"))) { %><a class="prtlHelp" target="_blank" href="<%= StringUtils.escapeToHTML((String) node.getValue("HelpUrl")) %>">Help</a><% } %>
<% if ("true".equals(node.getValue("com.sap.portal.navigation.ShowAddToFavorites"))) { %><fw:addToPortalFavoritesAnchor>Add to Favorites</fw:addToPortalFavoritesAnchor><% } %>
<% if ("true".equals(node.getValue("ShowNewWindowLink"))) { %><fw:newSessionAnchor>New Window</fw:newSessionAnchor><% } %>
<% if ("true".equals(node.getValue("ShowLogInLogOffLink"))) { %><fw:logOffAnchor>Log Off</fw:logOffAnchor><% } %>
<% if ("true".equals(node.getValue("ShowAnonymousLanguage"))) { %><form class="prtlLanguage" method="post" action=""><input type="hidden" name="htmlbevt_name" value="onSelect"/><input type="hidden" name="htmlbevt_id" value="languageDDLB"/><select name="languageDDLB" onchange="this.form.submit()"><% for (int i = 0; i < LANGUAGES.length; i += 2) { %><option value="<%= LANGUAGES[i] %>"<%= LANGUAGES[i].equals(language) ? " selected" : "" %>><%= LANGUAGES[i + 1] %></option><% } %></select></form><% } %>
</div>
