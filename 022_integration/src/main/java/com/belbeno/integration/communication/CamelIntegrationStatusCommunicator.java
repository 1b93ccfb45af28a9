/*
 * Receives integration status messages on a Camel route bound to the strategy's status path and
 * hands each one to the registered status processor. The constructor starts a context with no
 * routes, so statuses are consumed only after setIntegrationStatusProcessor builds the route; each
 * later call tears that route down and rebuilds it around the new processor.
 */
package com.belbeno.integration.communication;

import com.belbeno.integration.communication.api.IIntegrationStatusCommunicator;
import com.belbeno.integration.communication.api.IIntegrationStatusProcessor;
import com.belbeno.integration.dto.IntegrationTypeStatus;

import java.util.Objects;

import org.apache.camel.CamelContext;
import org.apache.camel.Message;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This is an implementation of the IIntegrationStatusCommunicator interface
 * which relies on Camel.
 *
 */
public class CamelIntegrationStatusCommunicator implements IIntegrationStatusCommunicator {
  private static final Logger ms_logger = LoggerFactory.getLogger(
      CamelIntegrationStatusCommunicator.class);

  private final CamelContext m_camelContext = new DefaultCamelContext();
  private final CamelIntegrationStrategy m_integrationStrategy;

  public CamelIntegrationStatusCommunicator(CamelIntegrationStrategy integrationStrategy) {
    // The strategy is required because its status path names both the consumed endpoint and the
    // route ID.
    m_integrationStrategy = Objects.requireNonNull(integrationStrategy,
        "Integrator strategy must be specified");

    try {
      m_camelContext.start();
    } catch (Exception e) {
      ms_logger.error("Problem starting Camel context: {}", e.getMessage());
    }
  }

  public void setIntegrationStatusProcessor(IIntegrationStatusProcessor statusProcessor) {
    Objects.requireNonNull(statusProcessor, "Status processor required");
	String statusURI = m_integrationStrategy.getStatusPath();

    try {
      // Remove the current route if there is one so we don't have dual routes hooked up
      m_camelContext.stopRoute(statusURI);
      m_camelContext.removeRoute(statusURI);
    } catch (Exception e) {
      // On the first call there is no route to remove yet, so an error may be logged here; either
      // way, the new route is still added.
      ms_logger.error("Problem removing status route: {}", e.getMessage());
    }

    try {
      m_camelContext.addRoutes(new RouteBuilder() {
        @Override
        public void configure() {
          
          from(statusURI)
              .routeId(statusURI)
              .process(exchange -> {
                Message messageIn = exchange.getIn();
                IntegrationTypeStatus status = messageIn.getBody(IntegrationTypeStatus.class);
                // The body is read as an IntegrationTypeStatus, the type fireStatus sends.
                statusProcessor.processStatus(status);
              });
        }
      });

      m_camelContext.startRoute(statusURI);
    } catch (Exception e) {
      ms_logger.error("Problem adding status route: {}", e.getMessage());
    }
  }
}
