package com.belbeno.dxl;

import java.util.Map;

/**
 * DXL Topic message handler.
 */
public interface IDxlTopic
{
    /**
     * @return Topic Channel used
     */
    String getTopic();

    /**
     * Handles DXL Request.
     * @param message Message body
     * @return response of Topic request
     */
    String handleRequest(final String message);

    /**
     * Topic Meta-Data.
     * @return Meta-data information
     */
    Map<String, String> getMetaData();
} // End IDxlTopic Interface
