/*
 * Holds a named map of entity object types and, through its nested builder, combines several
 * models into one. The builder keeps models in the order they are added. build joins their names
 * with '+' and folds each model's entity types into a fresh map, merging types that share a name.
 * The constructed model keeps the given map itself and hands out its key set directly.
 */
package com.belbeno.eso.domain.model;

import com.belbeno.eso.domain.model.type.IDataType;
import com.belbeno.eso.domain.model.type.ObjectType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DomainModel
{
    public static class Builder
    {
        public Builder withDomainModel (DomainModel model)
        {
            m_models.add ( model );
            return this;
        }

        /**
         * Adding models "a" then "b" yields the name "a+b". With no models the name is empty and
         * the map has no types.
         */
        public DomainModel build ()
        {
            StringBuilder buf = new StringBuilder ( STRING_BUILDER_LENGTH );
            Map<String, ObjectType> typeMap = new HashMap<> ();

            for ( DomainModel model : m_models )
            {
                if ( buf.length () > 0 )
                {
                    buf.append ( '+' );
                }

                buf.append ( model.getModelName () );

                for ( String name : model.getEntityTypeNames () )
                {
                    ObjectType type1 = typeMap.get ( name );
                    ObjectType type2 = model.getEntityType ( name );
                    // The first model to define a name stores its type unchanged, and each later
                    // model with the same name merges into the type stored so far.
                    typeMap.put ( name, mergeType ( type1, type2 ) );
                }
            }

            return new DomainModel ( buf.toString (), typeMap );
        }

        /**
         * On a shared property name the second type's definition replaces the first's, and
         * required names are unioned. Type names "A" and "B" become "A + B", and a third merge
         * gives "A + B + C".
         */
        private ObjectType mergeType (ObjectType type1, ObjectType type2)
        {
            if ( type1 == null )
            {
                return type2;
            }
            if ( type2 == null )
            {
                return type1;
            }

            Map<String, IDataType> properties = new HashMap<> ( type1.getProperties () );
            properties.putAll ( type2.getProperties () );
            Set<String> required = new HashSet<> ( type1.getRequired () );
            required.addAll ( type2.getRequired () );
            String mergedTypeName = type1.getTypeName () + " + " + type2.getTypeName ();

            return new ObjectType ( mergedTypeName, properties, required );
        }


        private final List<DomainModel> m_models = new ArrayList<> ();
    }


    public DomainModel (String modelName, Map<String, ObjectType> typeMap)
    {
        m_modelName = Objects.requireNonNull ( modelName, "modelName may not be null" );
        m_typeMap = Objects.requireNonNull ( typeMap, "typeMap may not be null" );
    }

    public String getModelName ()
    {
        return m_modelName;
    }

    public Set<String> getEntityTypeNames ()
    {
        return m_typeMap.keySet ();
    }

    public ObjectType getEntityType (String name)
    {
        return m_typeMap.get ( name );
    }


    private final String m_modelName;
    private final Map<String, ObjectType> m_typeMap;

    /**
     * Only the initial capacity; the buffer still grows for longer joined names.
     */
    private static final int STRING_BUILDER_LENGTH = 128;
}
