package com.torberel.portal.pcd.pl.search;

import com.torberel.portal.pcd.pl.PlAttributes;

/**
 * The <code>Expression</code> class can be used to represent a search filter.
 * The search filter can be arbitrarily nested
 * by logical link operators such as AND, NOT and OR.
 * The search filter is represented by a tree
 * of expression nodes that each implement the
 * abstract method "evaluate" of the filter tree.
 *
 */
public abstract class Expression
  implements IExpression
{
  protected static final char OPENING_PARENTHESES = '(';
  protected static final char CLOSING_PARENTHESES = ')';
  protected static final char BACKSLASH = '\\';
  protected static final char NULL = '\u0000';
  protected static final char AND = '&';
  protected static final char OR = '|';
  protected static final char NOT = '!';
  protected static final char APPROX = '~';
  protected static final char GREATER = '>';
  protected static final char EQUAL = '=';
  protected static final char LESS = '<';
  protected static final char STAR = '*';
  protected static final char PERCENT = '%';

  private String toStringResult = null;

  /**
   * This method evaluates the attribute values of the passed entries
   * against this node of the filter tree.
   *
   * @param atomicName   the atomic name of the entry (a technical key string)
   * @param objectClass  the class of the entry
   * @param deltalinkTarget if the entry is a deltalink, this parameter
   *                        has the atomic name of the delta target
   *                        of the entry to be compared.
   * @param origAttributes  the principal attributes of the entry
   * @param unitAttributes  the variable attributes of the entry
   * @return true, if the entry matches this expression, false otherwise
   */
  public abstract boolean evaluate(
      String atomicName, String objectClass, String deltalinkTarget,
      PlAttributes origAttributes, PlAttributes unitAttributes);

  /**
   * Gets a string representation of the LDAP search string.
   * The result is computed once and cached.
   * @return the LDAP filter string of this expression
   */
  public final String getStringBuffered() {
    if (toStringResult == null) {
      StringBuffer sb = new StringBuffer();
      toString(sb);
      toStringResult = sb.toString();
    }
    return toStringResult;
  }

  /**
   * This method is used to convert any special character
   * to its escaped representation.
   * This method implements the standard backslash approach
   * to represent special characters in an assertion.
   * @param input the text to be encoded
   * @return the text with all special characters encoded
   */
  protected static String encode(String input) {
    if ((input.indexOf(STAR) == -1) && (input.indexOf(OPENING_PARENTHESES) == -1)
        && (input.indexOf(CLOSING_PARENTHESES) == -1) && (input.indexOf(BACKSLASH) == -1)
        && (input.indexOf(NULL) == -1)) {
      return input;
    }

    StringBuffer sb = new StringBuffer(input);
    int i = 0;
    while (i < sb.length()) {
      switch (sb.charAt(i)) {
      case NULL:
        sb.setCharAt(i++, BACKSLASH);
        sb.insert(i++, '0');
        sb.insert(i++, '0');
        break;
      case STAR:
        sb.setCharAt(i++, BACKSLASH);
        sb.insert(i++, '2');
        sb.insert(i++, 'a');
        break;
      case OPENING_PARENTHESES:
        sb.setCharAt(i++, BACKSLASH);
        sb.insert(i++, '2');
        sb.insert(i++, '8');
        break;
      case CLOSING_PARENTHESES:
        sb.setCharAt(i++, BACKSLASH);
        sb.insert(i++, '2');
        sb.insert(i++, '9');
        break;
      case BACKSLASH:
        sb.setCharAt(i++, BACKSLASH);
        sb.insert(i++, '5');
        sb.insert(i++, 'c');
        break;
      default:
        i++;
      }
    }

    return sb.toString();
  }

  /**
   * This method restores any representation of a special character
   * in a string.
   * It implements the standard backslash approach
   * to represent special characters in an assertion.
   * @param input the text to be decoded
   * @return the text with all special characters decoded
   * @throws ParseException
   *   thrown if the value is incorrectly encoded
   */
  protected static String decode(String input) throws ParseException {
    if (input.indexOf(BACKSLASH) == -1) {
      return input;
    }

    StringBuffer sb = new StringBuffer(input);
    for (int i = 0; i < sb.length(); i++) {
      if (sb.charAt(i) == BACKSLASH) {
        try {
          char firstHexChar = sb.charAt(i + 1);
          char secondHexChar = sb.charAt(i + 2);
          if ((firstHexChar == '2') && ((secondHexChar == 'a') || (secondHexChar == 'A'))) {
            sb.setCharAt(i, STAR);
            sb.delete(i + 1, i + 3);
          } else if ((firstHexChar == '2') && (secondHexChar == '8')) {
            sb.setCharAt(i, OPENING_PARENTHESES);
            sb.delete(i + 1, i + 3);
          } else if ((firstHexChar == '2') && (secondHexChar == '9')) {
            sb.setCharAt(i, CLOSING_PARENTHESES);
            sb.delete(i + 1, i + 3);
          } else if ((firstHexChar == '5') && ((secondHexChar == 'c') || (secondHexChar == 'C'))) {
            sb.delete(i + 1, i + 3);
          } else if ((firstHexChar == '0') && (secondHexChar == '0')) {
            sb.setCharAt(i, NULL);
            sb.delete(i + 1, i + 3);
          } else {
            throw new ParseException("Unsupported escape sequence \\" + firstHexChar
                + secondHexChar + " in \"" + input + "\".");
          }
        } catch (IndexOutOfBoundsException e) {
          ParseException pe = new ParseException("Decoding failed due to an unexpected '\\'"
              + " at position " + i + " in \"" + input + "\".");
          pe.setRootCause(e);
          throw pe;
        }
      }
    }

    return sb.toString();
  }

}
