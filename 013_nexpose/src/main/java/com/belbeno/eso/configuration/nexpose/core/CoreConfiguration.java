/*
 * Wires the program's core: it loads service.properties, registers the persistence, conductor,
 * integration and statistics configurations, and runs both database migrations. It builds the
 * Camel-based workflow and integration communicators as beans and publishes the Nexpose connection
 * settings as WorkflowActionProperties. It adds a property source with the statistics drop
 * location before the statistics service gets the environment. After injection it starts every
 * discovered IESOIntegration and gives each one the conductor and integration-manager
 * communicators. Spring calls the autowired setup methods during injection, which is before
 * @PostConstruct, so the migrations and statistics setup finish before any workflow service
 * starts.
 */
package com.belbeno.eso.configuration.nexpose.core;

import com.belbeno.configuration.manager.impl.configuration.ConfigurationManagerSpringConfig;
import com.belbeno.configuration.manager.spring.configuration.ConfigurationManagerAdaptorConfiguration;
import com.belbeno.eso.advertisement.IConductorServiceCommunicator;
import com.belbeno.eso.configuration.nexpose.conductor.ConductorConfiguration;
import com.belbeno.eso.configuration.nexpose.integration.manager.IntegrationManagerConfiguration;
import com.belbeno.eso.exception.PersistenceException;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.integration.CamelWorkflowIntegrator;
import com.belbeno.eso.integration.CamelWorkflowStatusIntegrator;
import com.belbeno.eso.nexpose.spi.IHostPropertiesProvider;
import com.belbeno.eso.persistence.WorkflowDatabaseMigrationService;
import com.belbeno.eso.persistence.configuration.PersistenceConfiguration;
import com.belbeno.eso.statistics.FileBasedStatisticsService;
import com.belbeno.eso.statistics.configuration.StatisticsConfiguration;
import com.belbeno.eso.workflow.IESOIntegration;
import com.belbeno.eso.workflow.IWorkflowIntegrator;
import com.belbeno.eso.workflow.IWorkflowStatusIntegrator;
import com.belbeno.eso.workflow.WorkflowActionProperties;
import com.belbeno.integration.advertisement.IIntegrationManagerServiceCommunicator;
import com.belbeno.integration.communication.CamelIntegrationCommunicator;
import com.belbeno.integration.communication.CamelIntegrationStatusCommunicator;
import com.belbeno.integration.communication.CamelIntegrationStrategy;
import com.belbeno.integration.communication.api.IIntegrationCommunicator;
import com.belbeno.integration.communication.api.IIntegrationStatusCommunicator;
import com.belbeno.integration.communication.configuration.IntegrationCommunicationConfiguration;
import com.belbeno.integration.persistence.IntegrationDatabaseMigrationService;
import com.belbeno.integration.persistence.configuration.IntegrationPersistenceConfiguration;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;

import org.apache.camel.model.dataformat.JsonLibrary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.stereotype.Component;

@Component
@PropertySource("classpath:com/belbeno/eso/service.properties")
@ComponentScan(
        basePackages = {
                "com.belbeno.eso.persistence",
                "com.belbeno.eso.configuration.nexpose.conductor",
                "com.belbeno.integration.*.install",
                "com.belbeno.configuration.manager.impl.configuration",
                "com.belbeno.configuration.manager.spring.configuration",
                "com.belbeno.integration.communication.configuration",
                "com.belbeno.eso.configuration.nexpose.integration.manager",
                "com.belbeno.integration.persistence.configuration",
                "com.belbeno.eso.statistics.configuration"
        },
        useDefaultFilters = false,
        includeFilters = {
                @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = PersistenceConfiguration.class),
                @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = ConductorConfiguration.class),
                @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = IESOIntegration.class),
                @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = ConfigurationManagerSpringConfig.class),
                @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = ConfigurationManagerAdaptorConfiguration.class),
                @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = IntegrationCommunicationConfiguration.class),
                @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = IntegrationManagerConfiguration.class),
                @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = IntegrationPersistenceConfiguration.class),
                @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = StatisticsConfiguration.class)
        }
)
public class CoreConfiguration {

