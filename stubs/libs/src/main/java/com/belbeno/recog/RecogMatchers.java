// Stands in for the maker's library class com.belbeno.recog.RecogMatchers (the console's operating system fingerprint
// matchers): each fingerprint is a regular expression over an operating system description and the name it stands for.
package com.belbeno.recog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class RecogMatchers {

    /**
     * @param fingerprints regular expressions and the operating system each matches, tried in the map's order
     */
    public RecogMatchers(final Map<String, String> fingerprints) {
        fingerprints.forEach((regex, name) -> m_fingerprints.put(Pattern.compile(regex), name));
    }

    /**
     * @param description an operating system as a source describes it
     * @return the operating system of the first fingerprint that matches the whole description, or null when none does
     */
    public String match(final String description) {
        for (Map.Entry<Pattern, String> fingerprint : m_fingerprints.entrySet()) {
            if (fingerprint.getKey().matcher(description).matches()) {
                return fingerprint.getValue();
            }
        }
        return null;
    }

    private final Map<Pattern, String> m_fingerprints = new LinkedHashMap<>();
}
