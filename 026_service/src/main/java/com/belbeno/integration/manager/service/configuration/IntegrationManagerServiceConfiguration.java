/*
 * Spring configuration that scans the service package for components and registers one named
 * message source bean for localized text lookups.
 */
package com.belbeno.integration.manager.service.configuration;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.stereotype.Component;

@Component
@ComponentScan(
    basePackages = "com.belbeno.integration.manager.service"
)
public class IntegrationManagerServiceConfiguration {
  // Providing an i18n message source 
  @Bean(name="IntegrationManagerMessageSource")
  public MessageSource messageSource() {
    ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();  
    // Resolves message.properties plus locale-suffixed variants of that name in this classpath
    // folder.
    messageSource.setBasename("classpath:com/belbeno/integration/service/i18n/message");
    // Property files are decoded as UTF-8, so they can hold non-ASCII text directly.
    messageSource.setDefaultEncoding("UTF-8");
    
    return messageSource;
  }
}
