// The host's part of a workflow service's program (profile http-workflow-service, see ConductorConfiguration): the
// conductor of another program drives the workflow service that this program advertises over HTTP through
// WorkflowServiceController, which the host serves here. The conductor reaches one workflow service per program (one
// URL prefix), so the setting console.workflowService names it (e.g. nexpose).
package com.belbeno.console;

import com.belbeno.eso.configuration.nexpose.conductor.ConductorConfiguration;
import com.belbeno.eso.controller.WorkflowServiceController;
import com.belbeno.eso.workflow.IWorkflowService;

import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;

@Configuration
@Profile(ConductorConfiguration.HTTP_WORKFLOW_SERVICE_PROFILE)
public class WorkflowServiceHost implements ApplicationListener<ContextRefreshedEvent> {

    private volatile IWorkflowService m_workflowService;

    /**
     * An installer builds its workflow service in a context of its own under the root context; the refresh of that
     * context reaches the listeners of the root.
     */
    @Override
    public void onApplicationEvent(final ContextRefreshedEvent event) {
        for (final IWorkflowService service : event.getApplicationContext().getBeansOfType(IWorkflowService.class).values()) {
            if (service.getWorkflowServiceInfo().getServiceName().equals(System.getProperty("console.workflowService"))) {
                m_workflowService = service;
            }
        }
    }

    /**
     * Made on the first request, once the installers have built their workflow services.
     */
    @Bean
    @Lazy
    public WorkflowServiceController workflowServiceController() {
        return new WorkflowServiceController(m_workflowService);
    }
}
