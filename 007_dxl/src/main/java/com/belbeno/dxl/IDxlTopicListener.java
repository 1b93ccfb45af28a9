package com.belbeno.dxl;

/**
 * DXL Listener for Topics
 */
public interface IDxlTopicListener
{
    /**
     * On-event callback for Listener-type subscription
     * @param message Topic message
     */
    void onEvent(final String message);

    /**
     * Topic channel listening to.
     * @return Topic channel
     */
    String getTopic();
} // End IDxlTopicListener Interface
