package com.belbeno.console;

import static com.belbeno.console.RunningConsole.bean;
import static com.belbeno.console.RunningConsole.freshSilo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbeno.configuration.api.ServiceConfiguration;
import com.belbeno.configuration.manager.impl.persistence.ConfigurationRepository;
import com.belbeno.configuration.manager.impl.service.ConfigurationManagerService;
import com.belbeno.eso.domain.model.data.ArrayData;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.eso.nexpose.client.impl.SPISiloTask;
import com.belbeno.eso.persistence.WorkflowDatabaseMigrationService;
import com.belbeno.eso.persistence.WorkflowSiloMappingService;
import com.belbeno.eso.repository.ManagedServicePropertiesRepository;
import com.belbeno.eso.workflow.IManagedServicePropertiesService;
import com.belbeno.eso.workflow.IWorkflowPersistenceService;
import com.belbeno.eso.workflow.IWorkflowServicePersistence;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.eso.workflow.WorkflowActionStatus;
import com.belbeno.eso.workflow.WorkflowStateHistory;
import com.belbeno.eso.workflow.WorkflowStatus;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.IntegrationTypeStatus;
import com.belbeno.integration.dto.State;
import com.belbeno.integration.dto.Status.StatusCode;
import com.belbeno.integration.dto.Status.StatusContext;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.integration.persistence.IntegrationSiloMappingService;
import com.belbeno.integration.persistence.api.IIntegrationOptionPersistenceService;
import com.belbeno.jdbc.support.SchemaScopedDataSource;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.spring.jdbc.query.QueryExecutor;
import com.googlecode.flyway.core.Flyway;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The database jobs through the services the program uses, against the PostgreSQL of the running console.
 */
public class PersistenceJobsTest {

    @Test
    public void schemasFollowTheSilosOfTheConsole() throws Exception {
        for (final String silo : bean(ConsoleSiloService.class).getSiloIDs()) {
            assertSchemas(true, silo);
        }
        assertTrue(schemaExists("eso_global"));
        assertTrue(schemaExists("integration_global"));

        final String silo = freshSilo("h45_hook");
        assertSchemas(true, silo);
        final Workflow workflow = workflow("hooked", "watch", "x");
        inSilo(silo, () -> bean(IWorkflowPersistenceService.class).saveWorkflow(workflow, State.STOPPED));
        assertEquals(silo, bean(WorkflowSiloMappingService.class).lookupSiloId(workflow.getID()));

        bean(ConsoleSiloService.class).deleteSilo(silo);
        assertSchemas(false, silo);
        assertNull(bean(WorkflowSiloMappingService.class).lookupSiloId(workflow.getID()));
    }

    @Test
    public void v3AndV4RewriteAnOldFormStepConfiguration() throws Exception {
        final WorkflowDatabaseMigrationService migration = bean(WorkflowDatabaseMigrationService.class);
        migration.dropSiloSchema("eso_h45_old");
        final Flyway flyway = new Flyway();
        flyway.setDataSource(dataSource());
        flyway.setSchemas("eso_h45_old");
        flyway.setLocations("com.belbeno.eso.database.migration.silo");
        flyway.setTarget("2");
        flyway.migrate();

        final JdbcTemplate old = new JdbcTemplate(new SchemaScopedDataSource(dataSource(), "eso_h45_old"));
        old.update("INSERT INTO workflow_service (service_name) VALUES (?)", "nexpose");
        final UUID risk = UUID.randomUUID();
        final UUID unknownFilter = UUID.randomUUID();
        for (final UUID id : Arrays.asList(risk, unknownFilter)) {
            final String filterBy = id == risk ? "RISK_SCORE" : "AGE";
            old.update("INSERT INTO workflow (workflow_id, workflow_name, workflow_state) VALUES (?, ?, ?)", id, filterBy, "READY");
            old.update("INSERT INTO workflow_step (workflow_id, workflow_step_id, service_id, workflow_step_index, action_name,"
                    + " config_params) VALUES (?, ?, (SELECT service_id FROM workflow_service), 0, ?, ?)", id, UUID.randomUUID(),
                    "new-vulnerabilities", "{\"valueClass\":\"Object\",\"objectType\":\"params\",\"properties\":{\"filterBy\":"
                    + "{\"valueClass\":\"String\",\"value\":\"" + filterBy + "\"},\"riskThreshold\":{\"valueClass\":\"Number\",\"value\":500}}}");
        }

        migration.doSiloSchemaMigration("h45_old");

        final ObjectData params = RunningConsole.JSON.readValue(old.queryForObject(
                "SELECT config_params FROM workflow_step WHERE workflow_id = ?", String.class, risk), ObjectData.class);
        final ObjectData item = (ObjectData) ((ArrayData) params.getPropertyValue("RISK")).getItems().get(0);
        assertEquals(Collections.singleton("RISK"), params.getAllProperties().keySet());
        assertEquals("RISK_ITEM", item.getObjectType());
        assertEquals(500.0, item.getPropertyValue("operand1").getNumberValue(), 0.0);
        assertEquals("GREATER_THAN", item.getPropertyValue("operator").getStringValue());
        assertEquals("READY", old.queryForObject("SELECT workflow_state FROM workflow WHERE workflow_id = ?", String.class, risk));
        assertEquals("ERROR", old.queryForObject("SELECT workflow_state FROM workflow WHERE workflow_id = ?", String.class, unknownFilter));
        migration.dropSiloSchema("eso_h45_old");
    }

