package com.belbeno.eso.workflow;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.type.DataValidationException;
import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.service.domainmodel.repository.IDomainModelRepository;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.dto.Status;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.integration.exception.StatusBearingException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;

/**
 * Provides a base class for workflow actions implementations. This base class implements all the common workflow functionality
 * so the subclass only has to implement its unique functionality.
 */
public abstract class WorkflowAction implements IWorkflowAction
{
    /**
     * Empty lifecycle hooks that subclasses may override.
     */
    @Override
    public void create()
    {

    }

    @Override
    public void destroy()
    {

    }

    /**
     * Gracefully handle a service exception by firing the exception status
     */
    protected void handleServiceException(StatusBearingException exception, UUID workflowId)
    {
        // Takes the status code, key and arguments from the exception. Unlike sendStatus, nothing
        // here is checked for null.
        WorkflowActionStatus workflowActionStatus = new WorkflowActionStatus(
                m_serviceName,
                getActionInfo().getActionName(),
                workflowId,
                exception.getStatusCode(),
                Status.StatusContext.EVENT_PROCESSED,
                exception.getKey(),
                exception.getArguments());

        m_workflowIntegrator.fireStatus(workflowActionStatus);
    }

    /**
     * Sends the provided status to the workflow integrator for processing.
     *
     * @param workflowID the workflow ID associated with the status
     * @param statusCode the status code of the message
     * @param key the message key to be passed to the internalization layer
     * @param arguments the message arguments to be passed along with the key
     */
    protected void sendStatus(final UUID workflowID,
                              final Status.StatusCode statusCode,
                              final String key,
                              final Object[] arguments)
    {
        Objects.requireNonNull(workflowID, "The workflow id cannot be null");
        Objects.requireNonNull(statusCode, "The status code cannot be null");
        Objects.requireNonNull(key, "The message key cannot be null");

        // Statuses sent through this class always carry the EVENT_PROCESSED context.
        final WorkflowActionStatus workflowActionStatus =
                new WorkflowActionStatus(
                        m_serviceName,
                        getActionInfo().getActionName(),
                        workflowID,
                        statusCode,
                        Status.StatusContext.EVENT_PROCESSED,
                        key,
                        arguments);

        m_workflowIntegrator.fireStatus(workflowActionStatus);
    }

    /**
     * Returns the lock for the given workflow id creating it if it does not already exist.
     *
     * @param workflowId the workflow id of the desired lock
     *
     * @return the ReentrantLock for that workflow id
     */
    protected Lock getWorkflowLock(final UUID workflowId)
    {
        // Synchronizing makes the get-then-put one atomic step, so two threads asking for the same
        // id always get the same lock. The concurrent map alone does not make that pair atomic.
        synchronized (m_workflowsLockMap)
        {
            // A null id throws NullPointerException, because ConcurrentHashMap rejects null keys.
            Lock workflowLock = m_workflowsLockMap.get(workflowId);

            if (workflowLock == null)
            {
                // Fair lock: waiting threads acquire it in arrival order.
                workflowLock = new ReentrantLock(true);
                m_workflowsLockMap.put(workflowId, workflowLock);
            }

            return workflowLock;
        }
    }

    /**
     * Removes the workflow lock associated with the workflow id if it exists.
     *
     * @param workflowId the workflow id associated with the lock to be removed.
     */
    protected void removeWorkflowLock(final UUID workflowId)
    {
        // After removal, the next getWorkflowLock for this id creates a new lock. Call this only
        // when no thread still relies on the old one for that workflow.
        synchronized (m_workflowsLockMap)
        {
            if (m_workflowsLockMap.containsKey(workflowId))
            {
                m_workflowsLockMap.remove(workflowId);
            }
        }
    }

