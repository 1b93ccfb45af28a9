package com.belbeno.eso.workflow;

import com.belbeno.eso.exception.PersistenceException;

import java.util.Collection;
import java.util.UUID;

/**
 * This interface defines a persistence mechanism for a workflow and its related workflow services.
 * These services should be able to persist a variety of service-specific properties keyed by the service's name and the workflow UUID.
 * For service-wide properties, it is the responsibility of the service implementor to resolve any conflict (i.e. defaults and actual) through
 * defaulting resolution strategy whenever it runs.
 */
public interface IWorkflowServicePersistence
{
    /**
     * Persist the property given the UUID, service name and key (of the property). If the property key
     * already exists, then the previous value will be updated. If the workflow/service pair does not exist, then it will
     * be inserted into the backing persistence engine.
     *
     * @param workflowUUID the workflow UUID that these properties will be associated to
     * @param serviceName the service name that these properties pertain to
     * @param propertyKey the name of the property key that will be persisted
     * @param propertyValue the value of the property key that will be persisted
     * @throws PersistenceException if anything happens during exception; this will wind up rolling back transactions if possible
     */
    void persistProperty(UUID workflowUUID, String serviceName, String propertyKey, String propertyValue) throws PersistenceException;

    /**
     * Get the property value given a property key using the workflow UUID and the service name. This will get the property that
     * matches those specific details.
     *
     * @param workflowUUID the workflow UUID to match
     * @param serviceName the service name to match
     * @param propertyKey the property key to match
     * @return the value matching the key for a workflow and service name, null if not found
     * @throws PersistenceException if anything happens during exception; this will roll back transactions if possible
     */
    String getProperty(UUID workflowUUID, String serviceName, String propertyKey) throws PersistenceException;

    /**
     * Get all the persisted keys for a specific workflow UUID and service name
     * @param workflowUUID the workflow UUID to match
     * @param serviceName the service name to match
     * @return all of the service-workflow persisted keys for a given workflow UUID and service name; never returns null
     * @throws PersistenceException if anything happens during exception; this will roll back transactions if possible
     */
    Collection<String> getPropertyKeys(UUID workflowUUID, String serviceName) throws PersistenceException;

    /**
     * Remove a property matching a fully-formed identifier (workflow UUID, service name and property key). This is
     * a delete operation
     *
     * @param workflowUUID the workflow UUID to match for removal
     * @param serviceName the service name pair that key value needs to be removed from
     * @param propertyKey the property key to be removed
     * @throws PersistenceException if anything happens during exception; this will roll back transactions if possible
     */
    void removeProperty(UUID workflowUUID, String serviceName, String propertyKey) throws PersistenceException;

    /**
     * Remove a property matching the given workflow UUID and the service name.
     * This is a delete operation.
     * @param workflowUUID the workflow UUID to match for removal
     * @param serviceName the service name parent that needs to be removed
     * @throws PersistenceException if anything happens during exception; this will roll back transactions if possible
     */
    void removeProperties(UUID workflowUUID, String serviceName) throws PersistenceException;

    /**
     * Get the mapped Silo ID that this workflow has chosen to be associated with. This can be used
     * for querying other services, other part of this service and misc. Will return the empty string
     * if none was set since this was added after the fact of this system being setup and running.
     *
     * @param workflowUUID the workflow uuid to get the Silo ID for
     * @return a valid Silo ID or an empty string if none was found. Does not return null.
     */
    String getMappedSiloId(UUID workflowUUID);
}
