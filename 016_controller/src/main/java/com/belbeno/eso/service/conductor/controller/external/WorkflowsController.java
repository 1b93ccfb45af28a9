package com.belbeno.eso.service.conductor.controller.external;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.service.conductor.controller.ControllerExceptionHandler;
import com.belbeno.eso.workflow.IWorkflowConductorService;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.eso.workflow.WorkflowStateHistory;
import com.belbeno.integration.dto.State;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * RESTful controller for the conductor service.
 */
@RestController
@RequestMapping("/conductor-service/api/workflows")
public class WorkflowsController extends ControllerExceptionHandler {
    private final IWorkflowConductorService m_conductorService;

    @Autowired
    public WorkflowsController(final IWorkflowConductorService workflowConductorService) {
        super();
        m_conductorService = Objects.requireNonNull(workflowConductorService, "The conductor service cannot be null");
    }

    /**
     * DATA and SUMMARIES are response map keys, and UUIDSTRING is the name of the uuid path
     * variable. The "default.*" values are message keys
     * that must exist in the message source, because renderLocalizedMessages looks them up without
     * a fallback.
     */
    private static final String DATA = "data";
    private static final String SUMMARIES = "summary";
    private static final String UUIDSTRING = "uuid";
    private static final String WORKFLOW_SUCCESSFUL_START = "default.workflow.start";
    private static final String WORKFLOW_ERROR = "default.workflow.error";
    private static final String WORKFLOW_STOP = "default.workflow.stop";
    private static final String DEFAULT_SUCCESS = "default.success.message";
    /**
     * This is a String because annotation defaultValue only accepts String constants. Spring
     * converts it to the int results parameter.
     */
    private static final String DEFAULT_PAGE_SIZE = "500";

