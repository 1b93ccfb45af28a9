package com.belbeno.stubs.epo;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A plain stand-in of an ePO server's remote-command interface, written from what 008_epo's
 * com.belbeno.epo.Client sends and parses and what 003_belbeno asks of it.
 *
 * HTTPS on 127.0.0.1 with a self-signed certificate made at start (SAN 127.0.0.1 and localhost). Every request
 * needs Basic authentication and is challenged first. A command is "/remote/<command>.do?<params>" and is
 * answered with HTTP 200 and "OK:\r\n<payload>" or "Error <code> :\r\n<one-line message>" (1 = no such
 * command, 2 = bad parameter):
 * - core.help: the commands below;
 * - nexpose.listComputerDetails?filterTimeStamp=n: the computers of the computers file whose
 *   lastUpdatedTimeStamp is greater than n, as a JSON array (all of them without the parameter);
 * - nexpose.importComputerRiskScores: multipart form part nexposeAssetRiskScoresList, a JSON array of
 *   {"agentGUID":"...","riskScore":n}; one JSON line {"time","agentGUID","riskScore"} per score is appended to
 *   the record file, and the payload is the count. GET /riskScores serves the record file.
 *
 * The computers file is read on every request, a JSON array of the fields 003 reads, e.g.
 * [{"nodeID":1,"ipaddress":"10.0.0.5","hostname":"web-1","tenantID":1,"agentGUID":"G-1",
 *   "lastUpdatedTimeStamp":1700000000000,"macAddress":"00:11:22:33:44:55"}].
 *
 * Settings (system properties): epo.port (default 8443, 0 = any free port), epo.user, epo.password,
 * epo.computers (the computers file), epo.record (default epo-risk-scores.jsonl), epo.truststore (optional:
 * a PKCS12 trust store holding the certificate is written there, password "changeit", for clients that do not
 * allow untrusted servers).
 */
public class EpoServer {

    public EpoServer(Path computersFile, Path recordFile) {
        m_computersFile = computersFile;
        m_recordFile = recordFile;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("ePO stand-in listening on https://127.0.0.1:" + start().getAddress().getPort());
    }

    /**
     * Starts the server from the settings above; its address tells the port taken.
     */
    public static HttpsServer start() throws Exception {
        String user = required("epo.user");
        String password = required("epo.password");
        EpoServer epoServer = new EpoServer(Paths.get(required("epo.computers")),
                Paths.get(System.getProperty("epo.record", "epo-risk-scores.jsonl")));

        KeyStore keyStore = selfSignedKeyStore();
        String trustStore = System.getProperty("epo.truststore");
        if (trustStore != null) {
            writeTrustStore(keyStore.getCertificate(ALIAS), Paths.get(trustStore));
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, KEY_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.getInteger("epo.port", 8443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        BasicAuthenticator authenticator = new BasicAuthenticator(REALM) {
            @Override
            public boolean checkCredentials(String username, String pass) {
                return user.equals(username) && password.equals(pass);
            }
        };
        server.createContext(COMMAND_URL, epoServer::handleCommand).setAuthenticator(authenticator);
        server.createContext(RECORD_URL, epoServer::handleRecord).setAuthenticator(authenticator);
        server.start();
        return server;
    }

    private void handleCommand(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String command = path.endsWith(COMMAND_EXTENSION)
                ? path.substring(COMMAND_URL.length(), path.length() - COMMAND_EXTENSION.length()) : path;
        String reply;
        try {
            switch (command) {
                case "core.help":
                    reply = OK + HELP;
                    break;
                case "nexpose.listComputerDetails":
                    reply = OK + listComputerDetails(parseQuery(exchange.getRequestURI().getRawQuery()).get("filterTimeStamp"));
                    break;
                case "nexpose.importComputerRiskScores":
                    reply = OK + importComputerRiskScores(exchange);
                    break;
                default:
                    reply = error(1, "No such command: " + command);
            }
        } catch (IllegalArgumentException e) {
            reply = error(2, e.getMessage());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e));
            return;
        }
        send(exchange, 200, reply);
    }

    private void handleRecord(HttpExchange exchange) throws IOException {
        byte[] record;
        synchronized (this) {
            record = Files.exists(m_recordFile) ? Files.readAllBytes(m_recordFile) : new byte[0];
        }
        send(exchange, 200, new String(record, UTF_8));
    }

