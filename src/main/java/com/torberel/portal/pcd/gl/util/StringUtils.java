package com.torberel.portal.pcd.gl.util;

import com.torberel.portal.pcd.pl.PcdName;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InvalidNameException;

/**
 * Static helpers for splitting delimited strings and building string dumps; the private
 * constructor prevents instances.
 */
public class StringUtils {

  /** The constructor */
  private StringUtils() {
  }

  /**
   * pushes tokens created from input into l.<br>
   * This method operates very similar to the similar method of java.util but
   * additionally:
   * <ul>
   * <li>It does not deal with other delimiters then the one given in the
   * delimiter parameter
   * <li>It does not trim strings (removes whitespace)
   * <li>It removes tokens with 0 length
   * </ul>
   * This kind of tokenizer might or might not return the same results as the
   * one of java.util
   * 
   * @param l
   *          The List to store the tokens
   * @param input
   *          The string to tokenize
   * @param delimiter
   *          The delimiter
   */
  public static List<String> tokenizeIntoList(List<String> l, String input,
      char delimiter) {
    int begin = 0;
    // With no delimiter, end is -1 here, so the first pass adds the whole input as one token.
    int end = input.indexOf(delimiter, 0);
    int length = input.length();
    // Empty input adds nothing. Null input fails on indexOf before this check is reached.
    if (length == 0) {
      return l;
    }
    do {
      // Equal begin and end mean two adjacent delimiters or a leading delimiter, so that empty
      // token is skipped. For example, "a//b" with '/' yields "a" and "b".
      if (begin != end) {
        if (end == -1 && begin == 0) { // no delimiter at all - return input
          l.add(input.substring(begin));
        } else {
          l.add(input.substring(begin, end));
        }
      }
      if (end == -1) { // no more previous token
        return l;
      }
      // Moves past the delimiter. The tail after the last delimiter is added here so the loop can
      // return without another pass; a trailing delimiter (begin == length) adds nothing.
      begin = end + 1;
      end = input.indexOf(delimiter, begin);
      if (end == -1) {
        if (begin != length) {
          l.add(input.substring(begin));
          return l;
        }
        return l;
      }
    } while (true);
  }

  /**
   * pushes tokens created from input into the PcdName given.<br>
   * This method operates very similar to the similar method of java.util but
   * additionally:
   * <ul>
   * <li>It does not deal with other delimiters then the one given in the
   * delimiter parameter
   * <li>It does not trim strings (removes whitespace)
   * <li>It removes tokens with 0 length
   * <li>It allows to validate the token while tokenizing only
   * </ul>
   * This kind of tokenizer might or might not return the same results as the
   * one of java.util
   * 
   * @param name
   *          The PcdName to store the tokens
   * @param input
   *          The string to tokenize
   * @param delimiter
   *          The delimiter
   * @param doValidation
   *          set to true if validation should be done, othwerwise validation is
   *          skipped
   */
  public static PcdName tokenizeIntoPcdName(PcdName name, String input,
      char delimiter, boolean doValidation) throws InvalidNameException {
    // Same splitting rules as tokenizeIntoList. The only difference is whether each token goes
    // through add or addUnchecked on the PcdName.
    int begin = 0;
    int end = input.indexOf(delimiter, 0);
    int length = input.length();
    if (length == 0) {
      return name;
    }
    do {
      if (begin != end) {
        if (end == -1 && begin == 0) { // no delimiter at all
          // A token rejected by add raises InvalidNameException, leaving the tokens before it
          // already in name.
          if (doValidation) {
            name.add(input.substring(begin));
          } else {
            name.addUnchecked(input.substring(begin));
          }
        } else {
          if (doValidation) {
            name.add(input.substring(begin, end));
          } else {
            name.addUnchecked(input.substring(begin, end));
          }
        }
      }
      if (end == -1) { // no more previous token
        return name;
      }
      begin = end + 1;
      end = input.indexOf(delimiter, begin);
      if (end == -1) {
        if (begin != length) {
          if (doValidation) {
            name.add(input.substring(begin));
          } else {
            name.addUnchecked(input.substring(begin));
          }
          return name;
        }
        return name;
      }
    } while (true);
  }

  /**
   * Returns the first valid (non-empty) token of the input string (splited by
   * delimiter).
   * 
   * @param input
   *          input string
   * @param delimiter
   *          delimiter character (to split the input string)
   * @return the first valid (non-empty) token of the input string (splited by
   *         delimiter)
   */
  public static String getFirstToken(String input, char delimiter) {
    int length;
    // Null or empty input is returned unchanged rather than treated as having no token.
    if (input == null || (length = input.length()) == 0) {
      return input;
    }
    int begin = 0;
    int end = input.indexOf(delimiter);
    // With no delimiter, the whole input is the first token. This makes the end == -1 && begin ==
    // 0 branch in the loop unreachable.
    if (end == -1) {
      return input;
    }
    do {
      // Skips leading delimiters. For example, "//a/b" with '/' returns "a".
      if (begin != end) {
        if (end == -1 && begin == 0) { // no delimiter at all - return input
          return input.substring(begin);
        }
        return input.substring(begin, end);
      }
      if (end == -1) { // no more previous token
        return null;
      }
      begin = end + 1;
      end = input.indexOf(delimiter, begin);
      if (end == -1) {
        if (begin != length) {
          return input.substring(begin);
        }
        // An input made only of delimiters, such as "///", has no non-empty token and yields null.
        return null;
      }
    } while (true);
  }

