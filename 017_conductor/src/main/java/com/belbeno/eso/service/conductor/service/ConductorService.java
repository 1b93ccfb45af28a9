/*
 * Coordinates workflow definitions, their run state and the external services that run their
 * steps, with persistence, service calls and status handling delegated to injected collaborators.
 * Adds and updates pass a duplicate-name check, a duplicate-steps check and a required-filter
 * check before anything is saved. Advertising services are recorded in a per-instance registry
 * that is passed to every communicator call and to the status localizer; when a service
 * advertises, workflows that depend on it are restarted on a background thread. Action status
 * callbacks from the status processor move a workflow between READY, RUNNING, RETRY and ERROR, and
 * stop it on error codes. Construction, then setter injection, then the two post-construct
 * registrations must all finish before the service handles requests.
 */
package com.belbeno.eso.service.conductor.service;

import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.exception.PersistenceException;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.service.conductor.service.api.IWorkflowServiceCommunicator;
import com.belbeno.eso.workflow.IManagedServicePropertiesService;
import com.belbeno.eso.workflow.IWorkflowActionStatusChangedListener;
import com.belbeno.eso.workflow.IWorkflowConductorService;
import com.belbeno.eso.workflow.IWorkflowPersistenceService;
import com.belbeno.eso.workflow.IWorkflowService;
import com.belbeno.eso.workflow.IWorkflowStatusProcessor;
import com.belbeno.eso.workflow.SiloWorkflow;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.eso.workflow.WorkflowActionInfo;
import com.belbeno.eso.workflow.WorkflowActionMetadata;
import com.belbeno.eso.workflow.WorkflowActionStatus;
import com.belbeno.eso.workflow.WorkflowHistory;
import com.belbeno.eso.workflow.WorkflowServiceInfo;
import com.belbeno.eso.workflow.WorkflowServiceRegistry;
import com.belbeno.eso.workflow.WorkflowStateHistory;
import com.belbeno.eso.workflow.WorkflowStatus;
import com.belbeno.integration.communication.StatusLocalizer;
import com.belbeno.integration.communication.api.IStatusLocalizer;
import com.belbeno.integration.dto.State;
import com.belbeno.integration.dto.Status;
import com.belbeno.integration.dto.Status.StatusCode;
import com.belbeno.integration.dto.Status.StatusContext;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.persistence.api.ISiloChangeListener;
import com.belbeno.integration.type.ServiceProperty;
import com.belbeno.lang.Pair;
import com.belbeno.multitenant.silo.ISiloIDProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Service for use as a source of truth for workflow management within the system.
 */
