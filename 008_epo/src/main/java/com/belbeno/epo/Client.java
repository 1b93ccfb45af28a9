package com.belbeno.epo;

import com.belbeno.epo.common.StandardGsonBuilder;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.client.TargetAuthenticationStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Client {

    /**
     * The configuration is stored before initializeHttpClient runs because getCommonBuilder reads
     * host, port and credentials from it. A null configuration therefore fails during
     * construction.
     */
    public Client(EPOConfiguration configuration) {
        this.configuration = configuration;
        initializeHttpClient();
    }

    /**
     * Constructs EPO client using a proxy
     * @param proxy Proxy host
     * @param credentials Proxy credentials, may be null
     * @param configuration Client configuration
     */
    public Client(HttpHost proxy, NTCredentials credentials, EPOConfiguration configuration) {
        // The configuration must be set first here too, since the proxy setup also reads the host,
        // port, username and password from it.
        this.configuration = configuration;
        initializeProxyHttpClient(proxy, credentials);
    }

    /**
     *
     * @param command EPO command name.
     * @param argsMap Argument parameters for the command.
     * @return Server response, or null if the server could not be reached
     * @throws ClientCommandException
     */
    public String executeCommand(String command, Map<String, String> argsMap) throws ClientCommandException {
        // The answer stays null when building the URI or the HTTP exchange throws, because those
        // failures are only logged. A non-200 status or an unparseable body still reaches the
        // caller as ClientCommandException.
        String answer = null;
        try {
            URIBuilder uriBuilder = getUriBuilderForCommand(command, argsMap);
            HttpResponse response = sendHttpGet(uriBuilder.build());
            answer = extractResponse(response);
        }
        catch (URISyntaxException | IOException e) {
            LOGGER.error("Error connecting to server.", e);
        }
        return answer;
    }

    /**
     *
     * @param command  EPO command name.
     * @param argsMap Argument parameters for the command.
     * @param binaryArgsMap The parameters of the method to be added to the request as a binary body.
     * @return Server response, or null if the server could not be reached
     * @throws ClientCommandException
     */
    public String executePostCommand(String command, Map<String, String> argsMap, Map<String, Object> binaryArgsMap) throws ClientCommandException {
        String answer = null;
        try {
            URIBuilder uriBuilder = getUriBuilderForCommand(command, argsMap);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // Each value is serialized to JSON and sent as a binary part named by its key, and
            // getBytes uses the platform default charset. For example, key 'data' with value
            // List.of(1,2) becomes a part 'data' holding [1,2]. A null binaryArgsMap throws
            // NullPointerException, which is not caught here.
            binaryArgsMap.forEach((key,value) -> builder.addBinaryBody(key, StandardGsonBuilder.getGsonInstance().toJson(value).getBytes()));
            HttpResponse response = sendHttpPost(uriBuilder.build(), builder.build());
            answer = extractResponse(response);
        }
        catch (URISyntaxException | IOException e) {
            LOGGER.error("Error connecting to server.", e);
        }
        return answer;
    }

    /**
     * Replaces the client used by every later send, including the one built in the constructor.
     */
    void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * The result is kept for getUriBuilderForCommand to append to all later requests. If the call
     * fails with a URI or I/O error, executeCommand returns null, so accessToken is cleared and
     * later requests go out without a token.
     */
    void getToken() throws URISyntaxException, IOException, ClientCommandException {
        accessToken = executeCommand("core.getSecurityToken", Collections.EMPTY_MAP);
    }

    private URIBuilder getUriBuilderForCommand(String command, Map<String, String> argsMap) throws URISyntaxException {
        Objects.requireNonNull(command, "command must not be null.");
        URIBuilder uriBuilder = new URIBuilder(PROTOCOL + configuration.getHostname())
                .setPort(configuration.getPort())
                .setPath(COMMAND_URL + command + COMMAND_EXTENSION);

        // setParameter replaces any earlier value with the same name, so each key appears once. A
        // null argsMap throws NullPointerException.
        argsMap.forEach((k, v) ->{
            uriBuilder.setParameter(k, v);
        });

        // A caller-supplied ':output' takes priority, and otherwise JSON output is requested.
        if (!argsMap.containsKey(":output")) {
            uriBuilder.setParameter(":output", "json");
        }

        // The token is set after the caller's arguments, so it overrides any caller parameter with
        // the same name.
        if (Objects.nonNull(accessToken)) {
            uriBuilder.setParameter("orion.user.security.token", accessToken);
        }

        return uriBuilder;
    }

    private HttpResponse sendHttpGet(URI uri) throws IOException {
        HttpGet httpGetRequest = new HttpGet(uri);
        return httpClient.execute(httpGetRequest);
    }

    private HttpResponse sendHttpPost(URI uri, HttpEntity entity) throws IOException {
        HttpPost httpPostRequest = new HttpPost(uri);
        httpPostRequest.setEntity(entity);
        return httpClient.execute(httpPostRequest);
    }

    private String extractResponse(HttpResponse response) throws IOException, ClientCommandException {
        String answer;
        // The body is consumed before throwing so the connection can be released for reuse.
        if (200 != response.getStatusLine().getStatusCode()) {
            EntityUtils.consume(response.getEntity());
            throw new ClientCommandException(UNKNOWN, "Request Status: " + response.getStatusLine().getStatusCode());
        }

        // The body is trimmed before matching. For example, "OK:\r\n{\"a\":1}\r\n" yields {"a":1}.
        String responseBody = EntityUtils.toString(response.getEntity()).trim();
        if (responseBody.startsWith(OK_PATTERN)) {
            answer = responseBody.substring(OK_PATTERN.length());
        }
        else {
            // matches() needs the whole trimmed body to fit, and '.' does not cross line breaks,
            // so the message must be a single line. For example, "Error 1 :\r\nInvalid command"
            // gives code "1" and message "Invalid command".
            Matcher matcher = ERROR_PATTERN.matcher(responseBody);
            if (matcher.matches()) {
                throw new ClientCommandException(matcher.group(2), matcher.group(3));
            }
            else {
                throw new ClientCommandException(UNKNOWN, "Unable to parse the server's response");
            }
        }
        return answer;
    }

    private void initializeHttpClient() {
        httpClient = getCommonBuilder(getCommonHeaders()).build();
    }

    @SuppressWarnings("Duplicates")
    private void initializeProxyHttpClient(HttpHost proxy, NTCredentials credentials) {
        // The proxy client starts from the same common builder, so it already has the Accept
        // header and the target-host credentials.
        HttpClientBuilder builder = getCommonBuilder(getCommonHeaders());
        builder.setProxy(proxy);

        // Without credentials, only the proxy route is set and no proxy authentication strategy is
        // installed. With credentials, a new provider replaces the one from getCommonBuilder,
        // which is why the target-host entry is added again beside the proxy entry.
        if (Objects.nonNull(credentials)) {
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(new AuthScope(proxy), credentials);
            credsProvider.setCredentials(
                    new AuthScope(new HttpHost(configuration.getHostname(), configuration.getPort())),
                    new NTCredentials(configuration.getUsername(), configuration.getPassword(), null, null));

            builder.setDefaultCredentialsProvider(credsProvider);
            builder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
        }

        httpClient = builder.build();
    }

    /**
     * Credentials are scoped to the configured host and port only, so no other host is offered
     * them. When allowUntrusted is set, the starting builder comes from allowUntrustedCerts
     * instead of a plain create.
     */
    private HttpClientBuilder getCommonBuilder(Collection<BasicHeader> headers) {
        HttpClientBuilder builder = HttpClientBuilder.create();

        if (configuration.allowUntrusted()) {
            builder = allowUntrustedCerts();
        }

        builder.setDefaultHeaders(headers);
        CredentialsProvider credsProvider = new BasicCredentialsProvider();

        // Workstation and domain are passed as null, so only the user name and password identify
        // the caller.
        NTCredentials credentials = new NTCredentials(configuration.getUsername(),
                configuration.getPassword(), null, null);

        credsProvider.setCredentials(
                new AuthScope(new HttpHost(configuration.getHostname(), configuration.getPort())),
                credentials);

        builder.setDefaultCredentialsProvider(credsProvider);
        builder.setTargetAuthenticationStrategy(new TargetAuthenticationStrategy());

        return builder;
    }

    /**
     * A new list is built on each call, so the builders never share one collection.
     */
    private Collection<BasicHeader> getCommonHeaders() {
        Collection<BasicHeader> headers = new ArrayList<>();
        headers.add(new BasicHeader("Accept", "application/json"));
        return headers;
    }

    // Accepts any server certificate and host name; used only when the configuration allows untrusted servers
    private HttpClientBuilder allowUntrustedCerts() {
        HttpClientBuilder builder = HttpClientBuilder.create();
        try {
            TrustStrategy acceptingTrustStrategy = (cert, authType) -> true;
            SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, acceptingTrustStrategy)
                    .build();

            builder.setSslcontext(sslContext);

            X509HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;

            SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);

            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", sslSocketFactory)
                    .build();

            PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
            builder.setConnectionManager(connectionManager);

        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // fall back to the default builder
        }
        return builder;
    }

    /**
     * Group 2 captures the error code and group 3 the message text that extractResponse passes to
     * ClientCommandException.
     */
    private static final Pattern ERROR_PATTERN = Pattern.compile("(^Error (.*)) :\r\n(.*)");
    private static final Logger LOGGER = LoggerFactory.getLogger(Client.class);
    // Some URL and Pattern constants
    private static final String COMMAND_EXTENSION = ".do";
    private static final String COMMAND_URL = "/remote/";
    private static final String PROTOCOL = "https://";
    private static final String UNKNOWN = "Unknown error";
    private static final String OK_PATTERN = "OK:\r\n";
    /**
     * Set by a constructor or by setHttpClient, and used by both sendHttpGet and sendHttpPost.
     */
    private HttpClient httpClient;
    /**
     * Stays null until getToken stores a non-null result.
     */
    private String accessToken;
    private EPOConfiguration configuration = null;

}