    @Test
    public void workflowsAreSavedFoundPagedCountedRenamedAndDeleted() throws Exception {
        final String silo = freshSilo("h45_workflows");
        final IWorkflowPersistenceService workflows = bean(IWorkflowPersistenceService.class);
        final Workflow alpha = workflow("alpha", "watch", "a");
        final Workflow beta = workflow("beta", "watch", "b");
        inSilo(silo, () -> {
            workflows.saveWorkflow(alpha, State.STOPPED);
            workflows.saveWorkflow(beta, State.READY);
        });

        assertEquals(alpha, workflows.getWorkflowByUUID(alpha.getID()));
        assertEquals(beta.getID(), inSilo(silo, () -> workflows.getWorkflowByName("beta")).getID());
        final Page<Workflow> page = inSilo(silo, () -> workflows.getWorkflows(
                new PageRequest(1, 1, new Sort(Sort.Direction.DESC, "workflow_name"))));
        assertEquals(Collections.singletonList(alpha), page.getContent());
        assertEquals(2, page.getTotalElements());
        assertEquals(1, (int) inSilo(silo, () -> workflows.getWorkflowCountForState(State.READY)));

        final Workflow renamed = new Workflow("gamma", workflow("", "act", "c").getSteps(), beta.getID());
        inSilo(silo, () -> workflows.updateWorkflow(renamed));
        assertEquals(renamed, workflows.getWorkflowByUUID(beta.getID()));

        assertTrue(workflows.deleteWorkflow(alpha.getID()));
        assertEquals(Collections.singleton(renamed), new HashSet<>(inSilo(silo, workflows::getAllWorkflows)));
    }

    @Test
    public void workflowStateStatusAndHistoryAreKept() throws Exception {
        final String silo = freshSilo("h45_states");
        final IWorkflowPersistenceService workflows = bean(IWorkflowPersistenceService.class);
        final Workflow workflow = workflow("watched", "watch", "a");
        inSilo(silo, () -> workflows.saveWorkflow(workflow, State.STOPPED));
        final Date start = new Date();

        workflows.saveWorkflowState(workflow.getID(), State.READY);
        assertEquals(State.READY, workflows.getWorkflowStateByUUID(workflow.getID()));
        workflows.saveWorkflowStatus(new WorkflowActionStatus("h45-flow", "watch", workflow.getID(), StatusCode.INTERNAL_ERROR,
                StatusContext.EVENT_RECEIVED, "default.workflow.error", null), State.ERROR);
        assertEquals(State.ERROR, workflows.getWorkflowStateByUUID(workflow.getID()));
        assertEquals("default.workflow.error", workflows.retrieveWorkflowStatus(workflow.getID()).getMessageKey());
        assertEquals(1, (int) inSilo(silo, () -> workflows.getWorkflowCountForState(State.ERROR)));

        final Date past = new Date(start.getTime() - 86_400_000L);
        inSilo(silo, () -> workflows.saveHistoricalWorkflowStatus(workflow.getID(), null,
                new WorkflowStateHistory(past, State.RETRY, null)));
        final List<WorkflowStatus> history = workflows.retrieveWorkflowStatuses(workflow.getID(), new Date(past.getTime() - 1),
                new Date());
        assertEquals(Arrays.asList(State.RETRY, State.ERROR), history.stream().map(WorkflowStatus::getState).collect(Collectors.toList()));
        assertEquals(StatusCode.INTERNAL_ERROR, history.get(1).getWorkflowActionStatus().getCode());
        assertEquals(1, workflows.retrieveWorkflowStatuses(workflow.getID(), start, new Date()).size());
    }

