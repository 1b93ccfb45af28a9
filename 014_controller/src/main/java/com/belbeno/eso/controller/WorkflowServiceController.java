/*
 * Exposes a workflow service over HTTP as a Spring MVC controller: it returns workflow ids,
 * service info and the list of actions, looks up one action's metadata by name, and configures or
 * removes workflows. Every handler delegates to the one injected IWorkflowService and keeps no
 * other state. A failed configure becomes a 400 carrying the exception message, and a failed
 * removal becomes a 500 with fixed text.
 */
package com.belbeno.eso.controller;

import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.workflow.IWorkflowAction;
import com.belbeno.eso.workflow.IWorkflowService;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.eso.workflow.WorkflowActionMetadata;
import com.belbeno.eso.workflow.WorkflowServiceInfo;

import java.util.Collection;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class WorkflowServiceController {
    /**
     * Spring calls this constructor with the IWorkflowService bean.
     */
    @Autowired
    public WorkflowServiceController(IWorkflowService workflowService) {
        m_workflowService = workflowService;
    }

    /**
     * Uses POST because the lookup needs ServiceProperties from the request body. It scans the
     * actions for an exact, case-sensitive name match. With actions "a" and "b", a request for "b"
     * returns b's metadata with 200, and a request for "c" returns a null body with 400.
     */
    @RequestMapping(value = "/metadata/{actionName}", method = RequestMethod.POST, produces = { "application/json" })
    @ResponseBody
    public ResponseEntity<WorkflowActionMetadata> getActionMetadata(@PathVariable String actionName,
            @RequestBody ServiceProperties serviceProperties) throws ServiceException {
        WorkflowActionMetadata metadata = null;
        Collection<IWorkflowAction> actions = m_workflowService.getActions();

        for (IWorkflowAction action : actions) {
            if (action.getActionInfo().getActionName().equals(actionName)) {
                // If the matching action returns null metadata, the response is also 400. A
                // ServiceException thrown here is not caught and leaves the handler.
                metadata = action.getActionMetadata(serviceProperties);
                // Stops at the first match, so with duplicate names the one earliest in the
                // collection's iteration order wins.
                break;
            }
        }

        return new ResponseEntity<WorkflowActionMetadata>(metadata,
                (metadata != null) ? HttpStatus.OK : HttpStatus.BAD_REQUEST);
    }

    @RequestMapping(value = "/workflows", method = RequestMethod.GET, produces = { "application/json" })
    @ResponseBody
    public ResponseEntity<Collection<UUID>> getWorkflowIds() {
        return new ResponseEntity<Collection<UUID>>(m_workflowService.getAllWorkflowIds(), HttpStatus.OK);
    }

    @RequestMapping(value = "/infos", method = RequestMethod.GET, produces = { "application/json" })
    @ResponseBody
    public ResponseEntity<WorkflowServiceInfo> getWorkflowServiceInfo() {
        return new ResponseEntity<WorkflowServiceInfo>(m_workflowService.getWorkflowServiceInfo(), HttpStatus.OK);
    }

    @RequestMapping(value = "/infos/actions", method = RequestMethod.GET, produces = { "application/json" })
    @ResponseBody
    public ResponseEntity<Collection<IWorkflowAction>> getActions() {
        return new ResponseEntity<Collection<IWorkflowAction>>(m_workflowService.getActions(), HttpStatus.OK);
    }

    /**
     * Catches only ServiceException, which becomes a 400 whose body is the exception message. Any
     * other exception propagates.
     */
    @RequestMapping(value = "/workflows", method = RequestMethod.POST)
    public ResponseEntity<String> configureWorkflow(@RequestBody(required = true) Workflow workflow) {
        try {
            m_workflowService.configureWorkflow(workflow);
        } catch (ServiceException e) {
            LOGGER.error("Cannot configure workflow {}", workflow.getName(), e);
            return new ResponseEntity<String>(e.getMessage(), HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<String>(HttpStatus.OK);
    }

    /**
     * Takes the workflow in the body of a DELETE request and catches any RuntimeException,
     * returning 500 with the workflow's name in the message.
     */
    @RequestMapping(value = "/workflow/stop", method = RequestMethod.DELETE)
    public ResponseEntity<String> removeWorkflow(@RequestBody Workflow workflow) {
        try {
            m_workflowService.removeWorkflow(workflow);
        } catch (RuntimeException e) {
            LOGGER.error("Cannot remove workflow {}", workflow.getName(), e);
            return new ResponseEntity<String>("Cannot remove workflow " + workflow.getName(),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<String>(HttpStatus.OK);
    }

    /**
     * Shared by both error paths, which log the workflow name together with the exception.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowServiceController.class);

    private IWorkflowService m_workflowService;
}
