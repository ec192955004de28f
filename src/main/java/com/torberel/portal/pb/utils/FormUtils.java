package com.torberel.portal.pb.utils;

import com.torberel.portal.prt.util.StringUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * Writes the form that calls an iView with its request parameters into the iView's frame, and
 * the script that submits it.
 */
public class FormUtils {

  /**
   * Writes a hidden form whose fields carry every parameter value. A null method falls back to
   * post. The action URL and the parameter names and values are HTML-escaped.
   */
  public static void getForm(StringBuffer out, RequestParamsContainer params, StringBuffer url, String formId,
      String target, String method) {
    out.append("<form style=\"display:none\" id=\"").append(formId).append("\" name=\"").append(formId)
       .append("\" action=\"").append(StringUtils.escapeToHTML(url.toString())).append("\" target=\"")
       .append(target).append("\" method=\"").append(method == null ? "post" : method).append("\">");
    // A name with several values gets one hidden input per value, all with the same name. A name
    // with an empty value array writes no input at all.
    for (Iterator it = params.getParamCollectionIT(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      String[] values = (String[]) e.getValue();
      for (int i = 0; i < values.length; i++) {
        out.append("<input type=\"hidden\" name=\"").append(StringUtils.escapeToHTML((String) e.getKey()))
           .append("\" value=\"").append(StringUtils.escapeToHTML(values[i])).append("\"/>");
      }
    }
    out.append("</form>");
  }

  /**
   * MSIE submits only after the document has loaded; other browsers right away.
   */
  public static void getFormSubmit(StringBuffer out, String formId, boolean isMSIE) {
    String submit = "document.getElementById(\"" + formId + "\").submit();";
    out.append("<script type=\"text/javascript\">");
    // attachEvent exists only in MSIE, which is why the other browsers get the plain submit call.
    if (isMSIE) out.append("window.attachEvent(\"onload\",function(){").append(submit).append("});");
    else out.append(submit);
    out.append("</script>");
  }

  /**
   * Submits after the loading animation's delay, in milliseconds.
   */
  public static void getFormSubmitWithLoading(StringBuffer out, String formId, int delay) {
    // delay is written as a bare integer, so 500 produces "...submit();},500);".
    out.append("<script type=\"text/javascript\">setTimeout(function(){document.getElementById(\"").append(formId)
       .append("\").submit();},").append(delay).append(");</script>");
  }
}
