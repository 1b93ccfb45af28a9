package com.belbeno.integration.dto;

/**
 * The class the wraps the various status codes. 
 */
public class Status
{
    /**
     * The status code. Indicate the current actions of the integration step.
     */
    public static enum StatusCode
    {
        /**
         * Code and context are independent values. IntegrationTypeStatus requires one of each.
         */
        OK, PROCESSING, SERVICE_UNAVAILABLE, UNAUTHORIZED, RESOURCE_MISSING, BAD_REQUEST, INTERNAL_ERROR, RESOURCE_OUT_OF_DATE_WARNING, RESOURCE_UNAVAILABLE
    }
    
    /**
     * The status context. Indicate the current phase of an integration type plugin.
     */
    public static enum StatusContext
    {
        IDLE, EVENT_RECEIVED, EVENT_PROCESSED, START
    }
}
