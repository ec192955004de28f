/*
 * Writes an XML document to a Writer as SAX-style events arrive. startDocument writes the
 * declaration, startElement, characters and endElement write tags and text, and startCDATA and
 * endCDATA wrap text that goes out unescaped. Three flags carry state between calls: isEmpty marks
 * a start tag still waiting for its closing '>', wasComplex marks that the last event closed an
 * element, and isCDATA marks unescaped text. setOutputCharStream must be called before any event,
 * and startDocument resets flags and indent. Line breaks and tab indentation are written only when
 * enabled through the two-argument constructor.
 */
package com.torberel.portal.pcd.gl.xml;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;

/**
 * implementation of <class>IXMLSerializerImpl</class> that writes XML to a character stream.
 */
public class PcdXMLSerializerImpl implements IXMLSerializerImpl {

  static final String STARTSTRING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
  static final String STARTSTART = "<";
  static final String ENDSTART = ">";
  static final String STARTEND ="</";
  static final String ENDEND = ">";
  static final String ENDSHORT = "/>";
  static final String EQUAL = "=";
  static final String QUOTE = "\"";
  static final String NEWLINE = "\n";
  static final String SPACING = "\t";
  static final String STARTCDATA = "<![CDATA[";
  static final String ENDCDATA = "]]>";

  private String indent ="";
  private Writer outputWriter;
  /**
   * Set by endElement, so a parent's closing tag that follows a child is prefixed with the current
   * indent.
   */
  private boolean wasComplex;
  /**
   * While true the last start tag has no '>' yet, so the next event either closes it with '>' or
   * endElement turns it into '/>'.
   */
  private boolean isEmpty;
  private boolean isCDATA;
  private boolean mm_lineBreaks;
  private boolean mm_tabs;
  
  

  private void writeNewLine() throws IOException{
    if (mm_lineBreaks) {
      outputWriter.write(NEWLINE);
    }
  }

 
  private  void increaseIndent(){
    if (mm_tabs) {
      indent = indent + SPACING;
    }
  }
  
  private  void decreaseIndent(){
    if (mm_tabs) {
      if (indent.length() > 0){
        // Drops one character, matching the single tab added by increaseIndent; with tabs off
        // indent stays "" and nothing is cut.
        indent = indent.substring(0,indent.length() -1);
      }
    }
  }

  
    
  public PcdXMLSerializerImpl() {
  }

  public PcdXMLSerializerImpl(boolean lineBreaks, boolean tabs){
    mm_lineBreaks = lineBreaks;
    mm_tabs = tabs;
  }

  public void setOutputCharStream(Writer osWriter) {
    // Only unbuffered writers are wrapped; endElement flushes after every closing tag so buffered
    // text reaches the underlying writer.
    if (osWriter instanceof  BufferedWriter){
      outputWriter = osWriter;
    } else {
      outputWriter = new BufferedWriter(osWriter);
    }
  }

  public void startDocument() throws PcdXMLException {
    try{
    outputWriter.write(STARTSTRING);
      writeNewLine();
    } catch (IOException ex){
      throw new PcdXMLException(ex.getMessage());
    }
    isEmpty = false;
    indent = "";
    wasComplex = false;
    isCDATA = false;
  }

  public void startElement(
    String namespaceURI,
    String localName,
    String qName,
    Attributes atts) 
    throws PcdXMLException {
      
    try{
      // A child start closes the parent's still-open start tag before its own tag is written.
      if (isEmpty){
          outputWriter.write(ENDSTART);
          writeNewLine();
      }
      outputWriter.write(indent + STARTSTART + qName);

      if (atts != null) {
        for (int i = 0; i < atts.getLength(); i++) {
          outputWriter.write(" ");
          outputWriter.write(atts.getQName(i));
          outputWriter.write(EQUAL);
          outputWriter.write(QUOTE);
          // Attribute values are escaped, while attribute names are written as given.
          EscapedString.writeEscaped(atts.getValue(i),outputWriter);
          outputWriter.write(QUOTE);
        }
      }
      
    } catch (IOException ex){
      throw new PcdXMLException(ex.getMessage());
    }
    // The new start tag is left open, and indent grows after writing so children sit one level
    // deeper.
    isEmpty = true;
    wasComplex = false;
    increaseIndent();
  }

  public void endElement(String tagName) throws PcdXMLException {
    // Indent shrinks before writing so the closing tag lines up with its start tag. With tabs on,
    // <a><b/></a> gives "<a", then ">" and "\t<b", then "/>", then "</a>" at indent "".
    decreaseIndent();
    try{
      if (wasComplex) {
        outputWriter.write(indent);
      }
      // An element that received no child or text is closed as a short tag like <b/>.
      if (isEmpty) {
        outputWriter.write(ENDSHORT);
        writeNewLine();
        outputWriter.flush();
      } else {
        outputWriter.write(STARTEND + tagName +ENDEND);
        writeNewLine();
        outputWriter.flush();
      }
    } catch (IOException ex){
      throw new PcdXMLException(ex.getMessage());
    }
    isEmpty = false;
    wasComplex = true;
  }

  public void characters(char[] ch, int start, int length) throws PcdXMLException {
    try{
      // No newline is written after '>', so text stays on the start tag's line.
      if (isEmpty){
        outputWriter.write(ENDSTART);
      }
      if (isCDATA) {
        outputWriter.write(ch,start,length);
      } else {
       EscapedString.writeEscaped(ch,start,length,outputWriter);
      }
    } catch (IOException ex){
      throw new PcdXMLException(ex.getMessage());
    }
    isEmpty = false;
    wasComplex = false;
  }

  public void startCDATA() throws PcdXMLException {
    try{
      if (isEmpty) {
        outputWriter.write(ENDSTART);
      }
      outputWriter.write(STARTCDATA);
    } catch (IOException ex){
      throw new PcdXMLException(ex.getMessage());
    }
    isCDATA = true;
    isEmpty = false;
  }

  public void endCDATA() throws PcdXMLException {
    try{
      outputWriter.write(ENDCDATA);
      writeNewLine();
    } catch (IOException ex){
      throw new PcdXMLException(ex.getMessage());
    }
    isEmpty = false;
    wasComplex = false;
    isCDATA = false;
  }

  public void serializeElement(
    String namespaceURI,
    String localName,
       String qName,
       Attributes atts,
    String aContent) throws PcdXMLException {
      
      startElement(namespaceURI,localName,qName,atts);
      if (aContent != null && !aContent.equals("")){
        // Null or empty content is skipped, so the element comes out as a short tag.
        characters(aContent.toCharArray(),0,aContent.length());
      }
      endElement(qName);     
  }
}
