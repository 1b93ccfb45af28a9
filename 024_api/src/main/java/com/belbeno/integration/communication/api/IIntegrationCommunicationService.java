package com.belbeno.integration.communication.api;

import com.belbeno.integration.service.api.IIntegrationService;
import com.belbeno.integration.service.api.IntegrationServiceInfo;

import java.util.Collection;

public interface IIntegrationCommunicationService
{

    public IntegrationServiceInfo getIntegrationServiceInfo(String serviceName);

    /**
     * Returns the services with an integration type that produces the given domain model.
     */
    public Collection<IIntegrationService> getIntegrationServices(String domainModel);

    public void registerIntegrationService(IIntegrationService integrationService);

    void publishEvent(Event event);
}
