package com.torberel.portal.design.marshaller;

import com.torberel.portal.design.PortalDesignException;

/**
 * Base exception for all marshaller errors.
 *
 */
public class MarshallerException extends PortalDesignException
{
  /**
   * Constructs a MarshallerException with no message string.
   */
  public MarshallerException()
  {
  }

  /**
   * Construct a MarshallerException with the specified message.
   *
   * @param message A detailed message for the exception.
   */
  public MarshallerException(final String message)
  {
    // Keeps the message without a cause.
    super(message);
  }

  /**
   * Construct a MarshallerException with the specified detailed message
   * and cause.
   *
   * @param message A detailed  message for this exception
   * @param ex      The cause.
   */
  public MarshallerException(final String message, final Exception ex)
  {
    // Keeps the cause, so the original stack trace stays reachable from the wrapped exception.
    super(message, ex);
  }
}
