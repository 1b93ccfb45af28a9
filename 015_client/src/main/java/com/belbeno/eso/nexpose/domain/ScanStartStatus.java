/*
 * Immutable result of ISPIScanService.startScan: a scan id paired with a set of NoStartReason
 * values. The constructor refuses a null set, so a caller can always test
 * getNoStartReasons().isEmpty() before using getScanId, for instance to register an
 * IScanEventHandler.
 */
package com.belbeno.eso.nexpose.domain;

import java.util.Objects;
import java.util.Set;

/**
 * The console's answer to a scan request: the id of the scan it started, or the reasons it did
 * not start one. An empty set of reasons means the scan started.
 */
public class ScanStartStatus {

    /**
     * Why a scan did not start.
     */
    public enum NoStartReason {
        SYSTEM_ERROR,
        ILLEGAL_SCAN_ENGINE,
        SITE_DOES_NOT_EXIST,
        SCAN_RUNNING,
        SCAN_PAUSED,
        SCAN_WITH_CONFIG_ALREADY_RUNNING,
        SYSTEM_RESOURCES_LOW,
        BLACKOUT,
        SCAN_STATE_UNKNOWN,
        NOTHING_TO_SCAN,
        ENGINE_NOT_UPDATED,
        ENGINE_OFFLINE,
        SCAN_START_ERROR
    }

    /**
     * @param scanId The id of the scan started, or 0 when none was
     * @param noStartReasons The reasons no scan was started; empty when one was
     */
    public ScanStartStatus(final long scanId, final Set<NoStartReason> noStartReasons) {
        m_scanId = scanId;
        // Objects.requireNonNull throws a NullPointerException with the given message on null. An
        // empty set is accepted, and it is the case where the scan started.
        m_noStartReasons = Objects.requireNonNull(noStartReasons, "The reasons cannot be null");
    }

    public long getScanId() {
        return m_scanId;
    }

    /**
     * Returns the set held since construction, not a copy, so changes made through it show in this
     * status.
     */
    public Set<NoStartReason> getNoStartReasons() {
        return m_noStartReasons;
    }

    private final long m_scanId;
    private final Set<NoStartReason> m_noStartReasons;
}
