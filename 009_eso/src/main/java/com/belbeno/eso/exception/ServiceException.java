package com.belbeno.eso.exception;

import com.google.common.base.Strings;

import java.util.Objects;

/**
 * Exception carrying an HTTP error code, an internal error code,
 * a message key and message arguments.
 */
public class ServiceException extends Exception {

    /**
     * Default message key.
     */
    public static final String DEFAULT_KEY = "default.error.message";

    /**
     * Used whenever a constructor takes no HTTP code, including the cause-only and message-only
     * forms.
     */
    private static final int DEFAULT_HTTP_ERROR_CODE = 500;

    /**
     * The HTTP error code to return to the client.  Optional, 500 by default.
     */
    private int m_httpErrorCode = DEFAULT_HTTP_ERROR_CODE;

    /**
     * Internal error code, -1 by default.
     */
    private int m_errorCode = -1;

    /**
     * A key for a message for a problem-specific message.
     */
    private String m_key = DEFAULT_KEY;

    /**
     * Arguments to a specific message.
     */
    private Object[] m_arguments;

    /**
     * Constructor.
     */
    public ServiceException() {
    }

    /**
     * Constructor.
     *
     * @param message The message.
     * @param messageCode The message code
     */
    public ServiceException(String message, String messageCode) {
        super(message);
        // Null or empty codes fall back to DEFAULT_KEY, so getKey never returns null or an empty
        // string.
        m_key = Strings.isNullOrEmpty(messageCode) ? DEFAULT_KEY : messageCode;
    }

    /**
     * Constructor.
     *
     * @param message The message.
     * @param throwable The cause (as a Throwable).
     */
    public ServiceException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * Constructor.
     *
     * @param message The message.
     * @param httpErrCode The HTTP error code.
     * @param errCode Internal error code.
     * @param messageCode The message code.
     */
    public ServiceException(String message, int errCode, int httpErrCode, String messageCode) {
        // The internal code comes before the HTTP code in the signature, so two plain ints are
        // easy to swap, e.g. (msg, 1001, 404, key). Neither value is range-checked.
        super(message);
        m_errorCode = errCode;
        m_httpErrorCode = httpErrCode;
        m_key = Strings.isNullOrEmpty(messageCode) ? DEFAULT_KEY : messageCode;
    }

    /**
     * Constructor.
     *
     * @param message The message.
     * @param httpErrCode The HTTP error code.
     * @param errCode Internal error code.
     * @param throwable The cause (as a Throwable).
     * @param messageCode The message code.
     */
    public ServiceException(String message, int errCode, int httpErrCode, Throwable throwable, String messageCode) {
        super(message, throwable);
        m_httpErrorCode = httpErrCode;
        m_errorCode = errCode;
        m_key = Strings.isNullOrEmpty(messageCode) ? DEFAULT_KEY : messageCode;
    }

    /**
     * Constructor.
     *
     * @param message The message.
     * @param httpErrCode The HTTP error code.
     * @param errCode Internal error code.
     * @param throwable The cause (as a Throwable).
     * @param messageCode The message code.
     * @param arguments Arguments for substitution into the message.
     */
    public ServiceException(String message, int errCode, int httpErrCode, Throwable throwable, String messageCode, Object[] arguments) {
        super(message, throwable);
        m_httpErrorCode = httpErrCode;
        m_errorCode = errCode;
        m_key = Strings.isNullOrEmpty(messageCode) ? DEFAULT_KEY : messageCode;
        // With no arguments the field stays null rather than an empty array, so getArguments also
        // returns null.
        if (arguments == null) {
            m_arguments = null;
        } else {
            // Copies the caller's array so later writes to it don't change this exception; the
            // elements themselves are shared, not copied.
            m_arguments = new Object[arguments.length];
            System.arraycopy(arguments, 0, m_arguments, 0, arguments.length);
        }
    }

    /**
     * Constructor.
     *
     * @param message The message.
     * @param throwable The cause (as a Throwable).
     * @param messageCode The message code.
     */
    public ServiceException(String message, Throwable throwable, String messageCode) {
        super(message, throwable);
        m_key = Strings.isNullOrEmpty(messageCode) ? DEFAULT_KEY : messageCode;
    }

    /**
     * Constructor.
     *
     * @param message The message.
     * @param messageCode The message code.
     * @param arguments Arguments for substitution into the message.
     */
    public ServiceException(String message, String messageCode, Object[] arguments) {
        super(message);
        // Unlike the other constructors, a null message code throws NullPointerException here, so
        // the DEFAULT_KEY fallback below only covers an empty string.
        Objects.requireNonNull(messageCode, "Message code cannot be null");
        m_key = Strings.isNullOrEmpty(messageCode) ? DEFAULT_KEY : messageCode;
        if (arguments == null) {
            m_arguments = null;
        } else {
            m_arguments = new Object[arguments.length];
            System.arraycopy(arguments, 0, m_arguments, 0, arguments.length);
        }
    }

    /**
     * Constructor.
     *
     * @param message The message.
     * @param throwable The cause (as a Throwable).
     * @param messageCode The message code.
     * @param arguments Arguments for substitution into the message.
     */
    public ServiceException(String message, Throwable throwable, String messageCode, Object[] arguments) {
        super(message, throwable);
        m_key = Strings.isNullOrEmpty(messageCode) ? DEFAULT_KEY : messageCode;
        if (arguments == null) {
            m_arguments = null;
        } else {
            m_arguments = new Object[arguments.length];
            System.arraycopy(arguments, 0, m_arguments, 0, arguments.length);
        }
    }

    /**
     * Constructor.
     *
     * @param throwable The cause (as a Throwable).
     */
    public ServiceException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Constructor.
     *
     * @param message The message.
     */
    public ServiceException(String message) {
        super(message);
    }

    /**
     * The HTTP error code to return to the client.  Optional, 500 by default.
     *
     * @return HTTP error code.
     */
    public int getHTTPErrorCode() {
        return m_httpErrorCode;
    }

    /**
     * Get the internal error code.
     *
     * @return  Internal error code.
     */
    public int getErrorCode() {
        return m_errorCode;
    }

    /**
     * Get the message key.
     *
     * @return The key.
     */
    public String getKey() {
        return m_key;
    }

    /**
     * Get arguments to replace in the message.
     *
     * @return Array of arguments (clone of internal array).
     */
    public Object[] getArguments() {
        Object[] obj;
        if (m_arguments == null) {
            obj = null;
        } else {
            // Returns a fresh copy on every call, so callers can't alter the stored arguments;
            // null stays null and an empty array comes back empty.
            obj = new Object[m_arguments.length];
            System.arraycopy(m_arguments, 0, obj, 0, m_arguments.length);
        }
        return obj;
    }

    /**
     * Constructor.  Used by subclasses.
     *
     * @param message The message.
     * @param throwable The cause (as a Throwable).
     * @param enableSuppression Whether or not suppression is enabled or disabled
     * @param writableStackTrace Whether or not the stack trace should be writable
     */
    protected ServiceException(String message, Throwable throwable, boolean enableSuppression, boolean writableStackTrace) {
        // Leaves the HTTP code, internal code and key at their defaults; lets subclasses turn off
        // suppression or stack trace capture.
        super(message, throwable, enableSuppression, writableStackTrace);
    }
}
