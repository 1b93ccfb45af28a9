/*
 * Converts configuration ObjectData into a set of FilterCriteria. Each property that the metadata
 * marks visible and whose value is an array is read as a list of filter items. Each item is an
 * object holding an "operator" property plus one or more properties whose names contain "operand".
 * Every item with an operator and at least one operand becomes a STRING-typed criterion named
 * after the property. Invalid input, or no visible properties, yields null, while input with no
 * usable items yields an empty set.
 */
package com.belbeno.eso.service.nexpose.action;

import com.belbeno.eso.domain.model.data.ArrayData;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.nexpose.domain.FilterCriteria;
import com.belbeno.eso.nexpose.domain.FilterOperation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to help parse configuration input data into filter criteria objects
 */
public final class ConfigurationParserUtility {

/**
     * Parses Configuration data to retrieve the data structure in the
     * Configuration JSON as the filter criteria.
     *
     * @param configParams The ObjectData parsed from the configuration JSON.
     * 
     * @param metadata The ObjectType describing the configuration.
     *
     * @return A set of FilterCriteria to use to filter assets, or null if the input cannot be parsed
     */
    public static Set<FilterCriteria> parseConfigurationData(ObjectData configParams, ObjectType metadata) {
        // Null is returned when either argument is null or when the configuration has no
        // properties at all.
        if (!validateInputData(configParams, metadata)) {
            LOGGER.error("The data received from the configuration does not contain enough information to be parsed");
            return null;
        }
        // Visibility is decided by the metadata from the current values, so array properties that
        // are not visible are ignored.
        Set<String> properties = metadata.listVisibleProperties(configParams);
        if (properties.isEmpty()) {
            LOGGER.error("No visible properties");
            return null;
        }
        Set<FilterCriteria> filterCriterias = new HashSet<>();
        Map<String, IDataValue> configuredParams = configParams.getAllProperties();
        for (Map.Entry<String, IDataValue> param : configuredParams.entrySet()) {
            IDataValue dataValue = param.getValue();
            if ((dataValue != null) && (dataValue instanceof ArrayData) && properties.contains(param.getKey())) {
                String fieldName = param.getKey();
                ArrayData data = (ArrayData) dataValue;
                for (IDataValue filterItem : data.getItems()) {
                    // Each array item is cast to ObjectData; an item of another type throws
                    // ClassCastException out of the method.
                    ObjectData filterItemData = (ObjectData) filterItem;
                    String metadataOperator = filterItemData.getPropertyValue(OPERATOR).getStringValue();
                    List<String> operandValues = getOperandValues(filterItemData);
                    // Items lacking an operator or any operand are dropped one by one, without
                    // failing the whole parse.
                    if (validateFilterData(metadataOperator, operandValues)) {
                        filterCriterias.add(new FilterCriteria(fieldName, FIELD_TYPE, new FilterOperation(metadataOperator, operandValues)));
                    }
                }

            }
        }
        return filterCriterias;
    }

    /**
     * Operands follow the iteration order of the map from getAllProperties, so this method itself
     * does not sort "operand1" before "operand2".
     */
    private static List<String> getOperandValues(ObjectData data) {
        Map<String, IDataValue> values = data.getAllProperties();
        List<String> vals = new ArrayList<>();
        for (Map.Entry<String, IDataValue> value : values.entrySet()) {
            // collect the values of every property whose key contains "operand"
            if (value.getKey().contains(OPERAND)) {
                vals.add(value.getValue().getStringValue());
            }
        }
        return vals;
    }

    private static boolean validateInputData(ObjectData configurationData, ObjectType objectType) {
        return (objectType != null) && (configurationData != null) && (!configurationData.getAllProperties().isEmpty());
    }

    /**
     * The operand list comes from getOperandValues and is never null, so only emptiness is
     * checked.
     */
    private static boolean validateFilterData(String operator, List<String> operands) {
        return (operator != null) && !operands.isEmpty();
    }

    private ConfigurationParserUtility() {

    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationParserUtility.class);
    private static final String OPERAND = "operand";
    private static final String OPERATOR = "operator";
    /**
     * Every criterion produced here is typed STRING, whatever the field.
     */
    private static final String FIELD_TYPE="STRING";

}
