package com.belbeno.console;

import static com.belbeno.console.RunningConsole.freshSilo;
import static com.belbeno.console.RunningConsole.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbeno.console.RunningConsole.Client;
import com.belbeno.console.RunningConsole.Response;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.IntegrationTypeStatus;
import com.belbeno.integration.dto.Status.StatusCode;
import com.belbeno.integration.dto.Status.StatusContext;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;

/**
 * The integration options' REST API over HTTP.
 */
public class IntegrationOptionsApiTest {

    private static final String OPTIONS = "/integration-manager-service/api/integration-options/";

    @Test
    public void createsAndListsOptionsWithTheirStates() throws Exception {
        final Client client = signIn(freshSilo("h45_options_api"));
        final Response created = client.send("POST", OPTIONS, option("e.example"));
        assertEquals(created.toString(), 200, created.status);
        final String id = created.json().path("data").path("id").asText();

        final JsonNode listed = client.get(OPTIONS).json();
        assertEquals(1, listed.size());
        assertEquals(id, listed.path(0).path("id").asText());
        assertEquals("e.example", listed.path(0).path("steps").path(0).path("stepConfiguration").path("configurationParams")
                .path("properties").path("server").path("value").asText());
        assertEquals("discover", listed.path(0).path("steps").path(1).path("stepConfiguration").path("previousTypeName").asText());

        final JsonNode withStates = client.get(OPTIONS + "options-and-states").json();
        assertEquals(id, withStates.path(0).path("integrationOption").path("id").asText());
        assertEquals("STOPPED", withStates.path(0).path("state").path("state").asText());
    }

    @Test
    public void savedStatusesSetTheStateAndMessageOfAnOption() throws Exception {
        final Client client = signIn(freshSilo("h45_options_status"));
        final UUID id = UUID.fromString(client.send("POST", OPTIONS, option("s.example")).json().path("data").path("id").asText());

        final Response saved = client.send("POST", OPTIONS + "state", status(id, StatusCode.RESOURCE_UNAVAILABLE));
        assertEquals("success", saved.body);
        JsonNode status = client.get(OPTIONS + id + "/status").json();
        assertEquals("RETRY", status.path("state").asText());
        assertEquals("The service epo is not available.", status.path("localized_message").asText());

        client.send("POST", OPTIONS + "state", status(id, StatusCode.OK));
        status = client.get(OPTIONS + id + "/status").json();
        assertEquals("READY", status.path("state").asText());
        assertTrue(status.path("localized_message").isNull());
    }

    private static IntegrationOption option(final String server) {
        return new IntegrationOption("pair", Arrays.asList(
                new Step("epo", new StepConfiguration("discover", null, PersistenceJobsTest.params("server", new StringData(server)))),
                new Step("nexpose", new StepConfiguration("import", null, PersistenceJobsTest.params()))));
    }

    private static IntegrationTypeStatus status(final UUID option, final StatusCode code) {
        return new IntegrationTypeStatus("epo", "discover", option, code, StatusContext.START, "default.no.service",
                new Object[] {"epo"});
    }
}
