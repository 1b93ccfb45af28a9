/*
 * A task holds a name, a silo and a callable. runSynchronously binds the silo in a static
 * ThreadLocal for the length of the call. When tasks are nested, each inner task puts the outer
 * silo back in its finally block, so getBoundSiloID always returns the innermost running task's
 * silo. The task object keeps no thread state of its own, so it can be run again or from several
 * threads.
 */
package com.belbeno.eso.nexpose.client.impl;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.multitenant.silo.SiloID;

import java.util.Objects;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one console SPI call in a given silo. While the call runs, the silo is bound to the calling
 * thread, so the console's silo id provider (which reads {@link #getBoundSiloID()}) answers with
 * it; afterwards the thread's earlier binding, if any, is restored.
 */
public class SPISiloTask<T> {

    /**
     * @param name Names the call in logs and failures
     * @param siloID The silo to run the call in
     * @param task The SPI call
     */
    public SPISiloTask(final String name, final SiloID siloID, final Callable<T> task) {
        m_name = Objects.requireNonNull(name, "The task name cannot be null");
        m_siloID = Objects.requireNonNull(siloID, "The silo id cannot be null");
        m_task = Objects.requireNonNull(task, "The task cannot be null");
    }

    /**
     * Runs the call on the calling thread and waits for its result.
     * @return What the call returned
     * @throws SPIServiceException What the call threw, or any other failure of the call wrapped in
     *         one
     */
    public T runSynchronously() throws SPIServiceException {
        // Saved before the binding changes, so the finally block can restore it.
        final SiloID previousSiloID = ms_boundSiloID.get();
        ms_boundSiloID.set(m_siloID);
        try {
            LOGGER.debug("Running {} in silo {}", m_name, m_siloID.getID());
            return m_task.call();
        } catch (SPIServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new SPIServiceException("The task " + m_name + " failed in silo " + m_siloID.getID(), e);
        } finally {
            // Removing, rather than setting null, leaves no entry behind on a pooled thread that
            // had no binding before the call.
            if (previousSiloID == null) {
                ms_boundSiloID.remove();
            } else {
                ms_boundSiloID.set(previousSiloID);
            }
        }
    }

    /**
     * @return The silo of the task running on this thread, or null outside of any task
     */
    public static SiloID getBoundSiloID() {
        return ms_boundSiloID.get();
    }

    private final String m_name;
    private final SiloID m_siloID;
    private final Callable<T> m_task;

    /**
     * Static and per thread: tasks running on different threads never see each other's silo.
     */
    private static final ThreadLocal<SiloID> ms_boundSiloID = new ThreadLocal<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(SPISiloTask.class);
}
