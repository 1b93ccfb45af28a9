/*
 * Contract polled on each scheduled run; every gatherer's results are pooled and sent.
 */
package com.belbeno.eso.statistics.api;

import com.belbeno.eso.statistics.ProductStatistic;

import java.util.Collection;

public interface IStatisticsGatherer
{
    Collection<ProductStatistic> gather();
}
