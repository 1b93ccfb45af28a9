package com.belbeno.dxl;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.belbeno.dxl.lib.DxlClient;
import com.belbeno.dxl.lib.IDxlCallback;
import com.belbeno.dxl.lib.IDxlServiceCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the DXL fabric.
 */
public class Client
{
    /**
     * Constructor.
     * @param dxlConfig DxlConfiguration
     * @param keyStore Keystore location
     * @param keyStorePass Keystore password
     */
    public Client(final DxlConfiguration dxlConfig, final String keyStore, final char[] keyStorePass)
    {
        this.dxlConfiguration = dxlConfig;
        this.keyStore = keyStore;
        // The password array is cloned, so later changes the caller makes to its own array do not
        // alter what this client passes on.
        this.keyStorePass = keyStorePass.clone();
    } // End Client Constructor

    /**
     * Initializes the client connections to DXL.
     * @throws DxlException DXL Exception
     */
    public void init() throws DxlException
    {
        // This returns early when the connection is already live. isConnected takes LOCK and
        // releases it before the lock is taken below.
        if(this.isConnected())
        {
            return;
        } // End if

        // LOCK is static, so all Client instances serialize initialization and the check-then-set
        // of currentClient.
        LOCK.lock();
        try
        {
            // This instance was initialized before but is no longer connected. It reuses its
            // existing connection ID rather than writing config and creating a new connection.
            if(Objects.equals(currentClient, this) || (Objects.isNull(currentClient) && this.connectionID != INVALID_ID))
            {
                currentClient = this;
                DxlClient.dxlConnectClient(this.connectionID);

                if(!this.isConnected())
                {
                    LOGGER.error("Failed to reconnect during initialization");

                    currentClient = null;
                    throw new DxlException("Failed to connect to fabric.");
                } // End if

                return;
            } // End if

            // Only one Client may hold the fabric at a time. Disconnect, a failed connect and
            // finalize clear currentClient.
            if(Objects.nonNull(currentClient))
            {
                throw new DxlException("Only one client may be connected at a time.");
            } // End if

            // The temp directory is created once per instance and reused on later calls. Its
            // deleteOnExit removes it at JVM exit only if it is empty by then.
            if(Objects.isNull(this.configDir))
            {
                this.configDir = Files.createTempDir();

                this.configDir.deleteOnExit();
            } // End if

            this.init(this.configDir);
        } finally {
            LOCK.unlock();
        } // End finally
    } // End init Method

    /**
     * Attempt connection based on configDir.
     * @param configDir configuration directory location
     * @throws DxlException DXL Exception
     */
    private void init(final File configDir) throws DxlException
    {
        try
        {
            // An IOException while writing the config files becomes a DxlException naming the ePO
            // host. The original exception is not attached.
            createConfigFrom(configDir, this.dxlConfiguration, uniqueid);
        } catch (final IOException streamError) {
            throw new DxlException("Failed to create configuration for " + this.dxlConfiguration.getEpoHostname());
        } // End try/catch

        // Certificates are extracted before the connection is created and stored only after a
        // successful connect. The boolean results are not checked.
        extractMePOCertificates(this.dxlConfiguration, configDir.getAbsolutePath(), this.keyStore, this.keyStorePass);

        // This is set before connecting and is reset when the connect fails below. A later
        // init on this same instance with a connection ID takes the reconnect branch.
        currentClient = this;

        // The returned ID is used by every later call this instance makes to DxlClient.
        this.connectionID = DxlClient.getDxlConnection(configDir.getAbsolutePath(), this.dxlConfiguration.getUsername(), this.dxlConfiguration.getPassword());
        DxlClient.dxlConnectClient(this.connectionID);

        if(!DxlClient.isConnected(this.connectionID))
        {
            LOGGER.error("Failed to connect during initialization");

            currentClient = null;
            throw new DxlException("Failed to connect to fabric.");
        } // End if

        storeMePOCertificates(this.dxlConfiguration, configDir.getAbsolutePath(), this.keyStore, this.keyStorePass);
    } // End init Method

