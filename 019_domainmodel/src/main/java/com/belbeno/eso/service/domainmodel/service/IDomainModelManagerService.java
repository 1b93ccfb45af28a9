/*
 * Declares the change side for domain models: saving or deleting a whole model by name, and saving
 * or deleting object types within one model, singly or in batches.
 */
package com.belbeno.eso.service.domainmodel.service;

import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.exception.ServiceException;

public interface IDomainModelManagerService {
  /**
   * Each change names exactly one target model; no method spans several.
   */
  void deleteModel(final String modelName) throws ServiceException;
  void saveModel(final String modelName) throws ServiceException;
  void deleteObjectTypes(final String modelName, final Iterable<String> typeNames) throws ServiceException;
  void deleteObjectType(final String modelName, final String typeName) throws ServiceException;
  /**
   * The save methods return object types, unlike the deletes, so callers get back what the
   * implementation produced.
   */
  Iterable<ObjectType> saveObjectTypes(final String modelName, final Iterable<ObjectType> objectTypes) throws ServiceException;
  ObjectType saveObjectType(final String modelName, final ObjectType objectType) throws ServiceException;
}
