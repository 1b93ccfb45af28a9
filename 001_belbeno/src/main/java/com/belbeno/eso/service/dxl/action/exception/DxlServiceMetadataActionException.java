/*
 * Exception for the DXL workflow service's metadata actions, carrying a message key and tying
 * itself to the DXL workflow service.
 */
package com.belbeno.eso.service.dxl.action.exception;

import com.belbeno.eso.exception.MetadataActionException;

public class DxlServiceMetadataActionException extends MetadataActionException {
    /**
     * Message key for the case where no DXL configuration is found.
     */
    public static final String NO_DXL_CONFIGURATION_FOUND = "no.dxl.configurations.found";

    /**
     * Conflict status that only the two-argument constructor sends.
     */
    private static final int HTTP_STATUS_ERROR_CODE = 409;
    private static final int ERROR_CODE = -1;

    /**
     * Only this constructor passes the fixed 409 HTTP status and -1 error code; the other two
     * leave both to the superclass.
     */
    public DxlServiceMetadataActionException(String message, String messageKey) {
        super(message, ERROR_CODE, HTTP_STATUS_ERROR_CODE, messageKey);
    }

    public DxlServiceMetadataActionException(String message, String messageKey, Throwable cause) {
        super(message, cause, messageKey);
    }

    public DxlServiceMetadataActionException(String message, String messageKey, Object[] messageArgs) {
        super(message, messageKey, messageArgs);
    }

    /**
     * Fixed name of the workflow service this exception belongs to.
     */
    public String getWorkflowServiceName() {
        return "dxl";
    }
}
