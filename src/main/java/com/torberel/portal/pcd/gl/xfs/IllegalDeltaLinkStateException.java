package com.torberel.portal.pcd.gl.xfs;

import javax.naming.NamingException;

/**
 * This exception should be thrown by any delta link related method which
 * notices that the state of a deltalink is corrupt.
 */
public class IllegalDeltaLinkStateException extends XfsNamingException {
  /*
   * This method returns the message for the parent exception
   */
  private static final String getMsg(String s, XfsDeltaLink dl) {
    // The target anchor lookup may fail; the message then says the link points to nowhere instead
    // of failing.
    String message;
    try {
      message =  s + "\nThe error occured at " + dl.getName().toString() + " which is a deltalink that points to \"" + dl.dlGetTargetAnchor().getNodeName() + "\".";
    } catch ( NamingException e) {
      message =  s + "\nThe error occured at " + dl.getName().toString() + " which is a deltalink that points to nowhere.";
    }
    return message;
  }
  
  public IllegalDeltaLinkStateException(String s, XfsDeltaLink dl, Throwable exception) {
    super(getMsg(s,dl), exception);
  }
  
  public IllegalDeltaLinkStateException(String s, XfsDeltaLink dl) {
    this(s, dl, (Throwable) null);
  }
}
