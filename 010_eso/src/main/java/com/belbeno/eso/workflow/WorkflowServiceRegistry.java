/*
 * Keeps workflow services in a concurrent map keyed by the name in each service's own info.
 * Lookups, name listings and info snapshots are all answered from that map.
 */
package com.belbeno.eso.workflow;

import com.belbeno.integration.service.api.IServiceRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A registry for exposing all of the workflow services available.
 */
public class WorkflowServiceRegistry
    implements IServiceRegistry<IWorkflowService>
{
    @Override
    public IWorkflowService getService(String serviceName)
    {
        Objects.requireNonNull(serviceName, "service name cannot be null");
        // Returns null when no service is registered under the name.
        return m_workflowServices.get(serviceName);
    }

    @Override
    public void registerService(String serviceName, IWorkflowService workflowService)
    {
        Objects.requireNonNull(serviceName, "The service name cannot be null");
        Objects.requireNonNull(workflowService, "The workflow service cannot be null");

        // The key comes from the service's info, not from the serviceName argument: a service
        // whose info says "billing", registered as "x", is stored under "billing". A later service
        // with the same info name replaces it.
        WorkflowServiceInfo workflowServiceInfo = workflowService.getWorkflowServiceInfo();
        m_workflowServices.put(workflowServiceInfo.getServiceName(), workflowService);
    }

    /**
     * Get all workflow service information.
     *
     * @return The workflow info.
     */
    public Map<String, WorkflowServiceInfo> getAllWorkflowServiceInfo()
    {
        // Builds a new map on each call, so callers may change it without touching the registry.
        Map<String, WorkflowServiceInfo> workflowServiceInfoMap = new HashMap<>();

        for (IWorkflowService workflowService : m_workflowServices.values())
        {
            WorkflowServiceInfo workflowServiceInfo = workflowService.getWorkflowServiceInfo();
            workflowServiceInfoMap.put(workflowServiceInfo.getServiceName(), workflowServiceInfo);
        }

        return workflowServiceInfoMap;
    }

    /**
     * Get all of the services we're advertising.
     *
     * @return the names of the services.
     */
    public Set<String> getAllAdvertisedServiceNames()
    {
        // Returns the live key view of the concurrent map, so it reflects later registrations.
        return m_workflowServices.keySet();
    }

    /* The workflow services. */
    private final Map<String, IWorkflowService> m_workflowServices = new ConcurrentHashMap<>();
}
