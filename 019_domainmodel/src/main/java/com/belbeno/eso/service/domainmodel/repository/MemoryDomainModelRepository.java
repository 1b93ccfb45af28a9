/*
 * Keeps domain models in memory as a map from model name to a map from type name to ObjectType,
 * and seeds two models at startup through loadModel. Type saves only land in a model that
 * saveModel has already registered; otherwise they are dropped without error, so registration must
 * come first. Lookups over several model names merge types that share a name through mergeTypes
 * and buildTypeFromType. In a merge, the property definitions from the earliest model in the
 * iteration win. Every method reads and writes the one shared m_modelMap.
 */
package com.belbeno.eso.service.domainmodel.repository;

import com.belbeno.eso.domain.model.type.ArrayType;
import com.belbeno.eso.domain.model.type.BooleanType;
import com.belbeno.eso.domain.model.type.IDataType;
import com.belbeno.eso.domain.model.type.IntegerType;
import com.belbeno.eso.domain.model.type.NumberType;
import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.domain.model.type.StringFormat;
import com.belbeno.eso.domain.model.type.StringType;
import com.belbeno.eso.exception.ServiceException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Implements a domain model repository that uses the local memory
 * to store the data.
 */
@Component
public class MemoryDomainModelRepository implements IDomainModelRepository
{
	/**
	 * Loads the default model.
	 */
	@SuppressWarnings("unused")
	@PostConstruct
	public void loadModel() throws ServiceException
	{
		// Must come before any saveObjectType on this model, because saves to an unregistered
		// model are ignored and loadModel would finish with an empty core model.
		saveModel(ESO_CORE);
		
		// This type is only embedded as a property type of the asset type; the vulnerability type
		// below is also saved as a type of its own.
		ObjectType assetProperty = new ObjectType.Builder("assetProperty")
			.withProperty("key", new StringType(1, Integer.MAX_VALUE, null, null, null))
			.withProperty("numValue", new NumberType(0.0, false, Double.MAX_VALUE, false, null))
			.withProperty("stringValue",  new StringType(1, Integer.MAX_VALUE, null, null, null))
			.withProperty("booleanValue",  new BooleanType())
			.withProperty("integerValue",  new IntegerType())
			.withRequiredProperty("key")
			.build();
		
		// The same vulnerability instance is stored as a type of its own below and reused as the
		// element type of the asset's vulnerabilities array, so both places refer to one object.
		ObjectType vulnerability = new ObjectType.Builder("vulnerability")
				.withProperty(VULN_ID, new StringType(1, MAX_VULN_ID_LENGTH, null, null, null))
				.withProperty("vulnName", new StringType(1, MAX_VULN_NAME_LENGTH, null, null, null))
				.withProperty("cvssScore", new NumberType(0.0, false, Double.MAX_VALUE, false, null))
				.withProperty("riskScore", new NumberType(0.0, false, Double.MAX_VALUE, false, null))
				.withRequiredProperty(VULN_ID)
				.withRequiredProperty("cvssScore")
				.build();
		// Asset has to be saved into eso-core before the asset-group-change-event type is built,
		// because that type's two array properties look asset up with findObjectType and would
		// otherwise receive null as their element type.
		saveObjectType(ESO_CORE, vulnerability);
		
		// Creates the asset object type and associates it with the core model
		saveObjectType(ESO_CORE, new ObjectType.Builder(ASSET)
					.withProperty("assetID",  new IntegerType(0, false, Integer.MAX_VALUE, false, null))
					.withProperty("hostname",  new StringType(1, MAX_HOSTNAME_LENGTH, StringFormat.HOST_NAME, null, null))
					.withProperty("ipAddress",  new StringType(MIN_IP_LENGTH, MAX_IP_LENGTH, StringFormat.IP_ADDRESS, null, null))
					.withProperty("operatingSystem",  new StringType(1, MAX_OS_LENGTH, null, null, null))
					.withProperty("agentGUID",  new StringType(1, MAX_UNIQUE_ID_LENGTH, null, null, null))
					.withProperty("service",  new StringType(1, MAX_SERVICE_LENGTH, null, null, null))
					.withProperty("vulnerabilities", new ArrayType(vulnerability))
					.withProperty("assetProperty", assetProperty)
					.build());
		
		// Creates the plain vulnerability id type, separate from the asset type
		saveObjectType(ESO_CORE, new ObjectType.Builder("vulnerabilityID")
				.withProperty(VULN_ID, new StringType(1, MAX_VULN_ID_LENGTH, null, null, null))
				.withRequiredProperty(VULN_ID)
				.build());
		
		// Creates the asset group change event object type
		saveObjectType(ESO_CORE, new ObjectType.Builder("asset-group-change-event")
				.withProperty("groupID",  new IntegerType(0, false, Integer.MAX_VALUE, false, null))
				.withProperty("assetsAdded", new ArrayType(findObjectType(Collections.singleton(ESO_CORE), ASSET)))
				.withProperty("assetsRemoved", new ArrayType(findObjectType(Collections.singleton(ESO_CORE), ASSET)))
				.withRequiredProperty("groupID")
				.build());

		// Creates the asset collector object type and associates it with the core model
		saveObjectType(ESO_CORE, new ObjectType.Builder("asset-collector")
				.withProperty("source",  new StringType(1, MAX_SERVICE_LENGTH, null, null, null))
				.withProperty("hasHostname", new BooleanType())
				.withProperty("hasIPAddress", new BooleanType())
				.withProperty("hasOperatingSystem", new BooleanType())
				.withRequiredProperty("source")
				.build());

		// Register the assessment domain model
		saveModel("assessment");
		
		// Create assessment model asset object type
		saveObjectType("assessment", new ObjectType.Builder(ASSET)
				.withProperty("assetID",  new IntegerType(0, false, Integer.MAX_VALUE, false, null))
				.withProperty("riskScore",  new NumberType(0.0, false, Double.MAX_VALUE, false, null))
				.withProperty("exploitCount",  new IntegerType(0, false, Integer.MAX_VALUE, false, null))
				.withProperty("malwareCount",  new IntegerType(0, false, Integer.MAX_VALUE, false, null))
				.withProperty("lastScanDate",  new StringType(1, MAX_LAST_SCAN_DATE_LENGTH, StringFormat.DATE_TIME, null, null))
				.withProperty("scanID",  new IntegerType())
				.withProperty("siteID",  new IntegerType())
				.withRequiredProperty("assetID")
				.build());
	}
	
