/*
 * Receives workflow action statuses over Apache Camel and passes them to one
 * IWorkflowStatusProcessor. The constructor starts a private Camel context.
 * setWorkflowStatusProcessor then swaps in a route whose URI and route ID are both the strategy's
 * status path. Each message body on that route is converted to IntegrationTypeStatus, wrapped in a
 * WorkflowActionStatus and handed to the current processor.
 */
package com.belbeno.eso.integration;

import com.belbeno.eso.workflow.IWorkflowStatusIntegrator;
import com.belbeno.eso.workflow.IWorkflowStatusProcessor;
import com.belbeno.eso.workflow.WorkflowActionStatus;
import com.belbeno.integration.communication.CamelIntegrationStrategy;
import com.belbeno.integration.dto.IntegrationTypeStatus;

import java.util.Objects;

import org.apache.camel.CamelContext;
import org.apache.camel.Message;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CamelWorkflowStatusIntegrator implements IWorkflowStatusIntegrator {

    private static final Logger ms_logger = LoggerFactory.getLogger(CamelWorkflowStatusIntegrator.class);

    /**
     * Each instance owns its own context, separate from any other context in the program.
     */
    private final CamelContext m_camelContext = new DefaultCamelContext();

    private final CamelIntegrationStrategy m_integrationStrategy;

    public CamelWorkflowStatusIntegrator(CamelIntegrationStrategy integrationStrategy) {
        m_integrationStrategy = Objects.requireNonNull(integrationStrategy, "Integrator strategy must be specified");
        try {
            // A start failure is only logged, so the object is still built; later route calls then
            // act on a context that did not start.
            m_camelContext.start();
        } catch (Exception e) {
            ms_logger.error("Problem starting Camel context: {}", e.getMessage());
        }
    }

    @Override
    public void setWorkflowStatusProcessor(IWorkflowStatusProcessor statusProcessor) {
        Objects.requireNonNull(statusProcessor, "Status processor required");
        // set up route
        String statusURI = m_integrationStrategy.getStatusPath();

        // first, stop/remove existing route, if it exists
        try {
            // The status path is also the route ID, so this finds the route a previous call added.
            // Any exception here is logged and setup continues, which covers the first call when
            // no route exists yet.
            m_camelContext.stopRoute(statusURI);
            m_camelContext.removeRoute(statusURI);
        } catch (Exception e) {
            ms_logger.error("Problem removing status route: {}", e.getMessage());
        }

        // add/start updated route
        try {
            m_camelContext.addRoutes(new RouteBuilder() {
                @Override
                public void configure() {
                    // Using the path as both endpoint and route ID ties each route to its stop,
                    // remove and start calls. Only the most recently set processor receives
                    // statuses.
                    from(statusURI)
                            .routeId(statusURI)
                            .process(exchange -> {
                                Message messageIn = exchange.getIn();
                                IntegrationTypeStatus status = messageIn.getBody(IntegrationTypeStatus.class);
                                WorkflowActionStatus workflowActionStatus = new WorkflowActionStatus(status);
                                statusProcessor.processStatus(workflowActionStatus);
                            });
                }
            });
            // Failures while adding or starting the route are logged and not rethrown, so the
            // caller is not told that no processor is attached.
            m_camelContext.startRoute(statusURI);
        } catch (Exception e) {
            ms_logger.error("Problem adding status route: {}", e.getMessage());
        }
    }
}