    /**
     * Subscribes client to Listener topic.
     * @param topicListener Topic Listener
     * @throws DxlException DXL Exception
     */
    public void subscribe(final IDxlTopicListener topicListener) throws DxlException
    {
        // Each message is handed to EXECUTOR, so the listener runs on a pool thread. The callback
        // is kept in the map because unsubscribe must pass the same object. Subscribing a listener
        // again replaces its entry.
        DXL_CALLBACKS.put(topicListener, (message) -> EXECUTOR.submit(() -> topicListener.onEvent(message)));
        DxlClient._subscribe(topicListener.getTopic(), DXL_CALLBACKS.get(topicListener), this.connectionID);
    } // End subscribe Method

    /**
     * Unsubscribes client from Listener topic.
     * @param topicListener Topic Listener
     * @throws DxlException DXL Exception
     */
    public void unsubscribe(final IDxlTopicListener topicListener) throws DxlException
    {
        // This uses the exact callback registered by subscribe, then forgets it. For a listener
        // never subscribed, the lookup yields null.
        DxlClient._unsubscribe(topicListener.getTopic(), DXL_CALLBACKS.get(topicListener), this.connectionID);
        DXL_CALLBACKS.remove(topicListener);
    } // End unsubscribe Method

    /**
     * Publishes event to Topic
     * @param topic DXL Topic
     * @param message Message
     */
    public void publish(final IDxlTopic topic, final String message)
    {
        // The result is only logged at debug level. No failure is raised.
        final int result = DxlClient.publish(topic.getTopic(), message, this.connectionID);
        LOGGER.debug("DxlClient.publish() result = {}", result);
    } // End publish Method

    /**
     * Sends a request to topic; the response is delivered asynchronously to the request.
     * @param topicRequest Topic Request
     * @throws DxlException DXL Exception
     */
    public void sendRequest(final IDxlTopicRequest topicRequest) throws DxlException
    {
        // The callback removes its own entry after onResponse, so each request object is set up
        // for one response. Resending the same request replaces the pending entry.
        DXL_REQUEST_CALLBACKS.put(topicRequest, (message) -> {
            EXECUTOR.submit(() -> {
                topicRequest.onResponse(message);
                DXL_REQUEST_CALLBACKS.remove(topicRequest);
            });
        });
        // The map keeps the callback referenced until its response has been handled.
        DxlClient.request(topicRequest.getTopic(), topicRequest.getMessage(), DXL_REQUEST_CALLBACKS.get(topicRequest), this.connectionID);
    } // End sendRequest Method

    /**
     * Creates and listens on a Topic for requests.
     * @param topic topic to listen on
     * @throws DxlException DXL Exception
     */
    public void createServiceTopic(final IDxlTopic topic) throws DxlException
    {
        // Requests are handled on EXECUTOR. The value returned by handleRequest is sent back as
        // the response for that messageID.
        DXL_SERVICE_CALLBACKS.put(topic, (messageID, payload) -> EXECUTOR.submit(() -> {
            final int result = DxlClient.sendDxlResponse(messageID, topic.handleRequest(payload), this.connectionID);
            LOGGER.debug("DxlClient.sendDxlResponse() result = {}", result);
        }));
        // The service ID is stored per topic. Metadata is attached after creation and before
        // startService.
        DXL_SERVICE_IDS.put(topic, DxlClient.createService(topic.getTopic(), DXL_SERVICE_CALLBACKS.get(topic), this.connectionID));

        for(final Map.Entry<String, String> entry : topic.getMetaData().entrySet())
        {
            DxlClient.addServiceMetaData(DXL_SERVICE_IDS.get(topic), entry.getKey(), entry.getValue(), this.connectionID);
        } // End for

        DxlClient.startService(DXL_SERVICE_IDS.get(topic), this.connectionID);
    } // End createServiceTopic Method

