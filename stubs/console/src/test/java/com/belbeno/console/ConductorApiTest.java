package com.belbeno.console;

import static com.belbeno.console.RunningConsole.freshSilo;
import static com.belbeno.console.RunningConsole.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbeno.console.RunningConsole.Client;
import com.belbeno.console.RunningConsole.Response;
import com.belbeno.eso.advertisement.IConductorServiceCommunicator;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.eso.workflow.IWorkflowAction;
import com.belbeno.eso.workflow.IWorkflowService;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.eso.workflow.WorkflowActionInfo;
import com.belbeno.eso.workflow.WorkflowServiceInfo;
import com.belbeno.eso.workflow.WorkflowStateHistory;
import com.belbeno.integration.dto.State;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The conductor's REST API over HTTP, with a workflow service of the test's own advertised to the conductor.
 */
public class ConductorApiTest {

    private static final String WORKFLOWS = "/conductor-service/api/workflows/";

    @BeforeClass
    public static void advertiseTestServices() throws Exception {
        final IConductorServiceCommunicator conductor = RunningConsole.bean(IConductorServiceCommunicator.class);
        conductor.advertise(new TestWorkflowService("h45-flow", true));
        conductor.advertise(new TestWorkflowService("h45-solo", false));
    }

    @Test
    public void createSavesAStoppedWorkflowAndRefusesDuplicates() throws Exception {
        final Client client = signIn(freshSilo("h45_create"));
        final Response created = client.send("POST", WORKFLOWS, workflow("first", "a"));
        assertEquals(created.toString(), 200, created.status);
        final String id = created.json().path("data").path("id").asText();
        assertEquals("Watch | Tag", created.json().path("summary").path(id).asText());
        assertEquals("STOPPED", client.get(WORKFLOWS + id + "/state").json().path("workflow_state").asText());

        assertRefused(client.send("POST", WORKFLOWS, workflow("first", "b")), "A workflow named first already exists.");
        assertRefused(client.send("POST", WORKFLOWS, workflow("second", "a")), "The workflow first already has the same steps.");
        assertRefused(client.send("POST", WORKFLOWS, new Workflow("third", Collections.singletonList(new Step("h45-flow",
                new StepConfiguration("new-vulnerabilities", null, PersistenceJobsTest.params()))))),
                "The action New vulnerabilities requires a filter.");
        assertEquals(1, client.get(WORKFLOWS).json().path("data").size());
    }

    @Test
    public void listsAllByNameAndPagedInSortOrder() throws Exception {
        final Client client = signIn(freshSilo("h45_list"));
        final Map<String, String> ids = new HashMap<>();
        for (final String name : Arrays.asList("beta", "alpha", "gamma")) {
            ids.put(name, client.send("POST", WORKFLOWS, workflow(name, name)).json().path("data").path("id").asText());
        }

        final JsonNode all = client.get(WORKFLOWS).json();
        assertEquals(new HashSet<>(ids.values()), ids(all.path("data")));
        assertEquals("Watch | Tag", all.path("summary").path(ids.get("gamma")).asText());
        assertEquals(Collections.singleton(ids.get("beta")), ids(client.get(WORKFLOWS + "?name=beta").json().path("data")));

        final JsonNode page = client.get(WORKFLOWS + "paged/?dir=desc&results=2&startIndex=2&sort=workflow_name").json();
        assertEquals("alpha", page.path("resources").path(0).path("name").asText());
        assertEquals(1, page.path("resources").size());
        assertEquals("1", page.path("page").path("number").asText());
        assertEquals("3", page.path("page").path("totalResources").asText());
        assertEquals("2", page.path("page").path("totalPages").asText());
        assertEquals("beta", client.get(WORKFLOWS + "paged/?dir=asc&results=2&startIndex=0&sort=workflow_name").json()
                .path("resources").path(1).path("name").asText());
    }

    @Test
    public void readsOneWorkflowItsStateAndCountsByState() throws Exception {
        final Client client = signIn(freshSilo("h45_read"));
        final String id = client.send("POST", WORKFLOWS, workflow("read", "r")).json().path("data").path("id").asText();
        client.send("POST", WORKFLOWS, workflow("other", "o"));

        final JsonNode read = client.get(WORKFLOWS + id).json();
        assertEquals("read", read.path("data").path("name").asText());
        assertEquals("r", read.path("data").path("steps").path(0).path("stepConfiguration").path("configurationParams")
                .path("properties").path("filter").path("value").asText());
        final JsonNode state = client.get(WORKFLOWS + id + "/state").json();
        assertEquals("STOPPED", state.path("workflow_state").asText());
        assertTrue(state.path("localized_message").isNull());
        assertEquals(2, client.get(WORKFLOWS + "count/stopped").json().path("data").asInt());
        assertEquals(0, client.get(WORKFLOWS + "count/ready").json().path("data").asInt());
    }

    @Test
    public void updateRenamesAndReplacesTheSteps() throws Exception {
        final Client client = signIn(freshSilo("h45_update"));
        final UUID id = UUID.fromString(client.send("POST", WORKFLOWS, workflow("before", "b")).json().path("data").path("id").asText());

        final Response updated = client.send("PUT", WORKFLOWS + id, new Workflow("after", workflow("", "c").getSteps(), id));
        assertEquals(updated.toString(), 200, updated.status);
        final JsonNode read = client.get(WORKFLOWS + id).json().path("data");
        assertEquals("after", read.path("name").asText());
        assertEquals("c", read.path("steps").path(0).path("stepConfiguration").path("configurationParams").path("properties")
                .path("filter").path("value").asText());
        assertEquals(1, client.get(WORKFLOWS).json().path("data").size());
    }

