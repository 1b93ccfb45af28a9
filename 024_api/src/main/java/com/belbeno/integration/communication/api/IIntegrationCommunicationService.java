package com.belbeno.integration.communication.api;

import com.belbeno.integration.service.api.IIntegrationService;
import com.belbeno.integration.service.api.IntegrationServiceInfo;

import java.util.Collection;

public interface IIntegrationCommunicationService
{

    public IntegrationServiceInfo getIntegrationServiceInfo(String serviceName);

    /**
     * A name can map to more than one service here, so lookups return a collection.
     */
    public Collection<IIntegrationService> getIntegrationServices(String serviceName);

    public void registerIntegrationService(IIntegrationService integrationService);

    void publishEvent(Event event);
}
