// A plain stand-in of the console's asset filters: the fields the console's services can filter assets on, with their
// operators, and how an asset is checked against one criterion; and whether a site's address ranges cover a target.
package com.belbeno.console;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ConsoleFilters {

    /**
     * Operators and their display names.
     */
    static final Map<String, String> OPERATORS = new LinkedHashMap<>();
    static {
        OPERATORS.put("IS", "is");
        OPERATORS.put("IS_NOT", "is not");
        OPERATORS.put("CONTAINS", "contains");
        OPERATORS.put("STARTS_WITH", "starts with");
        OPERATORS.put("IN_RANGE", "is in the range");
        OPERATORS.put("GREATER_THAN", "is greater than");
        OPERATORS.put("LESS_THAN", "is less than");
        OPERATORS.put("ON_OR_AFTER", "is on or after");
    }

    /**
     * Fields of an asset: name, display name, type, operators.
     */
    static final String[][] ASSET_FIELDS = {
        {"HOST_NAME", "Host name", "STRING", "IS,IS_NOT,CONTAINS,STARTS_WITH"},
        {"IP_ADDRESS", "IP address", "STRING", "IS,IS_NOT,IN_RANGE"},
        {"RISK_SCORE", "Risk score", "NUMBER", "GREATER_THAN,LESS_THAN"},
        {"SITE_ID", "Site", "NUMBER", "IS"},
    };

    /**
     * Fields of an asset a discovery connection found.
     */
    static final String[][] DISCOVERED_ASSET_FIELDS = {
        {"HOST_NAME", "Host name", "STRING", "IS,IS_NOT,CONTAINS,STARTS_WITH"},
        {"IP_ADDRESS", "IP address", "STRING", "IS,IS_NOT,IN_RANGE"},
        {"TIME_LAST_SEEN", "Time last seen", "DATE", "ON_OR_AFTER"},
    };

    private ConsoleFilters() {
    }

    static ArrayNode describe(final String[][] fields) {
        final ArrayNode described = JsonNodeFactory.instance.arrayNode();
        for (final String[] field : fields) {
            final ObjectNode node = described.addObject().put("fieldName", field[0]).put("displayName", field[1])
                    .put("type", field[2]);
            Arrays.stream(field[3].split(",")).forEach(node.putArray("operators")::add);
        }
        return described;
    }

    /**
     * @param value the asset's value of the field: a string, a number, or epoch milliseconds for a date
     * @return whether the value meets the criterion; a field the asset has no value of never does
     */
    static boolean matches(final String operator, final List<String> operands, final Object value) {
        if (value == null) {
            return false;
        }
        final String text = value.toString();
        switch (operator) {
            case "IS":
                return text.equalsIgnoreCase(operands.get(0));
            case "IS_NOT":
                return !text.equalsIgnoreCase(operands.get(0));
            case "CONTAINS":
                return text.toLowerCase().contains(operands.get(0).toLowerCase());
            case "STARTS_WITH":
                return text.toLowerCase().startsWith(operands.get(0).toLowerCase());
            case "IN_RANGE":
                return covers(Arrays.asList(operands.get(0) + "-" + operands.get(operands.size() - 1)), text);
            case "GREATER_THAN":
                return ((Number) value).doubleValue() > Double.parseDouble(operands.get(0));
            case "LESS_THAN":
                return ((Number) value).doubleValue() < Double.parseDouble(operands.get(0));
            case "ON_OR_AFTER":
                return ((Number) value).longValue() >= parseDate(operands.get(0));
            default:
                throw new IllegalArgumentException("Unknown filter operator " + operator);
        }
    }

    /**
     * Dates of criteria are MM/dd/yyyy HH:mm:ss.SSS in the console's time zone.
     */
    private static long parseDate(final String date) {
        try {
            return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS").parse(date).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + date, e);
        }
    }

    /**
     * @param ranges host names, IPv4 addresses, IPv4 ranges "a-b" and CIDR blocks "a/n"
     * @return whether the target (a host name or an address) is one of them or lies in one
     */
    static boolean covers(final Collection<String> ranges, final String target) {
        final Long address = toNumber(target);
        for (final String range : ranges) {
            if (range.equalsIgnoreCase(target)) {
                return true;
            }
            if (address == null) {
                continue;
            }
            if (range.contains("-")) {
                final String[] ends = range.split("-", 2);
                final Long low = toNumber(ends[0].trim());
                final Long high = toNumber(ends[1].trim());
                if (low != null && high != null && low <= address && address <= high) {
                    return true;
                }
            } else if (range.contains("/")) {
                final String[] block = range.split("/", 2);
                final Long base = toNumber(block[0]);
                final long mask = 0xFFFFFFFFL << (32 - Integer.parseInt(block[1])) & 0xFFFFFFFFL;
                if (base != null && (base & mask) == (address & mask)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Long toNumber(final String address) {
        final String[] parts = address.split("\\.");
        if (parts.length != 4) {
            return null;
        }
        long number = 0;
        for (final String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return null;
            }
            number = number << 8 | Integer.parseInt(part);
        }
        return number;
    }
}
