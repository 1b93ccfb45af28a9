package com.belbeno.console;

import static com.belbeno.console.PersistenceJobsTest.params;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbeno.console.RunningConsole.Client;
import com.belbeno.console.RunningConsole.Response;
import com.belbeno.eso.configuration.nexpose.conductor.ConductorConfiguration;
import com.belbeno.eso.domain.model.data.ArrayData;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A second program, started with the settings of a workflow service's program, advertises its Nexpose workflow service
 * over HTTP to this JVM's console. Only the second program's console has site 7 in the silo.
 */
public class RemoteWorkflowServiceTest {

    private static final String SILO = "h11_remote";
    private static final String WORKFLOWS = "/conductor-service/api/workflows/";
    private static Process ms_program;
    private static String ms_programUrl;

    @BeforeClass
    public static void startWorkflowServiceProgram() throws Exception {
        final int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        ms_programUrl = "http://127.0.0.1:" + port;
        System.setProperty("conductor.service.urlPrefix", ms_programUrl);
        final int conductorPort = RunningConsole.host().getPort();
        RunningConsole.freshSilo(SILO);

        final Path data = Files.createTempFile("console-data", ".json");
        Files.write(data, ("{\"silos\": {\"" + SILO + "\": {\"sites\": [{\"id\": 7, \"name\": \"Remote site\"}]}}}").getBytes(UTF_8));
        final String classpath = "target/classes" + File.pathSeparator
                + new String(Files.readAllBytes(Paths.get("target/classpath.txt")), UTF_8).trim();
        ms_program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", classpath,
                "-Dconsole.port=" + port, "-Dconsole.silos=default," + SILO, "-Dconsole.data=" + data,
                "-Dconsole.statistics.root=" + Files.createTempDirectory("statistics"),
                "-Dspring.profiles.active=" + ConductorConfiguration.HTTP_WORKFLOW_SERVICE_PROFILE,
                "-Dconsole.workflowService=nexpose",
                "-Dworkflow.service.advertisementsEndpoint=http://127.0.0.1:" + conductorPort
                        + "/conductor-service/api/services/advertisements",
                ConsoleHost.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/workflow-service-program.log")).start();
    }

    @AfterClass
    public static void stopWorkflowServiceProgram() {
        ms_program.destroyForcibly();
    }

    @Test
    public void conductorDrivesTheWorkflowServiceOfTheSecondProgram() throws Exception {
        final Client client = RunningConsole.signIn(SILO);
        final JsonNode metadata = remoteSiteMetadata(client);
        assertEquals("[7]", metadata.path("properties").path("siteID").path("enumeration").toString());
        assertEquals("Remote site", metadata.path("details").path(0).path("properties").path("name").path("value").asText());
        assertTrue(client.get("/conductor-service/api/services/").json().path("data").has("nexpose"));

        final String id = client.send("POST", WORKFLOWS, new Workflow("remote", Arrays.asList(
                new Step("nexpose", new StepConfiguration("discover-known-assets", null,
                        params("siteID", new ArrayData(Collections.<IDataValue>singletonList(new IntegerData(7)))))),
                new Step("nexpose", new StepConfiguration("add-to-site", "discover-known-assets",
                        params("siteID", new IntegerData(7)))))))
                .json().path("data").path("id").asText();
        assertEquals("discover-known-assets | add-to-site",
                client.get(WORKFLOWS + id).json().path("summary").path(id).asText());
        startAndStop(client, id);
    }

    /**
     * The second program's service offers no localized action names, so a step is summarized by its action name.
     */
    @Test
    public void oneStepWorkflowOfTheSecondProgramIsSummarizedByItsActionName() throws Exception {
        final Client client = RunningConsole.signIn(SILO);
        remoteSiteMetadata(client);
        final Response created = client.send("POST", WORKFLOWS, new Workflow("remote-one-step", Collections.singletonList(
                new Step("nexpose", new StepConfiguration("discover-known-assets", null,
                        params("siteID", new ArrayData(Collections.<IDataValue>singletonList(new IntegerData(7)))))))));
        assertEquals(created.toString(), 200, created.status);
        final String id = created.json().path("data").path("id").asText();
        assertEquals("discover-known-assets", created.json().path("summary").path(id).asText());
        final Response listed = client.get(WORKFLOWS);
        assertEquals(listed.toString(), 200, listed.status);
        assertEquals("discover-known-assets", listed.json().path("summary").path(id).asText());
        assertEquals("discover-known-assets", client.get(WORKFLOWS + id).json().path("summary").path(id).asText());
        startAndStop(client, id);
    }

    private static void startAndStop(final Client client, final String id) throws Exception {
        final Response started = client.send("POST", WORKFLOWS + id + "/state", null);
        assertEquals(started.toString(), 200, started.status);
        assertEquals("READY", client.get(WORKFLOWS + id + "/state").json().path("workflow_state").asText());
        assertTrue(programWorkflows().contains(id));

        client.delete(WORKFLOWS + id + "/state");
        assertEquals("STOPPED", client.get(WORKFLOWS + id + "/state").json().path("workflow_state").asText());
        assertFalse(programWorkflows().contains(id));
    }

    /**
     * The conductor answers with the second program's site once the advertisement, sent 5 s after its start, is in.
     */
    private static JsonNode remoteSiteMetadata(final Client client) throws Exception {
        Response metadata = null;
        for (long end = System.currentTimeMillis() + 90_000; System.currentTimeMillis() < end; Thread.sleep(1000)) {
            metadata = client.get("/conductor-service/api/services/nexpose/metadata/add-to-site");
            if (metadata.status == 200) {
                return metadata.json();
            }
        }
        throw new AssertionError("No metadata from the second program: " + metadata);
    }

    private static String programWorkflows() throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(ms_programUrl + "/workflows").openConnection();
        connection.setRequestProperty(InternalServiceFilter.HEADER, "true");
        return RunningConsole.JSON.readTree(connection.getInputStream()).toString();
    }
}
