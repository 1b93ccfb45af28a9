/*
 * Scans three packages with the default filters turned off. Only classes assignable to
 * IStatisticsGatherer or annotated with @Service are registered. The registered gatherers form the
 * collection injected into FileBasedStatisticsService, so a gatherer outside these packages is not
 * included.
 */
package com.belbeno.eso.statistics.configuration;

import com.belbeno.eso.statistics.api.IStatisticsGatherer;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.stereotype.Service;

@Configuration
@ComponentScan(
    basePackages =
        {
            "com.belbeno.eso.statistics",
            "com.belbeno.eso.service.conductor.statistics",
            "com.belbeno.configuration.manager.impl.statistics"
         },
        useDefaultFilters = false,
        includeFilters =
         {
             @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = IStatisticsGatherer.class),
             @ComponentScan.Filter(type = FilterType.ANNOTATION, value = Service.class)
         }
)
public class StatisticsConfiguration
{
}
