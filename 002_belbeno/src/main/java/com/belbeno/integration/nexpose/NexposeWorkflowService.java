/*
 * Exposes Nexpose as a workflow service. It returns the inherited service info, serves localized
 * action messages from its own translation-pack source, and hands connection tests to the
 * inherited integration service. The message source is built once in the constructor and held in a
 * final field, so every getMessagesForLocale call reads the same bundle.
 */
package com.belbeno.integration.nexpose;

import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.workflow.IWorkflowIntegrator;
import com.belbeno.eso.workflow.WorkflowService;
import com.belbeno.eso.workflow.WorkflowServiceInfo;
import com.belbeno.integration.service.TranslationPackMessageSource;

import java.util.Locale;
import java.util.Map;

/**
 * IWorkflowService implementation for Nexpose.
 */
public class NexposeWorkflowService extends WorkflowService {

    /**
     * Service Info
     */
    public WorkflowServiceInfo getWorkflowServiceInfo() {
        return m_workflowServiceInfo;
    }

    /**
     * Constructor.
     * @param workflowIntegrator ESO workflow integrator
     */
    public NexposeWorkflowService(IWorkflowIntegrator workflowIntegrator) {
        super(workflowIntegrator);
        // The source is built after super(...) so that the base class is initialized before the
        // field is assigned. It reads the actions bundle under the ESO service package as UTF-8.
        final TranslationPackMessageSource messageSource = new TranslationPackMessageSource();
        messageSource.setBasename("classpath:com/belbeno/eso/service/i18n/actions");
        messageSource.setDefaultEncoding("UTF-8");
        m_messageSource = messageSource;
    }

    @Override
    public Map<String, String> getMessagesForLocale(Locale locale) {
        return m_messageSource.getMessages(locale);
    }

    @Override
    public boolean testConnection(ObjectData configuration) {
       // The result comes from whichever integration service the base class holds, and nothing is
       // checked here.
       return m_integrationService.testConnection(configuration);
    }

    /** Message source */
    private final TranslationPackMessageSource m_messageSource;
}
