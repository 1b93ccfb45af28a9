package com.belbeno.eso.workflow;

import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.exception.ServiceException;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * This interface describes a workflow-consumable service
 * These service will provide a set of APIs that will be able
 * to be plugged together as part of a workflow into a greater
 * set of components
 */
public interface IWorkflowService
{
    /**
     * Operation to configure a workflow that uses this service
     * @param workflow the workflow to configure
     * @throws ServiceException if anything happens during the configuration
     */
    void configureWorkflow(Workflow workflow) throws ServiceException;

    /**
     * Operation to remove a workflow that uses this service
     * @param workflow the workflow to reverse configuration (if any in place)
     */
    void removeWorkflow(Workflow workflow);

	/**
	 * Get the actions this service can perform
     * @return a collection of workflow actions that the service is configured for; may return null
	 */
    Collection<IWorkflowAction> getActions();

    /**
     * Get the worklfow service info, including all of the service, translated views, etc
     * @return the workflow service info
     */
    WorkflowServiceInfo getWorkflowServiceInfo();

    /**
     * Get the ids of all workflows known to this service
     *
     * @return the workflow ids
     */
    Collection<UUID> getAllWorkflowIds();

    /**
     * Get all the actions associated to a specific workflow
     * @param workflowUUID the workfow UUID to retrieve the actions
     * @return A list of workflow actions
     */
    List<IWorkflowAction> getWorkflowActionsByUUID(UUID workflowUUID);

    /**
     * Gets the messages for a specified locale. If this service does NOT have any i18n for the locale,
     * then an empty map is returned. Property keys that exist in the property file are returned as keys
     * in the map. Values are encoded properly as UTF-8.
     *
     * @param locale the locale to look up the messages for
     * @return a map of messages as string to string
     */
    Map<String, String> getMessagesForLocale(Locale locale);

    /**
     * Test the connection provided by the object data property bag to make sure it is valid, if this service uses connections.
     *
     * @param objectData the object data that can be used to form the connection
     * @return true if it is a valid connection, false otherwise
     */
    boolean testConnection(ObjectData objectData);
}
