/*
 * Leaf test that holds when the attribute value compares less than or equal to a decoded filter
 * value, both in memory through the inherited comparator and in SQL through <=.
 */
package com.torberel.portal.pcd.pl.search;

import com.torberel.portal.pcd.gl.PcdAttributeValueType;

import java.util.Locale;

/**
 * Compares the supplied value with a given filterattribute
 *
 */
public final class Less extends LeafExpression
{
    private String value;

    public Less(String anId, String aValue, Locale aLocale) throws ParseException
    {
        super(anId, aLocale);
        this.value = decode(aValue);
    }

    protected boolean evaluate(PcdAttributeValueType type, Object attrVal)
    {
        boolean result = false;
        int resultCode = 0;

        // A null value, from an empty or binary attribute, never matches; an attribute 5 against
        // filter "5" gives 0 and matches.
        if (attrVal != null)
        {
            resultCode = getComparator(type).compare(attrVal,value);
            result = (resultCode <= 0);
        }

        return result;
    }

    public String getSqlOperator()
    {
        return " <= ";
    }

    public String getSqlValue()
    {
        return getValue();
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Writes (id<=value) with both parts encoded.
     */
    public void toString(StringBuffer sb)
    {
        sb.append('(');
        sb.append(encode(getIdForPrinting()));
        sb.append('<');
        sb.append('=');
        sb.append(encode(value));
        sb.append(')');
    }
}
