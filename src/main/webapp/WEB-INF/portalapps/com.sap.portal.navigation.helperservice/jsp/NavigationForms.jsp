<%@ page session="false" %><%
  // The forms the navigation scripts post a navigation request through: one into the page itself,
  // one into a new window.
  String portal = request.getContextPath() + "/servlet/prt/portal";
%><form id="navigationForm" name="navigationForm" method="post" action="<%= portal %>" style="display:none"><input type="hidden" name="NavigationTarget" value=""/><input type="hidden" name="NavigationContext" value=""/><input type="hidden" name="NavMode" value=""/></form>
<form id="navigationFormExternal" name="navigationFormExternal" method="post" action="<%= portal %>" target="_blank" style="display:none"><input type="hidden" name="NavigationTarget" value=""/><input type="hidden" name="NavMode" value=""/></form>
