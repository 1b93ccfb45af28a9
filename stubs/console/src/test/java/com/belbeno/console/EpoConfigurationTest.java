package com.belbeno.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belbeno.configuration.api.IConfigurationRetrievalService;
import com.belbeno.console.RunningConsole.Client;
import com.belbeno.console.RunningConsole.Response;
import com.belbeno.stubs.epo.EpoServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The configuration manager with ePO configurations, through the started program and the ePO stand-in.
 */
public class EpoConfigurationTest {

    private static final String SILO = "epo-configuration";
    private static final String API = "/configuration-manager/api/service";
    private static final String PASSWORD = "epo-s3cret";
    private static HttpsServer ms_epo;

    private Client m_client;

    @BeforeClass
    public static void startEpo() throws Exception {
        System.setProperty("epo.port", "0");
        System.setProperty("epo.user", "epo-admin");
        System.setProperty("epo.password", PASSWORD);
        System.setProperty("epo.computers", Paths.get(EpoConfigurationTest.class.getResource("/epo-computers.json").toURI()).toString());
        System.setProperty("epo.record", Files.createTempFile("epo-risk-scores", ".jsonl").toString());
        ms_epo = EpoServer.start();
    }

    @AfterClass
    public static void stopEpo() {
        ms_epo.stop(0);
    }

    /**
     * The silo's schema outlives the program, so configurations of an earlier run are removed first.
     */
    @Before
    public void signInWithoutConfigurations() throws Exception {
        m_client = RunningConsole.signIn(SILO);
        for (final JsonNode configuration : m_client.get(API + "/configurations").json()) {
            m_client.delete(API + "/configuration/" + configuration.get("configID").asInt());
        }
    }

    @Test
    public void listsEpoWithItsLocalizedConfigurationType() throws Exception {
        assertEquals("ePO", m_client.get(API + "/").json().get("epo").asText());
        final JsonNode type = m_client.get(API + "/configurationType/epo").json();
        assertEquals("Password", type.get("displayNames").get("password").asText());
        assertEquals("Allow untrusted certificate", type.get("displayNames").get("untrustedCertificatePermitted").asText());
    }

    @Test
    public void savesReadsUpdatesAndDeletesAConfiguration() throws Exception {
        final Response saved = m_client.send("POST", API + "/configuration", configuration(0, "main", "127.0.0.1", PASSWORD));
        assertEquals(saved.toString(), 200, saved.status);
        final int id = saved.json().get("data").asInt();
        final String stored = RunningConsole.bean(IConfigurationRetrievalService.class).getConfiguration(id, SILO, true)
                .getConfigurationAttributes().getPropertyValue("password").getStringValue();
        assertFalse(stored, stored.contains(PASSWORD));

        JsonNode read = m_client.get(API + "/configuration/id/" + id).json();
        assertEquals("main", read.get("configName").asText());
        assertFalse(read.get("configurationAttributes").get("properties").has("password"));
        assertEquals("epo-admin", read.get("configurationAttributes").get("properties").get("username").get("value").asText());

        final Response updated = m_client.send("POST", API + "/configuration", configuration(id, "renamed", "localhost", PASSWORD));
        assertEquals(updated.toString(), String.valueOf(id), updated.json().get("data").asText());
        read = m_client.get(API + "/configuration/epo").json();
        assertEquals(1, read.size());
        assertEquals("renamed", read.get(0).get("configName").asText());
        assertEquals("localhost", read.get(0).get("configurationAttributes").get("properties").get("server").get("value").asText());

        assertEquals("success", m_client.delete(API + "/configuration/" + id).body);
        final Response gone = m_client.get(API + "/configuration/id/" + id);
        assertEquals(404, gone.status);
        assertEquals("No configuration was found with id " + id + ".", gone.json().get("data").asText());
    }

    @Test
    public void refusesAWrongPasswordAndDuplicates() throws Exception {
        final Response wrongPassword = m_client.send("POST", API + "/configuration", configuration(0, "main", "127.0.0.1", "wrong"));
        assertEquals(503, wrongPassword.status);
        assertEquals("The connection failed.", wrongPassword.json().get("data").asText());
        assertEquals(0, m_client.get(API + "/configuration/epo").json().size());

        assertEquals(200, m_client.send("POST", API + "/configuration", configuration(0, "main", "127.0.0.1", PASSWORD)).status);
        final Response sameName = m_client.send("POST", API + "/configuration", configuration(0, "main", "localhost", PASSWORD));
        assertEquals(500, sameName.status);
        assertEquals("A configuration with this name already exists.", sameName.json().get("data").asText());
        final Response sameSettings = m_client.send("POST", API + "/configuration", configuration(0, "copy", "127.0.0.1", PASSWORD));
        assertEquals(500, sameSettings.status);
        assertEquals("The same configuration already exists.", sameSettings.json().get("data").asText());
        assertEquals(1, m_client.get(API + "/configuration/epo").json().size());
    }

    @Test
    public void testsAConfigurationWithoutSavingIt() throws Exception {
        final Response tested = m_client.send("POST", API + "/configuration/test", configuration(0, "main", "127.0.0.1", PASSWORD));
        assertEquals(200, tested.status);
        assertEquals("The connection was successful.", tested.json().get("data").asText());
        assertEquals(0, m_client.get(API + "/configuration/epo").json().size());
    }

    /**
     * No service overrides retrievePreviewAssets, and the manager answers that with its internal error.
     */
    @Test
    public void previewAnswersTheManagersLocalizedError() throws Exception {
        final Response preview = m_client.send("POST", API + "/configuration/preview", configuration(0, "main", "127.0.0.1", PASSWORD));
        assertEquals(500, preview.status);
        assertEquals("An internal error occurred while processing the configuration.", preview.body);
    }

    private static String configuration(final int id, final String name, final String server, final String password) {
        return configuration(id, name, server, password, ms_epo.getAddress().getPort());
    }

    /**
     * An ePO configuration as the configuration manager takes it, for the ePO stand-in on the given port.
     */
    static String configuration(final int id, final String name, final String server, final String password, final int port) {
        return "{\"serviceName\":\"epo\",\"configID\":" + id + ",\"configName\":\"" + name + "\",\"enabled\":true,"
                + "\"configurationAttributes\":{\"valueClass\":\"Object\",\"objectType\":\"configurationType\",\"properties\":{"
                + "\"username\":{\"valueClass\":\"String\",\"value\":\"epo-admin\"},"
                + "\"password\":{\"valueClass\":\"String\",\"value\":\"" + password + "\"},"
                + "\"server\":{\"valueClass\":\"String\",\"value\":\"" + server + "\"},"
                + "\"port\":{\"valueClass\":\"Integer\",\"value\":" + port + "},"
                + "\"untrustedCertificatePermitted\":{\"valueClass\":\"Boolean\",\"value\":true}}}}";
    }
}
