/*
 * Spring configuration for the DXL integration, read into the child context the installer creates.
 * It loads the service definition properties and scans the DXL action package for IWorkflowAction
 * classes that are not marked DisabledAction. It also declares the beans the installer looks up:
 * the integration service, the workflow service, the connection service and the configuration
 * type. The configuration type's four required fields are the ones DxlConnectionService reads to
 * build a client.
 */
package com.belbeno.integration.dxl.config;

import com.belbeno.eso.domain.model.type.IntegerType;
import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.domain.model.type.StringType;
import com.belbeno.eso.service.dxl.DxlWorkflowService;
import com.belbeno.eso.service.spring.configuration.DisabledAction;
import com.belbeno.eso.service.spring.configuration.WorkflowServiceConfiguration;
import com.belbeno.eso.workflow.IWorkflowAction;
import com.belbeno.eso.workflow.WorkflowService;
import com.belbeno.integration.dxl.DxlConnectionService;
import com.belbeno.integration.dxl.DxlIntegrationService;
import com.belbeno.integration.service.IntegrationService;
import com.belbeno.integration.service.TranslationPackMessageSource;
import com.belbeno.integration.service.api.ConfigurationType;
import com.belbeno.integration.type.IIntegrationType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.stereotype.Component;

/**
 * This configuration loads the DXL service definition and workflow actions, and provides the
 * workflow service, the integration service, the connection service and the configuration type
 * they share.
 */
@Component
@PropertySource({
    "classpath:com/belbeno/integration/dxl/service-definition.properties"
})
@ComponentScan(basePackages = {"com.belbeno.eso.service.dxl.action"},
    useDefaultFilters = false, includeFilters = {
    @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = IWorkflowAction.class)
}, excludeFilters = {@ComponentScan.Filter(type = FilterType.ANNOTATION, value = DisabledAction.class)})
public class DxlWorkflowServiceConfiguration extends WorkflowServiceConfiguration {

  // Limits used by the configuration type below. 65535 is the highest TCP port number.
  private static final int MAX_USERNAME_LENGTH = 100;
  private static final int MAX_PASSWORD_LENGTH = 100;
  private static final int MAX_SERVER_LENGTH = 1000;
  private static final int MAX_PORT = 65535;

  /**
   * DXL offers no integration types. The base configuration requires the collection, so it is
   * given an empty one; static, so that the base configuration's own injection can use it.
   */
  @Bean
  public static Collection<IIntegrationType> integrationTypes() {
    return Collections.emptyList();
  }

  /**
   * The name of the bean is the one DxlWorkflowAction asks for.
   */
  @Bean(name = "DxlServiceMessageSource")
  public MessageSource messageSource() {
    // Labels are read as UTF-8 from the dxlLabels bundle, which is separate from the dxlMessages
    // and dxlConfigMessages bundles used elsewhere.
    ReloadableResourceBundleMessageSource reloadableResourceBundleMessageSource = new ReloadableResourceBundleMessageSource();
    reloadableResourceBundleMessageSource.setBasename("classpath:com/belbeno/integration/dxl/i18n/dxlLabels");
    reloadableResourceBundleMessageSource.setDefaultEncoding("UTF-8");
    return reloadableResourceBundleMessageSource;
  }

  @Bean
  public IntegrationService integrationService() {
    // The name, display name and integration types come from the base configuration, the types
    // being the empty list declared above. The connection service is injected into the result
    // through its setter.
    return new DxlIntegrationService(
        getServiceName(),
        getDisplayName(),
        getIntegrationTypes(),
        getIntegrationCommunicator());
  }

  @Bean
  public WorkflowService workflowService() {
    // Built on the workflow integrator that the base configuration provides.
    return new DxlWorkflowService(getWorkflowIntegrator());
  }

  @Bean
  public DxlConnectionService dxlConnectionService() {
    // One instance per context; creating it starts the watch thread, and its PreDestroy cleanup
    // stops that thread when the context closes.
    return new DxlConnectionService();
  }

  @Bean
  public ConfigurationType getConfigurationType() {

    ObjectType fields = buildConfigurationType();

    TranslationPackMessageSource messageSource = new TranslationPackMessageSource();
    messageSource.setBasename("classpath:com/belbeno/integration/dxl/i18n/dxlConfigMessages");
    messageSource.setDefaultEncoding("UTF-8");

    Map<Locale, Map<String, String>> allDisplayNames = new HashMap<>();
    for (Locale locale : Locale.getAvailableLocales()) {
      // Every locale the JVM knows is tried, and only those for which getMessages returns a
      // non-empty map are kept, so the display names hold just the locales the dxlConfigMessages
      // bundle answers for.
      Map<String, String> messagesForThisLocale = messageSource.getMessages(locale);
      if (messagesForThisLocale != null && !messagesForThisLocale.isEmpty()) {
        allDisplayNames.put(locale, messagesForThisLocale);
      }
    }

    // The type combines the fields, an empty second map and the display names by locale; the
    // installer advertises it.
    return new ConfigurationType(
        fields,
        Collections.emptyMap(),
        allDisplayNames);
  }

  /**
   * The ePO server the DXL client provisions itself from, and the ePO credentials it uses; the
   * password is sensitive. DxlConnectionService reads every field without a null check.
   */
  private static ObjectType buildConfigurationType() {
    // The strings take 1 and their MAX_ constants as bounds, and the port takes 1 and MAX_PORT.
    // All four fields are required, and the password is the only one marked sensitive, so it is
    // the field that DxlIntegrationService decrypts before a test.
    return new ObjectType.Builder("configurationType")
        .withProperty("username", new StringType(1, MAX_USERNAME_LENGTH, null, null, null))
        .withProperty("password", new StringType(1, MAX_PASSWORD_LENGTH, null, null, null))
        .withProperty("server", new StringType(1, MAX_SERVER_LENGTH, null, null, null))
        .withProperty("port", new IntegerType(1, false, MAX_PORT, false, null))
        .withRequiredProperty("username")
        .withRequiredProperty("password")
        .withRequiredProperty("server")
        .withRequiredProperty("port")
        .withSensitiveProperty("password")
        .build();
  }
}
