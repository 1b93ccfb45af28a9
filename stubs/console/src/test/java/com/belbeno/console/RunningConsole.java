package com.belbeno.console;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The program as a user runs it: one console stand-in per test JVM, started on a free loopback port against the
 * PostgreSQL of .ci/postgres, and HTTP clients signed in to a silo of their own.
 */
public final class RunningConsole {

    public static final ObjectMapper JSON = new ObjectMapper();
    private static ConsoleHost ms_host;

    private RunningConsole() {
    }

    public static synchronized ConsoleHost host() throws Exception {
        if (ms_host == null) {
            if (System.getProperty("console.statistics.root") == null) {
                System.setProperty("console.statistics.root", Files.createTempDirectory("statistics").toString());
            }
            ms_host = new ConsoleHost(0);
            ms_host.start();
        }
        return ms_host;
    }

    public static <T> T bean(final Class<T> type) throws Exception {
        return host().getRootContext().getBean(type);
    }

    /**
     * Signs in to the given silo, which the console creates first when it does not have it.
     */
    public static Client signIn(final String silo) throws Exception {
        final ConsoleSiloService silos = bean(ConsoleSiloService.class);
        if (!silos.getSiloIDs().contains(silo)) {
            silos.createSilo(silo);
        }
        final Client client = new Client(null);
        final Response response = client.send("POST", SignInFilter.PATH, "username=admin&password=admin&silo="
                + URLEncoder.encode(silo, "UTF-8"), "application/x-www-form-urlencoded");
        if (response.status != 204) {
            throw new IllegalStateException("Sign-in failed: " + response.status);
        }
        return client;
    }

    /**
     * Gives the console the given silo afresh: the delete hooks drop what earlier runs left in it, then the create
     * hooks build its schemas again.
     */
    public static String freshSilo(final String silo) throws Exception {
        final ConsoleSiloService silos = bean(ConsoleSiloService.class);
        silos.deleteSilo(silo);
        silos.createSilo(silo);
        return silo;
    }

    public static Client anonymous() {
        return new Client(null);
    }

    public static final class Response {
        public final int status;
        public final String body;

        Response(final int status, final String body) {
            this.status = status;
            this.body = body;
        }

        public JsonNode json() throws IOException {
            return JSON.readTree(body);
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    public static final class Client {
        private String m_cookie;

        Client(final String cookie) {
            m_cookie = cookie;
        }

        public Response get(final String path) throws Exception {
            return send("GET", path, null, null);
        }

        public Response delete(final String path) throws Exception {
            return send("DELETE", path, null, null);
        }

        public Response send(final String method, final String path, final Object json) throws Exception {
            return send(method, path, json == null ? null : json instanceof String ? (String) json
                    : JSON.writeValueAsString(json), "application/json");
        }

        Response send(final String method, final String path, final String body, final String type) throws Exception {
            final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + host().getPort() + path)
                    .openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (m_cookie != null) {
                connection.setRequestProperty("Cookie", m_cookie);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            final int status = connection.getResponseCode();
            final String setCookie = connection.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                m_cookie = setCookie.split(";", 2)[0];
            }
            final InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    final byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
            }
            return new Response(status, new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
    }
}
