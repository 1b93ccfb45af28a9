package com.belbeno.eso.workflow;

import com.google.common.annotations.VisibleForTesting;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.integration.service.api.IIntegrationService;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A basic implementation of an action service.
 */
public abstract class WorkflowService
    implements IWorkflowService
{
    /**
     * The workflowIntegrator is told about every workflow step that gets configured or removed.
     *
     * @param workflowIntegrator The workflow integrator.
     * @see IWorkflowIntegrator
     */
    public WorkflowService(IWorkflowIntegrator workflowIntegrator)
    {
        // The integrator is required; every configured or removed step is also passed to it.
        m_workflowIntegrator = Objects.requireNonNull(workflowIntegrator);
    }

    /**
     * Injected after construction. Until it runs, the service info and action list are null, and
     * configure, remove and getActions fail. Info is built first, so bad input throws before any
     * field is assigned.
     */
    @Autowired
    public void setIntegrations(
        IIntegrationService integrationService,
        Collection<IWorkflowAction> workflowActions)
    {
        m_workflowServiceInfo = buildWorkflowServiceInfo(integrationService, workflowActions);
        m_integrationService = integrationService;
        m_workflowActions = workflowActions;
    }

    /**
     * Get the actions being executed.
     *
     * @return A read-only view of the actions being managed.
     */
    @Override
    public Collection<IWorkflowAction> getActions()
    {
        return Collections.unmodifiableCollection(m_workflowActions);
    }

    /**
     * Get all workflow IDs that have been configured.
     *
     * @return The workflow IDs.
     */
    @Override
    public Collection<UUID> getAllWorkflowIds()
    {
        // A live view of the map's keys; it changes as workflows are configured and removed.
        return m_idToWorkflowActionsMap.keySet();
    }

    /**
     * Get the workflow actions associated with the given UUID.
     *
     * @param workflowID The UUID for the workflow.
     * @return The actions associated with the workflow.
     */
    @Override
    public List<IWorkflowAction> getWorkflowActionsByUUID(UUID workflowID)
    {
        // Returns the live list, or null if no step of this workflow was configured here.
        return m_idToWorkflowActionsMap.get(workflowID);
    }

    @Override
    public void configureWorkflow(Workflow workflow) throws ServiceException
    {
        String serviceName = m_workflowServiceInfo.getServiceName();

        List<Step> workflowSteps = workflow.getSteps();
        // Steps are configured from last to first. If one throws, the steps after it are already
        // configured and the ones before it are not.
        ListIterator<Step> listIterator = workflowSteps.listIterator(workflowSteps.size());

        while (listIterator.hasPrevious())
        {
            Step step = listIterator.previous();
            String actionServiceName = step.getServiceName();
            // Service names match case-insensitively. Action names in getWorkflowAction match
            // case-sensitively.
            if (actionServiceName.equalsIgnoreCase(serviceName))
            {
                configureWorkflowStep(workflow, step);
            }
        }
    }

    /**
     * Find the action with the given name.
     *
     * @param actionName The name of the action.
     * @return The action, or null if there is none with that name.
     */
    @VisibleForTesting
    public IWorkflowAction getWorkflowAction(String actionName)
    {
        // Linear scan; the first action with a matching name wins. A null name throws
        // NullPointerException.
        for (IWorkflowAction action : m_workflowActions)
        {
            if (actionName.equals(action.getActionInfo().getActionName()))
            {
                return action;
            }
        }
        return null;
    }

    @Override
    public void removeWorkflow(Workflow workflow)
    {
        String serviceName = m_workflowServiceInfo.getServiceName();

        // Removal runs first to last, opposite to configuration.
        for (Step step : workflow.getSteps())
        {
            String actionServiceName = step.getServiceName();
            if (actionServiceName.equalsIgnoreCase(serviceName))
            {
                removeWorkflowStep(step);
            }
        }
    }

    /**
     * Configure a single step of a workflow with its action.
     *
     * @param workflow     The workflow.
     * @param workflowStep The step to configure.
     * @throws ServiceException thrown if no action with the step's type name exists.
     */
    private void configureWorkflowStep(Workflow workflow, Step workflowStep) throws ServiceException
    {
        Objects.requireNonNull(workflow, "The workflow cannot be null");
        Objects.requireNonNull(workflowStep, "The workflow step cannot be null");

        /* Find the action to configure. */
        StepConfiguration stepConfiguration = workflowStep.getStepConfiguration();
        String actionName = stepConfiguration.getTypeName();
        IWorkflowAction workflowAction = getWorkflowAction(actionName);

        if (workflowAction == null)
        {
            throw new ServiceException("Could not find a workflow action named " + actionName);
        }

        /* Update the workflow ID to actions maps. */
        UUID workflowUUID = stepConfiguration.getWorkflowID();

        // One list per workflow ID. A copy-on-write list lets callers of getWorkflowActionsByUUID
        // iterate while steps are added or removed. The same action is added once per matching
        // step.
        if (!m_idToWorkflowActionsMap.keySet().contains(workflowUUID))
        {
            List<IWorkflowAction> workflowActionList = new CopyOnWriteArrayList<>();
            workflowActionList.add(workflowAction);
            m_idToWorkflowActionsMap.put(workflowUUID, workflowActionList);
        }
        else
        {
            List<IWorkflowAction> workflowActionList = m_idToWorkflowActionsMap.get(workflowUUID);
            workflowActionList.add(workflowAction);
        }

        /* Configure the workflow step to actions. */
        m_workflowIntegrator.configureWorkflowStep(workflow, workflowStep, workflowAction);
        workflowAction.configureWorkflowStep(workflow, workflowStep);
    }

    /**
     * Remove a single step of a workflow from its action and the integrator.
     *
     * @param workflowStep The step to remove.
     */
    private synchronized void removeWorkflowStep(Step workflowStep)
    {
        /* Get the workflow. */
        StepConfiguration config = workflowStep.getStepConfiguration();
        UUID workflowID = Objects.requireNonNull(config.getWorkflowID(),
            "Workflow ID to be deleted cannot be null");

        ms_logger.info("Stopping the workflow {} for action {} ",
            workflowID, config.getTypeName());

        List<IWorkflowAction> workflowActionList = m_idToWorkflowActionsMap.get(config.getWorkflowID());

        /* First, remove the action from the map. */
        IWorkflowAction action = null;
        if (workflowActionList != null)
        {
            // Only the first entry equal to the action found by type name is removed. With two
            // steps of the same type, one entry stays until the second step is removed.
            int index = workflowActionList.indexOf(getWorkflowAction(config.getTypeName()));
            if (index >= 0)
            {
                action = workflowActionList.get(index);
                workflowActionList.remove(action);
            }
            // Drop the workflow entry once no actions are left for it.
            if (workflowActionList.isEmpty())
            {
                m_idToWorkflowActionsMap.remove(config.getWorkflowID());
            }
        }

        /* Then remove the step from the action. */
        if (action != null)
        {
            // The action is told only if it was found in the list; the integrator below is always
            // told.
            action.removeWorkflowStep(workflowStep);
        }

        /* Finally, let the integrator remove the step. */
        m_workflowIntegrator.removeWorkflowStep(workflowStep);
    }

    /**
     * Basic service info.
     *
     * @param integrationService The service.
     * @param workflowActions    The workflow actions.
     * @return The basic service info.
     */
    private WorkflowServiceInfo buildWorkflowServiceInfo(IIntegrationService integrationService,
                                                         Collection<IWorkflowAction> workflowActions)
    {
        /* Validate and set the basics. */
        if (integrationService == null)
        {
            throw new IllegalArgumentException("The integration service cannot be null");
        }
        // The action infos gathered below go into a set, so equal infos from different actions
        // collapse into one.
        String serviceName = integrationService.getIntegrationServiceInfo().getServiceName();

        /* Validate and set the action infos. */
        if (workflowActions == null || workflowActions.isEmpty()) // Note: it'd be unusual to have a service with nothing wired up to it.
        {
            // Thrown before any field is set, leaving an earlier configuration in place.
            throw new IllegalStateException("Expected at least one workflow action associated with the service");
        }

        /* Build the action infos. */
        return new WorkflowServiceInfo(
            serviceName,
            workflowActions.stream().map(IWorkflowAction::getActionInfo).collect(Collectors.toSet()),
            integrationService.getIntegrationServiceInfo().supportsMultitenant()
        );
    }

    /* The logger. */
    private static final Logger ms_logger = LoggerFactory.getLogger(WorkflowService.class);

    /* Services and actions. */
    private Collection<IWorkflowAction> m_workflowActions;
    private IWorkflowIntegrator m_workflowIntegrator;
    protected IIntegrationService m_integrationService;
    protected WorkflowServiceInfo m_workflowServiceInfo;

    /* State. */
    private final Map<UUID, List<IWorkflowAction>> m_idToWorkflowActionsMap = new ConcurrentHashMap<>();
}
