<%@ page session="false" import="com.sap.portal.prt.servlets_jsp.PortalComponentRequestProvider, com.sap.portal.prt.servlets_jsp.JSPResponseProvider, com.sap.portal.prt.servlets_jsp.JSPResponse" %><%@ taglib uri="/WEB-INF/tld/pb_layout.tld" prefix="lyt" %><%
  // The default page layout: the first container draws its iViews in trays, the second lays
  // each iView out with the tray, title and content tags.
  JSPResponse componentResponse = ((JSPResponseProvider) response).getJSPResponse();
  componentResponse.setJspWriter(out);
  pageContext.setAttribute("javax.servlet.jsp.jspRequest", ((PortalComponentRequestProvider) request).getComponentRequest());
  pageContext.setAttribute("javax.servlet.jsp.jspResponse", componentResponse);
%><lyt:template>
<table class="prtlLayout" cellspacing="0" cellpadding="0" style="width:100%"><tr>
<td class="prtlLayoutColumn" style="vertical-align:top"><lyt:container id="column1"/></td>
<td class="prtlLayoutColumn" style="vertical-align:top"><lyt:containerWithLayout id="column2">
<div class="prtlIView">
<lyt:ifShowTray><div class="prtlTrayHeader"><span class="prtlTrayTitle"><lyt:iViewTitle/></span>
<lyt:ifIviewToggleAvailable><lyt:iViewToggleOpen>+</lyt:iViewToggleOpen><lyt:iViewToggleClose>-</lyt:iViewToggleClose></lyt:ifIviewToggleAvailable>
<lyt:ifIviewRefreshAvailable><lyt:iViewRefresh><lyt:iViewRefreshTitle/></lyt:iViewRefresh></lyt:ifIviewRefreshAvailable>
<lyt:ifIviewRemoveAvailable><lyt:iViewRemove><lyt:iViewRemoveTitle/></lyt:iViewRemove></lyt:ifIviewRemoveAvailable>
</div></lyt:ifShowTray>
<lyt:ifNotShowTray><span class="prtlNoTray"></span></lyt:ifNotShowTray>
<div class="prtlIViewContent"><lyt:iViewContent/></div>
</div>
</lyt:containerWithLayout></td>
</tr></table>
</lyt:template>
