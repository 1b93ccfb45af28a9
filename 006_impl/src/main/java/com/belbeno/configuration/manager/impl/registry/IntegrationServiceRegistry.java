/*
 * Keeps an in-memory map from service name to integration service. Callers of IServiceRegistry,
 * such as the configuration manager, use it to find the service for connection tests, previews and
 * display names.
 */
package com.belbeno.configuration.manager.impl.registry;

import com.belbeno.integration.service.api.IIntegrationService;
import com.belbeno.integration.service.api.IServiceRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * Implementation of the integration service registry.
 */
@Service
public class IntegrationServiceRegistry implements IServiceRegistry<IIntegrationService> {

    /**
     * Both arguments are required; registering a name that is already present replaces the earlier
     * service.
     */
    @Override
    public void registerService(final String serviceName, final IIntegrationService integrationService) {
        Objects.requireNonNull(serviceName, "The service name cannot be null");
        Objects.requireNonNull(integrationService, "The workflow service cannot be null");
        m_integrationServices.put(serviceName, integrationService);
    }

    /**
     * Returns null for a name that was never registered; callers read null as a service that never
     * advertised itself.
     */
    @Override
    public IIntegrationService getService(final String serviceName) {
        return m_integrationServices.get(serviceName);
    }

    /**
     * Keyed by the exact service name given at registration.
     */
    private final Map<String, IIntegrationService> m_integrationServices = new HashMap<>();
}