    /**
     * Fetches all workflows or a singular workflow.
     *
     * @param locale The client locale.
     * @param name   The name of the workflow (if null, defaults to retrieve all workflows).
     * @return The requested workflows if any.
     * @throws ServiceException Communication or retrieval exception.
     */
    @RequestMapping(value = "/", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> getWorkflows(final Locale locale,
                                                            @RequestParam(required = false) final String name)
            throws ServiceException {

        final Map<String, Object> workflows = new HashMap<>();
        // A missing or empty name returns everything. Any other value looks up exactly one
        // workflow by name.
        if (name == null || name.isEmpty()) {
            workflows.put(DATA, m_conductorService.getAllWorkflows());
            // The locale is passed on as received here, without the default-locale substitution
            // that renderLocalizedMessages applies.
            workflows.put(SUMMARIES, m_conductorService.getAllWorkflowSummaries(locale));
        } else {
            // The single workflow is wrapped so "data" is a collection in both branches. A null
            // lookup result becomes a one-element set holding null.
            workflows.put(DATA, Collections.singleton(m_conductorService.getWorkflowByName(name)));
            workflows.put(SUMMARIES, m_conductorService.getWorkflowSummaryByName(name, locale));
        }
        return new ResponseEntity<>(workflows, HttpStatus.OK);
    }

    /**
     * Fetches workflow histories between the two specified times.
     *
     * @param locale   The client locale.
     * @param fromDate The initial time for the histories.
     * @param toDate   The last time for the histories.
     * @return The requested histories, if any.
     * @throws ServiceException Communication or fetching problem.
     */
    @RequestMapping(value = "/history/{fromDate}/{toDate}", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> getAllWorkflowHistories(final Locale locale, final @PathVariable long fromDate, final
    @PathVariable long toDate) throws ServiceException {

        final Map<String, Object> workflowHistories = new HashMap<>();
        // Both path values are milliseconds since the epoch, as taken by new Date(long).
        workflowHistories.put(DATA, m_conductorService.getAllWorkflowHistories(locale, new Date(fromDate), new Date
                (toDate)));
        return new ResponseEntity<>(workflowHistories, HttpStatus.OK);
    }

    @RequestMapping(value = "/{uuid}/history", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> importWorkflowHistory(final Locale locale,
                                                                     final @PathVariable(UUIDSTRING) UUID uuid,
                                                                     final @RequestBody List<WorkflowStateHistory> workflowStateHistories) throws ServiceException {
        // The success message is built only after the save returns. A ServiceException skips it
        // and goes to the inherited handler.
        m_conductorService.saveHistoricalWorkflowStatuses(uuid, workflowStateHistories);

        final Map<String, Object> response = new HashMap<>();
        response.put( DATA, renderLocalizedMessages(locale, DEFAULT_SUCCESS) );
        return new ResponseEntity<>( response, HttpStatus.OK );
    }

    /**
     * Provides workflows for paging data tables.
     *
     * @param dir        The ordering direction.
     * @param results    The maximum number of results to be returned.
     * @param startIndex The beginning index at which to start.
     * @param sort       The field to sort by.
     * @return The Map of results.
     * @throws ServiceException
     */
    @RequestMapping(value = "/paged/", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> getWorkflows(
            @RequestParam(value = "dir", required = false, defaultValue = "desc" ) String dir,
            @RequestParam(value = "results", required = false, defaultValue = DEFAULT_PAGE_SIZE) int results,
            @RequestParam(value = "startIndex", required = false, defaultValue = "0") int startIndex,
            @RequestParam(value = "sort", required = false, defaultValue = "workflow_name") String sort)
            throws ServiceException {

        // Sets up the sorting options
        final Sort.Direction direction = (dir.equalsIgnoreCase( "desc" )) ?
                Sort.Direction.DESC : Sort.Direction.ASC;
        // Any dir other than "desc", in any case, sorts ascending, including unknown values. The
        // sort property name is passed through unchanged.
        final Sort.Order sortOrder = new Sort.Order( direction, sort );
        final Sort sortCriterion = new Sort( Collections.singletonList( sortOrder ) );

        // Converts a row offset into a page index by integer division. With startIndex 1200 and
        // results 500 the page is 2, rows 1000-1499, so offsets round down to a page boundary.
        // results 0 throws ArithmeticException. PageRequest rejects a negative page or a size
        // below 1.
        final Pageable pageable = new PageRequest( startIndex / results, results, sortCriterion );

        final Map<String, Object> workflowResults = new HashMap<>();
        final Page<Workflow> workflowPage = m_conductorService.getWorkflows( pageable );
        workflowResults.put( "resources", workflowPage.getContent() );

        final Map<String, String> pageInfo = new HashMap<>();
        // Reports the derived page index, not the startIndex the client sent.
        pageInfo.put( "number", Integer.toString( pageable.getPageNumber() ) );
        pageInfo.put( "size", Integer.toString( pageable.getPageSize() ) );
        pageInfo.put( "totalResources", Long.toString( workflowPage.getTotalElements() ) );
        pageInfo.put( "totalPages", Integer.toString( workflowPage.getTotalPages() ) );
        workflowResults.put( "page", pageInfo );

        return new ResponseEntity<>(workflowResults, HttpStatus.OK);
    }

    @RequestMapping(value = "/count/{state}", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    public ResponseEntity<Map<String, Integer>> getWorkflowCountForState(@PathVariable String state) throws
            ServiceException {
        // The path segment is upper-cased before the enum lookup, so "stopped" maps to STOPPED. A
        // name with no matching constant throws IllegalArgumentException, which the generic
        // handler answers with 500.
        final int count = m_conductorService.getWorkflowCountForState(State.valueOf(state.toUpperCase()));
        final Map<String, Integer> countMap = Collections.singletonMap(DATA, count);
        return new ResponseEntity<>(countMap, HttpStatus.OK);
    }

    /**
     * Endpoint for the title page 'add/create a flow' modal. The request body should contain a field for flow name,
     * and a map of the responses to the each action in the flow.
     *
     * @param locale   The client locale.
     * @param workflow The workflow with new information to be created.
     * @return The updated workflow.
     * @throws ServiceException Problem saving the workflow.
     */
    @RequestMapping(value = "/", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> createWorkflow(final Locale locale, final @RequestBody Workflow
            workflow) throws ServiceException {
        final Workflow returnedWorkflow = m_conductorService.addWorkflow(workflow, locale);

        final Map<String, Object> workflowMap = new HashMap<>();
        workflowMap.put(DATA, returnedWorkflow);
        // The summary is fetched by the ID on the returned workflow, so it reflects whatever ID
        // the service assigned on creation.
        workflowMap.put(SUMMARIES, m_conductorService.getWorkflowSummaryByUUID(returnedWorkflow.getID(), locale));
        return new ResponseEntity<>(workflowMap, HttpStatus.OK);
    }

    /**
     * Fetches a workflow.
     *
     * @param locale The client locale.
     * @param uuid   The id of the workflow.
     * @return The requested workflow.
     * @throws ServiceException
     */
    @RequestMapping(value = "/{uuid}", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> getWorkflow(final Locale locale, final @PathVariable(UUIDSTRING) UUID
            uuid) throws ServiceException {
        final Map<String, Object> workflow = new HashMap<>();
        workflow.put(DATA, m_conductorService.getWorkflowByUUID(uuid));
        workflow.put(SUMMARIES, m_conductorService.getWorkflowSummaryByUUID(uuid, locale));
        return new ResponseEntity<>(workflow, HttpStatus.OK);
    }

    /**
     * Fetches a flows state from conductor.
     *
     * @param locale The client locale.
     * @param uuid   The id of the workflow.
     * @return The requested workflow.
     * @throws ServiceException
     */
    @RequestMapping(value = "/{uuid}/state", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    public ResponseEntity<Map<String, String>> getWorkflowState(final Locale locale, final @PathVariable(UUIDSTRING)
            UUID uuid) throws ServiceException {

        // A null state returns 500 with an empty body directly, without passing through the
        // exception handlers.
        final Map<String, String> workflowState = m_conductorService.getWorkflowStateByUUID(uuid, locale);
        if (workflowState == null) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        } else {
            return new ResponseEntity<>(workflowState, HttpStatus.OK);
        }
    }

    /**
     * Deletes a workflow.
     *
     * @param uuid The id of the workflow to delete.
     * @return The response string and workflow.
     * @throws ServiceException Failure to disassociate actions and connectors, or to delete the workflow JSON or actual
     *                          workflow.
     */
    @RequestMapping(value = "/{uuid}", method = RequestMethod.DELETE, produces = "application/json")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> deleteWorkflow(final @PathVariable(UUIDSTRING) UUID uuid) throws
            ServiceException {
        final Map<String, Object> workflow = new HashMap<>();
        workflow.put(DATA, m_conductorService.deleteWorkflowByUUID(uuid));
        return new ResponseEntity<>(workflow, HttpStatus.OK);
    }

    /**
     * Deletes a given amount of workflows.
     *
     * @param locale The client locale.
     * @param uuids  The UUIDs of the workflows desired to delete.
     * @return The workflows and their associated response strings.
     */
    @RequestMapping(value = "/", method = RequestMethod.DELETE, produces = "application/json")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> bulkDeleteWorkflows(final Locale locale, final @RequestBody
    Collection<String> uuids) {
        // Results are keyed by the raw id string. A repeated id is processed again and only its
        // last outcome is kept.
        final Map<String, String> workflows = new HashMap<>();

        // Each id is handled on its own, so a ServiceException for one still lets the rest run,
        // and the response is always 200. A malformed id makes UUID.fromString throw
        // IllegalArgumentException, which is not caught here. That aborts the loop with the
        // earlier deletions already done.
        for (final String uuid : uuids) {
            try {
                m_conductorService.deleteWorkflowByUUID(UUID.fromString(uuid));
                workflows.put(uuid, renderLocalizedMessages(locale, WORKFLOW_STOP));
            } catch (final ServiceException exception) {
                workflows.put(uuid, renderLocalizedMessages(locale, WORKFLOW_ERROR));
            }
        }

        final Map<String, Object> response = new HashMap<>();
        response.put(DATA, workflows);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Endpoint for saving a request. The request body should contain a field for flow name, and a map of the responses
     * to the each action in the flow, an example of this is:
     * <p>
     * {
     * "name" : "Testing request parsing",
     * "actions" : {
     * "MCPEndpoint1" : { "description" : "Test",
     * "test" : "value",
     * "2" : "values"
     * },
     * "MCPEndpoint2" : { "test" : "value"
     * },
     * "MCPEndpoint3" : { "test" : "Value",
     * "test2" : "value2"
     * }
     * },
     * }
     *
     * @param locale The client locale.
     * @param workflow The workflow with new information to be updated.
     * @return The updated workflow.
     * @throws ServiceException Problem saving the workflow.
     */
    @RequestMapping(value = "/{uuid}", method = RequestMethod.PUT, produces = "application/json")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> updateWorkflow(final Locale locale, final @RequestBody Workflow workflow) throws ServiceException {
        // The {uuid} path segment is not bound. The workflow's own ID from the body is what
        // identifies it, both here and for the summary below.
        final Workflow updatedWorkflow = m_conductorService.updateWorkflow(workflow, locale);

        final Map<String, Object> workflowAndStatus = new HashMap<>();
        workflowAndStatus.put( DATA, updatedWorkflow );
        // The summary is fetched before the null check, so it also runs when the update returned
        // null.
        workflowAndStatus.put( SUMMARIES, m_conductorService.getWorkflowSummaryByUUID( workflow.getID(), locale ) );

        // A null result from the service becomes 400, with "data" holding null.
        if (updatedWorkflow == null) {
            return new ResponseEntity<>(workflowAndStatus, HttpStatus.BAD_REQUEST);
        } else {
            return new ResponseEntity<>(workflowAndStatus, HttpStatus.OK);
        }
    }

    /**
     * Starts a workflow.
     *
     * @param locale The client locale.
     * @param uuid   The id of the workflow to start.
     * @return The response string and the id of the started workflow.
     * @throws ServiceException
     */
    @RequestMapping(value = "/{uuid}/state", method = {RequestMethod.POST, RequestMethod.PUT})
    @ResponseBody
    public ResponseEntity<Map<String, Object>> startWorkflow(final Locale locale,
                                                             final @PathVariable(UUIDSTRING) UUID uuid) throws ServiceException {
        // A false result is answered with the error message and 400. A ServiceException goes to
        // the inherited handler instead.
        final boolean success = m_conductorService.startWorkflowByUUID(uuid);
        final Map<String, Object> response = new HashMap<>();

        if (success) {
            response.put(DATA, renderLocalizedMessages(locale, WORKFLOW_SUCCESSFUL_START));
            return new ResponseEntity<>(response, HttpStatus.OK);
        } else {
            response.put(DATA, renderLocalizedMessages(locale, WORKFLOW_ERROR));
            return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Starts a number of workflows.
     *
     * @param locale The client locale.
     * @param uuids  A collection of the workflow ids to start.
     * @return The workflows and their associated response strings.
     */
    @RequestMapping(value = "/state", method = RequestMethod.PUT)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> bulkStartWorkflows(final Locale locale, final @RequestBody Collection<String> uuids) {
        final Map<String, String> workflows = new HashMap<>();

        // A false result and a ServiceException both report the error message for that id. The
        // overall response is still 200, and a malformed id aborts the loop as in bulk delete.
        for (final String uuid : uuids) {
            try {
                final boolean workflowStarted = m_conductorService.startWorkflowByUUID(UUID.fromString(uuid));
                workflows.put(uuid, (workflowStarted) ? renderLocalizedMessages(locale, WORKFLOW_SUCCESSFUL_START) :
                        renderLocalizedMessages(locale, WORKFLOW_ERROR));
            } catch (final ServiceException exception) {
                workflows.put(uuid, renderLocalizedMessages(locale, WORKFLOW_ERROR));
            }
        }

        final Map<String, Object> response = new HashMap<>();
        response.put(DATA, workflows);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Stops a workflow.
     *
     * @param locale The client locale.
     * @param uuid   The id of the workflow to stop.
     * @return The response string signifying the stopped workflow.
     * @throws ServiceException
     */
    @RequestMapping(value = "/{uuid}/state", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> stopWorkflow(final Locale locale,
                                                            final @PathVariable(UUIDSTRING) UUID uuid) throws
            ServiceException {
        //NOTE: here we should have a check that ensures the workflow is running

        m_conductorService.stopWorkflowByUUID(uuid);
        // STOPPED is persisted only after the stop call returns. If the stop throws, the stored
        // state is left unchanged.
        m_conductorService.persistWorkflowState(uuid, State.STOPPED);
        final Map<String, Object> response = new HashMap<>();
        response.put(DATA, renderLocalizedMessages(locale, WORKFLOW_STOP));
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Stops a given amount of workflows.
     *
     * @param locale The client locale.
     * @param uuids  A collection of the UUIDs for the workflows to stop.
     * @return The report of stopping all specified workflows.
     */
    @RequestMapping(value = "/state", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> bulkStopWorkflows(final Locale locale, final @RequestBody
    Collection<String> uuids) {
        final Map<String, String> workflows = new HashMap<>();

        // Same per-id pattern as bulk start: a ServiceException on either the stop or the persist
        // step marks only that id as an error.
        for (final String uuid : uuids) {
            try {
                //NOTE: here we should have a check that ensures the workflow is running
                m_conductorService.stopWorkflowByUUID(UUID.fromString(uuid));
                // The id string is parsed again here. It already parsed successfully on the stop
                // call, so this parse cannot fail.
                m_conductorService.persistWorkflowState(UUID.fromString(uuid), State.STOPPED);
                workflows.put(uuid, renderLocalizedMessages(locale, WORKFLOW_STOP));
            } catch (final ServiceException exception) {
                workflows.put(uuid, renderLocalizedMessages(locale, WORKFLOW_ERROR));
            }
        }

        final Map<String, Object> response = new HashMap<>();
        response.put(DATA, workflows);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Will fetch localized messages to be compatible with json only.
     *
     * @param locale     The client locale.
     * @param messageKey The key to fetch the messages by.
     * @return The fetched message.
     */
    private String renderLocalizedMessages(final Locale locale, final String messageKey) {
        // Every caller passes one of the constant keys, so a null key can only come from a new
        // caller.
        Objects.requireNonNull(messageKey, "Message Key cannot be null");
        final Locale thisLocale = (locale == null) ? Locale.getDefault() : locale;

        // No default message is supplied, so a key missing from the source throws
        // NoSuchMessageException rather than returning null.
        return getMessageSource().getMessage(messageKey, null, thisLocale);
    }
}