    /**
     * Closes a Service Topic.
     * @param topic Topic
     */
    public void closeServiceTopic(final IDxlTopic topic)
    {
        // The service is closed with the stored ID, and then both map entries for the topic are
        // dropped.
        DxlClient.closeService(DXL_SERVICE_IDS.get(topic), this.connectionID);
        DXL_SERVICE_IDS.remove(topic);
        DXL_SERVICE_CALLBACKS.remove(topic);
    } // End closeServiceTopic Method

    /**
     * Checks if the client is connected.
     *
     * @return true if connected
     */
    public boolean isConnected()
    {
        LOCK.lock();
        try
        {
            return DxlClient.isConnected(this.connectionID);
        } finally {
            LOCK.unlock();
        } // End finally
    } // End isConnected Method

    /**
     * Disconnects client from DXL.
     */
    public void disconnect()
    {
        LOCK.lock();
        try
        {
            // This disconnects, keeps connectionID and releases currentClient, so a later init on
            // this instance reconnects through the same connection.
            if(this.connectionID != INVALID_ID)
            {
                DxlClient.dxlDisconnectClient(this.connectionID);
            } // End if

            if(Objects.equals(currentClient, this))
            {
                currentClient = null;
            } // End if

            LOGGER.debug("called for disconnect");
        } finally {
            LOCK.unlock();
        } // End finally
    } // End disconnect Method

    /**
     * Finalizes client.
     * @throws Throwable finalization error
     */
    @Override
    protected void finalize() throws Throwable
    {
        // The connection is released, the known certificate files are marked for deletion at JVM
        // exit, and currentClient is cleared so another instance can initialize.
        if(this.connectionID != INVALID_ID)
        {
            DxlClient.removeDxlConnection(this.connectionID);
        } // End if

        final List<String> removeFiles = new ArrayList<>();
        removeFiles.add(DXL_CERT_CHAIN);
        removeFiles.add(DXL_CLIENT_CERT);
        removeFiles.add(DXL_CLIENT_KEY);
        removeFiles.add(DXL_MEPO_CERT);
        removeFiles.add(DXL_MEPO_KEY);
        removeFiles.add(ORION_CERT_CHAIN);

        removeFiles.forEach(filename -> {
            final File removeFile = new File(this.configDir + File.separator + filename);

            if(removeFile.exists())
            {
                removeFile.deleteOnExit();
            } // End if
        });

        LOCK.lock();
        try
        {
            currentClient = null;
        } finally {
            LOCK.unlock();
        } // End finally

        super.finalize();
    } // End finalize Method

    /**
     * Extract MePO certificates.
     * @param dxlConfiguration DxlConfiguration
     * @param configDirectory configuration Directory
     * @param keyStoreFile keyStore File
     * @param keyStorePassword keyStore Password
     * @return true if certs extracted
     */
    private static boolean extractMePOCertificates(
            final DxlConfiguration dxlConfiguration,
            final String configDirectory,
            final String keyStoreFile,
            final char[] keyStorePassword
    )
    {
        return true;
    } // End extractMePOCertificates Method

    /**
     * Store mePO Certificates.
     * @param dxlConfiguration DxlConfiguration
     * @param configDirectory configuration Directory
     * @param keyStoreFile keyStore File
     * @param keyStorePassword keyStore Password
     * @return true if they are stored successfully
     */
    private static boolean storeMePOCertificates(
            final DxlConfiguration dxlConfiguration,
            final String configDirectory,
            final String keyStoreFile,
            final char[] keyStorePassword
    )
    {
        return true;
    } // End storeMePOCertificates Method

