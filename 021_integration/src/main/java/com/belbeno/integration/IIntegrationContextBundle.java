package com.belbeno.integration;

import com.belbeno.integration.advertisement.IIntegrationManagerServiceCommunicator;

/**
 * Bundles the context of a service, such as its Integration Manager service communicator.
 */
public interface IIntegrationContextBundle
{
    /**
     * Retrieve the Integration Manager service communicator.
     * @return The service communicator for communicating with the Integration Manager service.
     */
    public IIntegrationManagerServiceCommunicator getIntegrationManagerServiceCommunicator();
}