    @Test
    public void deletesOneAndInBulk() throws Exception {
        final Client client = signIn(freshSilo("h45_delete"));
        final String[] ids = new String[3];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = client.send("POST", WORKFLOWS, workflow("w" + i, "f" + i)).json().path("data").path("id").asText();
        }

        assertEquals(ids[0], client.delete(WORKFLOWS + ids[0]).json().path("data").path("id").asText());
        assertEquals(new HashSet<>(Arrays.asList(ids[1], ids[2])), ids(client.get(WORKFLOWS).json().path("data")));
        final JsonNode bulk = client.send("DELETE", WORKFLOWS, Arrays.asList(ids[1], ids[2])).json().path("data");
        assertEquals("The workflow was stopped.", bulk.path(ids[1]).asText());
        assertEquals("The workflow was stopped.", bulk.path(ids[2]).asText());
        assertEquals(0, client.get(WORKFLOWS).json().path("data").size());
    }

    @Test
    public void importsHistoriesAndReadsThemByRange() throws Exception {
        final Client client = signIn(freshSilo("h45_history"));
        final String id = client.send("POST", WORKFLOWS, workflow("kept", "k")).json().path("data").path("id").asText();
        final long day = 86_400_000L;
        final long first = System.currentTimeMillis() - 10 * day;
        final List<WorkflowStateHistory> imported = Arrays.asList(
                new WorkflowStateHistory(new Date(first), State.ERROR, "default.workflow.error"),
                new WorkflowStateHistory(new Date(first + day), State.READY, null));

        final Response saved = client.send("POST", WORKFLOWS + id + "/history", imported);
        assertEquals(saved.toString(), "The request completed successfully.", saved.json().path("data").asText());

        final JsonNode histories = client.get(WORKFLOWS + "history/" + (first - 1) + "/" + (first + 1)).json().path("data");
        assertEquals(1, histories.size());
        assertEquals("kept", histories.path(0).path("name").asText());
        assertEquals("STOPPED", histories.path(0).path("state").asText());
        final JsonNode history = histories.path(0).path("history");
        assertEquals(1, history.size());
        assertEquals("ERROR", history.path(0).path("state").asText());
        assertEquals("The workflow could not be started.", history.path(0).path("message").asText());
        assertEquals(2, client.get(WORKFLOWS + "history/" + (first - 1) + "/" + (first + day)).json()
                .path("data").path(0).path("history").size());
    }

    @Test
    public void servicesListTheAdvertisedWorkflowServicesOfTheSilo() throws Exception {
        final JsonNode services = signIn("h45_services").get("/conductor-service/api/services/").json().path("data");
        final Collection<String> actions = new HashSet<>();
        services.path("h45-flow").path("actionInfos").forEach(action -> actions.add(action.path("displayName").asText()));
        assertEquals(new HashSet<>(Arrays.asList("Watch", "Tag", "New vulnerabilities")), actions);
        assertFalse(services.has("h45-solo"));
    }

    private static Workflow workflow(final String name, final String filter) {
        return new Workflow(name, Arrays.asList(
                new Step("h45-flow", new StepConfiguration("watch", null, PersistenceJobsTest.params("filter", new StringData(filter)))),
                new Step("h45-flow", new StepConfiguration("tag", null, PersistenceJobsTest.params()))));
    }

    private static void assertRefused(final Response response, final String message) throws Exception {
        assertEquals(response.toString(), 500, response.status);
        assertEquals(message, response.json().path("message").asText());
    }

    private static Collection<String> ids(final JsonNode workflows) {
        final Collection<String> ids = new HashSet<>();
        workflows.forEach(workflow -> ids.add(workflow.path("id").asText()));
        return ids;
    }

    /**
     * A workflow service of the test, with its actions and their names, that the conductor only lists and names.
     */
    private static final class TestWorkflowService implements IWorkflowService {

        private final WorkflowServiceInfo m_info;

        TestWorkflowService(final String name, final boolean multitenant) {
            m_info = new WorkflowServiceInfo(name, Arrays.asList(new WorkflowActionInfo("watch", null, null),
                    new WorkflowActionInfo("tag", null, null), new WorkflowActionInfo("new-vulnerabilities", null, null)),
                    multitenant);
        }

        @Override
        public void configureWorkflow(final Workflow workflow) {
        }

        @Override
        public void removeWorkflow(final Workflow workflow) {
        }

        @Override
        public Collection<IWorkflowAction> getActions() {
            return Collections.emptyList();
        }

        @Override
        public WorkflowServiceInfo getWorkflowServiceInfo() {
            return m_info;
        }

        @Override
        public Collection<UUID> getAllWorkflowIds() {
            return Collections.emptyList();
        }

        @Override
        public List<IWorkflowAction> getWorkflowActionsByUUID(final UUID workflowUUID) {
            return Collections.emptyList();
        }

        @Override
        public Map<String, String> getMessagesForLocale(final Locale locale) {
            final Map<String, String> messages = new HashMap<>();
            messages.put("watch", "Watch");
            messages.put("tag", "Tag");
            messages.put("new-vulnerabilities", "New vulnerabilities");
            return messages;
        }

        @Override
        public boolean testConnection(final ObjectData objectData) {
            return true;
        }
    }
}
