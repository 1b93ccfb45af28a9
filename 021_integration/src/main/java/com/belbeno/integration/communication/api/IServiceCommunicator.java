package com.belbeno.integration.communication.api;

import com.belbeno.integration.service.api.IServiceRegistry;

import java.util.Locale;

/**
 * A contract which provides a way for upstream integration components to communicate with the downstream integration components.
 */
public interface IServiceCommunicator
{
    /**
     * Performs a blocking request to get a message from the message service
     * @param messageKey - The key that ties to the message of a specific event, to be retrieved from the message service
     * @param serviceType - IServiceRegistry value that indicates which service type a request should be going to
     * @param defaultMessage - A default message that will be used if the request to the message service times out.
     *                         This message is not parsed for arguments, and will not be used in the event that the request fails to the message service
     * @param locale - The locale for which the message should be retrieved  
     * @return The message identified by the given key and type of service in the client locale
     */
    String getMessage(String messageKey, IServiceRegistry serviceType, String defaultMessage, Locale locale);
}
