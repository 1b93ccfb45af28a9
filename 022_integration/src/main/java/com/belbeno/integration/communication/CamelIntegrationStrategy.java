package com.belbeno.integration.communication;

import java.util.Map;
import java.util.Objects;

import org.apache.camel.model.dataformat.JsonLibrary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows the various supported communication configurations for
 * integral to the Camel-based communicators.
 * 
 *
 */
public class CamelIntegrationStrategy  {
  private final String m_statusPath;
  private final String m_fromTemplate;
  private final String m_toTemplate;
  private final Map<String, String> m_toHeaders;
  private final boolean m_marshaled;
  private final JsonLibrary m_jsonLibrary;

  /**
   * 
   * @param statusPath The Camel path to the status route.
   * @param fromTemplate The Camel from URL with handlebar substitutions.
   * @param toTemplate The Camel to URL with handlebar substitutions.
   * @param toHeaders HTTP headers to set on the to (sending) endpont.
   * @param marshaled True if marshaled where UnMarshal is to be used.
   */
  public CamelIntegrationStrategy(String statusPath, String fromTemplate, String toTemplate,
      Map<String, String> toHeaders, boolean marshaled, JsonLibrary jsonLibrary) {
    // Only the status path is required. A null from or to template means EsoRouteBuilder builds no
    // 'from' or 'to' routes, and null headers means none are set.
    m_statusPath = Objects.requireNonNull(statusPath, "Status path is required");
    m_fromTemplate = fromTemplate;
    m_toTemplate = toTemplate;
    m_toHeaders = toHeaders;
    m_marshaled = marshaled;
    m_jsonLibrary = jsonLibrary;
    // A missing JSON library is allowed even when marshaling; it only causes a warning.
    if (m_marshaled && m_jsonLibrary == null) {
      LOGGER.warn("Events are marshaled, but no json library was given; relying on Camel defaults");
    }
  }

  public String getStatusPath() {
    return m_statusPath;
  }

  public String getFromTemplate() {
    return m_fromTemplate;
  }

  public String getToTemplate() {
    return m_toTemplate;
  }

  public Map<String, String> getToHeaders() {
    return m_toHeaders;
  }

  public boolean isMarshaled() {
    return m_marshaled;
  }

  public JsonLibrary getJsonLibrary() {
    return m_jsonLibrary;
  }

  /**
   * Static, so it is initialized at class load, before the constructor can use it.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CamelIntegrationStrategy.class);
}
