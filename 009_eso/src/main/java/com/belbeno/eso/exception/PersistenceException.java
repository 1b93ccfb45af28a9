/*
 * Signals persistence failures as a ServiceException, keeping its defaults: HTTP code 500, error
 * code -1 and the default message key.
 */
package com.belbeno.eso.exception;

public class PersistenceException extends ServiceException {

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PersistenceException(String message) {
        super(message);
    }
}
