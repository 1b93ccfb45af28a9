/*
 * Contract for plugging ESO extensions into the application. Each extension reports a name and, at
 * startup, receives a context bundle that adds a conductor communicator to the general integration
 * bundle. The communicator getter may return null, so initialize has to handle its absence.
 */
package com.belbeno.eso.workflow;

import com.belbeno.eso.advertisement.IConductorServiceCommunicator;
import com.belbeno.integration.IIntegrationContextBundle;

/**
 * This provides a way to integrate other ESO extensions with this application
 */
public interface IESOIntegration
{
    /**
     * Simple retrieval of the integration name
     * @return the integration name
     */
    String getIntegrationName();

    /**
     * This is called during integration startup, when certain services may be available
     * @param contextBundle a context bundle with useful services
     */
    void initialize(IESOContextBundle contextBundle);

    public static interface IESOContextBundle extends IIntegrationContextBundle
    {
        /**
         * Retrieves an IConductorServiceCommunicator
         * @return an IConductorServiceCommunicator if there is one, null otherwise
         */
        IConductorServiceCommunicator getConductorCommunicator();
    }
}
