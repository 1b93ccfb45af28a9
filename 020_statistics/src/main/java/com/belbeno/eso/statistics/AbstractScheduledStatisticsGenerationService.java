/*
 * Runs one daemon thread that, on a fixed delay, asks every injected gatherer for statistics,
 * pools the results and passes a non-empty pool to the subclass's sendStatistics. A subclass must
 * set m_timeDelay and m_timeUnit before calling start. start schedules the task only once and does
 * nothing if the delay or unit is unset. stop shuts down the executor, so no further runs begin.
 */
package com.belbeno.eso.statistics;

import com.belbeno.eso.statistics.api.IStatisticsGatherer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractScheduledStatisticsGenerationService
{
    public AbstractScheduledStatisticsGenerationService(final Collection<IStatisticsGatherer> statisticsGatherers)
    {
        m_statisticsGatherers = Objects.requireNonNull(statisticsGatherers, "The statistics gatherer collection cannot be null");
        // A single thread means runs never overlap. Daemon status means this thread does not keep
        // the JVM alive at exit.
        m_scheduledExecutorService = Executors.newSingleThreadScheduledExecutor((runnable) ->
        {
            final Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            thread.setName("scheduled-statistics-service");

            return thread;
        });
    }

    protected synchronized void start()
    {
        try
        {
            if (!canStart())
            {
                return;
            }

            // With a fixed delay, each run starts m_timeDelay after the previous run finished. For
            // example, a delay of 5 MINUTES gives a first run 5 minutes after start and 5 minutes
            // between the end of one run and the start of the next.
            m_scheduledExecutorService.scheduleWithFixedDelay(() -> gatherAndSend(), m_timeDelay, m_timeDelay, m_timeUnit);
            // Set only after scheduling succeeds. If scheduling throws, the flag stays false and a
            // later start call can try again.
            m_started = true;
        }
        catch (Exception e)
        {
            LOGGER.error("Unable to launch statistics service", e);
        }
    }

    protected void stop()
    {
        m_scheduledExecutorService.shutdown();
    }

    /**
     * Check if the service can be started. Some of the datamembers must be configured by Spring or configuration service to
     * be non-null. This method can be re-written to check for specific configuration requirements returning true if
     * the service can be started safely.
     */
    private synchronized boolean canStart()
    {
        if (m_started)
        {
            LOGGER.trace("Service start already called");
            return false;
        }

        // Both must be configured, and the delay must be at least 1. For example, a delay of 0
        // leaves the service unscheduled.
        if (m_timeUnit == null || m_timeDelay < 1)
        {
            LOGGER.trace("Properties not configured for statistics service");
            return false;
        }

        return true;
    }

    /**
     * Gathers the statistics from across the service and sends them for pick-up or storage elsewhere
     */
    private void gatherAndSend()
    {
        LOGGER.trace("Preparing statistics to be sent");

        final Collection<ProductStatistic> productStatistics = new ArrayList<>();
        for (final IStatisticsGatherer statisticsGatherer : m_statisticsGatherers)
        {
            // Each gatherer is isolated, so one that throws is logged and skipped while the
            // others' statistics are still sent.
            try
            {
                productStatistics.addAll(statisticsGatherer.gather());
            }
            catch (RuntimeException e)
            {
                LOGGER.error("Unable to gather statistics", e);
            }
        }

        // When nothing was gathered, sendStatistics is not called, so whatever it produced last
        // time is left untouched.
        if (!productStatistics.isEmpty())
        {
            LOGGER.trace("Statistics gathered, sending...");
            sendStatistics(productStatistics);
            LOGGER.trace("Statistics sent.");
        }
        else
        {
            LOGGER.trace("There are no statistics to send");
        }
    }

    /**
     * Send the gathered statistics to be processed further
     */
    protected abstract void sendStatistics(final Collection<ProductStatistic> productStatistics);

    protected static final Logger LOGGER = LoggerFactory.getLogger("com.belbeno.eso.conductor.statistics");

    /**
     * Filled in by subclasses from configuration before start is called.
     */
    protected Integer m_timeDelay;
    protected TimeUnit m_timeUnit;
    private boolean m_started = false;

    private final Collection<IStatisticsGatherer>  m_statisticsGatherers;
    private final ScheduledExecutorService m_scheduledExecutorService;
}
