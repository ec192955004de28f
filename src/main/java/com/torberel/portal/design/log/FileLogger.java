/*
 * Collects formatted log lines in an in-memory buffer under the object's lock, and on flush hands
 * that buffer to a new thread that appends it to "<logDir>/<id>.log". The first write of a logger
 * deletes the file an earlier run left behind.
 */
package com.torberel.portal.design.log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class FileLogger extends Logger {

  private static final boolean DEBUG = false; 
  
  /**
   * Read and cleared by the writer threads, so only the first writer run deletes the old file.
   */
  private boolean firstFlush = true;
  
  private static final int MESSAGE_BUFFER_SIZE = 100000;
  
  private int lineCount = 0;
  
  private int flushLineCount = 100;
  
  private StringBuffer messages = new StringBuffer(MESSAGE_BUFFER_SIZE);
  
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");
  private static final String COLON = ": ";
  
  public FileLogger(String id) {
    super(id);
  }

  public synchronized void flush() {
    StringBuffer messages = this.messages;
    // A fresh buffer takes the old one's place, so messages logged after this point never reach
    // the writer thread started below.
    this.messages = new StringBuffer(MESSAGE_BUFFER_SIZE);
    new Thread(new LogFileWriter(messages)).start();
    // Restarting the count means the next automatic flush comes after another 100 messages.
    lineCount = 0;
  }

  /**
   * Each accepted message is formatted and buffered at once; every 100th one also starts a flush.
   */
  public synchronized void message(LogLevel level, String message, Throwable thr) {
    if(!super.message(level))
      return;
    
    lineCount++;
    // run is called directly, not on a thread, so the line is formatted and appended while the
    // caller still holds the lock.
    new MessageWriter(level, message, thr).run();

    if(lineCount >= flushLineCount) {
       flush();
    }
        
  }
 
  class MessageWriter implements Runnable {
    
    String message;

    Throwable thr;
    
    LogLevel level;

    MessageWriter(LogLevel level, String message, Throwable thr) {
      this.level = level;
      this.message = message;
      this.thr = thr;
    }

    public void run() {
      StringBuffer currentMessage = new StringBuffer(128);

      // A WARNING "disk full" with an exception whose message is "no space" becomes "W : disk
      // full: no space" plus the platform line separator; without a throwable the ": no space"
      // part is left off.
      currentMessage.append(level.getLevelText());
      currentMessage.append(COLON);

      currentMessage.append(message);

      if(thr != null ) { 
        currentMessage.append(COLON);
        currentMessage.append(thr.getMessage());
      }
    
      currentMessage.append(LINE_SEPARATOR);
    
      messages.append(currentMessage);
    }
  }
  
  
  class LogFileWriter implements Runnable {
    
    StringBuffer messages = null;
    
    LogFileWriter(StringBuffer messages) {
      this.messages = messages;
    }
    
    public void run() {

      // With log directory "logs", the '/' separator and id "x", the path is "logs/x.log".
      StringBuffer logFileName = new StringBuffer(128);
      
      logFileName.append(LogManager.getLogDir());
      logFileName.append(File.separator);
      logFileName.append(getId());
      logFileName.append(".log");
      
      // the log file of a previous run is discarded on the first write
      if(firstFlush) {
        new File(logFileName.toString()).delete();
        firstFlush = false;
      }

    OutputStream os = null;
    try {
        // The file is opened in append mode, so each flush adds to what earlier flushes wrote.
        os = new BufferedOutputStream(new FileOutputStream (logFileName.toString(), true));
        if (os != null) {
          OutputStreamWriter writer = new OutputStreamWriter(os);
          writer.write(messages.toString());
          writer.flush();
          os.flush();
        }
      }catch (IOException ex) {
      }
      finally {
         try { 
		// Closing in finally releases the file even when writing fails; an error on close is
		// ignored.
		if (os!=null) os.close();
	  } catch (IOException ex ) {
	  }
      }
      
    }

  }
}
