/*
 * Applies changes to domain models and their object types by handing each call straight to the
 * injected repository, with the caller's arguments and nothing added. The final repository
 * reference is the only state; it is set once and checked non-null in the constructor. Lookups
 * live in the companion information service, which depends on the same repository interface. Any
 * ServiceException from the repository reaches the caller unchanged, since nothing here catches or
 * wraps it.
 */
package com.belbeno.eso.service.domainmodel.service;

import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.service.domainmodel.repository.IDomainModelRepository;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DomainModelManagerService implements IDomainModelManagerService {
  private final IDomainModelRepository m_domainModelRepository;

  @Autowired
  public DomainModelManagerService(final IDomainModelRepository domainModelRepository) {
    // A null repository throws NullPointerException here, so every later method can call it
    // without checking.
    m_domainModelRepository = Objects.requireNonNull(domainModelRepository,
        "Domain model repository cannot be null");
  }

  //##################################################
  // IDomainModelManagerService
  //##################################################
  @Override
  public void deleteModel(final String modelName) throws ServiceException {
    // modelName is not checked here; blank, null or unknown names are left to the repository.
    m_domainModelRepository.deleteModel(modelName);
  }

  @Override
  public void saveModel(final String modelName) throws ServiceException {
    m_domainModelRepository.saveModel(modelName);
  }

  @Override
  public void deleteObjectTypes(final String modelName, final Iterable<String> typeNames)
      throws ServiceException {
    // Batch form of deleteObjectType: it makes a single repository call for all the names, not one
    // call per name.
    m_domainModelRepository.deleteObjectTypes(modelName, typeNames);
  }

  @Override
  public void deleteObjectType(final String modelName, final String typeName)
      throws ServiceException {
    m_domainModelRepository.deleteObjectType(modelName, typeName);
  }

  @Override
  public Iterable<ObjectType> saveObjectTypes(final String modelName,
                                              final Iterable<ObjectType> objectTypes)
      throws ServiceException {
    // Returns the repository's Iterable rather than the objectTypes argument, so any values the
    // repository sets while saving appear only in the result.
    return m_domainModelRepository.saveObjectTypes(modelName, objectTypes);
  }

  @Override
  public ObjectType saveObjectType(final String modelName, final ObjectType objectType)
      throws ServiceException {
    // The single-type save likewise returns the repository's instance, not the one passed in.
    return m_domainModelRepository.saveObjectType(modelName, objectType);
  }
}