	/* (non-Javadoc)
	 * @see com.belbeno.eso.service.domainmodel.repository.IDomainModelRepository#findAllModelNames()
	 */
	@Override
	public Iterable<String> findAllModelNames()
	{
		// Returns the map's live key set rather than a copy, so models saved or deleted later show
		// up in it, and removing through its iterator removes the model itself.
		return m_modelMap.keySet();
	}
	
	/* (non-Javadoc)
	 * @see com.belbeno.eso.service.domainmodel.repository.IDomainModelRepository#findAllObjectTypeNames(java.lang.Iterable)
	 */
	@Override
	public Iterable<String> findAllObjectTypeNames(Iterable<String> modelNames) throws ServiceException
	{
		// The null check runs before the loop, so a null argument fails at once even though
		// unknown model names are otherwise just skipped.
		Objects.requireNonNull(modelNames, NULL_MODEL_NAMES);
		
		// A set removes names that occur in more than one model; for example, both seeded models
		// hold "asset", and it is returned once.
		Set<String> objectTypeNames = new HashSet<>();
		for (String modelName : modelNames)
		{
			Map<String, ObjectType> model = m_modelMap.get(modelName);
			if (model != null)
			{
				objectTypeNames.addAll(model.keySet());
			}
		}
		return objectTypeNames;
	}
	
	/* (non-Javadoc)
	 * @see com.belbeno.eso.service.domainmodel.repository.IDomainModelRepository#findAllObjectTypes(java.lang.Iterable)
	 */
	@Override
	public Iterable<ObjectType> findAllObjectTypes(Iterable<String> modelNames) throws ServiceException
	{
		Objects.requireNonNull(modelNames, NULL_MODEL_NAMES);
		
		// Keyed by type name, so each name ends up with one merged type. For eso-core then
		// assessment, asset gets the core properties first, and then riskScore, exploitCount and
		// the other assessment-only properties; assetID keeps the core definition.
		Map<String, ObjectType> combinedModel = new HashMap<>();
		for (String modelName : modelNames)
		{
			Map<String, ObjectType> model = m_modelMap.get(modelName);
			if (model != null)
			{
				for(Map.Entry<String, ObjectType> entry : model.entrySet())
				{
					// On the first sighting of a name, combinedModel.get returns null, and
					// mergeTypes hands back the stored instance itself; a new ObjectType is built
					// only when a second model has the same name.
					combinedModel.put(entry.getKey(), mergeTypes(combinedModel.get(entry.getKey()), entry.getValue()));
				}
			}
		}
		// A values view of a local map, ordered by the HashMap and not by model order or insertion
		// order.
		return combinedModel.values();
	}
	
