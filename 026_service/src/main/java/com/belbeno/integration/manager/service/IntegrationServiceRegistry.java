/*
 * Keeps the registered integration services in one map, keyed by the name each service reports in
 * its own info. Registration adds or replaces by that name and lookups by name read it back, while
 * the two listing methods derive names or name-to-info pairs from the same map.
 */
package com.belbeno.integration.manager.service;

import com.belbeno.integration.service.api.IIntegrationService;
import com.belbeno.integration.service.api.IServiceRegistry;
import com.belbeno.integration.service.api.IntegrationServiceInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.map.HashedMap;

/**
 * This class represents the Integration Service registry. It holds references to all the 
 * registered integration services, keyed by their service name. 
 */
public class IntegrationServiceRegistry implements IServiceRegistry<IIntegrationService>
{

    @Override
    public IIntegrationService getService(String serviceName)
    {
        Objects.requireNonNull(serviceName, "service name cannot be null");
        
        // Gives null when no service has registered under that name.
        return m_integrationServices.get(serviceName);
    }

    @Override
    public void registerService(String serviceName, IIntegrationService integrationService)
    {
        Objects.requireNonNull(integrationService, "The integration service cannot be null");
        IntegrationServiceInfo integrationServiceInfo = integrationService.getIntegrationServiceInfo();

        // The key comes from the service's own info, so the serviceName argument is not used.
        // Registering a name already present replaces the earlier service.
        m_integrationServices.put(integrationServiceInfo.getServiceName(), integrationService);
    }

    public Map<String, IntegrationServiceInfo> getAllIntegrationServiceInfo()
    {
        // A new map is built on each call, so callers can change it without changing the registry.
        Map<String, IntegrationServiceInfo> integrationServiceInfoMap = new HashMap<>();
        for (IIntegrationService integrationService : m_integrationServices.values())
        {
            IntegrationServiceInfo integrationServiceInfo = integrationService.getIntegrationServiceInfo();
            integrationServiceInfoMap.put(integrationServiceInfo.getServiceName(), integrationServiceInfo);
        }

        return integrationServiceInfoMap;
    }

    public Set<String> getAllAdvertisedServiceNames()
    {
        // Hands back the map's own key set rather than a copy.
        return m_integrationServices.keySet();
    }
    
    private final Map<String, IIntegrationService> m_integrationServices = new HashedMap();
}
