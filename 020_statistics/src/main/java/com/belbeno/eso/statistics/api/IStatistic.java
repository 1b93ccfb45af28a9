package com.belbeno.eso.statistics.api;

/**
 * Marker interface for a statistic value
 */
public interface IStatistic
{
}
