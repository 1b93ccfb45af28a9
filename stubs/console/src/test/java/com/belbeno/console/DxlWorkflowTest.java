package com.belbeno.console;

import static com.belbeno.console.DxlConfigurationTest.fabric;
import static com.belbeno.console.RunningConsole.freshSilo;
import static com.belbeno.console.RunningConsole.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbeno.console.RunningConsole.Client;
import com.belbeno.console.RunningConsole.Response;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A workflow from the TIE file reputation trigger to the tagging of external assets, started through the conductor
 * and fed by the DXL stand-in's fabric.
 */
public class DxlWorkflowTest {

    private static final String WORKFLOWS = "/conductor-service/api/workflows/";
    private static final String TOPIC = "/mcafee/event/tie/file/detection";
    private static final int TAG = 7;

    /**
     * Each silo has an asset of agent {AGENT-1}, one of agent {AGENT-2} and the tag to give.
     */
    @BeforeClass
    public static void consoleWithAgentAssets() throws Exception {
        // Detections go to the workflow in batches of one second instead of one minute.
        System.setProperty("com.belbeno.eso.service.dxl.event.delay", "1");
        final String silo = "{\"assets\":[{\"id\":1,\"hostName\":\"detected\",\"ipAddress\":\"10.9.0.1\",\"uniqueIds\":"
                + "[{\"source\":\"epo\",\"id\":\"{AGENT-1}\"}]},{\"id\":2,\"hostName\":\"quiet\",\"ipAddress\":\"10.9.0.2\","
                + "\"uniqueIds\":[{\"source\":\"epo\",\"id\":\"{AGENT-2}\"}]}],\"tags\":[{\"id\":" + TAG + ",\"name\":\"TIE\"}]}";
        final Path data = Files.createTempFile("dxl-console", ".json");
        Files.write(data, ("{\"silos\":{\"dxl_tag\":" + silo + ",\"dxl_retry\":" + silo + ",\"dxl_stop\":" + silo + "}}")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty(ConsoleData.SETTING, data.toString());
    }

    @Test
    public void aDetectionTagsTheAssetOfItsAgentAndTheTriggerCountsIt() throws Exception {
        final Client client = signIn(freshSilo("dxl_tag"));
        final long started = System.currentTimeMillis();
        final String id = startWorkflow(client, "tag detected");

        assertTrue(fabric(TOPIC + "\t" + detection("{AGENT-1}")).startsWith("OK "));
        final ConsoleData.Silo silo = RunningConsole.bean(ConsoleData.class).silo("dxl_tag");
        await(() -> silo.asset(1).tags.contains(TAG));
        assertTrue(silo.asset(2).tags.isEmpty());
        await(() -> {
            for (final JsonNode workflow : client.get(WORKFLOWS + "history/" + started + "/" + System.currentTimeMillis())
                    .json().path("data")) {
                for (final JsonNode entry : workflow.path("history")) {
                    if ("1 file reputation events were received.".equals(entry.path("message").asText())) {
                        return true;
                    }
                }
            }
            return false;
        });
        stop(client, id);
    }

    @Test
    public void losingTheFabricPutsTheWorkflowInRetryUntilTheFabricIsBack() throws Exception {
        final Client client = signIn(freshSilo("dxl_retry"));
        final String id = startWorkflow(client, "retry");
        try {
            assertEquals("OK", fabric("DROP"));
            await(() -> "RETRY".equals(state(client, id).path("workflow_state").asText()));
            assertEquals("The connection to the DXL fabric was lost. Reconnecting.",
                    state(client, id).path("localized_message").asText());
        } finally {
            fabric("RESTORE");
        }
        await(() -> "READY".equals(state(client, id).path("workflow_state").asText()));
        stop(client, id);
    }

    @Test
    public void stoppingTheWorkflowUnsubscribesIt() throws Exception {
        final Client client = signIn(freshSilo("dxl_stop"));
        final String id = startWorkflow(client, "stop");
        final int subscribed = subscriptions();

        stop(client, id);
        assertEquals("STOPPED", state(client, id).path("workflow_state").asText());
        assertEquals(subscribed - 1, subscriptions());
    }

    /**
     * Saves the DXL configuration, creates the workflow and starts it; returns its id once it is ready.
     */
    private static String startWorkflow(final Client client, final String name) throws Exception {
        final Response configuration = client.send("POST", DxlConfigurationTest.API + "/configuration",
                DxlConfigurationTest.configuration("fabric"));
        assertEquals(configuration.toString(), 200, configuration.status);
        final Response created = client.send("POST", WORKFLOWS, new Workflow(name, Arrays.asList(
                new Step("dxl", new StepConfiguration("tie-file-reputation-trigger", null,
                        PersistenceJobsTest.params("discoveryConfigID", new IntegerData(configuration.json().path("data").asInt())))),
                new Step("nexpose", new StepConfiguration("tag-external-assets", null,
                        PersistenceJobsTest.params("tagID", new IntegerData(TAG)))))));
        assertEquals(created.toString(), 200, created.status);
        final String id = created.json().path("data").path("id").asText();
        final Response started = client.send("PUT", WORKFLOWS + id + "/state", null);
        assertEquals(started.toString(), 200, started.status);
        await(() -> "READY".equals(state(client, id).path("workflow_state").asText()));
        return id;
    }

    private static void stop(final Client client, final String id) throws Exception {
        assertEquals(200, client.delete(WORKFLOWS + id + "/state").status);
    }

    private static JsonNode state(final Client client, final String id) throws Exception {
        return client.get(WORKFLOWS + id + "/state").json();
    }

    /**
     * How many subscriptions of the TIE topic a detection reaches on the fabric.
     */
    private static int subscriptions() throws Exception {
        final String answer = fabric(TOPIC + "\t" + detection("{AGENT-NONE}"));
        assertTrue(answer, answer.startsWith("OK "));
        return Integer.parseInt(answer.substring(3));
    }

    private static String detection(final String agent) {
        return "{\"agentGuid\":\"" + agent + "\",\"detectionTime\":1700000000,\"localReputation\":15,"
                + "\"name\":\"dropper.exe\",\"remediationAction\":5}";
    }

    private static void await(final Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("Not reached within 30 s");
    }
}
