/*
 * Delivers a workflow service's advertisement inside the same program by passing it straight to
 * the injected conductor service, with no transport in between. ConductorConfiguration uses it
 * when the HTTP workflow-service profile is not active.
 */
package com.belbeno.eso.configuration.nexpose.conductor;

import com.belbeno.eso.advertisement.IConductorServiceCommunicator;
import com.belbeno.eso.workflow.IWorkflowConductorService;
import com.belbeno.eso.workflow.IWorkflowService;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DirectConductorCommunicator implements IConductorServiceCommunicator {

    private static final Logger LOGGER = LoggerFactory.getLogger(DirectConductorCommunicator.class);

    @Autowired
    private IWorkflowConductorService m_workflowConductorService;

    @Override
    public void advertise(final IWorkflowService workflowService) {
        // A null service throws NullPointerException here, before anything is logged or sent.
        Objects.requireNonNull(workflowService);
        final String serviceName = workflowService.getWorkflowServiceInfo().getServiceName();
        LOGGER.info("Sending advertisement from service: {}", serviceName);
        // A false result is only logged, so the caller sees no exception and cannot tell that the
        // advertisement failed.
        if(!m_workflowConductorService.handleAdvertisement(workflowService)) {
            LOGGER.error("Advertising service: {} failed. Check system logs for details", serviceName);
        }
    }

}
