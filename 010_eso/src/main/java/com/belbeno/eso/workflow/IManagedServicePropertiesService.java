package com.belbeno.eso.workflow;

import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.exception.PersistenceException;

import java.util.UUID;

/**
 * This service is to manage properties that a service is actively provisioning for the
 * end service. For instance, an AWS service will spin up EC2 instances and namespace
 * them to a specific ESO workflow. This service tracks the instances. The end service does not have knowledge
 * of whether the properties have been processed or not.
 */
public interface IManagedServicePropertiesService
{
    /**
     * The properties to manage (removal, etc)
     * @param serviceName the service that is creating provisioned properties
     * @return the service properties represented by that service name; null it not found
     */
    ServiceProperties getServiceProperties(String serviceName);

    /**
     * Associates the properties associated with the service name to the workflow UUID
     * @param workflowUUID the workflow UUID to where properties are to be associated with
     * @param servicePropertiesId the id of the managed service's stored properties to link the workflow to
     * @throws PersistenceException if an error occurs when attempting to map the properties
     */
    void addServicePropertiesToWorkflow(UUID workflowUUID, int servicePropertiesId) throws PersistenceException;

    /**
     * Determines if this part of the service provisioned property processes has already been queued for processing.
     * Since all of these mapping objects when complete with actual property names are grouped together
     * by workflow and service name, then having something with the same workflow and service name already map
     * implies that this service queued those same properties already. This is so that the service can retrieve
     * these properties and remove them as a group.
     * @param mappedPropertiesServiceName the mapped properties service name to look for. The service properties end up mapped by
     *                                    workflow and the service name. So if this is already queued, already queued
     * @param workflowId the workflow associated to the find - if this returns true, it is for "this" workflow... in other words,
     *                 this workflow has the property names associated to it
     * @return true if there are previously times properties associated to this workflow and service; false otherwise
     */
    boolean propertyMappingExists(String mappedPropertiesServiceName, UUID workflowId) throws PersistenceException;
}
