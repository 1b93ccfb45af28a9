package com.belbeno.eso.workflow;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service for the execution of workflow actions on a schedule rather than a simple loop iteration.
 */
public class RequeableWorkflowActionJobService
{
    /**
     * Creates an instance with the provided parameters
     * @param maximumThreads the number of threads available
     * @param initialDelayInMinutes the delay before the job is first run
     * @param periodicIncrementalChangeInMinutes the amount to be incremented after each loop if needed
     * @param maximumWaitTime the maximum wait time regardless of how many loops are processed
     *
     * @throws IllegalArgumentException if
     * maximumThreads < 1 or if periodicIncrementalChangeInMinutes < 1 or if maximumWaitTime < periodicIncrementalChangeInMinutes.
     */
    public RequeableWorkflowActionJobService(int maximumThreads, int initialDelayInMinutes, int periodicIncrementalChangeInMinutes,
                                             int maximumWaitTime)
    {
        // maximumWaitTime >= periodicIncrementalChangeInMinutes >= 1 means the cap in
        // getScheduledDelayInMinutes never pushes a retry below one increment, so a retry is never
        // scheduled with zero delay.
        Preconditions.checkArgument(maximumThreads > 0, "The maximum threads for re-queue cannot be less than 1");
        Preconditions.checkArgument(periodicIncrementalChangeInMinutes > 0, "The periodic delay for requeue cannot be less than 1");
        Preconditions.checkArgument(maximumWaitTime >= periodicIncrementalChangeInMinutes,
                "The maximum wait time cannot be less than the periodic incremental change");

        m_maximumThreads = maximumThreads;
        m_periodicIncrementalChangeInMinutes = periodicIncrementalChangeInMinutes;
        m_maximumWaitTime = maximumWaitTime;

        // A negative initial delay is clamped to 0, so the first run is scheduled at once instead
        // of being rejected.
        if (0 > initialDelayInMinutes)
        {
            m_initialDelayInMinutes = 0;
        }
        else
        {
            m_initialDelayInMinutes = initialDelayInMinutes;
        }
    }

    /**
     * Adds a workflow action job to be executed on the thread pool. A job that is already queued will not be added
     * again.
     * @param workflowActionJob the job to be added
     *
     * @return true if the job was successfully added or false otherwise
     * @throws NullPointerException if the provided workflow action job is null
     */
    public boolean addRequeableWorkflowJob(IWorkflowActionJob workflowActionJob)
    {
        Objects.requireNonNull(workflowActionJob, "The workflow action job cannot be null");

        // Duplicates are found through the job's equals and hashCode. A job stays in m_queuedJobs
        // until a run ends without rescheduling, so adding it again during retries returns false.
        if (!m_queuedJobs.add(workflowActionJob))
        {
            LOGGER.debug("Job already queued: {}", workflowActionJob.getJobId());
            return false;
        }

        LOGGER.debug("Scheduling job: {}, to run in: {} minutes.", workflowActionJob.getJobId(), m_initialDelayInMinutes);
        // The first runner carries the initial delay as its current delay, and each retry delay
        // grows from it.
        getExecutorService().schedule(
                new JobRunner(m_initialDelayInMinutes, workflowActionJob),
                m_initialDelayInMinutes,
                TimeUnit.MINUTES);

        return true;
    }

    /**
     * Shuts down the service immediately
     */
    public void stopJobs()
    {
        if (m_scheduledThreadPoolExecutor != null)
        {
            m_scheduledThreadPoolExecutor.shutdownNow();
        }
        m_queuedJobs.clear();
    }

    /**
     * Returns an instance of the scheduled executor service.
     *
     * @return the scheduled executor service instance
     */
    private ScheduledExecutorService getExecutorService()
    {
        // The pool is created lazily and created again after stopJobs, so a job added after a stop
        // goes to a new pool rather than to a shut-down executor.
        if (m_scheduledThreadPoolExecutor == null ||
                m_scheduledThreadPoolExecutor.isShutdown())
        {
            m_scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(
                    m_maximumThreads,
                    runnable -> {
                        Thread thread = new Thread(runnable);
                        // Non-daemon threads keep the JVM running while the pool is alive.
                        thread.setDaemon(false);
                        thread.setName(BASE_THREAD_NAME_IDLE);
                        return thread;
                    }
            );
        }

        return m_scheduledThreadPoolExecutor;
    }

