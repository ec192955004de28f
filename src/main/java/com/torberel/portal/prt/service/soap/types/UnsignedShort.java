/*
 * Holds an unsigned 16-bit number given as decimal text. The constructor rejects empty,
 * non-numeric and out-of-range text with IllegalArgumentException, and keeps both the text and the
 * parsed Integer; toString prints the Integer, so "007" prints as "7".
 */
package com.torberel.portal.prt.service.soap.types;

public class UnsignedShort {
  private String mm_content =null;
  private Integer mm_value=null;
  
  /**
   * 2^16-1 is computed as a double and cast, giving 65535; both bounds are checked inclusively.
   */
  public static Integer MAX_VALUE  = new Integer((int)(Math.pow(2,16)-1));
  public static Integer MIN_VALUE  = new Integer(0);
  
  public UnsignedShort(String content) {
    if((content==null)||(content.length()==0))
      throw new IllegalArgumentException("Lexical Representation Error: String to" +
                                         " be analyzed cannot be empty");
    mm_content = content;   
    
    try {
      // A leading minus sign parses, which leaves negatives to the minimum check, while text
      // beyond the int range, such as "99999999999", fails here.
      mm_value = new Integer(content);
    }  catch(NumberFormatException nfe) {
      throw new IllegalArgumentException("Lexical Representation Error: " +
      "bad representation of Unsigned short  ");
    }
    
    // "65536" parses but compares above 65535 and is rejected, while "65535" passes.
    if (mm_value.compareTo(MAX_VALUE)>0) {
      throw new IllegalArgumentException("Lexical Representation Error: " +
                                         "Unsigned int short of maxInclusive " +
                                         "is 2^16-1");
    }   
    
    if (mm_value.compareTo(MIN_VALUE)<0) {
      throw new IllegalArgumentException("Lexical Representation Error: " +
      "Unsigned short value of +minInclusive+ is 0 ");
    }
  }
  
  public String toString() {
    return mm_value.toString();
  }
  
  public static void main(String[] args) {
    try {
      // -123458 is below MIN_VALUE, so the constructor throws and the stack trace is printed.
      UnsignedShort i = new UnsignedShort("-123458");
    System.out.println(i.toString());
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  
  /**
   * @return Returns the content.
   */
  public String getContent() {
    return mm_content;
  }
  /**
   * @return Returns the value.
   */
  public Integer getValue() {
    return mm_value;
  }
  /**
   * @param content The content to set.
   */
  public void setContent(String content) {
    this.mm_content = content;
  }
  /**
   * @param value The value to set.
   */
  public void setValue(Integer value) {
    this.mm_value = value;
  }
}