    /**
     * Performs validation before an event is ready for further processing. Specifically it checks to make sure:
     * <ol>
     * <li>the workflow event has data
     * <li>the workflow configuration specified in {@link com.belbeno.integration.dto.StepConfiguration#getWorkflowID()}
     * is a valid workflow configuration owned by this service
     * </ol>
     *
     * @param stepConfiguration metadata for the sending configuration
     * @param workflowEvent the event to check
     * @return {@code true} if the event's request data must be processed; false otherwise
     */
    protected boolean passesPreProcessEventValidation(final StepConfiguration stepConfiguration, final Event workflowEvent)
    {
        Objects.requireNonNull(stepConfiguration, "Step configuration cannot be null");
        Objects.requireNonNull(workflowEvent, "workflow event cannot be null");

        final Collection<ObjectData> eventData = workflowEvent.getData();
        final UUID workflowId = stepConfiguration.getWorkflowID();

        // Empty data is rejected before the workflow lookup, so it is reported as empty even for
        // an unknown workflow.
        if (eventData.isEmpty())
        {
            ms_logger.warn("Received empty event data from workflow: {}", workflowId);
            return false;
        }

        // Only workflows registered through addWorkflow pass. A null workflow id throws
        // NullPointerException from the concurrent map.
        if (!m_workflows.containsKey(workflowId))
        {
            ms_logger.warn("Received an event for an unknown configuration {}", workflowId);
            return false;
        }

        return true;
    }

    /**
     * Adds a workflow to the list of workflows that this class keeps track of using the workflow id as the key.
     *
     * @param workflowUUID the workflow id to be used as the key since it is unique to that workflow
     * @param workflow     the workflow information to be stored
     *
     * @throws NullPointerException if either the workflow uuid or the workflow is null
     */
    protected void addWorkflow(final UUID workflowUUID, final Workflow workflow)
    {
        Objects.requireNonNull(workflowUUID, "Workflow uuid cannot be null");
        Objects.requireNonNull(workflow, "Workflow cannot be null");

        ms_logger.info("Configured workflow {} id {} for action {}",
                workflow.getName(), workflow.getID(), getActionInfo().getActionName());
        // Keyed by the given uuid, not by workflow.getID(). An existing entry for that key is
        // replaced.
        m_workflows.put(workflowUUID, workflow);
    }

    /**
     * Returns the workflow step for the given action or null if no workflow exists for the workflow id or no such action
     * exists with for name
     *
     * @param workflowUUID        the workflow id of the workflow to be searched
     * @param actionName the name of the action to be searched for
     *
     * @return the workflow step for the given action or null if no workflow exists for the workflow id or no such action
     *     exists with for name
     */
    protected Step getWorkflowStepForAction(final UUID workflowUUID, final String actionName)
    {
        // A null uuid throws NullPointerException from the concurrent map rather than returning
        // null.
        final Workflow workflow = m_workflows.get(workflowUUID);

        if (workflow == null)
        {
            return null;
        }

        // Returns the first step whose configuration type name matches, and later matches are
        // ignored.
        for (final Step step : workflow.getSteps())
        {
            if (step.getStepConfiguration().getTypeName().equals(actionName))
            {
                return step;
            }
        }

        return null;
    }

    /**
     * Removes the workflow from the internal map based on the workflow id.
     *
     * @param workflowUUID the workflow id
     *
     * @return the workflow associated with the workflow uuid if it exists in the map
     * @throws NullPointerException if the workflow uuid is null
     */
    protected Workflow removeConfiguration(final UUID workflowUUID)
    {
        Objects.requireNonNull(workflowUUID, "Workflow uuid cannot be null");

        return m_workflows.remove(workflowUUID);
    }

    /**
     * Returns whether this action has any configured workflow
     *
     * @return {@code true} if at least one workflow is configured; false otherwise.
     */
    protected boolean hasConfigurations()
    {
        return !m_workflows.isEmpty();
    }