    // Not required, so if no IESOIntegration bean exists the field keeps this empty set and
    // startup only logs that none were found.
    @Autowired(required = false)
    public final Collection<IESOIntegration> m_workflowServiceConfigurations = new HashSet<>();
    // Both strategies use the same consume and produce endpoint templates and differ only in their
    // first endpoint, status-workflow here and status-integration below. The {{...}} parts are
    // Camel property placeholders, filled from each action's entity type and action names.
    private final CamelIntegrationStrategy m_workflowStrategy = new CamelIntegrationStrategy(
            "direct-vm://status-workflow",
            "direct-vm://localhost/{{consumes.entityType}}/{{previousActionName}}",
            "direct-vm://localhost/{{produces.entityType}}/{{actionName}}",
            null,
            true,
            JsonLibrary.Jackson);

    // This strategy backs both the integration communicator and the integration status
    // communicator, so the two beans share one instance.
    private final CamelIntegrationStrategy m_integrationStrategy = new CamelIntegrationStrategy(
            "direct-vm://status-integration",
            "direct-vm://localhost/{{consumes.entityType}}/{{previousActionName}}",
            "direct-vm://localhost/{{produces.entityType}}/{{actionName}}",
            null,
            true,
            JsonLibrary.Jackson);

    // Built at construction time from m_workflowStrategy, so the integrator and the workflow
    // status integrator share that strategy object.
    private final IWorkflowIntegrator m_workflowIntegrator = new CamelWorkflowIntegrator(m_workflowStrategy);

    private final IIntegrationCommunicator m_integrationCommunicator = new CamelIntegrationCommunicator(m_integrationStrategy);

    private static Logger ms_logger = LoggerFactory.getLogger(CoreConfiguration.class);

    // This property has no default, so it must be present in service.properties or another
    // property source, or creating this bean fails.
    @Value("${workflow.service.advertisementsEndpoint}")
    private String m_advertisementsEndpoint;

    @Autowired
    private IConductorServiceCommunicator m_conductorServiceCommunicator;

    @Autowired
    private IIntegrationManagerServiceCommunicator m_integrationManagerServiceCommunicator;

    // These defaults apply only when a property is missing from every property source. All the
    // values stay strings, so the port is passed on as "3780" and a polling interval as "300", not
    // as numbers.
    @Value("${nexpose.hostname:localhost}")
    private String m_nxHostname;

    @Value("${nexpose.port:3780}")
    private String m_nxPort;

    @Value("${nexpose.username:nxadmin}")
    private String m_nxUsername;

    @Value("${nexpose.password:nxadmin}")
    private String m_nxPassword;

    @Value("${scanCompleted.pollingInterval:300}")
    private String m_scanCompletedPollingInterval;

    @Value("${assetGroupChange.pollingInterval:300}")
    private String m_assetGroupChangePollingInterval;

    // Spring calls this during injection, so the workflow schema is migrated while this bean is
    // created. A PersistenceException thrown here stops the context from starting.
    @Autowired
    public void doMigration(WorkflowDatabaseMigrationService databaseMigrationService) throws PersistenceException {
        databaseMigrationService.doMigration();
    }

    // Runs during injection, so the drop-location property exists before @PostConstruct and before
    // the statistics service is handed the environment.
    @Autowired
    public void setupStatisticsService(ConfigurableEnvironment environment,
                                       FileBasedStatisticsService fileBasedStatisticsService,
                                       IHostPropertiesProvider hostPropertiesProvider) {
        Objects.requireNonNull(environment, "The environment cannot be null");
        Objects.requireNonNull(fileBasedStatisticsService, "The statistics service cannot be null");
        Objects.requireNonNull(hostPropertiesProvider, "The host properties provider cannot be null");
        // The property source is added before the environment is passed on, so the drop location
        // is already there if the service reads it when it receives the environment.
        addNexposePropertySource(environment, hostPropertiesProvider);
        fileBasedStatisticsService.setEnvironment(environment);
    }

