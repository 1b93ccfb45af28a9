/*
 * Wires integration steps together over Apache Camel. When a step's type consumes input, it joins
 * an inbound route keyed by its resolved from-URI, which it may share with other steps. When its
 * type produces output, it gets an outbound route reached through a direct-vm path named after the
 * step. configureStep builds both routes through EsoRouteBuilder and records the option's ordered
 * step list; fireEvent later uses that list to send an event to the outbound routes of the steps
 * it names. Inbound events are dispatched by step ID to the processor of the following step
 * through the shared route, trigger and processor maps, and removeStep undoes these registrations.
 */
package com.belbeno.integration.communication;

import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.Template;
import com.google.common.annotations.VisibleForTesting;
import com.belbeno.eso.domain.model.EntityQualifier;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.communication.api.IIntegrationCommunicator;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.IntegrationTypeStatus;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.integration.type.IIntegrationType;
import com.belbeno.integration.type.IntegrationTypeInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.model.RouteDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an implementation of the IIntegrationCommunicator interface that
 * relies on Camel.
 *
 */
public class CamelIntegrationCommunicator implements IIntegrationCommunicator {
	  /**
	   * Compiler for the URI and header templates; it is used by
	   * EsoRouteBuilder.templateSubstitution.
	   */
	  private final Handlebars m_handlebars = new Handlebars();
	  private static final Logger ms_logger = LoggerFactory.getLogger(
	      CamelIntegrationCommunicator.class);
  /**
   * Endpoint of the logging route built in the constructor; inbound and outbound routes hand
   * failed exchanges here once their retries run out.
   */
  private static final String DIRECT_DEAD = "direct:dead";
  private static final String DEAD_LETTER = "dead-letter";
  /**
   * Appended to a step's route ID to name its outbound route, so configureToRoute and
   * removeStepRoute derive the same ID.
   */
  private static final String TO_SUFFIX = "--to";

  private final CamelContext m_camelContext = new DefaultCamelContext();
  /**
   * Used by fireEvent and fireStatus to push bodies into endpoints from this context.
   */
  private final ProducerTemplate m_producerTemplate = m_camelContext.createProducerTemplate();
  private final CamelIntegrationStrategy m_communicationStrategy;
  /**
   * Maps a resolved inbound URI, which is also that route's ID, to the IDs of the steps sharing
   * the route; the route is removed only once its list is empty.
   */
  private final Map<String, Collection<UUID>> m_routeToStepIDs =
      new ConcurrentHashMap<>();
  /**
   * Keyed by the ID of a trigger step and holding the processor of the step configured to follow
   * it; there is one processor per trigger, so a later put for the same trigger replaces the
   * earlier one.
   */
  private final Map<UUID, Processor> m_stepIDToProcessor =
      new ConcurrentHashMap<>();
  /**
   * Step ID to the ID of the preceding step under which its processor is registered.
   */
  private final Map<UUID, UUID> m_stepIDToTriggerID =
      new ConcurrentHashMap<>();
  /**
   * Maps an integration option ID to its ordered steps; fireEvent reads it to resolve an event's
   * step IDs into target steps.
   */
  private final Map<UUID, List<Step>> m_integrationOptions = new ConcurrentHashMap<>();

  public CamelIntegrationCommunicator(
      CamelIntegrationStrategy communicationStrategy) {
    m_communicationStrategy = communicationStrategy;
    // A failure here is only logged, so the communicator is still constructed even if the context
    // did not start.
    try {
      m_camelContext.addRoutes(new RouteBuilder() {
        @Override
        public void configure() {
          from(DIRECT_DEAD)
              .routeId(DEAD_LETTER)
              .process(exchange -> {
                // Logs the undeliverable event together with the endpoint and route ID that Camel
                // records on the exchange when it gives up.
                Message message = exchange.getIn();
                Event event = message.getBody(Event.class);
                ms_logger.error("Could not deliver message {} to endpoint {} on route {}",
                    event, exchange.getProperty(Exchange.FAILURE_ENDPOINT),
                    exchange.getProperty(Exchange.FAILURE_ROUTE_ID));
              });
        }
      });

      m_camelContext.start();
    } catch (Exception e) {
      ms_logger.error("Problem starting Camel context: {}", e.getMessage());
    }
  }

  /**
   * Adds every route the builder defines and starts the one with the given ID; any Camel failure
   * is rethrown as a ServiceException.
   */
  public void configureRoute(String routeID, RouteBuilder routeBuilder)
      throws ServiceException {
    try {
      m_camelContext.addRoutes(routeBuilder);
      m_camelContext.startRoute(routeID);
    } catch (Exception e) {
      throw new ServiceException(e);
    }
  }

