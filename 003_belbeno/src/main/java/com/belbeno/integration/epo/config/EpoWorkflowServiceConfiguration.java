/*
 * Spring configuration that assembles the integration from scanned parts and a few explicit beans.
 * The scan picks up workflow actions, integration types and @Service classes from two packages and
 * skips anything marked @DisabledAction. Service name and display name come from
 * service-definition.properties, resolved through the placeholder configurer. The
 * EpoIntegrationService bean is built from those values, and its client factory is injected
 * afterwards through its @Autowired setter. A ConfigurationType bean describes the five connection
 * fields, their hints and localized display names.
 */
package com.belbeno.integration.epo.config;

import com.belbeno.eso.domain.model.type.BooleanType;
import com.belbeno.eso.domain.model.type.IntegerType;
import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.domain.model.type.StringType;
import com.belbeno.eso.service.spring.configuration.DisabledAction;
import com.belbeno.eso.workflow.IWorkflowAction;
import com.belbeno.integration.configuration.IntegrationServiceConfiguration;
import com.belbeno.integration.epo.EpoIntegrationService;
import com.belbeno.integration.service.IntegrationService;
import com.belbeno.integration.service.TranslationPackMessageSource;
import com.belbeno.integration.service.api.ConfigurationType;
import com.belbeno.integration.type.IIntegrationType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * This configuration will load the ePO workflows with configuration metadata,
 * and the service definition, and then load up all of those classes, the associated actions,
 * and then provide an integration service capable of running the actions.
 */
@Component
@PropertySource({
    "classpath:com/belbeno/integration/epo/service-definition.properties"
})
@ComponentScan(basePackages = {"com.belbeno.eso.service.epo.action", "com.belbeno.eso.service.epo.integration.type"},
    useDefaultFilters = false, includeFilters = {
    @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = IWorkflowAction.class),
    @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = IIntegrationType.class),
    @ComponentScan.Filter(type = FilterType.ANNOTATION, value = Service.class)
}, excludeFilters = {@ComponentScan.Filter(type = FilterType.ANNOTATION, value = DisabledAction.class)})
public class EpoWorkflowServiceConfiguration extends IntegrationServiceConfiguration {

  // Length and value bounds used by buildConfigurationType for the connection fields.
  private static final int MAX_USERNAME_LENGTH = 100;
  private static final int MAX_PASSWORD_LENGTH = 100;
  private static final int MAX_SERVER_LENGTH = 1000;
  // Highest valid TCP port number, used as the upper bound for the port field.
  private static final int MAX_PORT = 65535;

  // Declared static because a placeholder configurer is a bean factory post-processor; Spring must
  // create it before this configuration instance so that property placeholders resolve.
  @Bean
  public static PropertySourcesPlaceholderConfigurer placeholderConfigurer() {
    return new PropertySourcesPlaceholderConfigurer();
  }

  /**
   * The name of the bean is what we want to call our messageSource bean.
   */
  @Bean(name = "EpoServiceMessageSource")
  public MessageSource messageSource() {
    ReloadableResourceBundleMessageSource reloadableResourceBundleMessageSource = new ReloadableResourceBundleMessageSource();
    reloadableResourceBundleMessageSource.setBasename("classpath:com/belbeno/integration/epo/i18n/epoLabels");
    reloadableResourceBundleMessageSource.setDefaultEncoding("UTF-8");
    return reloadableResourceBundleMessageSource;
  }

  @Bean
  public IntegrationService integrationService() {
    // The base-class getters supply the name, display name, scanned integration types and
    // communicator; only these four values are passed in here.
    return new EpoIntegrationService(
        getServiceName(),
        getDisplayName(),
        getIntegrationTypes(),
        getIntegrationCommunicator());
  }

  @Bean
  public ConfigurationType getConfigurationType() {

    ObjectType fields = buildConfigurationType();

    // Only the certificate flag gets a hint; the map is immutable and holds a single entry.
    Map<String, String> hints = Collections.singletonMap("untrustedCertificatePermitted", "untrusted.certificate.permitted.hint");

    TranslationPackMessageSource messageSource = new TranslationPackMessageSource();
    messageSource.setBasename("classpath:com/belbeno/integration/epo/i18n/epoConfigMessages");
    messageSource.setDefaultEncoding("UTF-8");

    Map<Locale, Map<String, String>> allDisplayNames = new HashMap<>();
    // Every locale known to the JVM is probed. A locale is kept only when the bundle yields a
    // non-null, non-empty message map, so untranslated locales are left out of the display names
    // rather than stored as empty maps.
    for (Locale locale : Locale.getAvailableLocales()) {
      Map<String, String> messagesForThisLocale = messageSource.getMessages(locale);
      if (messagesForThisLocale != null && !messagesForThisLocale.isEmpty()) {
        allDisplayNames.put(locale, messagesForThisLocale);
      }
    }

    return new ConfigurationType(
        fields,
        hints,
        allDisplayNames);
  }

  // All five fields are required, and only the password is marked sensitive, which is the field
  // the service later decrypts. The string fields are bounded by 1 and their length constants, and
  // the port by 1 and 65535.
  private static ObjectType buildConfigurationType() {
    return new ObjectType.Builder("configurationType")
        .withProperty("username", new StringType(1, MAX_USERNAME_LENGTH, null, null, null))
        .withProperty("password", new StringType(1, MAX_PASSWORD_LENGTH, null, null, null))
        .withProperty("server", new StringType(1, MAX_SERVER_LENGTH, null, null, null))
        .withProperty("port", new IntegerType(1, false, MAX_PORT, false, null))
        .withProperty("untrustedCertificatePermitted", new BooleanType())
        .withRequiredProperty("username")
        .withRequiredProperty("password")
        .withRequiredProperty("server")
        .withRequiredProperty("port")
        .withRequiredProperty("untrustedCertificatePermitted")
        .withSensitiveProperty("password")
        .build();
  }
}
