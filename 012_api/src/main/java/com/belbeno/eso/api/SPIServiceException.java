/*
 * Checked exception that the silo and user service interfaces declare, built from a message, a
 * cause, or both.
 */
package com.belbeno.eso.api;

public class SPIServiceException extends Exception {

    public SPIServiceException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message becomes the cause's toString, or null if the cause is null.
     */
    public SPIServiceException(Throwable cause) {
        super( cause );
    }

    public SPIServiceException(String message, Throwable cause) {
        super(message, cause);
    }

}
