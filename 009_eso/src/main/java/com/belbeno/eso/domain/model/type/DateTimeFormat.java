/*
 * Formats a Date as UTC text with millisecond precision and a literal Z.
 */
package com.belbeno.eso.domain.model.type;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * The text form of a date-time value: UTC, milliseconds and a literal Z, as {@link StringFormat#DATE_TIME}
 * checks it.
 */
public final class DateTimeFormat {

    /**
     * The zone is required because an Instant has no year or hour fields of its own; SSS makes 123
     * ms print as .123.
     */
    private static final DateTimeFormatter FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private DateTimeFormat() {
    }

    public static String format(Date date) {
        // A null date throws NullPointerException.
        return FORMATTER.format(date.toInstant());
    }
}
