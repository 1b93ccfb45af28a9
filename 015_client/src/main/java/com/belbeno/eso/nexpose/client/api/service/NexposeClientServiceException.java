/*
 * The only constructor requires a message, a cause and a status code, and the service name is
 * fixed to SERVICE_NAME for every instance.
 */
package com.belbeno.eso.nexpose.client.api.service;

import com.belbeno.integration.dto.Status.StatusCode;
import com.belbeno.integration.exception.StatusBearingException;

/**
 * Thrown by the service clients when the console cannot do what was asked. It carries the status
 * code to report for the step, and it is a ServiceException of the "nexpose" service.
 */
public class NexposeClientServiceException extends StatusBearingException {

    public NexposeClientServiceException(final String message, final Throwable cause, final StatusCode statusCode) {
        super(SERVICE_NAME, message, cause, statusCode);
    }

    private static final String SERVICE_NAME = "nexpose";
}
