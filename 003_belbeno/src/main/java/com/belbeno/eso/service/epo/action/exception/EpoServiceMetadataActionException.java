/*
 * Exception raised by ePO metadata actions that carries a message key. Only the two-argument
 * constructor fixes its own error codes; the other constructors leave them to
 * MetadataActionException.
 */
package com.belbeno.eso.service.epo.action.exception;

import com.belbeno.eso.exception.MetadataActionException;

public class EpoServiceMetadataActionException extends MetadataActionException {
    public static final String NO_EPO_CONFIGURATION_FOUND = "no.epo.configurations.found";

    private static final int HTTP_STATUS_ERROR_CODE = 409;
    private static final int ERROR_CODE = -1;

    /**
     * Sets error code -1 and HTTP status 409 (conflict).
     */
    public EpoServiceMetadataActionException(String message, String messageKey) {
        super(message, ERROR_CODE, HTTP_STATUS_ERROR_CODE, messageKey);
    }

    public EpoServiceMetadataActionException(String message, String messageKey, Throwable cause) {
        super(message, cause, messageKey);
    }

    public EpoServiceMetadataActionException(String message, String messageKey, Object[] messageArgs) {
        super(message, messageKey, messageArgs);
    }

    public String getWorkflowServiceName() {
        return "epo";
    }
}
