/*
 * Wraps a ServiceException with a required StatusCode and service name, so a caller catching it
 * can read both alongside the usual message, cause and message key. Each of the five constructors
 * first hands its message, cause, key and arguments to the matching superclass constructor, then
 * checks and stores the status code and service name.
 */
package com.belbeno.integration.exception;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.dto.Status.StatusCode;

import static java.util.Objects.requireNonNull;

/**
 * Extends ServiceException to carry a status code. Simplifies returning an appropriate status code while still
 * preserving the important diagnostic information in the exception.
 */
public class StatusBearingException extends ServiceException {
	public StatusBearingException(String serviceName, String message, Throwable t, StatusCode statusCode) {
		super(message, t);

		// requireNonNull throws NullPointerException with the given message when the value is
		// null. The status code is checked before the service name, so when both are null the
		// status-code message is the one reported.
		m_statusCode = requireNonNull(statusCode, NO_NULL_STATUS_CODE);
		m_serviceName = requireNonNull(serviceName, NO_NULL_SERVICE_NAME);
	}

	public StatusBearingException(String serviceName, String message, Throwable t,
	                              StatusCode statusCode, String messageKey, Object[] args) {
		super(message, t, messageKey, args);

		m_statusCode = requireNonNull(statusCode, NO_NULL_STATUS_CODE);
		m_serviceName = requireNonNull(serviceName, NO_NULL_SERVICE_NAME);
	}

	public StatusBearingException(String serviceName, String message, Throwable t, StatusCode statusCode, String messageKey) {
		super(message, t, messageKey);

		m_statusCode = requireNonNull(statusCode, NO_NULL_STATUS_CODE);
		m_serviceName = requireNonNull(serviceName, NO_NULL_SERVICE_NAME);
	}

	public StatusBearingException(String serviceName, String message, StatusCode statusCode, String messageKey) {
		super(message, messageKey);

		m_statusCode = requireNonNull(statusCode, NO_NULL_STATUS_CODE);
		m_serviceName = requireNonNull(serviceName, NO_NULL_SERVICE_NAME);
	}

	public StatusBearingException(String serviceName, String message, StatusCode statusCode) {
		super(message);

		m_statusCode = requireNonNull(statusCode, NO_NULL_STATUS_CODE);
		m_serviceName = requireNonNull(serviceName, NO_NULL_SERVICE_NAME);
	}

	public StatusCode getStatusCode() {
		return m_statusCode;
	}

	public String getServiceName() {
		return m_serviceName;
	}

	/**
	 * Not final, yet set only in the constructors and never reassigned in this class.
	 */
	private String m_serviceName;
	private StatusCode m_statusCode;
	private static final String NO_NULL_STATUS_CODE = "Status code cannot be null";
	private static final String NO_NULL_SERVICE_NAME = "Service name cannot be null";
}
