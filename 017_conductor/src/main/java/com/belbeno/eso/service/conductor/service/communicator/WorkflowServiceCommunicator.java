/*
 * Relays conductor requests to workflow services looked up in a registry. It finds action metadata
 * by action name, configures or removes a workflow on every distinct service its steps name, and
 * resolves localized message properties. Messages are fetched from a service once per locale and
 * kept in a concurrent map from locale to per-service message sets. getMessage consults that cache
 * first and only goes to the registry on a miss.
 */
package com.belbeno.eso.service.conductor.service.communicator;

import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.service.conductor.service.api.IWorkflowServiceCommunicator;
import com.belbeno.eso.workflow.IWorkflowAction;
import com.belbeno.eso.workflow.IWorkflowService;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.eso.workflow.WorkflowActionMetadata;
import com.belbeno.eso.workflow.WorkflowServiceRegistry;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.service.api.IServiceRegistry;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Communicates with the workflow services required by the steps of a workflow and caches the messages of those services per locale.
 */
@Service
public class WorkflowServiceCommunicator implements IWorkflowServiceCommunicator {

    @Override
    public WorkflowActionMetadata getActionMetadataFromService(final String serviceType, final String actionName,
                                                               final WorkflowServiceRegistry workflowServiceRegistry,
                                                               final ServiceProperties serviceProperties) throws ServiceException {
        Objects.requireNonNull(serviceType, "Service type cannot be null");

        IWorkflowService workflowService = workflowServiceRegistry.getService(serviceType);

        Objects.requireNonNull(workflowService, "Workflow Service cannot be null");

        WorkflowActionMetadata metadata = null;
        final Collection<IWorkflowAction> actions = workflowService.getActions();
        // The first action whose name equals actionName wins; a null actionName never matches, so
        // it ends in the exception below.
        for (IWorkflowAction action : actions) {
            if (action.getActionInfo().getActionName().equals(actionName)) {
                metadata = action.getActionMetadata(serviceProperties);
                break;
            }
        }

        // Reached both when no action matched and when the matching action returned null metadata.
        if (metadata == null) {
            throw new ServiceException("Error retrieving metadata");
        }

        return metadata;
    }

    @Override
    public boolean handleWorkflow(final Workflow workflow, final WorkflowServiceRegistry workflowServiceRegistry) {
        Objects.requireNonNull(workflow, "The workflow to be started cannot be null");
        Objects.requireNonNull(workflowServiceRegistry, "The workflow registry to be monitored cannot be null");

        // A set, so a service named by several steps is configured only once; iteration order over
        // it is unspecified.
        final Set<IWorkflowService> requiredServices = new HashSet<>();
        for (Step workflowStep : workflow.getSteps()) {
            requiredServices.add(workflowServiceRegistry.getService(workflowStep.getServiceName()));
        }

        for (IWorkflowService service : requiredServices) {
            try {
                service.configureWorkflow(workflow);
            } catch (ServiceException ex) {
                LOGGER.error("Cannot configure workflow {}", workflow.getName(), ex);

                return false;
            }
        }

        return true;
    }

    @Override
    public boolean stopWorkflow(final Workflow workflow, final WorkflowServiceRegistry workflowServiceRegistry) {
        Objects.requireNonNull(workflow, "The workflow to be deleted cannot be null");
        Objects.requireNonNull(workflowServiceRegistry, "The workflow registry to be monitored cannot be null");

        final Set<IWorkflowService> requiredServices = new HashSet<>();
        for (Step workflowStep : workflow.getSteps()) {
            requiredServices.add(workflowServiceRegistry.getService(workflowStep.getServiceName()));
        }

        // Unlike handleWorkflow, every service is asked to remove the workflow even after a
        // failure; the result is false if any of them threw a RuntimeException.
        boolean serviceStoppedStatus = true;
        for (IWorkflowService service : requiredServices) {
            try {
                service.removeWorkflow(workflow);
            } catch (RuntimeException ex) {
                LOGGER.error("Cannot remove workflow {}", workflow.getName(), ex);
                serviceStoppedStatus = false;
            }
        }

        return serviceStoppedStatus;
    }

    @Override
    public String getMessage(final String serviceName, final IServiceRegistry workflowServiceRegistry, final String property, final Locale locale) {
        // Lookup order is the cache, then the registry if one is given. For example, a first call
        // for a service and Locale.FRENCH fetches and caches its messages, and a second call for
        // the same pair is served from the cache. With a null registry only cached messages can be
        // found.
        ServiceMessagesPerLocale existingServiceMessages = findCachedServiceMessages(locale, serviceName);

        if (existingServiceMessages == null && workflowServiceRegistry != null) {
            existingServiceMessages = retrieveRemoteServiceMessages(workflowServiceRegistry, locale, serviceName);
        }
        if (existingServiceMessages == null) {
            LOGGER.warn("Cannot retrieve messages for service {}", serviceName);
            return null;
        }

        // Null when the service has no message under that property key.
        return existingServiceMessages.getProperty(property);
    }

    private ServiceMessagesPerLocale findCachedServiceMessages(final Locale locale, final String serviceName) {
        // Linear scan of the services cached for this locale; null when the locale has nothing yet
        // or the service is absent.
        final Set<ServiceMessagesPerLocale> existingMessages = m_serviceMessages.get(locale);
        if (existingMessages != null) {
            for (ServiceMessagesPerLocale serviceMessages : existingMessages) {
                if (serviceMessages.getServiceName().equals(serviceName)) {
                    return serviceMessages;
                }
            }
        }
        return null;
    }

    private ServiceMessagesPerLocale retrieveRemoteServiceMessages(final IServiceRegistry workflowServiceRegistry, final Locale locale,
                                                                   final String serviceName) {
        // The registry's service for this name must be an IWorkflowService, otherwise the cast
        // fails.
        final IWorkflowService service = (IWorkflowService) workflowServiceRegistry.getService(serviceName);

        if (service == null) {
            LOGGER.error("Service {} has not advertised itself, so its messages cannot be retrieved", serviceName);
            return null;
        }

        // The map returned by the service is kept as-is; nothing in this class removes or
        // refreshes cached entries.
        final Map<String, String> messages = service.getMessagesForLocale(locale);
        final ServiceMessagesPerLocale messagesPerLocale = new ServiceMessagesPerLocale(serviceName, messages);
        Set<ServiceMessagesPerLocale> existingMessages = m_serviceMessages.get(locale);
        if (existingMessages == null) {
            existingMessages = new HashSet<>();
        }
        existingMessages.add(messagesPerLocale);
        // Putting the set back covers the case where a new set was created for a locale seen for
        // the first time.
        m_serviceMessages.put(locale, existingMessages);

        return messagesPerLocale;
    }

    /**
     * Pairs a service name with its messages for one locale; the locale itself is the key of the
     * enclosing map.
     */
    private static class ServiceMessagesPerLocale {
        private final String m_serviceName;
        private final Map<String, String> m_properties;

        public ServiceMessagesPerLocale(final String serviceName, final Map<String, String> messages) {
            m_serviceName = serviceName;
            m_properties = messages;
        }

        public String getServiceName() {
            return m_serviceName;
        }

        public String getProperty(final String propertyKey) {
            return m_properties.get(propertyKey);
        }

    }

    private final Map<Locale, Set<ServiceMessagesPerLocale>> m_serviceMessages = new ConcurrentHashMap<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowServiceCommunicator.class);
}
