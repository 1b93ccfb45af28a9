package com.belbeno.console;

import static org.junit.Assert.assertEquals;

import com.belbeno.console.RunningConsole.Client;
import com.belbeno.console.RunningConsole.Response;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.jna.NativeLibrary;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * DXL configurations in the configuration manager, tested through the DXL stand-in's fabric. The tests run by name,
 * so the first one meets a fabric that no client of this program holds yet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DxlConfigurationTest {

    static final String API = "/configuration-manager/api/service";
    private static final String SILO = "dxl-configuration";

    private Client m_client;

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
    public void aClientThatFailedToConnectLeavesTheFabricToAnother() throws Exception {
        assertEquals("OK", fabric("DROP"));
        try {
            assertEquals(503, m_client.send("POST", API + "/configuration",
                    configuration("other").replace("dxl-user", "other-user")).status);
        } finally {
            fabric("RESTORE");
        }
        final Response saved = m_client.send("POST", API + "/configuration", configuration("fabric"));
        assertEquals(saved.toString(), 200, saved.status);
    }

    @Test
    public void aTestOfOtherSettingsLeavesTheFabricToTheSavedConfiguration() throws Exception {
        final Response tested = m_client.send("POST", API + "/configuration/test",
                configuration("tried").replace("dxl-user", "tried-user"));
        assertEquals(tested.toString(), 200, tested.status);
        final Response saved = m_client.send("POST", API + "/configuration", configuration("fabric"));
        assertEquals(saved.toString(), 200, saved.status);
    }

    @Test
    public void savesAConfigurationThatConnectsToTheFabric() throws Exception {
        final Response saved = m_client.send("POST", API + "/configuration", configuration("fabric"));
        assertEquals(saved.toString(), 200, saved.status);
        final JsonNode stored = m_client.get(API + "/configuration/dxl").json();
        assertEquals(1, stored.size());
        assertEquals(saved.json().get("data").asInt(), stored.get(0).get("configID").asInt());
    }

    @Test
    public void refusesAConfigurationWhileTheFabricIsDown() throws Exception {
        assertEquals("OK", fabric("DROP"));
        try {
            final Response refused = m_client.send("POST", API + "/configuration", configuration("fabric"));
            assertEquals(503, refused.status);
            assertEquals("The connection failed.", refused.json().get("data").asText());
            assertEquals(0, m_client.get(API + "/configuration/dxl").json().size());
        } finally {
            fabric("RESTORE");
        }
    }

    /**
     * The DXL client lets one connection at a time into the fabric and a workflow step keeps its client connected, so
     * every DXL test saves these same settings.
     */
    static String configuration(final String name) {
        return "{\"serviceName\":\"dxl\",\"configID\":0,\"configName\":\"" + name + "\",\"enabled\":true,"
                + "\"configurationAttributes\":{\"valueClass\":\"Object\",\"objectType\":\"configurationType\",\"properties\":{"
                + "\"username\":{\"valueClass\":\"String\",\"value\":\"dxl-user\"},"
                + "\"password\":{\"valueClass\":\"String\",\"value\":\"dxl-s3cret\"},"
                + "\"server\":{\"valueClass\":\"String\",\"value\":\"127.0.0.1\"},"
                + "\"port\":{\"valueClass\":\"Integer\",\"value\":8443}}}}";
    }

    /**
     * Sends one line to the stand-in fabric of the running program and returns its answer.
     */
    static String fabric(final String line) throws Exception {
        RunningConsole.host();
        // Loading the binding extracts the stand-in library and puts it on JNA's search path.
        Class.forName("com.belbeno.dxl.lib.DxlClient");
        final int port = NativeLibrary.getInstance("dxlclient").getGlobalVariableAddress("dxl_fabric_port").getInt(0);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            final OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }
}
