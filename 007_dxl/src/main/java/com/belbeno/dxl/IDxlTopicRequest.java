package com.belbeno.dxl;

/**
 * DXL Topic request.
 */
public interface IDxlTopicRequest
{
    /**
     * @return Topic Channel used
     */
    String getTopic();

    /**
     * @return Payload to be sent to receiver
     */
    String getMessage();

    /**
     * On-Response function, responds to request on sender.
     * @param message Response message
     */
    void onResponse(String message);
} // End IDxlTopicRequest Interface
