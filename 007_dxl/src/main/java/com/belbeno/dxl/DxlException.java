package com.belbeno.dxl;

/**
 * Custom Exception for DXL operations.
 */
public class DxlException extends Exception
{
    /**
     * Constructor for Exception with added description.
     * @param message custom exception description
     */
    public DxlException(final String message)
    {
        // Only a message is kept. No cause exception is attached.
        super(message);
    } // End DxlException Constructor
}
