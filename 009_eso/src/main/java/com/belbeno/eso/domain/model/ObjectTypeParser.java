/*
 * Reads a JSON schema file and turns it into the domain type tree, with the root parsed as an
 * object type under the caller's chosen name. parse first builds a map from the schema's
 * definitions section, then parseObject walks the root's properties. Each property goes through
 * parseProperty, which resolves a $ref against that map or uses the type keyword to pick a
 * per-type parser. The object and array parsers call back into parseProperty for nested properties
 * and item types. Missing or mismatched constraint keywords fall back to defaults through the
 * small getter helpers.
 */
package com.belbeno.eso.domain.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belbeno.eso.domain.model.type.ArrayType;
import com.belbeno.eso.domain.model.type.BasicDataType;
import com.belbeno.eso.domain.model.type.BooleanType;
import com.belbeno.eso.domain.model.type.IDataType;
import com.belbeno.eso.domain.model.type.IntegerType;
import com.belbeno.eso.domain.model.type.NumberType;
import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.domain.model.type.StringFormat;
import com.belbeno.eso.domain.model.type.StringType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ObjectTypeParser
{
    /**
     * typeName names only the root object; nested object types take the name of the property that
     * holds them.
     */
    public IDataType parse (File file, String typeName) throws IOException, DomainModelException
    {
        JsonNode root = m_objectMapper.readTree ( file );
        Map<String, IDataType> definitions = parseDefinitions ( root.get ( DEFINITIONS ) );
        return parseObject ( root, typeName, definitions );
    }


    /**
     * Definitions are parsed in the file's field order against the map as it fills, so a $ref
     * inside a definition resolves only to a definition that appears earlier; a reference to
     * itself or to a later one throws. A definition with neither $ref nor type is stored as null,
     * and references to it also throw.
     */
    private Map<String, IDataType> parseDefinitions (JsonNode context) throws DomainModelException
    {
        Map<String, IDataType> definitions = new HashMap<> ();

        // a schema without a definitions section has no definitions
        if ( context == null )
        {
            return definitions;
        }

        Iterator<Entry<String, JsonNode>> fields = context.fields ();
        while ( fields.hasNext () )
        {
            Entry<String, JsonNode> entry = fields.next ();

            IDataType type = parseProperty ( entry.getValue (), entry.getKey (), definitions );
            definitions.put ( entry.getKey (), type );
        }

        return definitions;
    }

    /**
     * A node with neither $ref nor type yields null. parseArray rejects that for its items, while
     * parseObject passes it to the builder as is. When both keywords are present, only $ref is
     * used.
     */
    private IDataType parseProperty (JsonNode context, String propertyName, Map<String, IDataType> definitions)
                                                    throws DomainModelException
    {
        IDataType property = getReferenceProperty ( context, definitions );

        if ( property == null )
        {
            JsonNode type = context.get ( TYPE );

            if ( type != null )
            {
                String name = type.textValue ();
                // The keyword is upper-cased before lookup, so "integer" maps to INTEGER. A name
                // with no matching constant makes valueOf throw IllegalArgumentException rather
                // than DomainModelException.
                BasicDataType dataType = BasicDataType.valueOf ( name.toUpperCase () );

                property = parseDataTypeFromContext(context, propertyName, definitions, dataType);

                if (property == null) {
                    throw new DomainModelException("Invalid property type: " + name);
                }
            }
        }

        return property;
    }

    /**
     * Booleans carry no constraints, so the one shared instance is returned for every boolean
     * property.
     */
    private IDataType parseBoolean () throws DomainModelException
    {
        return m_booleanType;
    }

    private IDataType parseInteger (JsonNode context) throws DomainModelException
    {
        // Absent bounds default to the full int range with inclusive ends, so {"type":"integer"}
        // accepts any int. Only JSON boolean values of exclusiveMinimum and exclusiveMaximum are
        // read.
        int minimum = getInteger ( context, MINIMUM, Integer.MIN_VALUE );
        boolean minimumExclusive = getBoolean ( context, MINIMUM_EXCLUSIVE, Boolean.FALSE.booleanValue () );
        int maximum = getInteger ( context, MAXIMUM, Integer.MAX_VALUE );
        boolean maximumExclusive = getBoolean ( context, MAXIMUM_EXCLUSIVE, Boolean.FALSE.booleanValue () );
        Set<Integer> enumeration = getIntegerEnumeration ( context, ENUM );

        return new IntegerType ( minimum, minimumExclusive, maximum, maximumExclusive, enumeration );
    }

    private IDataType parseNumber (JsonNode context) throws DomainModelException
    {
        // -Double.MAX_VALUE is the most negative finite double. Double.MIN_VALUE is the smallest
        // positive double, so it could not serve as an open lower bound.
        double minimum = getDouble ( context, MINIMUM, -Double.MAX_VALUE );
        boolean minimumExclusive = getBoolean ( context, MINIMUM_EXCLUSIVE, Boolean.FALSE.booleanValue () );
        double maximum = getDouble ( context, MAXIMUM, Double.MAX_VALUE );
        boolean maximumExclusive = getBoolean ( context, MAXIMUM_EXCLUSIVE, Boolean.FALSE.booleanValue () );
        Set<Double> enumeration = getNumberEnumeration ( context, ENUM );

        return new NumberType ( minimum, minimumExclusive, maximum, maximumExclusive, enumeration );
    }

    private IDataType parseString (JsonNode context) throws DomainModelException
    {
        // Unset lengths default to the full int range, so an absent minLength becomes
        // Integer.MIN_VALUE rather than 0.
        int minimumLength = getInteger ( context, MINIMUM_LENGTH, Integer.MIN_VALUE );
        int maximumLength = getInteger ( context, MAXIMUM_LENGTH, Integer.MAX_VALUE );
        String formatString = getString ( context, FORMAT, null );
        // The format is looked up only when present, while the pattern is passed on as the plain
        // string.
        StringFormat format = formatString != null ? StringFormat.findFormat ( formatString ) : null;
        String pattern = getString ( context, PATTERN, null );
        Set<String> enumeration = getStringEnumeration ( context, ENUM );

        return new StringType ( minimumLength, maximumLength, format, pattern, enumeration );
    }

    private IDataType parseObject (JsonNode context, String propertyName, Map<String, IDataType> definitions)
                                                    throws DomainModelException
    {
        ObjectType.Builder builder = new ObjectType.Builder ( propertyName );

        // A schema without a properties section gives an object type without properties.
        JsonNode properties = context.path ( PROPERTIES );
        Iterator<Entry<String, JsonNode>> fields = properties.fields ();
        while ( fields.hasNext () )
        {
            Entry<String, JsonNode> entry = fields.next ();
            builder.withProperty ( entry.getKey (),
                                   parseProperty ( entry.getValue (), entry.getKey (), definitions ) );
        }

        // Names listed under required are added as given, without checking that a matching
        // property was parsed.
        Set<String> required = getStringEnumeration ( context, REQUIRED );

        if ( required != null )
        {
            for ( String requiredProperty : required )
            {
                builder.withRequiredProperty ( requiredProperty );
            }
        }

        return builder.build ();
    }

    private IDataType parseArray (JsonNode context, Map<String, IDataType> definitions) throws DomainModelException
    {
        JsonNode items = context.get ( ITEMS );

        if ( items == null )
        {
            throw new DomainModelException ( "No item type specified for array" );
        }

        // The items node is parsed under the name "items", so an inline object item type gets that
        // name.
        IDataType itemType = parseProperty ( items, ITEMS, definitions );

        if ( itemType == null )
        {
            throw new DomainModelException ( "Item type not properly specified for array" );
        }

        // Item counts default to 0 and Integer.MAX_VALUE, which places no limit on array size.
        int minimumItems = getInteger ( context, MINIMUM_ITEMS, 0 );
        int maximumItems = getInteger ( context, MAXIMUM_ITEMS, Integer.MAX_VALUE );

        return new ArrayType.Builder ().withItemType ( itemType ).withMinimumItems ( minimumItems )
                .withMaximumItems ( maximumItems ).build ();
    }

    /**
     * Only a JSON boolean replaces the default; a string such as "true" is ignored.
     */
    private boolean getBoolean (JsonNode context, String key, boolean defaultValue)
    {
        boolean value = defaultValue;

        JsonNode node = context.get ( key );

        if ( node != null && node.isBoolean () )
        {
            value = node.booleanValue ();
        }

        return value;
    }

    /**
     * Any JSON number is accepted and converted with intValue, so 2.7 becomes 2. Non-numeric
     * values such as "5" leave the default.
     */
    private int getInteger (JsonNode context, String key, int defaultValue)
    {
        int value = defaultValue;

        JsonNode node = context.get ( key );

        if ( node != null && node.isNumber () )
        {
            value = node.intValue ();
        }

        return value;
    }

    private double getDouble (JsonNode context, String key, double defaultValue)
    {
        double value = defaultValue;

        JsonNode node = context.get ( key );

        if ( node != null && node.isNumber () )
        {
            value = node.doubleValue ();
        }

        return value;
    }

    /**
     * Unlike the other getters, this one does not check the node kind. A present non-text value
     * yields null from textValue instead of the default.
     */
    private String getString (JsonNode context, String key, String defaultValue)
    {
        String value = defaultValue;

        JsonNode node = context.get ( key );

        if ( node != null )
        {
            value = node.textValue ();
        }

        return value;
    }

    /**
     * Returns null when the key is absent or its value is not an array, and callers pass that on
     * as no enumeration. An array with no numbers gives an empty set, and non-numeric elements are
     * skipped.
     */
    private Set<Integer> getIntegerEnumeration (JsonNode context, String key)
    {
        Set<Integer> enumeration = null;

        JsonNode node = context.get ( key );

        if ( node != null && node.isArray () )
        {
            enumeration = new HashSet<> ();

            for ( JsonNode element : node )
            {
                if ( element.isNumber () )
                {
                    enumeration.add ( element.intValue () );
                }
            }
        }

        return enumeration;
    }

    /**
     * Follows the same rules as the integer enumeration but keeps the values as doubles.
     */
    private Set<Double> getNumberEnumeration (JsonNode context, String key)
    {
        Set<Double> enumeration = null;

        JsonNode node = context.get ( key );

        if ( node != null && node.isArray () )
        {
            enumeration = new HashSet<> ();

            for ( JsonNode element : node )
            {
                if ( element.isNumber () )
                {
                    enumeration.add ( element.doubleValue () );
                }
            }
        }

        return enumeration;
    }

    /**
     * Every element is added through textValue, so non-text elements add null rather than being
     * skipped.
     */
    private Set<String> getStringEnumeration (JsonNode context, String key)
    {
        Set<String> enumeration = null;

        JsonNode node = context.get ( key );

        if ( node != null && node.isArray () )
        {
            enumeration = new HashSet<> ();

            for ( JsonNode element : node )
            {
                enumeration.add ( element.textValue () );
            }
        }

        return enumeration;
    }


    /**
     * Only local paths under #/definitions/ are resolved, so "#/definitions/Address" looks up
     * "Address". Any other path, or a name not in the map, throws. With no $ref the result is
     * null, and the caller falls back to the type keyword.
     */
    private IDataType getReferenceProperty (JsonNode context, Map<String, IDataType> definitions)
                                                    throws DomainModelException
    {
        IDataType property = null;

        JsonNode ref = context.get ( REFERENCE );

        if ( ref != null )
        {
            String path = ref.textValue ();

            if ( path.startsWith ( DEFINITIONS_PREFIX ) )
            {
                String name = path.substring ( DEFINITIONS_PREFIX.length () );
                property = definitions.get ( name );
            }

            if ( property == null )
            {
                throw new DomainModelException ( "No definition for reference: " + path );
            }
        }

        return property;
    }

    /**
     * Any BasicDataType constant not listed here returns null, which parseProperty reports as an
     * invalid property type.
     */
    private IDataType parseDataTypeFromContext(JsonNode context, String propertyName,
                                               Map<String, IDataType> definitions,
                                               BasicDataType dataType) throws DomainModelException {

        switch (dataType) {
            case BOOLEAN:
                return parseBoolean();
            case INTEGER:
                return parseInteger(context);
            case NUMBER:
                return parseNumber(context);
            case STRING:
                return parseString(context);
            case OBJECT:
                return parseObject(context, propertyName, definitions);
            case ARRAY:
                return parseArray(context, definitions);
            default:
                return null;
        }
    }

    /**
     * One mapper and one BooleanType belong to each parser and are reused across calls to parse.
     */
    private final ObjectMapper m_objectMapper = new ObjectMapper ();
    private final BooleanType m_booleanType = new BooleanType ();

    private static final String DEFINITIONS = "definitions";
    /**
     * Must keep its trailing slash, because its length is what getReferenceProperty strips from a
     * $ref.
     */
    private static final String DEFINITIONS_PREFIX = "#/definitions/";
    private static final String PROPERTIES = "properties";
    private static final String REFERENCE = "$ref";
    private static final String TYPE = "type";
    private static final String MINIMUM = "minimum";
    private static final String MAXIMUM = "maximum";
    private static final String MINIMUM_EXCLUSIVE = "exclusiveMinimum";
    private static final String MAXIMUM_EXCLUSIVE = "exclusiveMaximum";
    private static final String MINIMUM_LENGTH = "minLength";
    private static final String MAXIMUM_LENGTH = "maxLength";
    private static final String FORMAT = "format";
    private static final String PATTERN = "pattern";
    private static final String ENUM = "enum";
    private static final String REQUIRED = "required";
    private static final String ITEMS = "items";
    private static final String MINIMUM_ITEMS = "minItems";
    private static final String MAXIMUM_ITEMS = "maxItems";
}
