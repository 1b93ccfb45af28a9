package com.belbeno.integration.service.api;

import com.belbeno.eso.domain.model.type.ObjectType;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Contains the configuration information for a IntegrationType.
 *
 */
public class ConfigurationType {

	public ConfigurationType(final ObjectType configFields, final Map<String, String> hints,
							 final Map<Locale, Map<String, String>> labels) {
		m_configFields = Objects.requireNonNull(configFields, "The configuration fields cannot be null");

		// Hints are not null-checked, so getHints may return null.
		m_hints = hints;

		m_labels = Objects.requireNonNull(labels, "The labels cannot be null");

		// Starts with the default-locale labels. This is null when the labels have no
		// default-locale entry.
		m_displayNames = labels.get(Locale.getDefault());
	}

	/**
	 * Gets the configuration fields.
	 *
	 * @return the configuration fields
	 */
	public ObjectType getConfigFields() {
		return m_configFields;
	}

	/**
	 * The map of hints for the configuration fields.
	 *
	 * @return A map of the hints.
	 */
	public Map<String, String> getHints() {
		return m_hints;
	}

	/**
	 * Store the display names (labels) for the config fields in the provided locale.
	 * If there are no labels for that locale, the labels of the default locale are used.
	 *
	 * @param locale for which to get the display names.
	 */
	public void setDisplayNames(final Locale locale) {

		// This falls back to the default locale when the locale has no entry. If neither locale
		// has one, the display names stay null. Locale.getDefault() is read at call time, not at
		// construction.
		m_displayNames = m_labels.get(locale);

		if (m_displayNames == null) {
			m_displayNames = m_labels.get(Locale.getDefault());
		}
	}

	/**
	 * Gets config field's display names in the previously provided locale.
	 *
	 * @return The map of display names for the configuration fields.
	 */
	public Map<String, String> getDisplayNames() {
		return m_displayNames;
	}

	private final ObjectType m_configFields;
	private final Map<String, String> m_hints;
	private final Map<Locale, Map<String, String>> m_labels;

	// Display names for the currently selected locale
	private Map<String, String> m_displayNames;
}
