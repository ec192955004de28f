/*
 * Leaf that matches whenever the attribute exists, in memory and as the SQL condition like '%'.
 */
package com.torberel.portal.pcd.pl.search;

import com.torberel.portal.pcd.gl.PcdAttributeValueType;

import java.util.Locale;

public final class Present extends LeafExpression
{
    public Present(String anId, Locale aLocale) throws ParseException
    {
        super(anId, aLocale);
    }

    /**
     * The inherited evaluate already returns false for a missing attribute, so reaching here means
     * it exists; even a null value counts.
     */
    protected boolean evaluate(PcdAttributeValueType type, Object attrVal)
    {
        return true;
    }

    public String getSqlOperator()
    {
        return " like ";
    }

    public String getSqlValue()
    {
        return "%";
    }

    public void toString(StringBuffer b)
    {
        b.append('(');
        b.append(encode(getIdForPrinting()));
        b.append('=');
        b.append('*');
        b.append(')');
    }
}