@Service
public class ConductorService implements IWorkflowConductorService,
        ISiloChangeListener, IWorkflowActionStatusChangedListener {

    /**
     * Built in setMessageSource rather than the constructor, so it stays null until that setter
     * runs; state lookups and history building depend on it.
     */
    private IStatusLocalizer m_statusLocalizer;
    /**
     * Service name placed in the statuses produced by the duplicate checks, since those failures
     * come from this service and not from a workflow step's service.
     */
    private static final String ESO = "ESO";

    @Autowired
    public ConductorService(final IWorkflowServiceCommunicator serviceCommunication,
                            final IWorkflowPersistenceService workflowPersistenceService,
                            final IManagedServicePropertiesService workflowPropertiesService,
                            final IWorkflowStatusProcessor workflowStatusProcessor) throws ServiceException {
        // Each collaborator is mandatory; a null argument fails construction with a
        // NullPointerException carrying the given message.
        m_serviceCommunication = Objects.requireNonNull(serviceCommunication,
                "Service Communication cannot be null");
        m_workflowPersistenceService = Objects.requireNonNull(workflowPersistenceService,
                "The workflow persistence service cannot be null");
        m_workflowPropertiesService = Objects.requireNonNull(workflowPropertiesService,
                "The workflow properties service cannot be null");
        m_workflowStatusProcessor = Objects.requireNonNull(workflowStatusProcessor,
                "The workflow status processor cannot be null");
    }

    @PostConstruct
    public void init(){
        // Subscribes this instance so the status processor delivers action status changes to
        // workflowActionStatusChanged.
        m_workflowStatusProcessor.registerWorkflowActionStatusChangeListener(this);
    }

    @Autowired
    @Qualifier("ConductorMessageSource")
    public void setMessageSource(final MessageSource conductorMessageSource) {
        Objects.requireNonNull(conductorMessageSource, "The message source cannot be null.");
        // Works because constructor injection has already set m_serviceCommunication and the
        // registry is created by its field initializer, so both are non-null when this setter
        // runs.
        m_statusLocalizer = new StatusLocalizer(conductorMessageSource, m_serviceCommunication, m_workflowServiceRegistry);
    }

    @Autowired
    @Qualifier("siloIDProvider")
    public void setSiloIDProvider(final ISiloIDProvider siloIDProvider) {
        // Set by setter injection, so the silo filtering and the silo ID property in
        // getActionMetadata need this setter to have run.
        m_siloIDProvider = Objects.requireNonNull(siloIDProvider, "The silo id provider cannot be null");
    }

    /**
     * Register this service to the list of Silo listeners (change listeners). As such, when a Silo is deleted, the siloDeleted method is
     * called
     */
    @PostConstruct
    public void setUp() {
        // Lets the persistence service call siloDeleted with the IDs of a removed silo's
        // workflows.
        m_workflowPersistenceService.registerSiloChangeListener(this);
    }

    @Override
    public Map<String, WorkflowServiceInfo> getAllWorkflowServiceInfo(final Locale locale) {
        // Entries are removed from this returned map below, so what the registry keeps after the
        // call is up to the registry's implementation.
        final Map<String, WorkflowServiceInfo> workflowServiceInfos =
                m_workflowServiceRegistry.getAllWorkflowServiceInfo();

        final boolean isDefault = m_siloIDProvider.getID().isDefaultSiloID();
        // if we're not in the default silo, remove the services that don't support multitenancy
        if (!isDefault) {
            // Names are collected first and removed in a second loop, which avoids modifying the
            // map while its values are being streamed.
            final Set<String> onlyDefaultServices = workflowServiceInfos.values().stream()
                    .filter(service -> !service.supportsMultitenant())
                    .map(WorkflowServiceInfo::getServiceName)
                    .collect(Collectors.toSet());
            for (final String onlyDefaultService : onlyDefaultServices) {
                workflowServiceInfos.remove(onlyDefaultService);
            }
        }

        // Builds new info objects instead of changing the registry's, replacing each action's
        // display name with the message for the given locale.
        final Map<String, WorkflowServiceInfo> localizedServiceInfos =
                new HashMap<>(workflowServiceInfos.size());

        for (final Map.Entry<String, WorkflowServiceInfo> serviceInfoEntry : workflowServiceInfos.entrySet()) {
            final String serviceName = serviceInfoEntry.getKey();
            final WorkflowServiceInfo info = serviceInfoEntry.getValue();
            final Collection<WorkflowActionInfo> actionInfos = info.getActionInfos();
            // Stays null when the service reports no action infos, and the rebuilt service info
            // then carries null as well.
            Collection<WorkflowActionInfo> localizedActionInfos = null;
            if (actionInfos != null) {
                localizedActionInfos = new HashSet<>(actionInfos.size());
                for (final WorkflowActionInfo actionInfo : actionInfos) {
                    final String name = actionInfo.getActionName();
                    // The message key is the action name, looked up in the owning service's
                    // messages through the communicator.
                    final String localizedName = m_serviceCommunication.getMessage(serviceName, m_workflowServiceRegistry, name,
                            locale);
                    final WorkflowActionInfo localizedInfo = new WorkflowActionInfo(name, localizedName,
                            actionInfo.getConsumes(), actionInfo.getProduces());
                    localizedActionInfos.add(localizedInfo);
                }
            }
            final WorkflowServiceInfo localizedServiceInfo = new WorkflowServiceInfo(info.getServiceName(), localizedActionInfos,
                    info.supportsMultitenant());
            localizedServiceInfos.put(serviceName, localizedServiceInfo);
        }

        return localizedServiceInfos;
    }

    @Override
    public WorkflowActionMetadata getActionMetadata(final String serviceName, final String actionName,
                                              final String source, final Locale locale)
            throws ServiceException {
        // Starts from the service's stored properties and adds the request locale, current silo ID
        // and source, so a null locale fails here with a NullPointerException.
        return m_serviceCommunication.getActionMetadataFromService(serviceName, actionName,
                m_workflowServiceRegistry,
                ServiceProperties.builder(m_workflowPropertiesService.getServiceProperties(serviceName))
                        .addProperty(ServiceProperty.LOCALE.toString(), locale.toString())
                        .addProperty(ServiceProperty.SILO_ID.toString(), m_siloIDProvider.getID().getID())
                        .addProperty(ServiceProperty.SOURCE.toString(), source)
                        .build());
    }

    @Override
    public Workflow addWorkflow(final Workflow workflow, final Locale locale) throws ServiceException {
        Objects.requireNonNull(workflow, "The workflow cannot be null");
        Objects.requireNonNull(locale, "The locale cannot be null");

        // Checks run in order and the first non-OK status is thrown, with its message key and
        // arguments kept so callers can localize the error.
        WorkflowActionStatus status = workflowIsDuplicate(workflow);
        if(status.getCode() != Status.StatusCode.OK){
            throw new ServiceException("Problem adding workflow", null, status.getMessageKey(),
                    status.getMessageArguments());
        }

        status = missingNeededFilter(workflow, locale);
        if(status.getCode() != Status.StatusCode.OK){
            throw new ServiceException("Problem adding workflow", null, status.getMessageKey(),
                    status.getMessageArguments());
        }

        // New workflows are always stored STOPPED; they run only after startWorkflowByUUID. The
        // same instance that was passed in is returned.
        m_workflowPersistenceService.saveWorkflow(workflow, State.STOPPED);
        return workflow;
    }

    @Override
    public Workflow updateWorkflow(final Workflow workflow, final Locale locale) throws ServiceException {
        Objects.requireNonNull(workflow, "The workflow cannot be null");
        Objects.requireNonNull(locale, "The locale cannot be null");

        // The duplicate check skips workflows with the same ID, so an update does not clash with
        // its own stored copy.
        WorkflowActionStatus status = workflowIsDuplicate(workflow);
        if(status.getCode() != Status.StatusCode.OK){
            throw new ServiceException("Problem updating workflow", null, status.getMessageKey(),
                    status.getMessageArguments());
        }

        status = missingNeededFilter(workflow, locale);
        if(status.getCode() != Status.StatusCode.OK){
            throw new ServiceException("Problem adding workflow", null, status.getMessageKey(),
                    status.getMessageArguments());
        }

        // Only the definition is written here; the stored run state is left as it is.
        m_workflowPersistenceService.updateWorkflow(workflow);
        return workflow;
    }

    @Override
    public Collection<Workflow> getAllWorkflows() throws ServiceException {
        return m_workflowPersistenceService.getAllWorkflows();
    }

    @Override
    public Page<Workflow> getWorkflows(final Pageable pageRequest) throws ServiceException {
        return m_workflowPersistenceService.getWorkflows(pageRequest);
    }

    @Override
    public Map<UUID, String> getAllWorkflowSummaries(final Locale locale) throws ServiceException {

        // Collectors.toMap throws IllegalStateException if two workflows share an ID; each value
        // is the step summary from summarizeWorkflow.
        return m_workflowPersistenceService.getAllWorkflows().stream()
                .collect(Collectors.toMap(Workflow::getID, workflow -> summarizeWorkflow(workflow, locale)));
    }

    @Override
    public Map<UUID, String> getWorkflowSummaryByUUID(final UUID uuid, final Locale locale) throws ServiceException {

        // Wraps the single lookup so it reuses the same map-building path; a null lookup result
        // reaches Workflow::getID and throws NullPointerException instead of a ServiceException.
        return Collections.singletonList(m_workflowPersistenceService.getWorkflowByUUID(uuid)).stream()
                .collect(Collectors.toMap(Workflow::getID, workflow -> summarizeWorkflow(workflow, locale)));
    }

    @Override
    public Map<UUID, String> getWorkflowSummaryByName(final String name, final Locale locale) throws ServiceException {

        return Collections.singletonList(m_workflowPersistenceService.getWorkflowByName(name)).stream()
                .collect(Collectors.toMap(Workflow::getID, workflow -> summarizeWorkflow(workflow, locale)));
    }


    /**
     * Joins each step's localized action name with " | ", falling back to the raw type name when
     * the message lookup gives null. For steps with actions "a" and "b" and no messages the result
     * is "a | b"; with no steps, reduce yields an empty Optional and get() throws
     * NoSuchElementException.
     */
    private String summarizeWorkflow(final Workflow workflow, final Locale locale){
            return workflow.getSteps().stream()
                    .map(workflowStep -> new Pair<>(workflowStep.getStepConfiguration().getTypeName(),
                            workflowStep.getServiceName()))
                    .map(actionNameAndService -> Objects.toString(m_serviceCommunication
                            .getMessage(actionNameAndService.getB(), m_workflowServiceRegistry,
                                    actionNameAndService.getA(), locale), actionNameAndService.getA()))
                    .reduce((trigger, action) -> trigger + " | " + action).get();
    }

    @Override
    public Workflow getWorkflowByUUID(final UUID uuid) throws ServiceException {
        // Turns a null lookup into a ServiceException that names the ID.
        final Workflow w = m_workflowPersistenceService.getWorkflowByUUID(uuid);
        if (w == null) {
            throw new ServiceException(NO_WORKFLOW_WITH_ID + uuid);
        }

        return w;
    }

    @Override
    public Map<String, String> getWorkflowStateByUUID(final UUID uuid, final Locale locale) throws ServiceException {
        // Holds two entries, the state text under WORKFLOW_STATE and the localized last-status
        // message under LOCALIZED_MESSAGE; getAllWorkflowHistories reads both keys back.
        final Map<String, String> map = new HashMap<>();
        final State state = m_workflowPersistenceService.getWorkflowStateByUUID(uuid);
        if (state == null) {
            throw new ServiceException(NO_WORKFLOW_WITH_ID + uuid);
        }
        // Is null when no action status has been recorded for the workflow, so the map may hold a
        // null message.
        final String localizedMessage = localizeStatusMessage(uuid, locale);

        map.put(WORKFLOW_STATE, state.toString());
        map.put(LOCALIZED_MESSAGE, localizedMessage);

        return map;
    }

    @Override
    public int getWorkflowCountForState(final State state) throws ServiceException {
        // A null state is rejected before reaching persistence.
        Objects.requireNonNull(state, "The state cannot be null");

        return m_workflowPersistenceService.getWorkflowCountForState(state);
    }

    @Override
    public Workflow getWorkflowByName(final String name) throws ServiceException {
        // Turns a null lookup into a ServiceException that names the workflow.
        final Workflow w = m_workflowPersistenceService.getWorkflowByName(name);
        if (w == null) {
            throw new ServiceException("There is no workflow with name " + name);
        }

        return w;
    }

    @Override
    public Workflow deleteWorkflowByUUID(final UUID uuid) throws ServiceException {
        // Stops the workflow first; this also throws if the ID is unknown, before any state is
        // written.
        final Workflow workflowToBeDeleted = stopWorkflowByUUID(uuid);
        // The state is saved as STOPPED before the delete because stopWorkflowByUUID tells the
        // services to stop but writes no state itself.
        m_workflowPersistenceService.saveWorkflowState(uuid, State.STOPPED);
        // A false result means persistence did not remove the workflow, and that is reported as an
        // exception even though it was already stopped.
        final boolean deleted = m_workflowPersistenceService.deleteWorkflow(uuid);
        if (!deleted) {
            throw new ServiceException("Workflow not properly deleted.");
        }
        return workflowToBeDeleted;
    }

    @Override
    public boolean startWorkflowByUUID(final UUID uuid) throws ServiceException {
        boolean success = false;
        final Workflow workflow = m_workflowPersistenceService.getWorkflowByUUID(uuid);
        if (workflow == null) {
            throw new ServiceException(NO_WORKFLOW_WITH_ID + uuid);
        }
        // Every step's service must already have advertised; if one has not, nothing is sent and
        // false is returned with the stored state left unchanged.
        if (isConfigurableWorkflow(workflow)) {
            ms_logger.info("Workflow {} with id {} is being started", workflow.getName(), workflow.getID());
            success = handleWorkflow(workflow);
            if (success) {
                // READY is saved only when the communicator reports success; a failed start is
                // logged and leaves the stored state as it was.
                m_workflowPersistenceService.saveWorkflowState(uuid, State.READY);
            } else {
                ms_logger.error("Failed to start workflow {}", workflow.getID());
            }
        } else {
            ms_logger.info("Workflow not started because one or more of the required services is not available");
        }

        return success;
    }

    /**
     * Stops the workflow so that no actions will be processed further, if it is active.
     *
     * @param workflowID - the workflow's unique ID
     * @return the workflow
     * @throws ServiceException if there is no workflow with the given ID
     */
    @Override
    public synchronized Workflow stopWorkflowByUUID(final UUID workflowID)
            throws ServiceException {
        // Synchronized so this cannot run at the same time as a stop coming through
        // workflowActionStatusChanged on the same instance.
        final Workflow workflow = m_workflowPersistenceService.getWorkflowByUUID(workflowID);
        if (workflow == null) {
            throw new ServiceException(NO_WORKFLOW_WITH_ID + workflowID);
        }

        final State workflowState = m_workflowPersistenceService.getWorkflowStateByUUID(workflowID);
        // Services are told to stop only when the stored state counts as active; the stored state
        // is not changed here, so callers save whatever state should follow.
        if (State.isActive(workflowState)) {
            ms_logger.info("Stopping workflow {} with id {}", workflow.getName(), workflowID);
            m_serviceCommunication.stopWorkflow(workflow, m_workflowServiceRegistry);
        }

        return workflow;
    }

    @Override
    public boolean handleAdvertisement(final IWorkflowService workflowService) {
        Objects.requireNonNull(workflowService, "The workflow service cannot be null");
        // The service is registered under the name from its own info before resuming, so
        // isConfigurableWorkflow already sees it as advertised.
        m_workflowServiceRegistry.registerService(workflowService.getWorkflowServiceInfo().getServiceName(), workflowService);

        final WorkflowServiceInfo workflowServiceInfo = workflowService.getWorkflowServiceInfo();
        ms_logger.info("Received advertisement from service: {}", workflowServiceInfo.getServiceName());

        // Resuming runs on a new thread so the advertisement returns at once; failures there are
        // only logged and this method returns true in every case.
        new Thread(() -> {
            try {
                resumeWorkflows(workflowServiceInfo.getServiceName());
            } catch (final ServiceException | RuntimeException e) {
                ms_logger.error("Failed to resume workflow(s) for service: {}", workflowServiceInfo.getServiceName(), e);
            }
        }).start();

        return true;
    }

    @Override
    public void persistWorkflowState(final UUID workflowID, final State workflowState) throws ServiceException {
        // Writes the given state straight through with no transition checks.
        m_workflowPersistenceService.saveWorkflowState(workflowID, workflowState);
    }

    @Override
    public List<WorkflowHistory> getAllWorkflowHistories(final Locale locale, final Date fromDate, final Date toDate)
            throws ServiceException {
        Objects.requireNonNull(fromDate, "From date cannot be null");
        Objects.requireNonNull(toDate, "To date cannot be null");

        // Reversed dates only log an error; the loop still runs and every workflow is returned
        // with an empty state history.
        if(toDate.before(fromDate)){
            ms_logger.error("No workflow state history will be returned due to end date is before start date, "
                    + "start date: {}, to date: {}.", fromDate, toDate);
        }

        final Collection<Workflow> workflows = m_workflowPersistenceService.getAllWorkflows();
        final List<WorkflowHistory> workflowHistories = new ArrayList<>();

        for (final Workflow workflow : workflows) {
            String workflowStateMessage;
            // Reuses the state lookup, so a workflow whose state is missing throws and aborts the
            // whole history call.
            final Map<String, String> map = getWorkflowStateByUUID(workflow.getID(), locale);
            // Parses back the state text that getWorkflowStateByUUID stored under WORKFLOW_STATE.
            final State workflowState = State.valueOf(map.get(WORKFLOW_STATE));
            workflowStateMessage = map.get(LOCALIZED_MESSAGE);
            List<WorkflowStatus> workflowStatuses = new ArrayList<>();
            // Stored statuses are fetched only when the range is in order, matching the error
            // logged above.
            if(!toDate.before(fromDate)){
                workflowStatuses = m_workflowPersistenceService.retrieveWorkflowStatuses(workflow.getID(),
                        fromDate, toDate);
            }

            final List<WorkflowStateHistory> workflowStateHistories = buildWorkflowStateHistory(workflowStatuses, locale);

            final WorkflowHistory workflowHistory = new WorkflowHistory(workflow.getName(),
                    workflow.getSteps(), workflow.getID(),
                    workflow.getCreatedTime(), workflowState, workflowStateMessage, workflowStateHistories);

            workflowHistories.add(workflowHistory);
        }

        return workflowHistories;
    }

    @Override
    public void saveHistoricalWorkflowStatuses(final UUID workflowID, final List<WorkflowStateHistory> workflowStateHistories) throws ServiceException {
        Objects.requireNonNull(workflowID, "The workflow ID cannot be null");
        Objects.requireNonNull(workflowStateHistories, "The workflow state histories cannot be null");

        // Throws if the workflow does not exist; its first step supplies the service and action
        // names put on every status saved below.
        final Workflow workflow = getWorkflowByUUID(workflowID);

        final List<Step> steps = workflow.getSteps();
        // A workflow with no steps makes get(0) throw IndexOutOfBoundsException.
        final String service = steps.get(0).getServiceName();
        final String action = steps.get(0).getStepConfiguration().getTypeName();

        for(WorkflowStateHistory workflowStateHistory: workflowStateHistories) {
            WorkflowActionStatus workflowActionStatus = null;
            final String messageKey = workflowStateHistory.getMessage();
            // Entries without a message are saved with a null action status; only entries with a
            // message get a status object.
            if (messageKey != null) {
                // The state chooses the code: ERROR gives INTERNAL_ERROR, RETRY gives
                // SERVICE_UNAVAILABLE, and every other state gives OK.
                StatusCode statusCode = StatusCode.OK;
                if (workflowStateHistory.getState() == State.ERROR) {
                    statusCode = StatusCode.INTERNAL_ERROR;
                } else if (workflowStateHistory.getState() == State.RETRY) {
                    statusCode = StatusCode.SERVICE_UNAVAILABLE;
                }
                // The history message is used as the message key, with PLACEHOLDER as its
                // arguments and START as the context.
                workflowActionStatus = new WorkflowActionStatus(service, action, workflowID, statusCode,
                        StatusContext.START, messageKey, PLACEHOLDER);
            }
            m_workflowPersistenceService.saveHistoricalWorkflowStatus(workflowID, workflowActionStatus, workflowStateHistory);
        }
    }

    /**
     * Stops the active workflows of a deleted Silo.
     *
     * @param workflowIDs The workflow UUIDs of the workflows in the deleted Silo
     */
    @Override
    public void siloDeleted(final Collection<UUID> workflowIDs) throws ServiceException {
        // Only PersistenceException is caught per workflow, so one failed lookup is logged and the
        // loop moves on; any other ServiceException ends the loop and reaches the caller.
        for (UUID workflowID : workflowIDs) {

            try {
                final Workflow workflow = m_workflowPersistenceService.getWorkflowByUUID(workflowID);

                if (workflow == null) {
                    ms_logger.warn("There was no workflow with id {}", workflowID);
                    continue;
                }

                final State state = m_workflowPersistenceService.getWorkflowStateByUUID(workflowID);
                // As in stopWorkflowByUUID, only active workflows are stopped, and no state is
                // written for them.
                if (State.isActive(state)) {
                    m_serviceCommunication.stopWorkflow(workflow, m_workflowServiceRegistry);
                }
            } catch (final PersistenceException e) {
                ms_logger.error("Could not stop workflow {}", workflowID, e);
            }
        }
    }
    /**
     * Stops workflow if an error status is returned, otherwise records the new state.
     * @param workflowActionStatus the status code and other info related to the latest action status
     */
    @Override
    public void workflowActionStatusChanged(final WorkflowActionStatus workflowActionStatus) {

        // Codes in this list stop the workflow; OK and PROCESSING have their own branches, and any
        // other code leads to RETRY.
        Collection<StatusCode> badStatuses = Arrays.asList(StatusCode.BAD_REQUEST,
                StatusCode.INTERNAL_ERROR, StatusCode.RESOURCE_MISSING, StatusCode.SERVICE_UNAVAILABLE);

        //If there was an error, stop the workflow
        if(badStatuses.contains(workflowActionStatus.getCode())){
            try {
                // If stopping throws, ERROR is not saved, because both calls share the same try
                // block.
                stopWorkflowByUUID(workflowActionStatus.getWorkflowID());
                //Save the workflow status for historical record
                m_workflowPersistenceService.saveWorkflowStatus(workflowActionStatus, State.ERROR);
            } catch (ServiceException e) {
                ms_logger.error("Failed to stop the workflow: {}", workflowActionStatus.getWorkflowID(), e);
            }
        } else if (workflowActionStatus.getCode().equals(StatusCode.OK)) { //Revert the workflow state to ready
            try {
                m_workflowPersistenceService.saveWorkflowStatus(workflowActionStatus, State.READY);
            } catch (ServiceException e) {
                ms_logger.error("Failed to put the workflow {} to ready", workflowActionStatus.getWorkflowID(), e);
            }
        } else if (workflowActionStatus.getCode().equals(StatusCode.PROCESSING)) { //Set to running and then back to the previous state
            try {
                // The previous status and state are read before RUNNING is saved, so they show
                // what was stored before this PROCESSING update.
                WorkflowActionStatus previousStatus = m_workflowPersistenceService.retrieveWorkflowStatus(workflowActionStatus.getWorkflowID());
                final State previousState = m_workflowPersistenceService.getWorkflowStateByUUID(workflowActionStatus.getWorkflowID());
                m_workflowPersistenceService.saveWorkflowStatus(workflowActionStatus, State.RUNNING);
                // With no earlier status, one is built from the current status's service, action,
                // code and context with an empty message key, so the restore step still has a
                // status to save.
                if(Objects.isNull(previousStatus)){
                    previousStatus = new WorkflowActionStatus(workflowActionStatus.getServiceName(),
                            workflowActionStatus.getActionName(), workflowActionStatus.getWorkflowID(),
                            workflowActionStatus.getIntegrationTypeStatus().getCode(),
                            workflowActionStatus.getIntegrationTypeStatus().getContext(), "", null);
                }
                // Pauses one millisecond between the RUNNING record and the restored record.
                Thread.sleep(1L);
                // Restores the earlier state, so RUNNING lasts only between the two saves; an
                // interrupt during the sleep skips this restore.
                m_workflowPersistenceService.saveWorkflowStatus(previousStatus, previousState);
            } catch (ServiceException e) {
                ms_logger.error("Failed to put the workflow {} to running", workflowActionStatus.getWorkflowID(),e);
            } catch (InterruptedException e){
                ms_logger.error("Failed to wait for a sec before reverting from running to ready", e);
            }
        } else { //Set the workflow state to retry
            try {
                m_workflowPersistenceService.saveWorkflowStatus(workflowActionStatus, State.RETRY);
            } catch (ServiceException e) {
                ms_logger.error("Failed to put the workflow {} to retry", workflowActionStatus.getWorkflowID(),e);
            }
        }
    }

    /**
     * Builds one history entry per stored status in the same order, keeping its time and state.
     */
    private List<WorkflowStateHistory> buildWorkflowStateHistory(final List<WorkflowStatus> workflowStatuses, final Locale locale){
        final List<WorkflowStateHistory> workflowStateHistories = new ArrayList<>(workflowStatuses.size());
        String message;
        for (final WorkflowStatus workflowStatus : workflowStatuses) {
            // Reset for each status, so an entry with no action status, or whose localization
            // fails, gets a null message instead of the previous entry's message.
            message = null;
            try {
                if (workflowStatus.getWorkflowActionStatus() != null) {
                    message = m_statusLocalizer.localizeStatusMessage(workflowStatus.getWorkflowActionStatus().getIntegrationTypeStatus(), locale);
                }
            } catch (ServiceException e) {
                ms_logger.error("Failed to find localized error message for message key: {}",
                        workflowStatus.getWorkflowActionStatus().getIntegrationTypeStatus().getMessageKey(), e);
            }
            workflowStateHistories.add(new WorkflowStateHistory(workflowStatus.getTimeOccurred(), workflowStatus.getState(), message));
        }

        return workflowStateHistories;
    }

    /**
     * Returns a status instead of throwing so that addWorkflow and updateWorkflow can turn any
     * non-OK result into a ServiceException with the same message key.
     */
    private WorkflowActionStatus workflowIsDuplicate(final Workflow workflow) throws ServiceException {
        Objects.requireNonNull(workflow, "Workflow cannot be null");

        final Workflow workflowWithSameName = m_workflowPersistenceService.getWorkflowByName(workflow.getName());
        // A name clash counts only against a different ID; for example, saving a workflow named
        // "X" with the ID of the stored "X" passes this check.
        if (workflowWithSameName != null && !workflowWithSameName.getID().equals(workflow.getID())) {
            ms_logger.info("A workflow with name {} already exists", workflow.getName());
            final Object[] messageArguments = new Object[]{workflow.getName()};
            return new WorkflowActionStatus(ESO, "",
                    workflow.getID(), StatusCode.BAD_REQUEST,
                    StatusContext.START, "workflow.name.exists", messageArguments);
        }

        // Checked only when the name is free; the name message is reported first when both checks
        // would fail.
        final Workflow workflowWithSameSteps = getWorkflowWithSameSteps(workflow);
        if (workflowWithSameSteps != null) {
            ms_logger.info("workflow {} has the same steps and parameters as the new workflow", workflowWithSameSteps.getName());
            final Object[] messageArguments = new Object[]{workflowWithSameSteps.getName()};
            return new WorkflowActionStatus(ESO, "",
                    workflow.getID(), StatusCode.BAD_REQUEST,
                    StatusContext.START, "workflow.has.same.steps", messageArguments);
        }

        final Object[] messageArguments = new Object[]{workflow.getName()};
        return new WorkflowActionStatus(ESO, "",
                workflow.getID(), StatusCode.OK,
                StatusContext.START, "ok", messageArguments);
    }

    /**
     * The first step is treated as the trigger; a workflow with no steps makes get(0) throw
     * IndexOutOfBoundsException.
     */
    private WorkflowActionStatus missingNeededFilter(final Workflow workflow, final Locale locale){

        final Step trigger = workflow.getSteps().get(0);
        final String actionName = trigger.getStepConfiguration().getTypeName();
        final Map<String, IDataValue> properties = trigger.getStepConfiguration().
                getConfigurationParams().getAllProperties();
        // A null property map and an empty one both count as having no filter.
        final boolean hasProperties = properties != null && properties.isEmpty() == false;

        // Only the "new-vulnerabilities" action needs a filter; any other trigger action passes
        // whatever its properties.
        if(actionName.equals("new-vulnerabilities") && !hasProperties){
            // The localized action name becomes the message argument, so the error shows the name
            // in the caller's locale.
            final String localizedActionName = m_serviceCommunication.getMessage(trigger.getServiceName(), m_workflowServiceRegistry, actionName, locale);
            final Object[] localizedActionNameArray = new Object[]{localizedActionName};
            return new WorkflowActionStatus(trigger.getServiceName(), actionName,
                    workflow.getID(), StatusCode.BAD_REQUEST, StatusContext.START, "missing.required.filter", localizedActionNameArray);
        }

        return new WorkflowActionStatus(trigger.getServiceName(), actionName,
                workflow.getID(), StatusCode.OK, StatusContext.START, "ok", null);
    }

    /*
	 * Find workflows that use this service and attempts to start them again
	 */
    private boolean resumeWorkflows(final String serviceName) throws ServiceException {
        // Covers workflows of every silo that use the service, not only the current one.
        final Map<SiloWorkflow, State> siloWorkflowToStateMap = m_workflowPersistenceService.getAllTenantWorkflowsAndStatesUsingService(serviceName);
        boolean success = true;
        for (final Map.Entry<SiloWorkflow, State> siloWorkflowAndState : siloWorkflowToStateMap.entrySet()) {
            final Workflow workflow = siloWorkflowAndState.getKey().getWorkflow();
            final State state = siloWorkflowAndState.getValue();
            // Only workflows whose stored state is active and whose step services have all
            // advertised are started again; the rest are left alone.
            if (State.isActive(state) && isConfigurableWorkflow(workflow)) {
                final boolean thisWorkflowSucceeded = handleWorkflow(workflow);
                // A failure is logged and remembered while the loop goes on with the remaining
                // workflows.
                if (!thisWorkflowSucceeded) {
                    ms_logger.error("Could not start workflow {}", workflow);
                    success = false;
                }
            }
        }
        return success;
    }

    private boolean handleWorkflow(final Workflow workflow) throws ServiceException {
        // Passes the shared registry so the communicator can reach the advertised services for
        // each step.
        return m_serviceCommunication.handleWorkflow(workflow, m_workflowServiceRegistry);
    }

    private boolean isConfigurableWorkflow(final Workflow workflow) {
        // Returns false at the first step whose service has not advertised and logs only that
        // service.
        final Set<String> serviceNames = m_workflowServiceRegistry.getAllAdvertisedServiceNames();
        for (final Step workflowStep : workflow.getSteps()) {
            if (!serviceNames.contains(workflowStep.getServiceName())) {
                ms_logger.info("Workflow relies on service {}, which has not advertised itself", workflowStep.getServiceName());
                return false;
            }
        }
        return true;
    }

    private Workflow getWorkflowWithSameSteps(final Workflow newWorkflow) throws ServiceException {
        // Goes through the public lookup, so every stored workflow is loaded on each add or
        // update.
        final Collection<Workflow> allWorkflows = getAllWorkflows();
        final int numStepsInNewWorkflow = newWorkflow.getSteps().size();
        for (final Workflow workflow : allWorkflows) {
            // The workflow's own stored copy is skipped, so updating without changing the steps
            // does not match itself.
            if (!workflow.getID().equals(newWorkflow.getID())) {
                // The size test is a quick filter before full list equality, which depends on how
                // Step defines equals; the first match found is returned.
                if (workflow.getSteps().size() == numStepsInNewWorkflow && newWorkflow.getSteps().equals(workflow.getSteps())) {
                    return workflow;
                }
            }
        }
        return null;
    }

    private String localizeStatusMessage(final UUID workflowID, final Locale locale) throws ServiceException {

        // Uses the latest stored action status; with none, null is returned and nothing is
        // localized.
        final WorkflowActionStatus status = m_workflowPersistenceService.retrieveWorkflowStatus(workflowID);

        if(status == null){
            return null;
        }

        return m_statusLocalizer.localizeStatusMessage(status.getIntegrationTypeStatus(), locale);
    }

    private static final Logger ms_logger = LoggerFactory.getLogger(ConductorService.class);

    private final IWorkflowServiceCommunicator m_serviceCommunication;
    private final IWorkflowPersistenceService m_workflowPersistenceService;
    private final IManagedServicePropertiesService m_workflowPropertiesService;

    private ISiloIDProvider m_siloIDProvider;

    private final IWorkflowStatusProcessor m_workflowStatusProcessor;

    /**
     * Created with the instance and holds the services that have advertised; it is passed to every
     * communicator call and to the status localizer.
     */
    private final WorkflowServiceRegistry m_workflowServiceRegistry = new WorkflowServiceRegistry();

    /**
     * Map keys shared by getWorkflowStateByUUID, which writes them, and getAllWorkflowHistories,
     * which reads them.
     */
    private static final String WORKFLOW_STATE = "workflow_state";
    private static final String LOCALIZED_MESSAGE = "localized_message";
    private static final String NO_WORKFLOW_WITH_ID = "There is no workflow with ID ";
    /**
     * Message arguments attached to every historical status built in
     * saveHistoricalWorkflowStatuses.
     */
    private static final String[] PLACEHOLDER = { "ABC", "123"} ;
}
