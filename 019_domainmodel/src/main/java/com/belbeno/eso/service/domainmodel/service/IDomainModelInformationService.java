/*
 * Declares the lookup side for domain models: all model names, then object type names, full object
 * types or one named type, each limited to the given model names.
 */
package com.belbeno.eso.service.domainmodel.service;

import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.exception.ServiceException;

public interface IDomainModelInformationService {
  /**
   * Every lookup may throw ServiceException; an implementation may declare fewer exceptions.
   */
  Iterable<String> findAllModelNames() throws ServiceException;
  Iterable<String> findAllObjectTypeNames(final Iterable<String> modelNames) throws ServiceException;
  Iterable<ObjectType> findAllObjectTypes(final Iterable<String> modelNames) throws ServiceException;
  ObjectType findObjectType(final Iterable<String> modelNames,
                            final String typeName) throws ServiceException;
}