	/* (non-Javadoc)
	 * @see com.belbeno.eso.service.domainmodel.repository.IDomainModelRepository#findObjectType(java.lang.Iterable, java.lang.String)
	 */
	@Override
	public ObjectType findObjectType(Iterable<String> modelNames, String typeName)
	{
		Objects.requireNonNull(modelNames, NULL_MODEL_NAMES);
		Objects.requireNonNull(typeName, "Type name must not be null");
		
		// Stays null when no listed model holds the type, and that null is what callers get back.
		ObjectType combinedType = null;
		for (String modelName : modelNames)
		{
			Map<String, ObjectType> model = m_modelMap.get(modelName);
			if (model != null && model.containsKey(typeName))
			{
				// Merges in iteration order, so the model listed first decides conflicting
				// property definitions; if only one model has the type, its stored instance is
				// returned unmerged.
				combinedType = mergeTypes(combinedType, model.get(typeName));
			}
		}
		return combinedType;
	}
	
	/* (non-Javadoc)
	 * @see com.belbeno.eso.service.domainmodel.repository.IDomainModelRepository#deleteModel(java.lang.String)
	 */
	@Override
	public void deleteModel(String modelName) throws ServiceException
	{
		// Removes the model together with all its types; an unknown name is a no-op.
		Objects.requireNonNull(modelName, NULL_MODEL_NAME);
		
		m_modelMap.remove(modelName);
	}
	
