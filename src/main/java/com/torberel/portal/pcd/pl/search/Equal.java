package com.torberel.portal.pcd.pl.search;

import com.torberel.portal.pcd.gl.PcdAttributeValueType;

import java.util.Locale;

/**
 * A leaf for an "equal to a value" expression inside a search filter tree.
 * A sub-class of Expression.
 */
public final class Equal extends LeafExpression {
	private String value;
	
	/**
	 * Constructs an Equal object with a reference to
	 * the expression's id and value.
	 * @param anId   the id of the assertion's attribute
	 * @param aValue the value of the assertion
	 * @param aLocale the locale used by this expression
	 * @throws ParseException
	 *   thrown if the value is incorrectly encoded
	 */
	public Equal(String anId, String aValue, Locale aLocale) throws ParseException {
		super(anId, aLocale);
		// The value arrives in its encoded filter form.
		value = decode(aValue);
	}

	/**
	 * A method called to evaluate this node of the expression tree.
	 * This method implements the abstract "evaluate" method published by
	 * the "Expression" class.
	 * Equality is tested if the attribute specified in the predicate
	 * is present and has a value that is equal to this search filter's value.
	 * The comparison uses the comparator for the attribute's value type.
	 * @param attrValueType the value type of the attribute.
	 * @param attrValue     may be an object of a type different from String.
	 */
	@SuppressWarnings("unchecked")
	protected boolean evaluate(PcdAttributeValueType attrValueType,
			Object attrValue) {
		// If the attribute is present, test equality.
		if (attrValue != null)
			return (getComparator(attrValueType).compare(attrValue, value) == 0);
		// An absent attribute never matches, not even an empty assertion value.
		return false;
	}
	
	/**
	 * Gets this expression's LDAP assertion as string buffer.
	 * @param sb the buffer containing an LDAP filter string
	 */
	public void toString(StringBuffer sb) {
		sb.append(OPENING_PARENTHESES);
		// The id and the value are encoded again, because the stored value is decoded and could
		// hold "*", "(", ")" or "\".
		sb.append(Expression.encode(getIdForPrinting()));
		sb.append(EQUAL);
		// Not forgetting to encode the value.
		sb.append(Expression.encode(value));
		sb.append(CLOSING_PARENTHESES);
	}

	public String getValue()
	{
		return value;
	}

	public String getSqlOperator()
	{
		// The value is passed on decoded and unquoted, so callers have to bind or escape it
		// themselves.
		return " = ";
	}

	public String getSqlValue()
	{
		return getValue();
	} 
}