    private String listComputerDetails(String filterTimeStamp) throws IOException {
        long after;
        try {
            after = filterTimeStamp == null ? Long.MIN_VALUE : Long.parseLong(filterTimeStamp);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("filterTimeStamp is not a number: " + filterTimeStamp);
        }
        JsonArray computers = JsonParser.parseString(new String(Files.readAllBytes(m_computersFile), UTF_8)).getAsJsonArray();
        JsonArray newer = new JsonArray();
        for (JsonElement computer : computers) {
            JsonElement lastUpdated = computer.getAsJsonObject().get("lastUpdatedTimeStamp");
            if (lastUpdated == null) {
                throw new IllegalStateException(m_computersFile + ": a computer has no lastUpdatedTimeStamp: " + computer);
            }
            if (lastUpdated.getAsLong() > after) {
                newer.add(computer);
            }
        }
        return newer.toString();
    }

    private String importComputerRiskScores(HttpExchange exchange) throws IOException {
        String scoresJson = formPart(exchange, IMPORT_SCORES_PARAM);
        JsonElement scores;
        try {
            scores = JsonParser.parseString(scoresJson);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException(IMPORT_SCORES_PARAM + " is not JSON");
        }
        if (!scores.isJsonArray()) {
            throw new IllegalArgumentException(IMPORT_SCORES_PARAM + " is not a JSON array");
        }
        String time = Instant.now().toString();
        StringBuilder lines = new StringBuilder();
        for (JsonElement element : scores.getAsJsonArray()) {
            JsonElement agentGUID = element.isJsonObject() ? element.getAsJsonObject().get("agentGUID") : null;
            JsonElement riskScore = element.isJsonObject() ? element.getAsJsonObject().get("riskScore") : null;
            if (!(agentGUID instanceof JsonPrimitive && riskScore instanceof JsonPrimitive && ((JsonPrimitive) riskScore).isNumber())) {
                throw new IllegalArgumentException("Not a risk score: " + element);
            }
            JsonObject line = new JsonObject();
            line.addProperty("time", time);
            line.addProperty("agentGUID", agentGUID.getAsString());
            line.addProperty("riskScore", riskScore.getAsDouble());
            lines.append(line).append('\n');
        }
        synchronized (this) {
            Files.write(m_recordFile, lines.toString().getBytes(UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return Integer.toString(scores.getAsJsonArray().size());
    }

    // The body of the multipart/form-data part with the given name
    private static String formPart(HttpExchange exchange, String name) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY_PATTERN.matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            throw new IllegalArgumentException("Expected a multipart/form-data body");
        }
        String body = new String(readAll(exchange.getRequestBody()), ISO_8859_1);
        Pattern disposition = Pattern.compile("(?i)content-disposition:\\s*form-data;(.*;)?\\s*name=\"" + Pattern.quote(name) + "\"");
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0 && disposition.matcher(part.substring(0, headersEnd)).find()) {
                String content = part.substring(headersEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return new String(content.getBytes(ISO_8859_1), UTF_8);
            }
        }
        throw new IllegalArgumentException("Missing form part " + name);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                params.put(URLDecoder.decode(key, "UTF-8"), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String error(int code, String message) {
        return "Error " + code + " :\r\n" + message.replaceAll("[\r\n]+", " ");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static KeyStore selfSignedKeyStore() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        GeneralNames altNames = new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")});
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000L),
                        new Date(now + 365L * 24 * 3600 * 1000), name, keyPair.getPublic())
                        .addExtension(Extension.subjectAlternativeName, false, altNames)
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry(ALIAS, keyPair.getPrivate(), KEY_PASSWORD, new Certificate[] {certificate});
        return keyStore;
    }

    private static void writeTrustStore(Certificate certificate, Path path) throws Exception {
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry(ALIAS, certificate);
        try (OutputStream out = Files.newOutputStream(path)) {
            trustStore.store(out, TRUST_STORE_PASSWORD);
        }
    }

    private static String required(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            throw new IllegalStateException("Set -D" + name);
        }
        return value;
    }

    private static final String COMMAND_URL = "/remote/";
    private static final String COMMAND_EXTENSION = ".do";
    private static final String RECORD_URL = "/riskScores";
    private static final String OK = "OK:\r\n";
    private static final String IMPORT_SCORES_PARAM = "nexposeAssetRiskScoresList";
    private static final String HELP = "[\"core.help - lists the commands\","
            + "\"nexpose.importComputerRiskScores " + IMPORT_SCORES_PARAM + " - records risk scores by agent GUID\","
            + "\"nexpose.listComputerDetails filterTimeStamp - lists the computers updated after the time stamp\"]";
    private static final String REALM = "remote";
    private static final String ALIAS = "epo";
    private static final char[] KEY_PASSWORD = "epo".toCharArray();
    private static final char[] TRUST_STORE_PASSWORD = "changeit".toCharArray();
    private static final Pattern BOUNDARY_PATTERN = Pattern.compile("(?i)^multipart/form-data;.*boundary=\"?([^\";]+)");
    private final Path m_computersFile;
    private final Path m_recordFile;
}
