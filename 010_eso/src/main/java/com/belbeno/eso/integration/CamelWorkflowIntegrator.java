/*
 * Wires workflow steps into Apache Camel through a CamelIntegrationCommunicator built from the
 * given strategy. configureWorkflowStep wraps the action's processEvent in a Camel Processor and
 * registers a route for the step, keyed by the step UUID and its configuration type name. It then
 * records the workflow's steps as an integration option. Removing steps, firing events and firing
 * statuses go straight to the same communicator, so every call on one instance shares that
 * communicator's Camel context.
 */
package com.belbeno.eso.integration;

import com.google.common.annotations.VisibleForTesting;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.workflow.IWorkflowAction;
import com.belbeno.eso.workflow.IWorkflowIntegrator;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.eso.workflow.WorkflowActionInfo;
import com.belbeno.eso.workflow.WorkflowActionStatus;
import com.belbeno.integration.communication.CamelIntegrationCommunicator;
import com.belbeno.integration.communication.CamelIntegrationStrategy;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.dto.Step;

import java.util.Objects;

import org.apache.camel.CamelContext;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CamelWorkflowIntegrator implements IWorkflowIntegrator {

  private static final Logger ms_logger = LoggerFactory.getLogger(CamelWorkflowIntegrator.class);

  public CamelWorkflowIntegrator(CamelIntegrationStrategy integrationStrategy) {
    // The strategy is passed on unchecked; this class holds no other state.
    m_camelIntegrationCommunicator = new CamelIntegrationCommunicator(integrationStrategy);
  }

  @Override
  public void configureWorkflowStep(Workflow workflow, Step workflowStep, IWorkflowAction workflowAction) throws ServiceException {
    Objects.requireNonNull(workflow, "Workflow may not be null");
    Objects.requireNonNull(workflowStep, "Workflow step may not be null");
    Objects.requireNonNull(workflowAction, "Workflow action may not be null");
    // The action's info supplies the name, consumes and produces values for the route, so an
    // action without info is rejected before anything is registered.
    WorkflowActionInfo info = Objects.requireNonNull(workflowAction.getActionInfo(), "No info defined for action");

    // This is the routine that is called by the Camel route on event receipt
    // When it matches the route, it simply passes the event to the action
    // through its processEvent handler.
    Processor processor = exchange -> {
      // An event arriving on the route is read from the in message body as an Event and handed to
      // the action with the step. A ServiceException from the action is logged without its stack
      // trace and the event is dropped, so the route itself does not fail.
      try {
        Message inMessage = exchange.getIn();
        Event event = inMessage.getBody(Event.class);

        workflowAction.processEvent(workflowStep, event);
      } catch (ServiceException e) {
        ms_logger.error("Error processing event for route {}: {}", getRouteID(workflowStep), e.getMessage());
      }
    };

    // Set up or update the route in the Camel context.
    // The route is made up of the step's UUID and the step configuration's type name as the
    // route ID.
    try {
      // The route is registered under the same ID that getRouteID gives the processor's log line,
      // so log entries match the route that failed.
      String routeID = getRouteID(workflowStep);
      m_camelIntegrationCommunicator.configureRoute(routeID,
		  m_camelIntegrationCommunicator.new EsoRouteBuilder(
			  workflow.getSteps(), workflowStep, info.getActionName(),
			  info.getConsumes(), info.getProduces(), processor)
      );

      ms_logger.debug("Configured action step: {} for workflow: {}", info.getActionName(), workflow.getName());

      // This runs only after configureRoute returns, so a step whose route fails is never recorded
      // as an integration option.
      m_camelIntegrationCommunicator.addIntegrationOption(workflow.getID(), workflow.getSteps());
    } catch (Exception e) {
      // Any exception from route setup, checked or not, is logged and rethrown wrapped in a
      // ServiceException.
      ms_logger.error("Problem configuring step for action {}: {}", info.getActionName(), e.getMessage());
      throw new ServiceException(e);
    }
  }

  @Override
  public void removeWorkflowStep(Step workflowStep) {
    m_camelIntegrationCommunicator.removeStep(workflowStep);
  }

  @Override
  public void fireEvent(Step workflowStep, Event event) {
    m_camelIntegrationCommunicator.fireEvent(workflowStep, event);
  }

  @Override
  public void fireStatus(WorkflowActionStatus status) {
    // The workflow status is unwrapped to its integration type status before it is fired.
    m_camelIntegrationCommunicator.fireStatus(status.getIntegrationTypeStatus());
  }

  private String getRouteID(Step workflowStep) {
    // For a step with UUID u and type name T the ID is "u-T", so two steps sharing a UUID but
    // differing in type get separate routes.
    return workflowStep.getUUID().toString() + "-" + workflowStep.getStepConfiguration().getTypeName();
  }

  @VisibleForTesting
  CamelContext getCamelContext() {
    return m_camelIntegrationCommunicator.getCamelContext();
  }

  private final CamelIntegrationCommunicator m_camelIntegrationCommunicator;

}
