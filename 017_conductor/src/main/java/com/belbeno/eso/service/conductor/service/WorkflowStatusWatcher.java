/*
 * Decouples status delivery from the caller. The integrator given to the constructor receives this
 * watcher as its processor. Each status passed to processStatus is queued on a single named
 * thread, which hands it to every listener registered at that moment. Listeners live in a
 * copy-on-write list, so registration from any thread can run alongside a dispatch. cleanup stops
 * the thread and drops statuses not yet delivered.
 */
package com.belbeno.eso.service.conductor.service;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.workflow.IWorkflowActionStatusChangedListener;
import com.belbeno.eso.workflow.IWorkflowStatusIntegrator;
import com.belbeno.eso.workflow.IWorkflowStatusProcessor;
import com.belbeno.eso.workflow.WorkflowActionStatus;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Receives the {@link WorkflowActionStatus}'s handed over by the {@link IWorkflowStatusIntegrator} and dispatches them, on a dedicated thread,
 * to all registered {@link IWorkflowActionStatusChangedListener}'s.
 */
@Service
public class WorkflowStatusWatcher implements IWorkflowStatusProcessor {
    /**
     * One worker thread, so statuses are delivered one at a time and a slow listener delays every
     * later status.
     */
    private ScheduledExecutorService m_scheduledExecutorService;

    @Autowired
    public WorkflowStatusWatcher(final IWorkflowStatusIntegrator statusIntegrator) {
        Objects.requireNonNull(statusIntegrator, "WorkflowStatusIntegrator cannot be null");

        m_scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable);
            thread.setName("Status-Watcher-processor");
            return thread;
        });

        // The executor is built before this runs, and the listener list is a field initializer
        // that exists before the constructor body, so a status the integrator delivers straight
        // away can already be queued.
        statusIntegrator.setWorkflowStatusProcessor(this);
    }

    public void processStatus(final WorkflowActionStatus workflowActionStatus) throws ServiceException {
        Objects.requireNonNull(workflowActionStatus, "The received status cannot be null");
        // A zero delay makes the task run as soon as the worker is free, and tasks with equal
        // delay run in submission order, so listeners see statuses in the order they arrived. Once
        // cleanup has run, the executor rejects scheduling with RejectedExecutionException.
        m_scheduledExecutorService.schedule(new FireWorkflowActionStatus(workflowActionStatus), 0, TimeUnit.MICROSECONDS);
    }

    @Override
    public void registerWorkflowActionStatusChangeListener(final IWorkflowActionStatusChangedListener workflowActionStatusChangedListener) {
        Objects.requireNonNull(workflowActionStatusChangedListener, "Workflow action status changed listener cannot be null");
        m_workflowActionStatusChangedListeners.add(workflowActionStatusChangedListener);
    }

    @PreDestroy
    public void cleanup() {
        // Interrupts the running dispatch and discards queued statuses.
        m_scheduledExecutorService.shutdownNow();
    }

    private class FireWorkflowActionStatus implements Runnable {
        private final WorkflowActionStatus m_status;

        public FireWorkflowActionStatus(final WorkflowActionStatus status) {
            m_status = status;
        }

        @Override
        public void run() {
            ms_logger.debug("Received status {} for workflow: {}", m_status.getCode(), m_status.getWorkflowID());

            // A listener added during a dispatch gets only later statuses. A listener that throws
            // is logged and the remaining listeners still receive the status.
            for (final IWorkflowActionStatusChangedListener workflowActionStatusChangedListener : m_workflowActionStatusChangedListeners) {
                try {
                    workflowActionStatusChangedListener.workflowActionStatusChanged(m_status);
                } catch (final RuntimeException e) {
                    ms_logger.error("Listener failed on status {} for workflow: {}", m_status.getCode(), m_status.getWorkflowID(), e);
                }
            }
        }

    }

    private final List<IWorkflowActionStatusChangedListener> m_workflowActionStatusChangedListeners = new CopyOnWriteArrayList<>();
    private static final Logger ms_logger = LoggerFactory.getLogger(WorkflowStatusWatcher.class);
}