  @Override
  public void configureStep(IntegrationOption integrationOption, Step step, IIntegrationType integrationType)
      throws ServiceException {
    Objects.requireNonNull(integrationOption,
        "Integration option may not be null");
    Objects.requireNonNull(step, "Step may not be null");
    Objects.requireNonNull(integrationType, "Integration type may not be null");
    IntegrationTypeInfo info = Objects.requireNonNull(
        integrationType.getIntegrationTypeInfo(),
        "No info defined for integration type");
    try {
      String routeID = getRouteID(step);
      // Set up the endpoint configurations
      Processor processor = exchange -> {
        try {
          Message inMessage = exchange.getIn();
          Event event = inMessage.getBody(Event.class);
          Event newEvent = new Event(event.getData(), Collections.singleton(step.getUUID()));
          integrationType.processEvent(newEvent);
        } catch (ServiceException e) {
          // Errors from the integration type are logged, not rethrown, so they do not trigger the
          // route's redelivery or dead-letter handling.
          ms_logger.error("Error processing event for route {}: {}",
              getRouteID(step), e.getMessage());
        }
      };

      // Hook them up
      configureRoute(routeID, new EsoRouteBuilder(integrationOption.getSteps(), step,
          info.getIntegrationTypeName(),
          info.getConsumes(), info.getProduces(), processor));

      ms_logger.debug("Configured action step: {} for workflow: {}", info.getIntegrationTypeName(),
          integrationOption.getName());
    } catch (Exception e) {
      ms_logger.error("Problem configuring step for action {}: {}",
          info.getIntegrationTypeName(), e.getMessage());
      throw new ServiceException(e);
    }

    // Reached only after the routes were added, because the catch above rethrows; a later call for
    // another step of the same option overwrites the entry with that option's current step list.
    m_integrationOptions.put(integrationOption.getID(), integrationOption.getSteps());
  }

  @Override
  public void removeStep(Step step) {
    // Uses the same route ID derived when the step was configured, so the inbound registration and
    // the "--to" route can both be found.
    String routeID = getRouteID(step);
    removeStepRoute(routeID, TO_SUFFIX, step.getUUID());
    m_integrationOptions.remove(step.getStepConfiguration().getWorkflowID());
  }

  @Override
  public void fireEvent(Step step, Event event) {
    // The passed step only supplies the option ID; the event's own step IDs choose the targets,
    // and the outbound route of each matching step receives the event.
    Collection<Step> stepSendingThisEvent =
        findStepsWithConsumers(step.getStepConfiguration().getIntegrationOptionID(), event.getStepIDs());
    for (Step stepIn : stepSendingThisEvent) {
      String routeID = getRouteID(stepIn);
      String path = directRoutePath(routeID);
      try {
        // A failure for one target is logged and the loop carries on with the remaining targets.
        m_producerTemplate.sendBody(path, event);
      } catch(CamelExecutionException ce) {
    	  ms_logger.error("Camel Failed to execute the request", ce);
      }
    }
  }

  @Override
  public void fireStatus(IntegrationTypeStatus status) {
	try {
      // Sends to the strategy's status path, which is also the path
      // CamelIntegrationStatusCommunicator consumes from.
      m_producerTemplate.sendBody(
        m_communicationStrategy.getStatusPath(), status);
	} catch(CamelExecutionException ce) {
		ms_logger.error("Camel Failed to execute the request due to: {}", ce.getStackTrace());
	}
  }

  /**
   * Registers an option's steps without building any routes; fireEvent needs this entry to find
   * its targets.
   */
  public void addIntegrationOption(UUID integrationOptionID, List<Step> steps) {
    m_integrationOptions.put(integrationOptionID, steps);
  }

  private void removeStepRoute(String routeID, String suffix,
      UUID stepID) {
    try {
      // Only steps that joined an inbound route have a from-URI; the others go straight to the
      // outbound cleanup.
      String fromURI = findFromURI(stepID);
      if (fromURI != null) {
        Collection<UUID> stepIDs = m_routeToStepIDs.get(fromURI);
        if (stepIDs != null) {
          stepIDs.remove(stepID);
          // The shared inbound route, whose ID is its URI, is stopped and removed only when the
          // last step using it is gone.
          if (stepIDs.isEmpty()) {
            m_camelContext.stopRoute(fromURI);
            m_camelContext.removeRoute(fromURI);
            ms_logger.debug("Removed 'from' step configuration {}", routeID);
            m_routeToStepIDs.remove(fromURI);
          }
        }
        // This step's processor was stored under its trigger's ID, so that ID is looked up first
        // and then used to drop the processor.
        UUID triggerID = m_stepIDToTriggerID.remove(stepID);
        if (triggerID != null) {
          m_stepIDToProcessor.remove(triggerID);
        }
      }
      // The step's outbound route, if it has one, is removed too; its ID is the route ID plus "--to".
      String extendedRouteID = routeID + suffix;
      if (m_camelContext.getRoute(extendedRouteID) != null) {
        m_camelContext.stopRoute(extendedRouteID);
        m_camelContext.removeRoute(extendedRouteID);
        ms_logger.debug("Removed 'to' step configuration {}", routeID);
      }
    } catch (Exception e) {
      ms_logger.error("Problem removing step {}: {}", routeID, e.getMessage());
    }
  }