    /**
     * Creates a new configuration object from DXL Configuration information.
     * @param configDir Configuration File Directory
     * @param dxlConfiguration DXL Configuration
     * @param uniqueid Unique ID
     * @throws IOException IO Exception
     * @throws DxlException DXL Exception
     */
    private static void createConfigFrom(final File configDir, final DxlConfiguration dxlConfiguration, final String uniqueid) throws IOException, DxlException
    {
        OutputStream outputStream = null;
        OutputStream logOutputStream = null;

        try
        {
            // There is one config file per username in configDir. A rerun overwrites it, because
            // FileOutputStream truncates.
            final File configFile = new File(configDir, dxlConfiguration.getUsername() + ".config");

            // Permissions and deleteOnExit are set only when the file is newly created.
            if(configFile.createNewFile())
            {
                configFile.setReadable(true);
                configFile.setWritable(true);
                configFile.deleteOnExit();
            } // End if

            outputStream = new FileOutputStream(configFile);

            final StringBuilder configString = new StringBuilder();

            configString.append("AgentHandlerPort= 443\n");
            configString.append("BackoffMultiplier= 0.25\n");
            configString.append("CertificateFolder=\n");
            configString.append("BrokerList= \n");
            configString.append("ConnectRetries= 32768\n");
            configString.append("ConnectedBrokerGuid= \n");
            // These file names match DXL_CERT_CHAIN, DXL_CLIENT_CERT and DXL_CLIENT_KEY, which
            // finalize marks for deletion.
            configString.append("DxlBrokerCertChainFile= DxlBrokerCertChain.pem\n");
            configString.append("DxlClientCertFile= DxlClientCert.pem\n");
            configString.append("DxlPolicyVersionBuild= \n");
            configString.append("DxlPolicyVersionMajor= \n");
            configString.append("DxlPolicyVersionMinor= \n");
            configString.append("DxlPrivateKeyFile= DxlPrivateKey.pem\n");
            configString.append("KeepAliveInterval= 30\n");
            configString.append("ProductDeviceId= 765703855\n");
            configString.append("RandomDelay= 66\n");
            configString.append("ReconnectDelay= 60\n");
            configString.append("ReconnectDelayMax= 60\n");
            // With a uniqueid, SystemGuid is written in braces and the ePO name and port lines
            // stay empty. Without one, SystemGuid is empty and the ePO host and port are written.
            // For example, uniqueid "abc" gives "SystemGuid= {abc}" and "ePOServerName= ".
            configString.append("SystemGuid= ");

            if(!Strings.isNullOrEmpty(uniqueid))
            {
                configString.append("{").append(uniqueid).append("}");
            } // End if

            configString.append("\n");
            configString.append("TenantId= \n");
            configString.append("UseAac= true\n");
            configString.append("UseTls= true\n");
            configString.append("WorkerThreads= 2\n");
            configString.append("ePOServerName= ");

            if(Strings.isNullOrEmpty(uniqueid))
            {
                configString.append(dxlConfiguration.getEpoHostname());
            } // End if

            configString.append("\n");

            configString.append("ePOServerPort= ");

            if(Strings.isNullOrEmpty(uniqueid))
            {
                configString.append(dxlConfiguration.getEpoPort());
            } // End if

            configString.append("\n");

            // getBytes uses the platform default charset.
            outputStream.write(configString.toString().getBytes());
            outputStream.flush();
            // The stream is closed here so the config is complete before the log config is
            // written. The second close in finally has no further effect on a FileOutputStream.
            outputStream.close();

            final File logConfigFile = new File(configDir, dxlConfiguration.getUsername() + "log.config");

            if(logConfigFile.createNewFile())
            {
                logConfigFile.deleteOnExit();
                logConfigFile.setReadable(true);
                logConfigFile.setWritable(true);
            } // End if

            logOutputStream = new FileOutputStream(logConfigFile);

            final StringBuilder logConfigString = new StringBuilder();

            logConfigString.append("logging.loggers.root.channel = c1\n");
            logConfigString.append("logging.loggers.root.level = trace\n");
            logConfigString.append("logging.channels.c1.class = DxlNullChannel\n");
            // The file-channel lines are written with a leading '#', so only the DxlNullChannel
            // setting applies.
            logConfigString.append("#logging.channels.c1.class = DxlFileChannel\n");
            logConfigString.append("#logging.channels.c1.path = ./" + dxlConfiguration.getEpoHostname() + ".log\n");
            logConfigString.append("logging.channels.c1.formatter = f1\n");
            logConfigString.append("logging.formatters.f1.class = PatternFormatter\n");
            logConfigString.append("logging.formatters.f1.pattern = [P%I] %s: %t\n");
            logConfigString.append("logging.formatters.f1.times = local\n");

            logOutputStream.write(logConfigString.toString().getBytes());
            logOutputStream.flush();
            logOutputStream.close();
        } finally {
            // This closes any stream left open when an exception interrupted the writes.
            if(Objects.nonNull(outputStream))
            {
                outputStream.close();
            } // End if

            if(Objects.nonNull(logOutputStream))
            {
                logOutputStream.close();
            } // End if
        } // End finally
    } // End createConfigFrom Method

