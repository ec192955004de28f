/*
 * Keeps an in-memory XML document of log entries and writes it to disk on flush. The constructor
 * builds the document with a stylesheet instruction and a root element carrying the id. It also
 * creates the log directory and its display subdirectory, and copies the CSS and XSL files there
 * from the classpath. Each accepted message is appended as an entry element by a MessageWriter on
 * its own thread while holding this logger's monitor. flush holds the same monitor and rewrites
 * the whole document to one file, so flushes and entry writes do not interleave.
 */
package com.torberel.portal.design.log;

import com.torberel.portal.design.PortalDesignException;
import com.torberel.portal.design.util.XMLSerializerWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class XmlLogger extends Logger implements ILogger
{
  private static final boolean DEBUG = false;
  private Document logDoc = null;

  private Element log = null;

  private static final String XSL_LOG_FILE = "log.xsl";
  private static final String CSS_LOG_FILE = "log.css";

  public XmlLogger(final String id)
  {
    super(id);
    try
    {
      logDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      // The relative href matches the display subdirectory created below and the XSL copied into
      // it, so the log file can be rendered from where it is written.
      logDoc.appendChild(logDoc.createProcessingInstruction("xml-stylesheet",
                                                            "type=\"text/xsl\" href=\"display/log.xsl\" "));

      log = logDoc.createElement(IElementAndAttNames.ELEMENT_LOG);
      // Uses the id field, not getId, so an empty id gives an empty attribute while the file name
      // still uses DEFAULT_LOG.
      log.setAttribute("id", this.id);
      logDoc.appendChild(log);
    }
    catch (ParserConfigurationException ex)
    {
      // problems with the parser configuration
    }
    // create the log and display directories if missing
    final File logDir = new File(LogManager.getLogDir());
    if (!logDir.exists())
    {
      logDir.mkdirs();
    }
    final File displayDir = new File(new StringBuffer().append(logDir.getPath()).append(File.separator).append("display").toString());
    if (!displayDir.exists())
    {
      displayDir.mkdirs();
    }
    // putFile overwrites any existing copy and throws PortalDesignException if a resource cannot
    // be copied, which aborts construction.
    putFile(displayDir, CSS_LOG_FILE);
    putFile(displayDir, XSL_LOG_FILE);

  }

  public synchronized void flush()
  {
    OutputStream os = null;
    try
    {
      // Truncates and rewrites the file with the full document each time, e.g. id defaultLog gives
      // defaultLog.log.xml in the log directory; IO failures are ignored.
      os = new BufferedOutputStream(new FileOutputStream(new StringBuffer().append(LogManager.getLogDir()).append(File.separator).append(getId()).append(".log.xml").toString()));
      XMLSerializerWrapper.serialize(logDoc, os);
      os.flush();
    }
    catch (IOException ex)
    {
      // problems with the log file
    }
    finally
    {
      try
      {
        if (os != null)
        {
          os.close();
        }
      }
      catch (IOException ex)
      {
        // problems with the log file
      }

    }
  }

  public void message(LogLevel level, String message, Throwable thr)
  {
    if (!super.message(level))
    {
      return;
    }
    // Each message is written on its own new thread. Thread start order decides the order of
    // entries in the document, not the order of the calls. Writes to the shared DOM lock this logger.
    final Thread t = new Thread(new MessageWriter(level, message, thr));
    t.start();
  }

  private interface IElementAndAttNames
  {
    // element names
    String ELEMENT_LOG = "log";

    String ELEMENT_MESSAGE = "message";

    // attribute names
    String ATT_ENTRY = "entry";

    String ATT_LEVEL = "level";

    String ATT_TIMESTAMP = "timestamp";

    String ATT_TIME = "time";
  }

  private class MessageWriter implements Runnable
  {
    private LogLevel level;
    private String message;
    private Throwable thr;
    private Date date = new Date();

    MessageWriter(final LogLevel level, final String message, final Throwable thr)
    {
      this.level = level;
      this.message = message;
      this.thr = thr;
    }

    public void run()
    {
      synchronized (XmlLogger.this)
      {
      // Resets the time taken at construction to the moment the thread runs, so time and timestamp
      // record when the entry was written, not when message was called.
      date.setTime(System.currentTimeMillis());
      final Text messageText = logDoc.createTextNode(message);
      final Element messageElement = logDoc.createElement(IElementAndAttNames.ELEMENT_MESSAGE);
      messageElement.appendChild(messageText);

      final Element logElement = logDoc.createElement(IElementAndAttNames.ATT_ENTRY);
      logElement.setAttribute(IElementAndAttNames.ATT_TIME, date.toString());
      // Milliseconds since the epoch, beside the readable time attribute above.
      logElement.setAttribute(IElementAndAttNames.ATT_TIMESTAMP, String.valueOf(date.getTime()));
      logElement.setAttribute(IElementAndAttNames.ATT_LEVEL, String.valueOf(level));
      logElement.appendChild(messageElement);
      log.appendChild(logElement);
      // The flush runs inside the lock, so the written file already contains this entry; the base
      // filter has already warned the default logger.
      if (LogManager.getFlushOnError() && (level == LogLevel.ERROR || level == LogLevel.FATAL_ERROR))
      {
        flush();
      }
      }
    }
  }


  /**
   * Copies the classpath resource /META-INF/resources/log/display/fileName byte by byte into
   * displayDir; a missing resource surfaces as an exception that is rethrown as
   * PortalDesignException. Each stream is closed in its own try, so a failure closing one still
   * closes the other.
   */
  private final void putFile(final File displayDir, final String fileName)
  {
    InputStream is = null;
    OutputStream os = null;
    try
    {
      is = new BufferedInputStream(getClass().getResourceAsStream(new StringBuffer().append("/META-INF/resources/log/display/").append(fileName).toString()));
      os = new BufferedOutputStream(new FileOutputStream(new StringBuffer().append(displayDir.getPath()).append(File.separator).append(fileName).toString()));
      int c;
      while ((c = is.read()) != -1)
      {
        os.write(c);
      }
      os.flush();
    }
    catch (IOException ex)
    {
      throw new PortalDesignException(ex.getMessage(), ex);
    }
    catch (NullPointerException ex)
    {
      throw new PortalDesignException(ex.getMessage(), ex);
    }
    finally
    {
      try
      {
        if (is != null)
        {
          is.close();
        }
      }
      catch (IOException ex)
      {
        // attempted close, ignored
      }
      try
      {
        if (os != null)
        {
          os.close();
        }
      }
      catch (IOException ex)
      {
        // attempted close, ignored
      }
    }

  }
}
