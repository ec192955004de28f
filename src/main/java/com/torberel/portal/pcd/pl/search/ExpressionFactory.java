package com.torberel.portal.pcd.pl.search;

import com.torberel.portal.pcd.pl.PlAttributes;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.naming.NamingException;

/**
 * This class is used in the context of LDAP directory searches and in some
 * other contexts, where LDAP notation is used for filter expressions. Examples for
 * such filter expressions are: (&(objectClass=*)(sn=bild*)).
 * The filter supports simple equality, wildcards, "greater or equal", "less or
 * equal", logical "NOT", AND and "OR" operations, brackets and the
 * usual escaping methods. For escaping, the backslash followed by a two-character
 * hexadecimal code is used.
 */
public final class ExpressionFactory {
  private static final char OPENING_PARENTHESES = '(';
  private static final char CLOSING_PARENTHESES = ')';
  private static final char AND = '&';
  private static final char OR = '|';
  private static final char NOT = '!';
  private static final char APPROX = '~';
  private static final char GREATER = '>';
  private static final char EQUAL = '=';
  private static final char LESS = '<';
  private static final char STAR = '*';

  /**
   * Constructs an expression object that contains a filterString.
   * @param filterString the LDAP filter string
   * @param aLocale the locale passed to the created expressions
   * @return null if filterString is null or empty.
   * @throws ParseException
   *   thrown if there is a filterString syntax error
   */
  public Expression getExpression(String filterString, Locale aLocale) throws ParseException {
    // An empty or null filter yields null, not an expression that matches everything.
    if ((filterString == null) || (filterString.length() == 0)) {
      return null;
    }

    // Checks the whole string once so that unbalanced input fails before any parsing happens.
    checkParentheses(filterString, 0, filterString.length() - 1);

    return getExpression(filterString, aLocale, 0, filterString.length() - 1);
  }

  /**
   * Return the  Expression for the path (first,last) in the LDAP String.
   * @param filterString must be not null and not empty.
   * The parameters have already been tested for these conditions.
   * @param first the first character of the assertion
   * @param last the last character of the assertion
   * @throws ParseException
   *   thrown if there is a filterString syntax error
   */
  private Expression getExpression(String filterString, Locale aLocale, int first, int last)
      throws ParseException {
    checkParentheses(filterString, first, last);
    int localFirst = first;
    int localLast = last;
    // Steps inside the outer parentheses; localFirst then points at the operator or the attribute
    // id.
    localFirst++;
    localLast--;

    // Logically, we first determine the logical link
    // and then the assertion ID or attribute, finally the value.
    if (filterString.charAt(localFirst) == '&') {
      // The pre-increment skips the "&" so the list starts at the first operand's "(".
      return new And(getExpressionList(filterString, aLocale, ++localFirst, localLast));
    } else if (filterString.charAt(localFirst) == '|') {
      return new Or(getExpressionList(filterString, aLocale, ++localFirst, localLast));
    } else if (filterString.charAt(localFirst) == '!') {
      return new Not(getExpression(filterString, aLocale, ++localFirst, localLast));
    } else if (filterString.charAt(localFirst) == '(') {
      // Handles redundant nesting such as "((a=1))" by parsing the inner group.
      return getExpression(filterString, aLocale, localFirst, localLast);
    } else {
      // if no parentheses found, ok, standard assertion.
      // Then we check if there are opening and/or closing parentheses...
      int i1 = filterString.indexOf(OPENING_PARENTHESES, localFirst);
      int i2 = filterString.indexOf(CLOSING_PARENTHESES, localFirst);

      // Maybe there are parentheses (i.e. indexOf() does not return -1)
      // and these parentheses are within the assertion
      // (i.e. their position is less than the end index "last").
      if (((i1 > 0) && (i1 <= localLast)) || ((i2 > 0) && (i2 <= localLast))) {
        throw new ParseException("No parentheses expected between position "
            + localFirst + " and " + localLast + ". The character \""
            + filterString.charAt(localFirst) + "\" at position " + localFirst
            + " is not recognized as a legal operator in filterString \""
            + filterString + "\".");
      }

      // So let's see what logical operator has made this substring this.
      int idx = filterString.indexOf(EQUAL, localFirst);
      // That is, there is no "=" inside the assertion.
      if ((idx > localLast) || (idx <= 0)) {
        throw new ParseException("Uninterpretable substring from first="
            + localFirst + " to last=" + localLast + " in filterString \"" + filterString
            + "\".");
      }

      // It appears that there is an equal sign "=" in the
      // "interval" between localFirst and localLast.
      switch (filterString.charAt(idx - 1)) {
      case APPROX: {
        // "Approximately equal" search filters are not supported.
        throw new ParseException("Usage of ~ operator is not supported in filterString \""
            + filterString + "\".");
      }
      case LESS: {
        // For "(a<=5)" the id is "a" and the value "5"; the "<" comes off the id.
        return new Less(filterString.substring(localFirst, idx - 1), filterString.substring(idx + 1,
            localLast + 1), aLocale);
      }
      case GREATER: {
        // Greater means ">=", and both the id and the value leave out the ">" and "=".
        return new Greater(filterString.substring(localFirst, idx - 1), filterString.substring(
            idx + 1, localLast + 1), aLocale);
      }
      default: {
        // Either Equal or a Substring or Present filter.
        // In order to decide, we look for a '*' character in the value.
        int starAt = filterString.indexOf(STAR, idx);
        if ((starAt < 0) || (starAt > localLast)) {
          return new Equal(filterString.substring(localFirst, idx), filterString.substring(idx + 1,
              localLast + 1), aLocale);
        } else {
          // a value consisting of a single '*' is a presence test
          if ((starAt == localLast) && (starAt == idx + 1))
            return new Present(filterString.substring(localFirst, idx), aLocale);
          else
            return new Substring(filterString.substring(localFirst, idx), filterString.substring(
                idx + 1, localLast + 1), aLocale);
        }
      } // end of "default" case
      } // end of "switch (filterString.charAt())"
    } // end of "else there are no parentheses"
  }