  /**
   * Returns the first inbound URI whose step list holds the ID, or null when none does.
   */
  private String findFromURI(UUID stepID) {
    /*
     * Unfortunately, this is a linear search. We might ought to keep a reverse map.
     */
    for (Map.Entry<String, Collection<UUID>> routeAndStepID : m_routeToStepIDs
        .entrySet()) {
      String fromURI = routeAndStepID.getKey();
      Collection<UUID> stepIDs = routeAndStepID.getValue();
      if (stepIDs.contains(stepID)) {
        return fromURI;
      }
    }
    return null;
  }

  @VisibleForTesting
  public CamelContext getCamelContext() {
    return m_camelContext;
  }

  private String directRoutePath(String routeID) {
    return "direct-vm://" + routeID;
  }

  /**
   * An unknown option is logged and yields an empty set, so fireEvent sends nothing.
   */
  private Collection<Step> findStepsWithConsumers(UUID integrationOptionID, Collection<UUID> stepIDs) {
    List<Step> steps = m_integrationOptions.get(integrationOptionID);
    if (steps == null) {
      ms_logger.error("Received an event for integration option id {}, "
          + "which was never configured", integrationOptionID);
      return Collections.EMPTY_SET;
    }
    Collection<Step> stepsWithConsumers = new HashSet<>();
    int numberOfSteps = steps.size();
    // The loop stops one short of the end, so the option's last step is never selected; with steps
    // A, B, C and event IDs {B, C}, only B is returned.
    for (int i = 0; i < numberOfSteps - 1; i++) {
      Step step = steps.get(i);
      if (stepIDs.contains(step.getUUID())) {
        stepsWithConsumers.add(step);
      }
    }
    return stepsWithConsumers;
  }

  private String getRouteID(Step step) {
    // Joins the step UUID, a hyphen and the step's type name; the same string, with "--to"
    // appended, names the outbound route, and it also forms the direct-vm path.
    return step.getUUID().toString() +
        "-" + step.getStepConfiguration().getTypeName();
  }

  /**
   * An implementation of the Camel RouteBuilder to pull the Camel routes together
   * for communicating with a single EndPoint.
   */
  public class EsoRouteBuilder extends RouteBuilder {
    protected final Step m_step;
    private final List<Step> m_stepsForThisIntegration;
    protected String m_integrationTypeName;
    protected EntityQualifier m_produces;
    protected EntityQualifier m_consumes;
    private final Processor m_processor;

    public EsoRouteBuilder(List<Step> stepsForThisIntegration, Step step,
        String integrationTypeName,
        EntityQualifier consumes,
        EntityQualifier produces,
        Processor processor) {
      m_stepsForThisIntegration = stepsForThisIntegration;
      m_step = step;
      m_integrationTypeName = integrationTypeName;
      m_consumes = consumes;
      m_produces = produces;
      m_processor = processor;
    }

    @Override
    public void configure() {
      // The same template context feeds the inbound URI, the outbound URI and the header
      // substitution.
      Map<String, Object> context = buildTemplateContext();
      configureFromRoute(context, m_processor);
      configureToRoute(context);
    }

    protected void configureFromRoute(Map<String, Object> context,
        Processor processor) {
      // Unpacking the event; hooking up to multiple input sources
      String fromURI = m_communicationStrategy.getFromTemplate();
      // A null from template, or a type that consumes nothing, gets neither an inbound route nor a
      // processor registration.
      if (fromURI != null) {
        if (m_consumes != null) {
          // The first step has no trigger, so no processor is registered for it, yet its ID is
          // still listed under the inbound URI.
          UUID triggerID = findTriggerForThisAction();
          if (triggerID != null) {
            m_stepIDToProcessor.put(triggerID, processor);
            m_stepIDToTriggerID.put(m_step.getUUID(), triggerID);
          }
          fromURI = templateSubstitution(fromURI, context);
          // Steps whose templates resolve to the same URI share one route; the first builds it and
          // later steps only join its step list.
          if (m_routeToStepIDs.get(fromURI) == null) {
            setUpFromRoute(fromURI);
            m_routeToStepIDs.put(fromURI,
                new ArrayList<>(Collections.singletonList(m_step.getUUID())));
          } else {
            m_routeToStepIDs.get(fromURI).add(m_step.getUUID());
          }
        }
      }
    }

