package com.belbeno.eso.workflow;

import java.util.Collection;

/**
 * Factory that must be implemented by target services to pass to ESO.
 * This allows ESO to create the workflow actions from the within a service
 */
public interface IWorkflowActionFactory
{

    /**
     * Set up the Action Factory to craft {@link IWorkflowAction}s
     * @param serviceName the specific service name (i.e. "AWS (Oregon)"). It should be unique.
     *                    Also, this is what the service will advertise itself as in ESO
     * @param productName the product name (i.e. "AWS"). This is what another service will see.
     *                    Examples include "AWS", "OpenStack", etc. It it using any sort of vendor technology
     * @return a collection of IWorkflowAction that the service can do; can return an empty collection, but should never return null
     */
    Collection<IWorkflowAction> setup(String serviceName, String productName);

}
