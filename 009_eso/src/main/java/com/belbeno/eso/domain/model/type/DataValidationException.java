package com.belbeno.eso.domain.model.type;

/**
 * Thrown when the contents of an object to be validated are not consistent
 * with the type definition. 
 */
public class DataValidationException extends Exception {

    /**
     * Checked exception, so every caller of validate must catch or declare it.
     */
    public DataValidationException(String msg) {
        super(msg);
    }
}
