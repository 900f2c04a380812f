/*
 * Checked exception raised by IQ client operations, carrying a message and, optionally, the
 * underlying cause.
 */
package com.telralix.nexus.api.exception;

/**
 * Indicates Sonatype Nexus IQ client errors.
 */
public class IqClientException
    extends Exception
{
  private static final long serialVersionUID = -6052347002753197225L;

  public IqClientException(final String message) {
    super(message);
  }

  public IqClientException(final String message, final Throwable throwable) {
    super(message, throwable);
  }
}
