package com.torberel.portal.pcd.pl.search;

import com.torberel.portal.pcd.gl.PcdAttributeValueType;

import java.util.Locale;

/**
 * This class is used to check whether an attribute value is greater than
 * or equal to the assertion value.
 * A sub-class of the abstract subclass LeafExpression.
 *
 */
public final class Greater extends LeafExpression {

  private String value;

  /**
   * Constructs a Greater object with a reference to
   * the expression's Id and value.
   * @param anId   the id of the assertion's attribute
   * @param aValue the value of the assertion
   * @param aLocale the locale used by this expression
   * @throws ParseException
   *   thrown if there is an assertion value decoding failure
   */
  public Greater(String anId, String aValue, Locale aLocale) throws ParseException {
    // decode throws ParseException on bad escapes, so an unreadable value never builds an object.
    super(anId,aLocale);
    // The value arrives in its encoded filter form.
    value = decode(aValue);
  }

  /**
   * This method evaluates the passed attribute values
   * based on the filter's criterion.
   * This search filter checks if an entry is greater than or equal to the specified assertion value.
   * @param type      the value type of the attribute.
   * @param attrValue may be an object of a type different from String.
   */
  protected boolean evaluate(PcdAttributeValueType type, Object attrValue)
  {
    // If the attribute is present, compare it.
    if (attrValue != null)
      return (getComparator(type).compare(attrValue, value) >= 0);
    return false;
  }

  /**
   * Gets the SQL comparison operator of this expression.
   */
  public String getSqlOperator(){
    // The SQL operator is ">=", as in evaluate and toString, so a value equal to
    // the bound is matched in SQL as well.
    return " >= ";
  }

  public String getSqlValue()
  {
    return getValue();
  }

  public String getValue() {
    return value;
  }

  /**
   * Gets this expression's LDAP assertion as string buffer.
   * @param sb the buffer containing an LDAP filter string
   */
  public void toString(StringBuffer sb) {
    sb.append(OPENING_PARENTHESES);
    sb.append(Expression.encode(getIdForPrinting()));
    sb.append(GREATER);
    sb.append(EQUAL);
    sb.append(Expression.encode(value));
    sb.append(CLOSING_PARENTHESES);
  }
}
