/*
 * Checked exception, thrown by the interface's version-compatibility check, that can hold an
 * optional cause in its own field and prints that cause's stack trace after its own when written
 * to a stream or writer.
 */
package com.torberel.portal.prt.service.clusterinformation;

import java.io.PrintStream;
import java.io.PrintWriter;

public class ClusterVersionException extends Exception
{
  /**
   * Set only by the two-argument constructor, and null otherwise, in which case printing adds
   * nothing.
   */
  private Throwable mm_cause = null;

  public ClusterVersionException() {
  }
  
  public ClusterVersionException( String msg ) {
    super( msg );
  }

  public ClusterVersionException( Throwable p_cause, String msg ) {
    super( msg );
    mm_cause = p_cause;
  }

  /**
   * The cause's "Caused by" line and trace follow this exception's own trace.
   */
  @Override
  public void printStackTrace( PrintStream s ) {
    super.printStackTrace( s );
    if ( mm_cause != null ) {
      s.println( "Caused by " + mm_cause );
      mm_cause.printStackTrace( s );
    }
  }

  @Override
  public void printStackTrace( PrintWriter s ) {
    super.printStackTrace( s );
    if ( mm_cause != null ) {
      s.println( "Caused by " + mm_cause );
      mm_cause.printStackTrace( s );
    }
  }
}
