/*
 * Abstract ServiceException for metadata action failures. Every constructor passes its arguments
 * straight to ServiceException, and each subclass must report which workflow service the failure
 * belongs to.
 */
package com.belbeno.eso.exception;

public abstract class MetadataActionException extends ServiceException {

  /**
   * Message key that can be passed as messageKey when configuration parameters are invalid.
   */
  public static final String INVALID_CONFIGURATION_PARAMETERS = "invalid.configuration.params";

  public MetadataActionException(final String message, final Throwable cause, final String messageKey) {
	super(message, cause, messageKey);
  }

  public MetadataActionException(String message, final String messageKey) {
	super(message, messageKey);
  }

  public MetadataActionException(String message, final String messageKey, final Object[] errorDetails) {
	super(message, messageKey, errorDetails);
  }

  public MetadataActionException(String message, final int errorCode, final int httpErrorCode, final String messageKey) {
	super(message, errorCode, httpErrorCode, messageKey);
  }

  /**
   * Subclasses supply the name of the workflow service the failed action belongs to.
   */
  public abstract String getWorkflowServiceName();

}
