/*
 * Supplies the workflow service's Spring beans: a static placeholder configurer so ${...} keys
 * resolve, a UTF-8 message source over the i18n/labels bundles, and a lazily created prototype
 * RequeableWorkflowActionJobService. The four requeue settings are injected from
 * service-definition.properties through @Value fields. The job service factory reads those fields
 * and lets a JVM system property replace the initial delay. It logs the settings once per JVM
 * through a shared static flag.
 */
package com.belbeno.eso.service.spring.configuration;

import com.google.common.base.Strings;
import com.belbeno.eso.workflow.RequeableWorkflowActionJobService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.stereotype.Component;

/**
 * This Component holds the bean definitions of the Spring configuration
 * that are specific to the configuration
 * For Autowiring and Beans to function, the Spring XML file MUST be set
 * to include their packages via context:component-scan
 */
@Component
@PropertySource("classpath:com/belbeno/eso/service/service-definition.properties")
public class WorkflowServiceDependentBeansConfiguration
{
    /**
     * This is done to allow the interpolation of properties.
     * This must be static since it must be loaded into the application context very early.
     *
     * Note: This is used in the Spring context to have interpolation be performed
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer placeholderConfigurer()
    {
        // Because the method is static, Spring can create this post-processor before the component
        // itself, so the @Value fields of this very class can still be resolved.
        return new PropertySourcesPlaceholderConfigurer();
    }

    /**
     * Message source backed by the i18n/labels bundles on the classpath, read as UTF-8.
     */
    @Bean(name = "ServiceMessageSource")
    public MessageSource messageSource()
    {
        ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
        // The basename resolves to classpath resources; for locale fr, i18n/labels_fr.properties
        // is tried before falling back to i18n/labels.properties.
        messageSource.setBasename("classpath:i18n/labels");
        messageSource.setDefaultEncoding("UTF-8");
        return messageSource;
    }

    /**
     * The requeable workflow action job service is only created if any action requires using it.
     * It has a per-use unique bean
     */
    @Bean
    @Lazy
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public RequeableWorkflowActionJobService requeableWorkflowActionJobService()
    {
        // Prototype scope reruns this method for every injection point or lookup, so the system
        // property is re-read for each new instance.
        try // to override the initial delay
        {
            String overrideInitialDelay = System.getProperty("service.requeue.initial.delay.minutes");
            if (!Strings.isNullOrEmpty(overrideInitialDelay))
            {
                // The override replaces the injected field itself, so it stays in effect for later
                // instances even if the property is cleared. Whitespace is trimmed, so " 5 "
                // becomes 5.
                m_initialDelay = Integer.valueOf(overrideInitialDelay.trim());
            }

            // The flag is static, so only the first instance built in the JVM logs. Holding the
            // lock makes the check and the set a single step across threads.
            synchronized (ms_printedRequeue)
            {
                if (ms_printedRequeue.get() == false)
                {
                    ms_printedRequeue.set(true);

                    LOGGER.debug("Maximum re-queue threads: {}", m_maxThreads);
                    LOGGER.debug("Initial re-queue delay in minutes: {}", m_initialDelay);
                    LOGGER.debug("Periodic re-queue increment in minutes: {}", m_periodicIncrementingDelay);
                    LOGGER.debug("Maximum re-queue wait time in minutes: {}", m_maxDelay);
                }
            }
        }
        catch (RuntimeException e)
        {
            // A non-numeric override makes Integer.valueOf throw NumberFormatException. The field
            // keeps its previous value and the one-time logging is skipped for this call.
            LOGGER.error("Problem loading override: service.requeue.initial.delay.minutes", e);
        }

        return new RequeableWorkflowActionJobService(m_maxThreads, m_initialDelay, m_periodicIncrementingDelay, m_maxDelay);
    }

    // Read requeue properties from the service definition property file
    @Value("${service.requeue.max.threads}")
    private int m_maxThreads;

    /**
     * There is no default in the placeholder, so a missing key fails property resolution at
     * startup. The system property can replace this value later.
     */
    @Value("${service.requeue.initial.delay.minutes}")
    private int m_initialDelay;

    @Value("${service.requeue.periodic.increment.minutes}")
    private int m_periodicIncrementingDelay;

    @Value("${service.requeue.max.delay.minutes}")
    private int m_maxDelay;

    /**
     * Only printed once
     */
    private static final AtomicBoolean ms_printedRequeue = new AtomicBoolean(false);

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowServiceDependentBeansConfiguration.class);
}
