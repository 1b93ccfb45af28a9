package com.belbeno.console;

import static org.junit.Assert.assertEquals;

import com.belbeno.console.RunningConsole.Client;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.stubs.epo.EpoServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The statistics file that the program writes on schedule at the host's statistics root.
 */
public class StatisticsFileTest extends NexposeJobTest {

    private static final String SILO = "statistics";
    private static final Path ROOT;

    static {
        try {
            ROOT = Files.createTempDirectory("statistics-root");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("console.statistics.root", ROOT.toString());
        System.setProperty("eso.statistics.schedule.delay", "1");
        System.setProperty("eso.statistics.schedule.delay.timeunit", "seconds");
    }

    @Test
    public void listsTheSavedWorkflowsAndConfigurationsAndDropsADeletedWorkflow() throws Exception {
        System.setProperty("epo.port", "0");
        System.setProperty("epo.user", "epo-admin");
        System.setProperty("epo.password", "epo-s3cret");
        System.setProperty("epo.computers", Paths.get(getClass().getResource("/epo-computers.json").toURI()).toString());
        final HttpsServer epo = EpoServer.start();
        try {
            final Client client = RunningConsole.signIn(RunningConsole.freshSilo(SILO));
            assertEquals(200, client.send("POST", "/configuration-manager/api/service/configuration",
                    EpoConfigurationTest.configuration(0, "statistics", "127.0.0.1", "epo-s3cret", epo.getAddress().getPort())).status);
            final Workflow workflow = new Workflow("statistics", Arrays.asList(step("discover-known-assets", null, sites(1)),
                    step("tag", "discover-known-assets", params("tagID", new IntegerData(7)))), null);
            assertEquals(200, client.send("POST", WORKFLOWS, workflow).status);

            await("the workflow's steps and the ePO configuration in the file", 30, () -> {
                final JsonNode file = readFile();
                return actions(file).size() == 2 && usesEpo(file);
            });
            assertEquals("[discover-known-assets, tag]", actions(readFile()).toString());

            assertEquals(200, client.delete(WORKFLOWS + workflow.getID()).status);
            await("a valid file without the deleted workflow", 30, () -> actions(readFile()).isEmpty() && usesEpo(readFile()));
        } finally {
            epo.stop(0);
        }
    }

    /**
     * The file as JSON; a file that is not valid JSON fails the test.
     */
    private static JsonNode readFile() throws IOException {
        final Path file = ROOT.resolve("eso").resolve("eso-statistics.json");
        return Files.exists(file) ? RunningConsole.JSON.readTree(file.toFile()) : RunningConsole.JSON.createArrayNode();
    }

    private static List<String> actions(final JsonNode file) throws IOException {
        final List<String> actions = new ArrayList<>();
        for (final JsonNode statistic : file) {
            if ("adaptive.security.workflow.summary".equals(statistic.get("statistic-key").asText())) {
                final JsonNode value = RunningConsole.JSON.readTree(statistic.get("statistic-value").asText());
                if (SILO.equals(value.get("siloID").asText())) {
                    value.get("workflow-summary-statistics").forEach(step -> actions.add(step.get("action").asText()));
                }
            }
        }
        return actions;
    }

    private static boolean usesEpo(final JsonNode file) {
        for (final JsonNode statistic : file) {
            if ("nexpose.usage.usesEPO".equals(statistic.get("statistic-key").asText())) {
                return "true".equals(statistic.get("statistic-value").asText());
            }
        }
        return false;
    }
}