  /**
   * Returns a list of sub-filterString expressions, for instance (cn=M*)(sn=A*) for the "And" search.
   * @param first the starting index of the search block.
   * @param last the last index of the search block.
   * @param filterString the filterString will never be null nor of 0 length - these cases have been
   * tested for already.
   * @throws ParseException
   *   thrown if there is a filterString syntax error
   */
  private List<Expression> getExpressionList(String filterString, Locale aLocale, int first, int last)
      throws ParseException{
    // A sub-expression list.
    List<Expression> result = new Vector<Expression>();

    // The operand list has to begin with "(", and findClosingParentheses enforces this.
    int i1 = first;
    int i2;

    while (true) {
      // Find the matching closing parenthesis of the current operand.
      i2 = findClosingParentheses(filterString, i1, last);

      result.add(getExpression(filterString, aLocale, i1, i2));

      // Operands must follow one another with no gap. Any character between ")" and "(" fails the
      // next call.
      i1 = i2 + 1;

      if (i1 > last) {
        break;
      }
      // After this one, continue to search for further comparators
      // in the same search block at the same level.
    }

    return result;
  }

  /**
   * Returns the closing parentheses associated with the opening parenthesis.
   * @param first index of the opening parenthesis to match.
   * @param last the last index of the search block.
   * @param filterString the filterString will never be null nor an empty string.
   * Parameters are already tested for these conditions.
   * @throws ParseException
   *   thrown if there is a filterString syntax error
   */
  private int findClosingParentheses(String filterString, int first, int last)
      throws ParseException{
    // Make sure first character is an "("
    if (filterString.charAt(first) != OPENING_PARENTHESES) {
      throw new ParseException("Opening parenthesis expected at position " + first
          + " in filterString \"" + filterString + "\".");
    }

    // Counts nesting depth, starting at 1 for the opening parenthesis. Parentheses inside values
    // must be written escaped as \28 and \29 so they do not affect the count.
    int count = 1;

    for (int i = first + 1; i <= last; i++) {
      switch (filterString.charAt(i)) {
      case OPENING_PARENTHESES:
        count++;
        break;
      case CLOSING_PARENTHESES: {
        count--;
        if (count == 0) {
          return i;
        }
        break;
      }
      }
    }

    // The range ended before the depth came back to zero.
    throw new ParseException("[4] Matching parenthesis expected at first = " + first
        + " and last = " + last + " in filterString \"" + filterString + "\".");
  }

