package com.belbeno.integration.manager.service.communicator;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.communication.api.IIntegrationStatusCommunicator;
import com.belbeno.integration.communication.api.IIntegrationStatusProcessor;
import com.belbeno.integration.dto.IntegrationTypeStatus;
import com.belbeno.integration.dto.State;
import com.belbeno.integration.dto.Status;
import com.belbeno.integration.service.api.IIntegrationManagerService;
import com.belbeno.lang.Collections;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This is the status watcher which processes all the status information which is passed to it
 * by the integration status communicator.  
 */
@Service
public class CamelIntegrationStatusWatcher implements IIntegrationStatusProcessor
{
    
    /**
     * The main constructor which receives the integration status communicator and registers
     * this watcher with it. It also receives the Integration manager service to work upon the 
     * received status. 
     * 
     * @param statusCommunicator - The integration status communicator. 
     * @param integrationManagerService - The integration manager service which will work on the status.
     */
    @Autowired
    public CamelIntegrationStatusWatcher(IIntegrationStatusCommunicator statusCommunicator, 
                                         IIntegrationManagerService integrationManagerService) 
    {
        Objects.requireNonNull(statusCommunicator, "Integration Status Communicator cannot be null");
        m_integrationManagerService = Objects.requireNonNull(integrationManagerService,
                                                           "Integration Manager Service cannot be null.");
        
        // Names the single worker thread so status handling can be told apart in logs and thread
        // dumps.
        ThreadFactory threadFactory = runnable -> 
        {
            Thread thread = new Thread(runnable);
            thread.setName("integration-status-watcher");
            return thread;
        };
        // With one thread, statuses are handled one at a time, in the order they were scheduled,
        // and off the caller's thread.
        m_scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(threadFactory);
  
        statusCommunicator.setIntegrationStatusProcessor(this);
    }
    
    /**
     * Validates and stores the status on the caller's thread, and a status with an unknown
     * integration option ID throws before anything is persisted. The stop decision runs later on
     * the worker thread.
     */
    public void processStatus(IntegrationTypeStatus status) throws ServiceException
    {
        Objects.requireNonNull(status, "The received status cannot be null");
        
        // check if the status makes sense
        if (m_integrationManagerService.getIntegrationOptionByUUID(status.getIntegrationOptionID()) == null)
        {
            throw new ServiceException("This integration option ID is invalid");
        }
        
        // Set the status in the DB
        m_integrationManagerService.persistIntegrationOptionStatus(status);
        
        // If this is a failure, remove it from the integrator and set the appropriate status
        m_scheduledExecutorService.schedule(new IntegrationStatusProcessor(status), 0, 
                                            TimeUnit.MICROSECONDS);
    }

    @PreDestroy
    public void cleanup()
    {
        // Interrupts the worker and discards statuses still queued, so a pending stop may never
        // run.
        m_scheduledExecutorService.shutdownNow();
    }
    
    /**
     * Stops the integration option with State.ERROR when the status code is one of the failure
     * codes, and any other code is only logged.
     */
    private class IntegrationStatusProcessor implements Runnable
    {

        public IntegrationStatusProcessor(IntegrationTypeStatus status)
        {
            m_status = status;
        }
        
        @Override
        public void run()
        {
            ms_logger.info("Received status {} for integration: {}", 
                           m_status.getCode(), m_status.getIntegrationOptionID());
            Collection<Status.StatusCode> badStatuses = 
                    Collections.setOf(Status.StatusCode.BAD_REQUEST,
                                      Status.StatusCode.INTERNAL_ERROR,
                                      Status.StatusCode.RESOURCE_MISSING,
                                      Status.StatusCode.SERVICE_UNAVAILABLE,
                                      Status.StatusCode.UNAUTHORIZED);
            
            if (badStatuses.contains(m_status.getCode()))
            {
                try
                {
                    m_integrationManagerService.stopIntegrationOptionByUUID(m_status.getIntegrationOptionID(),
                                                                            State.ERROR);
                }
                catch (ServiceException e)
                {
                    // This runs on the executor thread with no caller to rethrow to, so a failed
                    // stop is only logged and the persisted status stays as received.
                    ms_logger.error("Failed to stop the workflow: {}", m_status.getIntegrationOptionID(), e);
                }
            }
        }
        
        private final IntegrationTypeStatus m_status;
    }

    private ScheduledExecutorService m_scheduledExecutorService;
    
    private IIntegrationManagerService m_integrationManagerService;
    
    private static final Logger ms_logger = LoggerFactory.getLogger(CamelIntegrationStatusWatcher.class);
}