    @Test
    public void actionPropertiesAndServiceLinksOfAWorkflow() throws Exception {
        final String silo = freshSilo("h45_properties");
        final Workflow workflow = workflow("linked", "watch", "a");
        inSilo(silo, () -> bean(IWorkflowPersistenceService.class).saveWorkflow(workflow, State.STOPPED));
        final UUID id = workflow.getID();

        final IWorkflowServicePersistence properties = bean(IWorkflowServicePersistence.class);
        properties.persistProperty(id, "watch", "since", "1");
        properties.persistProperty(id, "watch", "since", "2");
        properties.persistProperty(id, "watch", "site", "7");
        assertEquals("2", properties.getProperty(id, "watch", "since"));
        assertEquals(new HashSet<>(Arrays.asList("since", "site")), new HashSet<>(properties.getPropertyKeys(id, "watch")));
        properties.removeProperty(id, "watch", "since");
        assertNull(properties.getProperty(id, "watch", "since"));
        properties.removeProperties(id, "watch");
        assertTrue(properties.getPropertyKeys(id, "watch").isEmpty());

        final int serviceID = new ManagedServicePropertiesRepository(new QueryExecutor(new SchemaScopedDataSource(dataSource(),
                "eso_" + silo))).getWorkflowService("h45-managed");
        final IManagedServicePropertiesService links = bean(IManagedServicePropertiesService.class);
        assertFalse(links.propertyMappingExists("h45-managed", id));
        links.addServicePropertiesToWorkflow(id, serviceID);
        assertTrue(links.propertyMappingExists("h45-managed", id));
        assertFalse(links.propertyMappingExists("h45-other", id));
    }

    @Test
    public void integrationOptionsWithStepsAndParameters() throws Exception {
        final String silo = freshSilo("h45_options");
        final IIntegrationOptionPersistenceService options = bean(IIntegrationOptionPersistenceService.class);
        final IntegrationOption option = new IntegrationOption("pair", Arrays.asList(
                new Step("epo", new StepConfiguration("discover", null, params("server", new StringData("e.example"),
                        "port", new IntegerData(8443)))),
                new Step("nexpose", new StepConfiguration("import", null, params()))));
        inSilo(silo, () -> options.saveIntegrationOption(option, State.STOPPED));

        final IntegrationOption read = options.getIntegrationOptionByUUID(option.getID());
        assertEquals(option.getSteps(), read.getSteps());
        assertEquals("discover", read.getSteps().get(1).getStepConfiguration().getPreviousTypeName());
        assertEquals(Collections.singletonList(option.getID()), inSilo(silo, options::getAllIntegrationOptions).stream()
                .map(IntegrationOption::getID).collect(Collectors.toList()));

        options.updateIntegrationOptionStateByUUID(option.getID(), State.RETRY);
        assertEquals(State.RETRY, options.getIntegrationOptionStateByUUID(option.getID()));
        options.saveOrUpdateStatus(status(option.getID(), StatusCode.RESOURCE_UNAVAILABLE));
        options.saveOrUpdateStatus(status(option.getID(), StatusCode.BAD_REQUEST));
        assertEquals(StatusCode.BAD_REQUEST, options.retrieveStatus(option.getID()).getCode());
        options.removeStatus(option.getID());
        assertNull(options.retrieveStatus(option.getID()));

        assertTrue(options.deleteIntegrationOption(option.getID()));
        assertTrue(inSilo(silo, options::getAllIntegrationOptions).isEmpty());
    }

