<%@ page session="false" %><%
  // Work protection: before the framework page is left, the browser asks whether unsaved work in
  // the page's iViews may be dropped (workProtectUnloadMsg is written with the page's scripts).
%><script type="text/javascript">/* <![CDATA[ */
window.onbeforeunload = function () { if (self.workProtectDirty && self.workProtectUnloadMsg) { return workProtectUnloadMsg; } };
/* ]]> */</script>