    private void addNexposePropertySource(ConfigurableEnvironment environment, IHostPropertiesProvider hostPropertiesProvider) {
        Map<String, Object> esoConfigurableProperties = new HashMap<>();
        Path basePath = hostPropertiesProvider.getRootStatisticsPath();
        // The two parts are joined with no separator, so the configured path must start with one.
        // For example, a root of /var/stats and an eso.statistics.path of /eso give
        // /var/stats/eso.
        String fullPath = basePath.toString() + environment.getProperty("eso.statistics.path");
        esoConfigurableProperties.put("eso.statistics.drop.location", fullPath);
        MapPropertySource mapPropertySource = new MapPropertySource("ESO-PROPERTY-SOURCE", esoConfigurableProperties);
        MutablePropertySources propertySources = environment.getPropertySources();
        // addFirst gives this source the highest precedence, so its drop location overrides any
        // eso.statistics.drop.location from service.properties.
        propertySources.addFirst(mapPropertySource);
    }

    // Has the same name as the workflow migration method but a different parameter type, so Spring
    // calls each overload separately during injection.
    @Autowired
    public void doMigration(IntegrationDatabaseMigrationService databaseMigrationService) throws PersistenceException {
        databaseMigrationService.doMigration();
    }

    // Static because it is a BeanFactoryPostProcessor. Spring can then create it before this
    // configuration class is instantiated, which lets it resolve the ${...} placeholders in the
    // @Value fields.
    @Bean
    public static PropertySourcesPlaceholderConfigurer placeholderConfigurer(){
        return new PropertySourcesPlaceholderConfigurer();
    }

    // Returns the integrator built at construction instead of a new one.
    @Bean
    public IWorkflowIntegrator getWorkflowIntegrator() throws ServiceException {
        return m_workflowIntegrator;
    }

    @Bean
    public IIntegrationCommunicator getIntegrationCommunicator() {
        return m_integrationCommunicator;
    }

    // Creates a new status integrator around the same workflow strategy that the workflow
    // integrator uses.
    @Bean
    public IWorkflowStatusIntegrator getWorkflowStatusIntegrator() {
        return new CamelWorkflowStatusIntegrator(m_workflowStrategy);
    }

    @Bean
    public IIntegrationStatusCommunicator getIntegrationStatusCommunicator() {
        return new CamelIntegrationStatusCommunicator(m_integrationStrategy);
    }

    // Each key names one injected setting. For example, with no nexpose.port property set,
    // "nxPort" maps to "3780".
    @Bean
    WorkflowActionProperties config() {
        return new WorkflowActionProperties.Builder()
                .withProperty("advertisementsEndpoint", m_advertisementsEndpoint)
                .withProperty("nxHostname", m_nxHostname)
                .withProperty("nxPort", m_nxPort)
                .withProperty("nxUsername", m_nxUsername)
                .withProperty("nxPassword", m_nxPassword)
                .withProperty("scanCompletedPollingInterval", m_scanCompletedPollingInterval)
                .withProperty("assetGroupChangePollingInterval", m_assetGroupChangePollingInterval).build();
    }

    // Runs after all fields and autowired methods have been injected, so both communicators are
    // set before any integration receives them.
    @PostConstruct
    public void initializeWorkflowServices() {
        if (m_workflowServiceConfigurations.isEmpty()) {
            ms_logger.info("No Workflow Services discovered.");
        }
        else {
            // For example, with two integrations found, this logs a count of 2 and then one line
            // per integration name before initializing each one.
            ms_logger.info("Initializing {} discovered workflow services.", m_workflowServiceConfigurations.size());
            for (final IESOIntegration cfg : m_workflowServiceConfigurations) {
                ms_logger.info("Initializing Workflow Service: {}", cfg.getIntegrationName());
                // The bundle reads this configuration's fields each time it is called instead of
                // copying them, so every integration gets the same communicator instances.
                cfg.initialize(new IESOIntegration.IESOContextBundle() {
                    @Override
                    public IConductorServiceCommunicator getConductorCommunicator() {
                        return m_conductorServiceCommunicator;
                    }

                    @Override
                    public IIntegrationManagerServiceCommunicator getIntegrationManagerServiceCommunicator() {
                        return m_integrationManagerServiceCommunicator;
                    }
                });
            }
        }
    }
}
