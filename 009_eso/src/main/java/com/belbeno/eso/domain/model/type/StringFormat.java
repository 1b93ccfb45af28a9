/*
 * Lists the string formats StringType can check, each tied to the text used for it; findFormat
 * maps text back to a constant and toString returns it.
 */
package com.belbeno.eso.domain.model.type;

public enum StringFormat {
    DATE_TIME("date-time"),
    EMAIL("email"),
    HOST_NAME("host-name"),
    IPV4("ipv4"),
    IPV6("ipv6"),
    IP_ADDRESS("ip-address"),
    URI("uri");

    private String m_value;

    private StringFormat(String value) {
        m_value = value;
    }

    /**
     * Exact, case-sensitive match; unknown text or null gives null rather than an exception.
     */
    public static StringFormat findFormat(String value) {
        for (StringFormat stringFormat : values()) {
            if (stringFormat.m_value.equals(value)) {
                return stringFormat;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return m_value;
    }
}
