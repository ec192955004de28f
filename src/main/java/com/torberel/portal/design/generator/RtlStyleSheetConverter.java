/*
 * Converts left-to-right CSS property names and values into their right-to-left equivalents,
 * driven by rules loaded once from the classpath resource /META-INF/services/rtlmapping.xml. The
 * static initializer runs a SAX parse whose handler fills one symmetric name map and four sets of
 * property names, each set choosing how a value is rewritten. Callers then use convertCssProperty
 * to swap a property name and convertCssValue to rewrite its value; the value logic picks a
 * strategy by checking the sets in a fixed order. A parse failure aborts class initialization, so
 * no method is usable without a readable mapping file.
 */
package com.torberel.portal.design.generator;

import com.torberel.portal.design.PortalDesignException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class RtlStyleSheetConverter {
  private final static String BLANK = " ";
  private final static String VALUE_LEFT = "left";
  private final static String VALUE_RIGHT = "right";
  private final static String IMPORTANT = "!important";

  /**
   * Holds each convert mapping in both directions, so one mapping entry with l=a and r=b makes a
   * map to b and b map to a; a later entry with the same key overwrites the earlier one.
   */
  private static final Map propertyConvertMap = new HashMap(8);
  private static final Set property4ValuedSet = new HashSet(8);
  private static final Set property4CornerValuedSet = new HashSet(8);
  private static final Set propertyValuedSet = new HashSet(8);
  private static final Set propertyLeftValuedSet = new HashSet(8);

  /**
   * Lazily caches this class so the static initializer can reach the mapping resource through
   * getResourceAsStream.
   */
  static Class rtlStyleSheetConverterClass;
  static{
    // Parses the mapping before any method runs; the handler writes straight into the static
    // collections declared above, so they must be declared before this block.
    try{
      //build mapping using sax parser
      ContentHandler defaultHandler = new RtlStyleSheetConverter.RTLMappingContentHandler();
      XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
      xmlReader.setContentHandler(defaultHandler);
      xmlReader.parse(new InputSource((rtlStyleSheetConverterClass == null ?
                                       rtlStyleSheetConverterClass = classForName("com.torberel.portal.design.generator.RtlStyleSheetConverter") :
                                       rtlStyleSheetConverterClass).getResourceAsStream("/META-INF/services/rtlmapping.xml")));
    }catch(SAXException e){
      throw new PortalDesignException("Exception caught while parsing rtl assignments: " + e.getMessage(),e);
    }catch(ParserConfigurationException e){
      throw new PortalDesignException("Exception caught while parsing rtl assignments: " + e.getMessage(),e);
    }catch(IOException e){
      throw new PortalDesignException("Exception caught while parsing rtl assignments: " + e.getMessage(),e);
    }catch(FactoryConfigurationError err){
      // Unlike the other branches, this one passes only the message and does not keep the error as
      // a cause.
      throw new PortalDesignException(err.getMessage());
    }
  }

  static boolean isCssPropertyConvertable(String cssProperty) {
    return propertyConvertMap.containsKey(cssProperty);
  }

  /**
   * Returns the property unchanged when no mapping exists for it.
   */
  static String convertCssProperty(String cssProperty) {
    return isCssPropertyConvertable(cssProperty) ? (String) propertyConvertMap.get(cssProperty) : cssProperty;
  }

  /**
   * Property membership is checked in a fixed order (valueSet, 4valueSet, 4cornervalueSet,
   * leftValueSet), so a name listed in several sets is handled only by the first matching one.
   */
  static String convertCssValue(String ltrCssProperty, String ltrCssValue) throws
      InvalidCssPropertyException {
    if (ltrCssProperty == null || ltrCssProperty.length() == 0) {
      throw new InvalidCssPropertyException("Invalid ltrCssProperty: \"" +
                                            ltrCssProperty + "\".");
    }

    // Empty and null values are returned as given rather than rejected.
    if (ltrCssValue == null || ltrCssValue.length() == 0) {
      return ltrCssValue;
    }

    String rtlCssValue = null;

    // Swaps only the first occurrence: "left" becomes "right", and only when no "left" is found is
    // the first "right" turned into "left".
    if (propertyValuedSet.contains(ltrCssProperty)) {
      rtlCssValue = replace(ltrCssValue, VALUE_LEFT, VALUE_RIGHT);
      if (rtlCssValue == null) {
        rtlCssValue = replace(ltrCssValue, VALUE_RIGHT, VALUE_LEFT);
      }
    }
    else if (property4ValuedSet.contains(ltrCssProperty)) {
      rtlCssValue = shuffleValues(ltrCssValue);
    }
    else if (property4CornerValuedSet.contains(ltrCssProperty)) {
      rtlCssValue = shuffleCornerValues(ltrCssValue);
    }
    else if (propertyLeftValuedSet.contains(ltrCssProperty)) {
      rtlCssValue = replace(ltrCssValue, VALUE_LEFT, VALUE_RIGHT);
    }

    // Any value the chosen strategy leaves alone, or a property in no set, falls back to the
    // original value.
    if (rtlCssValue == null) {
      rtlCssValue = ltrCssValue;
    }
    return rtlCssValue;
  }

  /**
   * Returns null, not the input, when the target text is absent; callers rely on that null to try
   * another rule or fall back.
   */
  private static String replace(String cssValue, String cssValueToBeReplaced,
                                String replacingCssValue) {
    int index = cssValue.indexOf(cssValueToBeReplaced);
    if (index == -1) {
      return null;
    }
    return new StringBuffer(32).append(cssValue.substring(0, index))
        .append(replacingCssValue)
        .append(cssValue.substring(index + cssValueToBeReplaced.length()))
        .toString();
  }

  /**
   * Mirrors four-corner values by swapping the first two and the last two tokens, e.g. "1px 2px
   * 3px 4px" becomes "2px 1px 4px 3px".
   */
  private static String shuffleCornerValues(String cssValue) {

    if (cssValue == null || cssValue.length() == 0) {
      return cssValue;
    }
    java.util.List tokens = new ArrayList(5);
    // use tokenizer to get css value values
    StringTokenizer st = new StringTokenizer(cssValue, BLANK);
    while (st.hasMoreTokens()) {
      tokens.add(st.nextToken());
    }

    // The slash form holds two corner lists, each of which is mirrored on its own.
    int slashIndex = cssValue.indexOf('/');
    // Example: "1px 2px 3px 4px / 5px 6px 7px 8px" becomes "2px 1px 4px 3px/6px 5px 8px 7px"; the
    // spaces around the slash are dropped because each half is trimmed by tokenizing.
    if (tokens.size() >= 4 && slashIndex != -1) {
      return shuffleCornerValues(cssValue.substring(0, slashIndex)) + "/" +
          shuffleCornerValues(cssValue.substring(slashIndex + 1));
    }

    boolean importantFlagPresent = IMPORTANT.equalsIgnoreCase( (String) tokens.get(tokens.size() - 1));

    // Fewer than four tokens means the value is not a full four-corner list, so it is left
    // unchanged.
    if (tokens.size() < 4) {
      //  css values are badly initialised
      return cssValue;
    }

    // Three values plus !important is not a full list either and stays unchanged.
    if ( (tokens.size() == 4) && importantFlagPresent) {
      return cssValue;
    }

    if ( (tokens.size() == 4) && (!importantFlagPresent)) {
      return new StringBuffer(32).append(tokens.get(1)).append(BLANK).append(
          tokens.get(0))
          .append(BLANK).append(tokens.get(3)).append(BLANK).append(tokens.
          get(2)).toString();
    }

    // Five tokens ending in !important mirror the four corners and keep the flag last.
    if ( (tokens.size() == 5) && (importantFlagPresent)) {
      return new StringBuffer(32).append(tokens.get(1)).append(BLANK).append(
          tokens.get(0))
          .append(BLANK).append(tokens.get(3)).append(BLANK).append(tokens.
          get(2))
          .append(BLANK).append(tokens.get(4)).toString();
    }

    // Any other token count, such as six plain tokens, is rejected with an exception instead of
    // being passed through.
    throw new IllegalStateException("Invalid number of tokens : \"" + cssValue +
                                    "\".");
  }

  /**
   * Mirrors a top/right/bottom/left list by swapping the second and fourth tokens, e.g. "1px 2px
   * 3px 4px" becomes "1px 4px 3px 2px".
   */
  private static String shuffleValues(String cssValue) {
    if (cssValue == null || cssValue.length() == 0) {
      return cssValue;
    }

    java.util.List tokens = new ArrayList(5);
    // use tokenizer to get css value values
    StringTokenizer st = new StringTokenizer(cssValue, BLANK);
    while (st.hasMoreTokens()) {
      tokens.add(st.nextToken());
    }

    boolean importantFlagPresent = IMPORTANT.equalsIgnoreCase( (String) tokens.get(tokens.size() - 1));

    if (tokens.size() < 4) {
      // css values are badly initialised
      return cssValue;
    }

    // As with corners, three values plus !important are returned unchanged.
    if ( (tokens.size() == 4) && importantFlagPresent) {
      return cssValue;
    }

    if ( (tokens.size() == 4) && (!importantFlagPresent)) {
      return new StringBuffer(32).append(tokens.get(0)).append(BLANK).append(
          tokens.get(3))
          .append(BLANK).append(tokens.get(2)).append(BLANK).append(tokens.
          get(1)).toString();
    }

    // Keeps !important as the fifth token after the mirrored four values.
    if ( (tokens.size() == 5) && (importantFlagPresent)) {
      return new StringBuffer(32).append(tokens.get(0)).append(BLANK).append(
          tokens.get(3))
          .append(BLANK).append(tokens.get(2)).append(BLANK).append(tokens.
          get(1))
          .append(BLANK).append(tokens.get(4)).toString();
    }

    throw new IllegalStateException("Invalid number of tokens : \"" + cssValue +
                                    "\".");

  }
  // resolves a class by name for the cached class reference
  static Class classForName(String className){
    try{
      // A missing class is rethrown as NoClassDefFoundError, an unchecked error, so the static
      // initializer does not need a ClassNotFoundException handler.
      return Class.forName(className);
    }catch(ClassNotFoundException cnfe){
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  /**
   * Acts only on startElement; every other SAX callback is a no-op.
   */
  private static class RTLMappingContentHandler implements ContentHandler {

    private final static String ATT_NAME_RTL_MAPPING = "mapping";
    private final static String ATT_NAME_TYPE = "type";
    private final static String ATT_NAME_LEFT = "l";
    private final static String ATT_NAME_RIGHT = "r";
    private final static String ATT_NAME_VALUE = "value";
    private final static String TYPE_CONVERT = "convert";
    private final static String TYPE_FOUR_VALUE_SET = "4valueSet";
    private final static String TYPE_FOUR_CORNER_VALUE_SET = "4cornervalueSet";
    private final static String TYPE_VALUE_SET = "valueSet";
    private final static String TYPE_LEFT_VALUE_SET = "leftValueSet";

    public void characters(char[] ch, int start, int length) {
    }

    public void endDocument() {
    }

    public void endElement(String uri, String localName, String qName) {
    }

    public void endPrefixMapping(String prefix) {
    }

    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    public void processingInstruction(String target, String data) {
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void skippedEntity(String name) {
    }

    public void startDocument() {
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes atts) {
      // Matches on either name because localName can be empty when the parser is not namespace
      // aware.
      if (localName.equals(ATT_NAME_RTL_MAPPING) || qName.equals(ATT_NAME_RTL_MAPPING)) {
        String type = atts.getValue(ATT_NAME_TYPE);
        String left = atts.getValue(ATT_NAME_LEFT);
        String right = atts.getValue(ATT_NAME_RIGHT);
        String value = atts.getValue(ATT_NAME_VALUE);
        // A convert entry needs both l and r; every set type needs value instead; duplicate set
        // entries are simply absorbed.
        if (TYPE_CONVERT.equals(type)) {
          checkLeftRight(left, right);
          propertyConvertMap.put(left, right);
          propertyConvertMap.put(right, left);
        }
        else if (TYPE_FOUR_VALUE_SET.equals(type)) {
          checkValue(value);
          property4ValuedSet.add(value);
        }
        else if (TYPE_FOUR_CORNER_VALUE_SET.equals(type)) {
          checkValue(value);
          property4CornerValuedSet.add(value);
        }
        else if (TYPE_LEFT_VALUE_SET.equals(type)) {
          checkValue(value);
          propertyLeftValuedSet.add(value);
        }
        else if (TYPE_VALUE_SET.equals(type)) {
          checkValue(value);
          propertyValuedSet.add(value);
        }
        else {
          // An unknown or missing type attribute stops the parse.
          throw new IllegalStateException("Illegal type \"" + type + "\".");
        }
      }
    }

    public void startPrefixMapping(String prefix, String uri) {
    }

    /**
     * Both sides must be non-empty, since either one becomes a key in the symmetric map.
     */
    private static void checkLeftRight(String left, String right) {
      if (left == null || left.length() == 0) {
        throw new IllegalStateException("Invalid in value: \"" + left + "\".");
      }
      if (right == null || right.length() == 0) {
        throw new IllegalStateException("Invalid out value: \"" + right + "\".");
      }
    }

    private static void checkValue(String value) {
      if (value == null || value.length() == 0) {
        throw new IllegalStateException("Invalid value: \"" + value + "\".");
      }
    }

  }
}
