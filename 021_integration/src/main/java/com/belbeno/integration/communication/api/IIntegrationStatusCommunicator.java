package com.belbeno.integration.communication.api;

/**
 * A contract for an object that allows the integration manager to set an IIntegrationStatusProcessor object on an
 * integration type plugin. This setter will be used to register the manager so that it can receive status messages.
 */
public interface IIntegrationStatusCommunicator
{
    /**
     * Register an IIntegrationStatusProcessor with the integration type plugin so that it can report its status
     * @param processor An IIntegrationStatusProcessor that can process status updates from the integration type plugin
     */
    void setIntegrationStatusProcessor(IIntegrationStatusProcessor processor);
}
