/*
 * Jackson-bound view of a TIE file detection event with three fields. The detection time is kept
 * in seconds as received and is converted to milliseconds when read.
 */
package com.belbeno.integration.dxl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.TimeUnit;

/**
 * A file detection event that TIE publishes on DXL. Only the fields the trigger reads are kept;
 * the others (hashes, name, remediation action, ...) are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TIEFileReputation {

  @JsonProperty("agentGuid")
  private String m_agentGuid;

  /**
   * Seconds since the epoch, as TIE sends it.
   */
  @JsonProperty("detectionTime")
  private long m_detectionTime;

  @JsonProperty("localReputation")
  private int m_localReputation;

  /**
   * @return the GUID of the agent whose system made the detection
   */
  public String getAgentGuid() {
    return m_agentGuid;
  }

  /**
   * @return the detection time in milliseconds since the epoch
   */
  public long getDetectionTime() {
    // Example: 90 seconds becomes 90000 milliseconds; TimeUnit saturates at Long.MAX_VALUE instead
    // of overflowing.
    return TimeUnit.SECONDS.toMillis(m_detectionTime);
  }

  /**
   * @return the reputation of the file on that system
   */
  public int getLocalReputation() {
    return m_localReputation;
  }
}
