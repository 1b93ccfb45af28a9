/*
 * Turns a workflow step's configuration map into a set of asset filter criteria that are combined
 * with AND. Each configured property other than the site ones yields one criterion per filter
 * option, pairing the property name with that option's operator and operands.
 * AssetDiscoveredListener builds one of these per listener and writes it out with Jackson through
 * these getters, so renaming a getter changes the written form.
 */
package com.belbeno.eso.service.nexpose.action.asset;

import com.belbeno.eso.domain.model.data.ArrayData;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.ObjectData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssetFilterCriteria
{
    public AssetFilterCriteria(Map<String, IDataValue> params)
    {
        for (Map.Entry<String, IDataValue> property : params.entrySet())
        {
            // The site properties are not added as criteria
            String propertyName = property.getKey();
            // Site selection is carried separately by the listener's site ID set, so these two
            // keys never become criteria; every other value must be an ArrayData of ObjectData
            // options, or the casts below throw ClassCastException.
            if (propertyName.equals("SITE_NAME") || propertyName.equals("siteID"))
                continue;
            
            ArrayData filterOptions = (ArrayData) property.getValue();
            for (IDataValue filterOption : filterOptions.getItems())
            {
                ObjectData filterOptionObject = (ObjectData) filterOption;
                String operator = filterOptionObject.getPropertyValue("operator").getStringValue();
                String operand1 = filterOptionObject.getPropertyValue("operand1").getStringValue();
                String operand2 = filterOptionObject.getPropertyValue("operand2").getStringValue();
                List<String> values;
                // A missing second operand gives a one-element list, so an option with operand1
                // "10" and no operand2 gives ["10"], while operand1 "10" and operand2 "20" gives
                // ["10", "20"].
                if (operand2 == null)
                {
                    values = Collections.singletonList(operand1);
                }
                else
                {
                    values = new ArrayList<String>(2);
                    values.add(operand1);
                    values.add(operand2);
                }
                
                // Criterion does not override equals or hashCode, so the set compares by identity
                // and two identical options both stay in it.
                Criterion criterion = new Criterion(propertyName, operator, values);
                m_criteria.add(criterion);
            }
        }
    }
    
    /**
     * A constant, not configurable, because every criterion in the set must hold.
     */
    public String getOperator()
    {
        return "AND";
    }
    
    public Set<Criterion> getCriteria()
    {
        return m_criteria;
    }
    
    
    private static class Criterion
    {
        public Criterion(String fieldName, String operator, List<String> values)
        {
            m_metadata = new Metadata(fieldName);
            m_operator = operator;
            m_values = values;
        }
        
        public Metadata getMetadata()
        {
            return m_metadata;
        }
        
        public String getOperator()
        {
            return m_operator;
        }
        
        public List<String> getValues()
        {
            return m_values;
        }
    
        private final Metadata m_metadata;
        private final String m_operator;
        private final List<String> m_values;
    }
    
    
    /**
     * Wraps the field name in its own object so that it is written nested under each criterion's
     * metadata.
     */
    private static class Metadata
    {
        public Metadata(String fieldName)
        {
            m_fieldName = fieldName;
        }
        
        public String getFieldName()
        {
            return m_fieldName;
        }
        
        private final String m_fieldName;
    }
    
    ///////////////////////////////////////////////////////////////
    //
    // Data Members
    //
    
    private final Set<Criterion> m_criteria = new HashSet<Criterion>();
}