	/* (non-Javadoc)
	 * @see com.belbeno.eso.service.domainmodel.repository.IDomainModelRepository#saveModel(java.lang.String)
	 */
	@Override
	public void saveModel(String modelName) throws ServiceException
	{
		Objects.requireNonNull(modelName, NULL_MODEL_NAME);
		
		// An existing model is left as it is, so saving the same name twice does not wipe its
		// types.
		Map<String, ObjectType> model = m_modelMap.get(modelName);
		if (model == null)
		{
			model = new HashMap<>();
			m_modelMap.put(modelName, model);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.belbeno.eso.service.domainmodel.repository.IDomainModelRepository#deleteObjectTypes(java.lang.String, java.lang.Iterable)
	 */
	@Override
	public void deleteObjectTypes(String modelName, Iterable<String> typeNames) throws ServiceException
	{
		Objects.requireNonNull(modelName, NULL_MODEL_NAME);
		Objects.requireNonNull(typeNames, "One or more type names must be provided");
		
		// An unknown model name makes this do nothing, with no exception.
		Map<String, ObjectType> model = m_modelMap.get(modelName);
		if (model != null)
		{
			for (String typeName : typeNames)
			{
				// Names not present in the model are ignored.
				model.remove(typeName);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.belbeno.eso.service.domainmodel.repository.IDomainModelRepository#deleteObjectType(java.lang.String, java.lang.String)
	 */
	@Override
	public void deleteObjectType(String modelName, String typeName) throws ServiceException
	{
		Objects.requireNonNull(modelName, NULL_MODEL_NAME);
		Objects.requireNonNull(typeName, "Type name must not be null");
		
		// As in the other delete methods, a missing model or type is silently skipped.
		Map<String, ObjectType> model = m_modelMap.get(modelName);
		if (model != null)
		{
			model.remove(typeName);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.belbeno.eso.service.domainmodel.repository.IDomainModelRepository#deleteObjectType(java.lang.Iterable, java.lang.String)
	 */
	@Override
	public void deleteObjectType(Iterable<String> modelNames, String typeName) throws ServiceException
	{
		Objects.requireNonNull(modelNames, NULL_MODEL_NAMES);
		Objects.requireNonNull(typeName, "Type name must not be null");
		
		for (String modelName : modelNames)
		{
			Map<String, ObjectType> model = m_modelMap.get(modelName);
			// Removes the type from every listed model that has it; models without it are
			// untouched.
			if (model != null)
			{
				model.remove(typeName);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.belbeno.eso.service.domainmodel.repository.IDomainModelRepository#saveObjectTypes(java.lang.String, java.lang.Iterable)
	 */
	@Override
	public Iterable<ObjectType> saveObjectTypes(String modelName, Iterable<ObjectType> objectTypes) throws ServiceException
	{
		Objects.requireNonNull(modelName, NULL_MODEL_NAME);
		Objects.requireNonNull(objectTypes, "One or more object types must be provided");
		
		Map<String, ObjectType> model = m_modelMap.get(modelName);
		// When the model is not registered, nothing is stored, yet the input is still returned
		// unchanged, so the return value does not show whether the save happened.
		if (model != null)
		{
			for (ObjectType objectType : objectTypes)
			{
				// Keyed by type name, so a later type with the same name, either earlier in this
				// iterable or from a previous save, is overwritten.
				model.put(objectType.getTypeName(), objectType);
			}
		}
		return objectTypes;
	}
	
	/* (non-Javadoc)
	 * @see com.belbeno.eso.service.domainmodel.repository.IDomainModelRepository#saveObjectType(java.lang.String, com.belbeno.eso.domain.model.type.ObjectType)
	 */
	@Override
	public ObjectType saveObjectType(String modelName, ObjectType objectType) throws ServiceException
	{
		Objects.requireNonNull(modelName, NULL_MODEL_NAME);
		Objects.requireNonNull(objectType, "Object type must not be null");
		
		Map<String, ObjectType> model = m_modelMap.get(modelName);
		if (model != null)
		{
			// Replaces any type with the same name already in the model.
			model.put(objectType.getTypeName(), objectType);
		}
		return objectType;
	}
	
	/**
	 * Merges two object types together.
	 * 
	 * @param type1 The first type to merge.
	 * @param type2 The second type to merge.
	 * 
	 * @return the merged object type
	 */
	private ObjectType mergeTypes(ObjectType type1, ObjectType type2)
	{
		// handle null cases
		if (type1 == null && type2 == null)
		{
			// Lets callers pass the running result as type1 starting from null, as findObjectType
			// and findAllObjectTypes do.
			return null;
		}
		if (type1 == null)
		{
			return type2;
		}
		if (type2 == null)
		{
			return type1;
		}
		
		// The merged type takes type1's name; callers only merge types found under the same name.
		ObjectType.Builder builder = new ObjectType.Builder(type1.getTypeName());
		// Shared by both calls, so type2 adds only the properties type1 lacks and never overrides
		// one of type1's definitions.
		Set<String> added = new HashSet<>();
		buildTypeFromType(builder, added, type1);
		buildTypeFromType(builder, added, type2);
		return builder.build();
	}
	
	/**
	 * Updates the builder with any fields from the object type that are missing from the builder
	 * 
	 * @param builder The object type builder.
	 * @param added A set of added property names.
	 * @param type The object type to merge into the builder.
	 */
	private void buildTypeFromType(ObjectType.Builder builder, Set<String> added, ObjectType type)
	{
		// The required flags and dependencies are copied only for properties that this type
		// actually contributes.
		Map<String, List<ObjectType.Dependency>> dependencies = type.getDependencies();
		Map<String, IDataType> properties = type.getProperties();
		for(Map.Entry<String, IDataType> entry : properties.entrySet())
		{
			if (!added.contains(entry.getKey()))
			{
				builder.withProperty(entry.getKey(), entry.getValue());
				// Requiredness comes from the type that supplied the property. Merging core asset
				// (no required properties) then assessment asset (requires assetID) takes assetID
				// from core, so the merged asset does not require it.
				if (type.getRequired() != null && type.getRequired().contains(entry.getKey()))
				{
					builder.withRequiredProperty(entry.getKey());
				}
				if (dependencies != null && dependencies.containsKey(entry.getKey()))
				{
					for (ObjectType.Dependency dependency : dependencies.get(entry.getKey()))
					{
						builder.withDependency(entry.getKey(), dependency.getName(), dependency.getValue());
					}
				}
				// Marks the name so that a later type cannot add it again or add its required flag
				// or dependencies.
				added.add(entry.getKey());
			}
		}
	}
	
	/**
	 * The map of all of the models loaded by this domain model repository.
	 */
	private final Map<String, Map<String, ObjectType>> m_modelMap = new HashMap<>();
	
	// Define Constants
	private static final String NULL_MODEL_NAMES = "One or more model names must be provided";
	/**
	 * Messages passed to Objects.requireNonNull, so a null argument throws NullPointerException
	 * with this text.
	 */
	private static final String NULL_MODEL_NAME = "Model name must not be null";

	private static final String ASSET = "asset";
	/**
	 * The model that loadModel registers first and fills with the core types.
	 */
	private static final String ESO_CORE = "eso-core";
	private static final String VULN_ID = "vulnID";
	
	/**
	 * Upper bounds passed as the second StringType argument for the matching asset and
	 * vulnerability properties in loadModel.
	 */
	private static final int MAX_HOSTNAME_LENGTH = 1024;
	/**
	 * Paired with MAX_IP_LENGTH as the first and second StringType arguments of the core asset's
	 * ipAddress property.
	 */
	private static final int MIN_IP_LENGTH = 7;
	private static final int MAX_IP_LENGTH = 39;
	private static final int MAX_SERVICE_LENGTH = 200;
	private static final int MAX_VULN_ID_LENGTH = 1024;
	private static final int MAX_VULN_NAME_LENGTH = 1024;
	private static final int MAX_LAST_SCAN_DATE_LENGTH = 256;
	private static final int MAX_UNIQUE_ID_LENGTH = 1000;
	private static final int MAX_OS_LENGTH = 1000;
}
