package com.belbeno.integration.nexpose.config;

import com.belbeno.eso.service.spring.configuration.DisabledAction;
import com.belbeno.eso.service.spring.configuration.WorkflowServiceDependentBeansConfiguration;
import com.belbeno.eso.workflow.IWorkflowAction;
import com.belbeno.integration.type.IIntegrationType;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Defines the location and basic filtering for spring components.
 */
@Component
@ComponentScan(
        basePackages = {"com.belbeno.eso.service.nexpose.action", "com.belbeno.eso.service.nexpose.integration.type"}, /* PACKAGES OF WorkFlowAction RELATED */
        useDefaultFilters = false, /* DO NOT USE DEFAULT FILTERS */
        includeFilters = { /* INCLUDE ALL CLASSES OF THE TYPES OR WITH THE ANNOTATION BELOW */
                @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = IWorkflowAction.class),
                @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = IIntegrationType.class),
                @ComponentScan.Filter(type = FilterType.ANNOTATION, value = Service.class)
        },
        /* ...AND EXCLUDE CLASSES ANNOTATED WITH THE ANNOTATION BELOW */
        excludeFilters = {
                @ComponentScan.Filter(type = FilterType.ANNOTATION, value = DisabledAction.class)
        }
)
@Import({NXWorkflowSpecificSpringConfig.class, WorkflowServiceDependentBeansConfiguration.class})
public class NXWorkFlowConfiguration
{
}