    /**
     * Connection ID of the DXL connection; INVALID_ID while no connection has been obtained.
     */
    private int connectionID = INVALID_ID;

    /**
     * Unique ID value used to link to DXL.
     */
    private String uniqueid = null;

    /**
     * The directory that stores the configuration of the client.
     */
    protected File configDir = null;

    /**
     * DXL Configuration.
     */
    private final DxlConfiguration dxlConfiguration;

    /**
     * Keystore location.
     */
    private final String keyStore;

    /**
     * Keystore password.
     */
    private final char[] keyStorePass;

    /**
     * ConcurrentHashMap of DXL Callbacks registered.
     */
    private static final ConcurrentHashMap<IDxlTopicListener, IDxlCallback> DXL_CALLBACKS = new ConcurrentHashMap<>();

    /**
     * Map of DXL Service Callbacks.
     */
    private static final ConcurrentHashMap<IDxlTopic, IDxlServiceCallback> DXL_SERVICE_CALLBACKS = new ConcurrentHashMap<>();

    /**
     * Map of DXL Service ID keys.
     */
    private static final ConcurrentHashMap<IDxlTopic, String> DXL_SERVICE_IDS = new ConcurrentHashMap<>();

    /**
     * Map of DXL request Callbacks.
     */
    private static final ConcurrentHashMap<IDxlTopicRequest, IDxlCallback> DXL_REQUEST_CALLBACKS = new ConcurrentHashMap<>();

    /**
     * DXL cert chain pem.
     */
    private static final String DXL_CERT_CHAIN = "DxlBrokerCertChain.pem";

    /**
     * DXL client cert pem.
     */
    private static final String DXL_CLIENT_CERT = "DxlClientCert.pem";

    /**
     * DXL client key pem.
     */
    private static final String DXL_CLIENT_KEY = "DxlPrivateKey.pem";

    /**
     * DXL mePO cert .pem.
     */
    private static final String DXL_MEPO_CERT = "dxlmepo_cert.pem";

    /**
     * DXL mePO key .pem.
     */
    private static final String DXL_MEPO_KEY = "dxlmepo_key.pem";

    /**
     * Orion Cert Chain .pem.
     */
    private static final String ORION_CERT_CHAIN = "orionbundle.pem";

    /**
     * Connection ID value when invalid.
     */
    private static final int INVALID_ID = -1;

    /**
     * Current Client connected to DXL.
     */
    private static Client currentClient = null;

    /**
     * Client reentrant lock.
     */
    private static final Lock LOCK = new ReentrantLock();

    // The thread name for DXL Sender Executor.
    private static final String THREAD_NAME = "DxlMessageSender";

    /**
     * ExecutorService to asynchronously dispatch DXL callbacks through a Thread pool.
     */
    private static final ExecutorService EXECUTOR = Executors.newScheduledThreadPool(3, runnable -> {
        // Daemon threads do not keep the JVM alive on exit, so queued callbacks may be dropped at
        // shutdown. All pool threads share this one name.
        final Thread thread = new Thread(runnable);
        thread.setName(THREAD_NAME);
        thread.setDaemon(true);

        return thread;
    });

    /**
     * The logger for the class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Client.class);
} // End Client Class
