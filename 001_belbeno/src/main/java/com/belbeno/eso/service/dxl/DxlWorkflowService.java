/*
 * Provides the DXL workflow service by extending WorkflowService with its own message source,
 * loaded from the DXL translation bundle on the classpath. Connection tests and service info are
 * delegated to the integration service and service info fields it inherits from WorkflowService.
 */
package com.belbeno.eso.service.dxl;

import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.workflow.IWorkflowIntegrator;
import com.belbeno.eso.workflow.WorkflowService;
import com.belbeno.eso.workflow.WorkflowServiceInfo;
import com.belbeno.integration.service.TranslationPackMessageSource;

import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service class implementing the DXL workflow service.
 */
public class DxlWorkflowService extends WorkflowService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DxlWorkflowService.class);

    private final TranslationPackMessageSource m_messageSource;

    public DxlWorkflowService(final IWorkflowIntegrator workflowIntegrator) {
        super(workflowIntegrator);
        // The message source is built here rather than injected, so each service instance owns its
        // own copy.
        final TranslationPackMessageSource messageSource = new TranslationPackMessageSource();
        messageSource.setBasename("classpath:com/belbeno/integration/dxl/i18n/dxlMessages");
        // UTF-8 decoding lets the bundle files hold non-ASCII translations without escaping.
        messageSource.setDefaultEncoding("UTF-8");
        m_messageSource = messageSource;
        LOGGER.info("new DXL workflow service created!");
    }

    @Override
    public Map<String, String> getMessagesForLocale(final Locale locale) {
        return m_messageSource.getMessages(locale);
    }

    @Override
    public boolean testConnection(final ObjectData configuration) {
        // The configuration is passed through unchanged.
        return m_integrationService.testConnection(configuration);
    }

    @Override
    public WorkflowServiceInfo getWorkflowServiceInfo() {
        return m_workflowServiceInfo;
    }
}
