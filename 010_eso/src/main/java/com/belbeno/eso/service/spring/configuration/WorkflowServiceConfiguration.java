/*
 * Spring component that extends the integration service configuration with the workflow integrator
 * and every workflow action bean in the context. Both are filled by field injection after
 * construction and handed to subclasses through protected getters.
 */
package com.belbeno.eso.service.spring.configuration;

import com.belbeno.eso.workflow.IWorkflowAction;
import com.belbeno.eso.workflow.IWorkflowIntegrator;
import com.belbeno.integration.configuration.IntegrationServiceConfiguration;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WorkflowServiceConfiguration extends IntegrationServiceConfiguration
{
    protected IWorkflowIntegrator getWorkflowIntegrator()
    {
        // when the spring container configures the context, it pulls in the WorkflowIntegrator implementation class for us
        return m_workflowIntegrator;
    }

    protected Collection<IWorkflowAction> getWorkflowActions()
    {
        // when the spring container configures the context, it pulls in all the WorkflowAction implementation classes for us
        return m_workflowActions;
    }

    @Autowired
    private IWorkflowIntegrator m_workflowIntegrator;

    /**
     * Spring collects every IWorkflowAction bean here. As a required injection it fails startup
     * when no such bean exists, and both getters return null if called before injection has run,
     * for example from a constructor.
     */
    @Autowired
    private Collection<IWorkflowAction> m_workflowActions;
}
