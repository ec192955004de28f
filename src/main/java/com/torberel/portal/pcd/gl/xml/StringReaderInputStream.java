package com.torberel.portal.pcd.gl.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

/**
 * This file provides a class to transform a String into an InputStream.
 * 
 */
public class StringReaderInputStream extends InputStream{
  /**
   * storage for the StringReader
   */
  private StringReader reader;
  
  /**
   * constructor
   * @param str   initial filling string
   */
  public StringReaderInputStream(String str) {
    reader = new StringReader(str);
  }
  
  /**
   * redirection to method of StringReader
   * @return  next character, or -1 at the end of the string
   * @throws IOException
   * @see java.io.InputStream#read()
   */
  public int read() throws IOException {
    // Returns the next character value, not an encoded byte, so characters above 255 yield values
    // outside the 0..255 byte range.
    return reader.read();
  }

}
