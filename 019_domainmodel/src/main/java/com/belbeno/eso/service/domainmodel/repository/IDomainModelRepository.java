package com.belbeno.eso.service.domainmodel.repository;

import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.exception.ServiceException;

/**
 * Represents a repository where the domain model can be persisted.
 */
public interface IDomainModelRepository
{
	/**
	 * Finds all of the model names.
	 * 
	 * @return The model names.
	 */
	Iterable<String> findAllModelNames();
	
	/**
	 * Finds the names of all object types across the named domain models.
	 * 
	 * @param modelNames model names to retrieve the type names for
	 * 
	 * @return the iterable of unique names across the models requested
	 * 
	 * @throws ServiceException Thrown if the type names cannot be retrieved.
	 * @throws NullPointerException if modelNames is null
	 */
	Iterable<String> findAllObjectTypeNames(Iterable<String> modelNames) throws ServiceException;
	
	/**
	 * Finds all of the object types across the named domain models.  
	 * 
	 * @param modelNames model names to retrieve the types for
	 * 
	 * @return the iterable of object types across all requested models combined into a single type per type name
	 * 
	 * @throws ServiceException Thrown if the object types cannot be retrieved.
	 * @throws NullPointerException if modelNames is null
	 */
	Iterable<ObjectType> findAllObjectTypes(Iterable<String> modelNames) throws ServiceException;
	
	/**
	 * Gets the object type with the specified name in any of the provided models.  If
	 * multiple models contain the requested type, then an object type with the merged
	 * properties is returned.
	 * 
	 * @param modelNames model names in which to search for the object type
	 * @param typeName the object type to retrieve
	 * 
	 * @throws NullPointerException if modelNames is null
	 * @throws NullPointerException if typeName is null
	 * 
	 * @return the requested type, or null if it is not present
	 */
	ObjectType findObjectType(Iterable<String> modelNames, String typeName);
	
	/**
	 * Deletes the model from the repository.
	 * 
	 * @param modelName The name of the model to delete.
	 * 
	 * @throws NullPointerException if modelName is null
	 * @throws ServiceException Thrown if the model cannot be deleted.
	 */
	void deleteModel(String modelName) throws ServiceException;
	
	/**
	 * Saves a model with the specified name to the repository.
	 * 
	 * @param modelName The name of the model to save.
	 * 
	 * @throws NullPointerException if modelName is null
	 * @throws ServiceException Thrown if the model cannot be saved
	 */
	void saveModel(String modelName) throws ServiceException;
	
	/**
	 * Deletes a list of types from the model.
	 * 
	 * @param modelName The name of the model to delete the object types from.
	 * @param typeNames The list of names of the types to delete.
	 * 
	 * @throws NullPointerException if modelName is null or typeNames is null
	 * @throws ServiceException Thrown if the object type cannot be deleted.
	 */
	void deleteObjectTypes(String modelName, Iterable<String> typeNames) throws ServiceException;
	
	/**
	 * Deletes the type with the provided name.
	 * 
	 * @param modelName The name of the model to delete the object type from.
	 * @param typeName The name of the object type to delete.
	 * 
	 * @throws NullPointerException if modelName is null or typeName is null
	 * @throws ServiceException Thrown if the object type cannot be deleted.
	 */
	void deleteObjectType(String modelName, String typeName) throws ServiceException;
	
	/**
	 * Deletes the type with the provided name in any of the provided models.
	 * 
	 * @param modelNames The names of the models to delete the object type from.
	 * @param typeName The name of the object type to delete.
	 * 
	 * @throws NullPointerException if modelNames is null
	 * @throws NullPointerException if typeName is null
	 * @throws ServiceException Thrown if the object type cannot be deleted.
	 */
	void deleteObjectType(Iterable<String> modelNames, String typeName) throws ServiceException;
	
	/**
	 * Saves a list of types to the model.
	 * 
	 * @param modelName The name of the model to save the object types to.
	 * @param objectTypes The list of object types to save.
	 * 
	 * @throws NullPointerException if modelName is null or objectTypes is null
	 * @throws ServiceException Thrown if the object type cannot be saved.
	 */
	Iterable<ObjectType> saveObjectTypes(String modelName, Iterable<ObjectType> objectTypes) throws ServiceException;
	
	/**
	 * Saves an object type to the model.
	 * 
	 * @param modelName The name of the model to save the object types to.
	 * @param objectType The object type to save.
	 * 
	 * @throws NullPointerException if modelName is null or objectType is null
	 * @throws ServiceException Thrown if the object type cannot be saved.
	 */
	ObjectType saveObjectType(String modelName, ObjectType objectType) throws ServiceException;
}
