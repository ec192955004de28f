<%@ page session="false" import="com.torberel.portal.prt.util.StringUtils" %><%
  // Asks before an iView is taken off the page; the caller passes the iView's title in "title".
  String title = request.getParameter("title");
%><div class="prtlRemoveIView">
<p class="prtlRemoveQuestion">Do you want to remove <%= title == null ? "this iView" : "&quot;" + StringUtils.escapeToHTML(title) + "&quot;" %> from the page?</p>
<button type="button" id="removeYes" onclick="window.returnValue=true;window.close();">Yes</button>
<button type="button" id="removeNo" onclick="window.returnValue=false;window.close();">No</button>
</div>
