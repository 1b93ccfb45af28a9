/*
 * Makes Spring scan the conductor service package and provides a message source for localized
 * texts.
 */
package com.belbeno.eso.service.conductor.service.configuration;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.stereotype.Component;

/**
 * Configuration class for Conductor Service.
 */
@Component
@ComponentScan(basePackages = {"com.belbeno.eso.service.conductor.service"})
public class ConductorServiceConfiguration {
    @Bean(name = "ConductorMessageSource")
    public MessageSource messageSource() {
        final ReloadableResourceBundleMessageSource reloadableResourceBundleMessageSource = new ReloadableResourceBundleMessageSource();
        // Resolves files by the classpath base name plus a locale suffix, e.g. message.properties
        // and message_fr.properties for French, read as UTF-8.
        reloadableResourceBundleMessageSource.setBasename("classpath:com/belbeno/eso/service/i18n/message");
        reloadableResourceBundleMessageSource.setDefaultEncoding("UTF-8");
        return reloadableResourceBundleMessageSource;
    }
}
