package com.belbeno.integration.dxl;

import com.belbeno.configuration.api.ServiceConfiguration;
import com.belbeno.dxl.Client;
import com.belbeno.dxl.DxlConfiguration;
import com.belbeno.dxl.DxlException;
import com.belbeno.dxl.connection.status.IDxlConnectionStatusCallback;
import com.belbeno.eso.domain.model.data.ObjectData;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one DXL client per configuration, connected on first use, and watches the connections:
 * the native client reports no state changes, so the watch polls each client, reconnects the lost
 * ones and tells the registered callbacks when a client drops or comes back.
 */
public class DxlConnectionService {

  public DxlConnectionService() {
    m_watch = Executors.newSingleThreadScheduledExecutor(runnable -> {
      final Thread thread = new Thread(runnable);
      thread.setDaemon(true);
      thread.setName("dxl-connection-watch");
      return thread;
    });
    m_watch.scheduleWithFixedDelay(() -> {
      // A failed run would end the schedule, so failures are only logged.
      try {
        watchConnections();
      } catch (final RuntimeException e) {
        LOGGER.error("Could not check the DXL connections", e);
      }
    }, WATCH_PERIOD_IN_SEC, WATCH_PERIOD_IN_SEC, TimeUnit.SECONDS);
  }

  public void registerDxlConnectionStatusCallback(final IDxlConnectionStatusCallback callback) {
    m_callbacks.add(Objects.requireNonNull(callback, "The callback cannot be null"));
  }

  /**
   * @param serviceConfiguration a configuration whose attributes are decrypted
   * @return the client of that configuration; it may be disconnected
   */
  public Client getClientForStep(final ServiceConfiguration serviceConfiguration) {
    return getClient(serviceConfiguration.getConfigurationAttributes());
  }

  /**
   * Returns the client cached for these connection settings, creating and connecting it on first
   * use. A client that cannot connect now is kept too: the watch connects it later.
   *
   * @param configuration the decrypted configuration attributes
   * @return the client of that configuration; it may be disconnected
   */
  public synchronized Client getClient(final ObjectData configuration) {
    final String username = configuration.getPropertyValue("username").getStringValue();
    final String password = configuration.getPropertyValue("password").getStringValue();
    final String server = configuration.getPropertyValue("server").getStringValue();
    final int port = configuration.getPropertyValue("port").getIntegerValue();
    final List<Object> key = Arrays.asList(username, password, server, port);

    Client client = m_clients.get(key);
    if (client == null) {
      // The client's key store hooks store no certificates, so it is given no key store.
      client = new Client(new DxlConfiguration()
          .setUsername(username)
          .setPassword(password)
          .setEpoHostname(server)
          .setEpoPort(port), null, new char[0]);
      try {
        client.init();
      } catch (final DxlException e) {
        LOGGER.error("Could not connect to DXL through ePO server {}:{}", server, port, e);
      }
      m_connected.put(client, client.isConnected());
      m_clients.put(key, client);
    }
    return client;
  }

  /**
   * Tests these connection settings with the client kept for them. A client that the test itself
   * creates is disconnected and dropped again, so testing other settings leaves no client behind
   * that holds the fabric or that the watch retries.
   *
   * @param configuration the decrypted configuration attributes
   * @return whether the client is connected
   */
  public synchronized boolean testConnection(final ObjectData configuration) {
    final int clients = m_clients.size();
    final Client client = getClient(configuration);
    final boolean connected = client.isConnected();
    if (m_clients.size() > clients) {
      m_clients.values().remove(client);
      m_connected.remove(client);
      client.disconnect();
    }
    return connected;
  }

  /**
   * Reconnects the clients that are down and tells the callbacks of every change since the last
   * check.
   */
  private void watchConnections() {
    for (final Client client : m_clients.values()) {
      boolean connected = client.isConnected();
      if (!connected) {
        try {
          client.init();
          connected = client.isConnected();
        } catch (final DxlException e) {
          LOGGER.debug("The DXL client {} is still disconnected", client, e);
        }
      }
      final Boolean wasConnected = m_connected.put(client, connected);
      if (wasConnected == null || wasConnected == connected) {
        continue;
      }
      for (final IDxlConnectionStatusCallback callback : m_callbacks) {
        if (connected) {
          callback.reconnectedDxlClient(client);
        } else {
          callback.disconnectedDxlClient(client);
        }
      }
    }
  }

  @PreDestroy
  public void cleanup() {
    m_watch.shutdownNow();
  }

  /**
   * Seconds between two checks of the connections.
   */
  private static final int WATCH_PERIOD_IN_SEC = 5;

  private final Map<List<Object>, Client> m_clients = new ConcurrentHashMap<>();
  private final Map<Client, Boolean> m_connected = new ConcurrentHashMap<>();
  private final List<IDxlConnectionStatusCallback> m_callbacks = new CopyOnWriteArrayList<>();
  private final ScheduledExecutorService m_watch;

  private static final Logger LOGGER = LoggerFactory.getLogger(DxlConnectionService.class);
}