  public static void dumpArray(StringBuffer sb, Object[] array) {
    if (array == null) {
      sb.append("null");
    } else {
      sb.append("[");
      for (int i = 0; i < array.length; i++) {
        Object obj = array[i];
        // Nested Object arrays are dumped recursively, while primitive arrays fall through to
        // append's toString form. A self-containing array recurses without end.
        if (obj instanceof Object[]) {
          dumpArray(sb, (Object[]) obj);
        } else {
          sb.append(obj);
        }
        if (i + 1 < array.length) {
          sb.append(";");
        }
      }
      sb.append("]");
    }
  }

  @SuppressWarnings("unchecked")
  public static void dumpMap(StringBuffer sb, Map map) {
    if (map != null) {
      sb.append("[");
      Iterator<Map.Entry> it = map.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry entry = it.next();
        sb.append(entry.getKey()).append("=").append(entry.getValue());
        // The separator is written only between entries, so an empty map gives "[]".
        if (it.hasNext()) {
          sb.append(";");
        }
      }
      sb.append("]");
    } else {
      sb.append("null");
    }
  }

  @SuppressWarnings("unchecked")
  public static void dumpSet(StringBuffer sb, Set set) {
    if (set != null) {
      sb.append("[");
      Iterator it = set.iterator();
      while (it.hasNext()) {
        Object e = it.next();
        sb.append(e);
        if (it.hasNext()) {
          sb.append(";");
        }
      }
      sb.append("]");
    } else {
      sb.append("null");
    }
  }

  public static String concat(Object o1, Object o2, Object o3, Object o4,
      Object o5) {
    String s1 = null, s2 = null, s3 = null, s4 = null, s5 = null;
    int size = 0;

    // Each argument's length is summed first so the buffer is sized once. Null arguments count as
    // the four characters of "null".
    s1 = (o1 != null) ? o1.toString() : "null";
    size += s1.length();
    s2 = (o2 != null) ? o2.toString() : "null";
    size += s2.length();
    s3 = (o3 != null) ? o3.toString() : "null";
    size += s3.length();
    s4 = (o4 != null) ? o4.toString() : "null";
    size += s4.length();
    s5 = (o5 != null) ? o5.toString() : "null";
    size += s5.length();

    StringBuffer sb = new StringBuffer(size);
    sb.append(s1).append(s2).append(s3).append(s4).append(s5);
    return sb.toString();
  }

  public static String concat(Object o1, Object o2, Object o3, Object o4,
      Object o5, Object o6, Object o7, Object o8, Object o9, Object o10) {
    String s1 = null, s2 = null, s3 = null, s4 = null, s5 = null, s6 = null, s7 = null, s8 = null, s9 = null, s10 = null;
    int size = 0;

    s1 = (o1 != null) ? o1.toString() : "null";
    size += s1.length();
    s2 = (o2 != null) ? o2.toString() : "null";
    size += s2.length();
    s3 = (o3 != null) ? o3.toString() : "null";
    size += s3.length();
    s4 = (o4 != null) ? o4.toString() : "null";
    size += s4.length();
    s5 = (o5 != null) ? o5.toString() : "null";
    size += s5.length();

    s6 = (o6 != null) ? o6.toString() : "null";
    size += s6.length();
    s7 = (o7 != null) ? o7.toString() : "null";
    size += s7.length();
    s8 = (o8 != null) ? o8.toString() : "null";
    size += s8.length();
    s9 = (o9 != null) ? o9.toString() : "null";
    size += s9.length();
    s10 = (o10 != null) ? o10.toString() : "null";
    size += s10.length();

    StringBuffer sb = new StringBuffer(size);
    sb.append(s1).append(s2).append(s3).append(s4).append(s5);
    sb.append(s6).append(s7).append(s8).append(s9).append(s10);
    return sb.toString();
  }

  /**
   * Overwrites the caller's array in place with the string forms. A null array, as opposed to null
   * elements, throws NullPointerException.
   */
  public static String concat(Object... objects) {
    int size = 0;
    for (int i = 0; i < objects.length; i++) {
      objects[i] = (objects[i] != null) ? objects[i].toString() : "null";
      size += ((String) objects[i]).length();
    }
    StringBuffer sb = new StringBuffer(size);
    for (Object object : objects) {
      sb.append(object);
    }
    return sb.toString();
  }
}
