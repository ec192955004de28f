package com.torberel.portal.prt.util.html;

/** Line break element represented by the tag <br>
 */
public class HtmlBr  extends HtmlSinglePartElement
{
    public HtmlBr()
    {
        this.setTag("br");
    }
}
