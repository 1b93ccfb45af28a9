/*
 * Describes an array type as an item type plus inclusive bounds on the item count. `validate`
 * checks that the value is `ArrayData` and that its size is within the bounds. It then hands each
 * item to the item type's own `validate`, so nested array types recurse. The `Builder`, the
 * convenience constructors and the Jackson constructor all replace a missing item type with a
 * `StringType`. Unset bounds become 0 and `Integer.MAX_VALUE`. `equals` and `hashCode` compare the
 * same three fields.
 */
package com.belbeno.eso.domain.model.type;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.eso.domain.model.data.ArrayData;
import com.belbeno.eso.domain.model.data.IDataValue;

import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Immutable POJO describing the type of data encapsulated in an array: its
 * type, its minimum size, and its maximum size.  This is considered immutable
 * because all fields are final and neither the instance fields nor their child
 * objects (if any) have mutators.
 */
public class ArrayType implements IDataType {

    // Fields

    private final IDataType m_itemType;
    /**
     * Nothing checks that min <= max; with min 5 and max 3, every size fails one of the two size
     * tests in `validate`.
     */
    private final int m_minItems;
    private final int m_maxItems;

// Methods ---------------------------------------------------------------------

    public static class Builder {
        
        public Builder () {
            // Default constructor
        }

        public Builder withItemType(IDataType type) {
            m_itemType = type;
            return this;
        }

        public Builder withMinimumItems(int minimumItems) {
            m_minimumItems = minimumItems;
            return this;
        }

        public Builder withMaximumItems(int maximumItems) {
            m_maximumItems = maximumItems;
            return this;
        }

        public ArrayType build() {
            // A builder left unconfigured yields a `StringType` item type with bounds 0 to
            // `Integer.MAX_VALUE`, so it accepts any number of items.
            return new ArrayType(m_itemType != null ? m_itemType : new StringType(),
                    m_minimumItems,
                    m_maximumItems);
        }

        private IDataType m_itemType;
        private int m_minimumItems = 0;
        private int m_maximumItems = Integer.MAX_VALUE;
    }

    public ArrayType() {
        this(new StringType(), 0, Integer.MAX_VALUE);
    }

    public ArrayType(IDataType itemType) {
        this(itemType, 0, Integer.MAX_VALUE);
    }

    @JsonCreator
    public ArrayType(
            @JsonProperty(value="itemType") IDataType itemType,
            @JsonProperty(value="minItems") int minItems,
            @JsonProperty(value="maxItems") int maxItems) {
        // A null item type is replaced here, so `validate` can always call `m_itemType.validate`
        // without a null check.
        m_itemType = (itemType == null) ? new StringType(0,  Integer.MAX_VALUE,  null, null, null) : itemType;
        m_minItems = minItems;
        m_maxItems = maxItems;
    }

    @Override
    public BasicDataType getDataType() {
        return BasicDataType.ARRAY;
    }

    @Override
    public void validate(String name, IDataValue object)
    throws DataValidationException {
        // Error messages show "?" when no name is given.
        String vName = name == null ? "?" : name;
        // A null value raises `NullPointerException`, not `DataValidationException`.
        Objects.requireNonNull(object, "Value must not be null: " + vName);
        if(! (object instanceof ArrayData)) {
            throw new DataValidationException("Value is not Array: " + vName);
        }
        ArrayData data = (ArrayData)object;
        int size = data.getItemCount();
        // Example: with min 2 and max 4, size 1 fails here and size 5 fails below. Size 3 passes
        // on to the item checks.
        if(size < m_minItems) {
            throw new DataValidationException("Size of array " + size + " is less than minimum " + m_minItems + ": " + vName);
        }
        if(size > m_maxItems) {
            throw new DataValidationException("Size of array " + size + " is greater than maximum " + m_maxItems + ": " + vName);
        }
        // Items are checked only after the size passes, and the first bad item stops the loop. Its
        // index is passed as the name, so the message ends in ": 2" rather than the array's name.
        for(int i=0; i<size; i++) {
            IDataValue item = data.getItem(i);
            m_itemType.validate(Integer.toString(i), item);
        }
    }

    /**
     * @return the type of item in the array
     */
    public IDataType getItemType() {
        return m_itemType;
    }

    /**
     * @return the minimum number of items in the array
     */
    public int getMinItems() {
        return m_minItems;
    }

    /**
     * @return the maximum number of items in the array
     */
    public int getMaxItems() {
        return m_maxItems;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as `equals`, so equal types hash alike; nested item types compare
        // through their own `equals` and `hashCode`.
        return new HashCodeBuilder().append(m_itemType).append(m_minItems).append(m_maxItems).build();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) { return true; }
        if(! (obj instanceof ArrayType)) { return false; }
        ArrayType other = (ArrayType)obj;
        return new EqualsBuilder()
            .append(m_itemType, other.m_itemType)
            .append(m_minItems, other.m_minItems)
            .append(m_maxItems, other.m_maxItems)
            .build();
    }

}