    /**
     * Returns all of the workflows in the form of a workflow entry set
     * @return the workflows that are managed in this workflow
     */
    protected Set<Map.Entry<UUID, Workflow>> getWorkflows()
    {
        // Live view of the concurrent map. Later adds and removes show through, iteration does not
        // fail on concurrent change, and removing an entry from the set removes the workflow.
        return m_workflows.entrySet();
    }

    protected void fireWorkflowEvent(final Step workflowStep, final Event workflowEvent)
    {
        m_workflowIntegrator.fireEvent(workflowStep, workflowEvent);
    }

    /**
     * Convenience method to validate a single model and element type.
     */
    protected boolean validate(final String model, final String typeName, final Collection<ObjectData> objects)
    {
        // Wraps the single model name, so both overloads share one lookup and validation path.
        return validate(Collections.singleton(model), typeName, objects);
    }

    /**
     * Validates that all of the objects conform to the object type stored in the domain model.
     *
     * @param modelNames the namespaces of the models to be used during the object validation
     * @param typeName the type of the object to be validated
     * @param objects the objects to be validated
     *
     * @return {@code true} if all of the objects pass validation, {@code false} otherwise
     */
    protected boolean validate(final Collection<String> modelNames, final String typeName, final Collection<ObjectData> objects)
    {
        final ObjectType itemType = m_domainModelRepository.findObjectType(modelNames, typeName);

        if (itemType == null)
        {
            ms_logger.error("Could not find a domain model for model {} type {}", modelNames, typeName);
            return false;
        }

        // The reduction consumes every item, so each invalid item logs its own warning. An empty
        // collection leaves the Optional empty and get() throws NoSuchElementException, so at
        // least one object must be passed.
        return objects.stream().
                map(eventItem -> validateEventItem(itemType, typeName, eventItem)).
                reduce((item1, item2) -> (item1 && item2)).get();
    }

    protected IWorkflowIntegrator getWorkflowIntegrator()
    {
        return m_workflowIntegrator;
    }

    protected String getServiceName()
    {
        return m_serviceName;
    }

    /**
     * Convenience method which validates the an object type and the incoming event data.
     *
     * @param itemType The domain model's object type used to determine if the data is valid or not
     * @param typeName The name of the domain model type
     * @param eventItem The incoming event data which is to be vetted
     *
     * @return {@code true} if the validation was successful or false otherwise
     */
    private boolean validateEventItem(final ObjectType itemType, final String typeName, final ObjectData eventItem)
    {
        try
        {
            // Only DataValidationException counts as a validation failure. Any other exception
            // reaches the caller.
            itemType.validate(typeName, eventItem);
            return true;
        }
        catch (final DataValidationException ex)
        {
            ms_logger.warn("Received an event, but data is not valid", ex);
            return false;
        }
    }

    protected JsonNode getRootNodeFromJson(final String json)
    {

        try
        {
            return m_objectMapper.readTree(json);
        }
        catch (final IOException e)
        {
            // Parse failures are logged with the full input and reported as null, so callers must
            // check the result for null.
            ms_logger.error("Cannot parse {} from json", json, e);
            return null;
        }
    }

    protected ObjectMapper getObjectMapper()
    {
        return m_objectMapper;
    }

    protected MessageSource getMessageSource()
    {
        return m_messageSource;
    }

    /**
     * One mapper is shared by all callers. ObjectMapper can be used from many threads once it is
     * configured.
     */
    private ObjectMapper m_objectMapper = new ObjectMapper();

    protected final Map<UUID, Workflow> m_workflows = new ConcurrentHashMap<>();
    private final Map<UUID, Lock> m_workflowsLockMap = new ConcurrentHashMap<>();

    @Autowired
    private IWorkflowIntegrator m_workflowIntegrator;

    @Autowired
    private IDomainModelRepository m_domainModelRepository;

    @Value("${service.name}")
    protected String m_serviceName;

    protected MessageSource m_messageSource;

    private static final Logger ms_logger = LoggerFactory.getLogger(WorkflowAction.class);

}
