/*
 * Spring configuration for the persistence layer: it registers only @Service classes under
 * com.belbeno.eso.persistence, imports the XML transaction context, and loads database.properties
 * so its ${...} placeholders can resolve.
 */
package com.belbeno.eso.persistence.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.stereotype.Service;

/**
 * The configuration for the persistence layer
 * 
 */
@Configuration
@ComponentScan(
      basePackages = "com.belbeno.eso.persistence",
      useDefaultFilters = false,
      /* Add only the services */
      includeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION, value = Service.class))
@ImportResource("classpath:com/belbeno/eso/database/eso-db-tx-management-context.xml")
@PropertySource("classpath:com/belbeno/eso/database/database.properties")
public class PersistenceConfiguration {

   /**
    * A bean is required to resolve properties defined with @PropertySource
    */
   @SuppressWarnings("static-method")
   @Bean
   public static PropertySourcesPlaceholderConfigurer placeholderConfigurer() {
      // The bean method is static because the configurer is a BeanFactoryPostProcessor, so Spring
      // can create it before this configuration class and then resolve placeholders in the other
      // bean definitions.
      return new PropertySourcesPlaceholderConfigurer();
   }

}
