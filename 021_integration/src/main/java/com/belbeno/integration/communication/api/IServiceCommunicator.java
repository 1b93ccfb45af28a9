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
     * @param serviceName - The name of the service whose messages hold the key
     * @param serviceRegistry - The registry in which the service is looked up when its messages are not cached yet
     * @param messageKey - The key that ties to the message of a specific event, to be retrieved from the message service
     * @param locale - The locale for which the message should be retrieved  
     * @return The message identified by the given key and service in the client locale
     */
    String getMessage(String serviceName, IServiceRegistry serviceRegistry, String messageKey, Locale locale);
}
