/*
 * Installs the Nexpose integration. On initialize it builds a child Spring context under the
 * autowired application context and scans the Nexpose config package. It then advertises the
 * resulting workflow service and integration service to ESO through communicators taken from the
 * supplied context bundle. Each advertisement is tried separately, so if one fails it is logged
 * and does not stop the other.
 */
package com.belbeno.integration.nexpose.install;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.workflow.IESOIntegration;
import com.belbeno.integration.nexpose.NexposeIntegrationService;
import com.belbeno.integration.nexpose.NexposeWorkflowService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class NexposeIntegrationInstaller implements IESOIntegration
{
    @Override
    public String getIntegrationName()
    {
        return "Nexpose";
    }

    /**
     * Initialize the integration using the information provided in the IESOContextBundle, if needed.
     */
    public void initialize(IESOContextBundle parentContext)
    {
        LOGGER.info("{} is being initialized with this context: {}", getIntegrationName(), parentContext);
        final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Setting the parent before refresh lets beans in the new context be resolved from the
        // autowired application context.
        context.setParent(m_parentApplicationContext);
        context.scan("com.belbeno.integration.nexpose.config");
        // Refresh must follow the scan, or the scanned configuration is never instantiated and the
        // getBean calls below fail.
        context.refresh();

        try
        {
            parentContext.getConductorCommunicator().advertise(context.getBean(NexposeWorkflowService.class));
        } catch (ServiceException e)
        {
            LOGGER.error(getIntegrationName() + " was unable to advertise itself to eso.  Service is unavailable.", e);
        }

        try
        {
            parentContext.getIntegrationManagerServiceCommunicator().advertise(context.getBean(NexposeIntegrationService.class));
        } catch (ServiceException e)
        {
            LOGGER.error(getIntegrationName() + " integration service was unable to advertise itself to eso.  Service is unavailable.", e);
        }
        // This is logged even when one or both advertisements failed.
        LOGGER.info("Nexpose Workflow Service initialization complete.");
    }

    /** Class logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(NexposeIntegrationInstaller.class);

    /** Parent application context, used as the parent of the integration's own context. */
    @Autowired
    private ApplicationContext m_parentApplicationContext;
}