    /**
     * The scheduler delay increasing interval. If the current delay is less than the periodic incremental change time the delay
     * is set to the periodic incremental change time, otherwise the delay is the current delay incremented by the periodic
     * incremental change time, capped at the maximum wait time.
     * @param currentDelay the current delay
     * @return the proposed delay in minutes
     */
    private int getScheduledDelayInMinutes(int currentDelay)
    {
        // Example with an increment of 5 and a maximum of 20, starting from 0: retries wait 5, 10,
        // 15, 20, 20, and so on. A start of 3 also jumps to 5, and a start of 30 becomes 20.
        if (currentDelay < m_periodicIncrementalChangeInMinutes)
        {
            return m_periodicIncrementalChangeInMinutes;
        }

        int updatedDelay = currentDelay + m_periodicIncrementalChangeInMinutes;

        if (updatedDelay > m_maximumWaitTime)
        {
            updatedDelay = m_maximumWaitTime;
        }

        return updatedDelay;
    }

    /**
     * Runs one attempt of a job. Each retry is a new JobRunner that carries the delay it was
     * scheduled with.
     */
    private class JobRunner implements Runnable
    {
        private final int m_scheduledDelay;
        private final IWorkflowActionJob m_workflowActionJob;

        /**
         * Job Runner for defined workflow action jobs and the scheduled delay.
         * @param scheduledDelay the scheduled delay in minutes next set to run
         * @param workflowActionJob the workflow job to be executed
         */
        public JobRunner(final int scheduledDelay, final IWorkflowActionJob workflowActionJob)
        {
            m_scheduledDelay = scheduledDelay;
            m_workflowActionJob = workflowActionJob;
        }

        @Override
        public void run()
        {
            try
            {
                // Pool threads are reused, so the name is set for each job here and set back to
                // the idle name in finally.
                Thread.currentThread().setName(BASE_THREAD_NAME + m_workflowActionJob.getJobId());
                LOGGER.debug("should process = " + m_workflowActionJob.shouldProcess());

                // doJob runs only when shouldProcess is true, and a false result from doJob means
                // retry. A job that should not process, or whose doJob returns true, falls through
                // and is removed from the queued set.
                if (m_workflowActionJob.shouldProcess() &&
                        !m_workflowActionJob.doJob())
                {
                    final int scheduledDelay = getScheduledDelayInMinutes(m_scheduledDelay);
                    final JobRunner newJob = new JobRunner(scheduledDelay, m_workflowActionJob);

                    LOGGER.debug("Scheduling job: {}, to run in: {} minutes.", m_workflowActionJob.getJobId(), scheduledDelay);

                    m_scheduledThreadPoolExecutor.schedule(
                            newJob,
                            scheduledDelay,
                            TimeUnit.MINUTES);

                    // the rescheduled job stays in the queued set
                    return;
                }
            }
            catch (final Exception exception)
            {
                // A thrown exception is logged and not retried. The job is then removed, so it can
                // be added again.
                LOGGER.error("Problem running workflow job: {}", m_workflowActionJob.getJobId(), exception);
            }
            finally
            {
                Thread.currentThread().setName(BASE_THREAD_NAME_IDLE);
            }

            // Reached only when no retry was scheduled. The early return skips this, so a retried
            // job stays marked as queued.
            m_queuedJobs.remove(m_workflowActionJob);
        }
    }

    private ScheduledThreadPoolExecutor m_scheduledThreadPoolExecutor;
    private final Set<IWorkflowActionJob> m_queuedJobs = ConcurrentHashMap.newKeySet();

    private final int m_maximumThreads;
    private final int m_initialDelayInMinutes;
    private final int m_periodicIncrementalChangeInMinutes;
    private final int m_maximumWaitTime;

    private static final String BASE_THREAD_NAME = "workflow-job-executor-";
    private static final String BASE_THREAD_NAME_IDLE = "workflow-job-executor-idle";
    private static final Logger LOGGER = LoggerFactory.getLogger(RequeableWorkflowActionJobService.class);
}