    protected void configureToRoute(Map<String, Object> context) {
      String toURI = m_communicationStrategy.getToTemplate();
      // Only types that produce output get an outbound route.
      if (toURI != null && m_produces != null) {
        String routeID = getRouteID(m_step);
        String routePath = directRoutePath(routeID);
        toURI = templateSubstitution(toURI, context);
        // Consumes from the step's direct-vm path, which fireEvent sends to; on failure it retries
        // twice with exponential backoff, then passes the original message to the dead-letter
        // route.
        RouteDefinition route = from(routePath)
            .routeId(routeID + TO_SUFFIX)
            .errorHandler(deadLetterChannel(DIRECT_DEAD)
                .useOriginalMessage()
                .maximumRedeliveries(2)
                .useExponentialBackOff());
        // When events are marshaled, the Event is turned into JSON before it reaches the
        // to-endpoint.
        if (m_communicationStrategy.isMarshaled()) {
          route.marshal()
              .json(m_communicationStrategy.getJsonLibrary());
        }

        Map<String, String> headers = m_communicationStrategy.getToHeaders();
        if (headers != null) {
          for (Map.Entry<String, String> entry : headers.entrySet()) {
            String headerValue = templateSubstitution(entry.getValue(), context);
            // Each header value first goes through Handlebars substitution and is then evaluated
            // per exchange as a Camel simple expression.
            route.setHeader(entry.getKey(), simple(headerValue));
          }
        }

        route.to(toURI);
      }
    }

    protected void setUpFromRoute(String fromURI) {
      // The resolved URI doubles as the route ID, which lets removeStepRoute stop and remove the
      // route by its URI.
      RouteDefinition route = from(fromURI)
          .routeId(fromURI)
          .errorHandler(deadLetterChannel(DIRECT_DEAD)
              .useOriginalMessage()
              .maximumRedeliveries(2)
              .useExponentialBackOff());
      if (m_communicationStrategy.isMarshaled()) {
        route.unmarshal()
            .json(m_communicationStrategy.getJsonLibrary(), Event.class);
      }
      route.process(exchange -> {
        try {
          Message messageIn = exchange.getIn();
          Event event = messageIn.getBody(Event.class);
          // Each step ID on the event selects the processor of the step that follows it, and IDs
          // with no registered follower are skipped; an event carrying {A}, where B is configured
          // after A, runs B's processor once.
          for (UUID uuid : event.getStepIDs()) {
            Processor processor = m_stepIDToProcessor.get(uuid);
            if (processor != null) {
              processor.process(exchange);
            }
          }
        } catch (Exception e) {
          // Logged rather than rethrown, so processing errors do not start the route's redelivery.
          ms_logger.error("Error processing event for route {}: {}",
              getRouteID(m_step), e.getMessage(), e);
        }
      });
    }

    protected UUID findTriggerForThisAction() {
      // Starts at index 1 because the first step has no predecessor; for steps A, B, C and this
      // step C it returns B, and it returns null when this step is first or absent.
      for (int i = 1; i < m_stepsForThisIntegration.size(); i++) {
        if (m_stepsForThisIntegration.get(i).getUUID().equals(m_step.getUUID())) {
          return m_stepsForThisIntegration.get(i - 1).getUUID();
        }
      }
      return null;
    }

    /**
     * These keys are the names the from, to and header templates can reference, for example
     * {{actionName}}.
     */
    protected Map<String, Object> buildTemplateContext() {
      StepConfiguration config = m_step.getStepConfiguration();
      Map<String, Object> context = new HashMap<>();
      context.put("integrationOptionID", config.getIntegrationOptionID());
      context.put("previousActionName", config.getPreviousTypeName());
      context.put("actionName", m_integrationTypeName);
      context.put("consumes", m_consumes);
      context.put("produces", m_produces);
      return context;
    }

    protected String templateSubstitution(String uri,
        Object context) {
      // Strings without "{{" are returned untouched; on a template error the problem is logged and
      // the unsubstituted string is returned.
      if (uri.contains("{{")) {
        try {
          Template template = m_handlebars.compileInline(uri);
          uri = template.apply(context);
        } catch (IOException e) {
          ms_logger.error("Problem during URI template substitution {}: {}",
              uri, e.getMessage());
        }
      }
      return uri;
    }
  }
}