  /**
   * Checks the parentheses - an expression must be of the following form:
   * (operator&|!operands)
   */
  private void checkParentheses(String filterString, int first, int last)
      throws ParseException {
    // Perform checks to ensure usefulness of the call
    if ((first < 0) || (first >= last) || (last >= filterString.length())) {
      throw new ParseException("Bad indices: first = " + first + " and last = " + last
          + " and filterString.length() = " + filterString.length() + ".");
    }

    //filterString[first] and filterString[last] must be parentheses.
    if ((filterString.charAt(first) != OPENING_PARENTHESES)
        || (filterString.charAt(last) != CLOSING_PARENTHESES)) {
      throw new ParseException("[1] Matching parentheses expected at first = " + first
          + " and last = " + last + " in filterString \"" + filterString + "\".");
    }

    // At least two characters must sit between the parentheses, so "()" and "(a)" are rejected.
    // "(a=)" passes this check.
    if ((last - first) <= 2) {
      throw new ParseException("Empty or too short expression: \""
          + filterString.substring(first, last + 1) + "\" at position " + first + " in \""
          + filterString + "\".");
    }

    int count = 0;
    // The outer parentheses are left out of the count; a negative count at any point means a ")"
    // closed the group too early, as in "(a)(b)".
    for (int i = first + 1; i < last; i++) {
      switch (filterString.charAt(i)) {
      case OPENING_PARENTHESES: {
        count++;
        break;
      }
      case CLOSING_PARENTHESES: {
        count--;
        if (count < 0) {
          throw new ParseException("[2] Too many closing parentheses."
              + " Matching parentheses expected at first = " + first + " and last = " + last
              + " in filterString \"" + filterString + "\".");
        }
      }
      }
    }

    if (count != 0) {
      throw new ParseException("[3] Too many opening parentheses."
          + " Matching parentheses expected at first = " + first + " and last = " + last
          + " in filterString \"" + filterString + "\".");
    }
  }

  //____________________________________________________
  // The following methods are used for testing the
  // class only.

  /** Runs the sample filters. */
  public static void main(String[] args) {
    // Parses sample filters and prints their reduced forms to stdout.
    ExpressionFactory ef = new ExpressionFactory();
    try {
      ef
          .test(
              null,
              "(&(com.sap.portal.pcd.gl.ObjectClass=com.sap.portal.obn.semanticlayer.businessobject.BusinessObject)(com.sap.portal.obn.semanticlayer.businessobject.systemalias=ICS_BIZ_500)(com.sap.portal.pcd.gl.AtomicName=F70278CA7543D6B9F98735C69D70714F13926E9A))");
      ef
          .test(
              null,
              "(&(com.sap.portal.pcd.gl.ObjectClass=com.torberel.portal.role)(&(com.sap.portal.pcd.gl.AtomicName:com.sap.portal.pcd.gl.compareStrengthPrimary:=*ADMIN*))(!(|(com.sap.portal.pcd.gl.AtomicName=com.sap.portal*)(com.sap.portal.pcd.gl.AtomicName=com.sap.km*))))");
    } catch (NamingException e) {
      e.printStackTrace();
    }
  }

  private void test(PlAttributes matchingAttributes, String filterString) throws NamingException {
  	messageOut("\n\nInput:  " + filterString);

    try {
      // With null attributes and locale, this only exercises parsing and reduction.
      Expression expression = getExpression(filterString, null);
    	IExpression reducedExpr = SearchUtils.getFullyReducedExpression(expression);
    	boolean isADbSearch = SearchUtils.isADbSearch(matchingAttributes,expression);
      IExpression mergedExpression= SearchUtils.getMergedExpression(matchingAttributes,expression, null);
    	IExpression dbExpression = SearchUtils.getDbExpression(mergedExpression);
    	IExpression fullyReducedCaseInsensitiveExp =
            SearchUtils.getFullyReducedCaseInsensitiveExpression(mergedExpression);
    	boolean isAFullyReducedSearch = SearchUtils.isAFullyReducedSearch(matchingAttributes,expression);

    	StringBuffer sb = new StringBuffer();
    	sb.append("Fully reduced exp: ");
    	reducedExpr.toString(sb);
    	sb.append("; db reduced exp:");
    	if(dbExpression!=null)
    		dbExpression.toString(sb);
    	else
    		sb.append("null");
    	sb.append("; fully reduced case-insensitive exp:");
    	if(fullyReducedCaseInsensitiveExp!=null)
    		fullyReducedCaseInsensitiveExp.toString(sb);
    	else
    		sb.append("null");
    	sb.append("; is DB search: ").append(isADbSearch);
      sb.append("; is fully reduced search: ").append(isAFullyReducedSearch);
    	messageOut("Result: " + sb.toString());
    } catch (ParseException e) {
      e.printStackTrace(System.out);
    }
  }

  /** Prints a test message. */
  private void messageOut(String message) {
    System.out.println(message);
  }

}