    @Test
    public void serviceConfigurationsAreKeptPerSilo() throws Exception {
        final ConfigurationManagerService manager = bean(ConfigurationManagerService.class);
        final ConfigurationRepository mine = manager.getConfigurationRepository(freshSilo("h45_configs"));
        final ConfigurationRepository other = manager.getConfigurationRepository(freshSilo("h45_configs_other"));

        final ObjectData attributes = params("server", new StringData("s.example"), "port", new IntegerData(443));
        final int id = mine.saveOrUpdateConfiguration(new ServiceConfiguration("h45-store", "main", attributes, true));
        ServiceConfiguration read = mine.getConfiguration(id);
        assertEquals("main", read.getConfigName());
        assertEquals(attributes, read.getConfigurationAttributes());
        assertTrue(read.isEnabled() && read.isValid());
        assertTrue(other.getConfigurations("h45-store").isEmpty());

        mine.updateConfigurationValidity(id, false, "connection.failed");
        final ObjectData changed = params("server", new StringData("t.example"));
        assertEquals(id, mine.saveOrUpdateConfiguration(new ServiceConfiguration("h45-store", id, "renamed", changed, false)));
        read = mine.getConfiguration(id);
        assertEquals("renamed", read.getConfigName());
        assertEquals(changed, read.getConfigurationAttributes());
        assertFalse(read.isEnabled() || read.isValid());
        assertEquals("connection.failed", read.getStateMessage());
        assertEquals(1, mine.getConfigurations("h45-store").size());

        mine.deleteConfiguration(id);
        assertNull(mine.getConfiguration(id));
        assertTrue(mine.getAllConfigurations().isEmpty());
    }

    @Test
    public void unknownWorkflowIDsFindNoSilo() throws Exception {
        final UUID unknown = UUID.randomUUID();
        assertNull(bean(WorkflowSiloMappingService.class).lookupSiloId(unknown));
        assertNull(bean(IntegrationSiloMappingService.class).lookupSiloId(unknown));
        try {
            bean(IWorkflowPersistenceService.class).getWorkflowByUUID(unknown);
            fail("A workflow without a silo was read");
        } catch (IllegalArgumentException expected) {
            // no silo holds it
        }
        try {
            bean(IWorkflowServicePersistence.class).getProperty(unknown, "watch", "since");
            fail("A property of a workflow without a silo was read");
        } catch (IllegalStateException expected) {
            // no silo holds it
        }
    }

    static Workflow workflow(final String name, final String action, final String filter) {
        return new Workflow(name, Collections.singletonList(new Step("h45-flow", new StepConfiguration(action, null,
                params("filter", new StringData(filter))))));
    }

    static ObjectData params(final Object... namesAndValues) {
        final Map<String, IDataValue> properties = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            properties.put((String) namesAndValues[i], (IDataValue) namesAndValues[i + 1]);
        }
        return new ObjectData("params", properties);
    }

    private static IntegrationTypeStatus status(final UUID option, final StatusCode code) {
        return new IntegrationTypeStatus("epo", "discover", option, code, StatusContext.START, "default.no.service",
                new Object[] {"epo"});
    }

    private interface SiloCall {
        void run() throws Exception;
    }

    private static void inSilo(final String silo, final SiloCall call) throws Exception {
        inSilo(silo, () -> {
            call.run();
            return null;
        });
    }

    private static <T> T inSilo(final String silo, final Callable<T> call) throws Exception {
        return new SPISiloTask<>("test", new SiloID(silo), call).runSynchronously();
    }

    private static void assertSchemas(final boolean exist, final String silo) throws Exception {
        for (final String prefix : Arrays.asList("eso_", "integration_", "config_")) {
            assertEquals(prefix + silo, exist, schemaExists(prefix + silo));
        }
    }

    private static boolean schemaExists(final String schema) throws Exception {
        return new JdbcTemplate(dataSource()).queryForObject(
                "SELECT EXISTS (SELECT 1 FROM information_schema.schemata WHERE schema_name = ?)", Boolean.class, schema);
    }

    private static DataSource dataSource() throws Exception {
        return RunningConsole.host().getRootContext().getBean("adminDataSource", DataSource.class);
    }
}
