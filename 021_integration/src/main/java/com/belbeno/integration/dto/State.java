package com.belbeno.integration.dto;

/**
 * The state of an integration option.
 */
public enum State
{
    READY, RUNNING, RETRY, STOPPED, ERROR;

    /**
     * Determine whether the given state is an active one.
     * @param state The state to check.
     * @return {@code true} is considered active and {@code false} if not active.
     */
    public static boolean isActive(final State state)
    {
        // STOPPED and ERROR are inactive. A null state is inactive as well.
        return state == READY || state == RUNNING || state == RETRY;
    }
}
