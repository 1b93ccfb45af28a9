/*
 * Serves lookups of domain model names and object types by passing each call, with its arguments
 * unchanged, to the injected repository and returning that result as is. Spring builds the bean
 * through the autowired constructor. The repository reference is the only state; it is final and
 * checked there, so no method needs a null check. No filtering or validation happens here, and any
 * ServiceException from the repository reaches the caller unchanged.
 */
package com.belbeno.eso.service.domainmodel.service;

import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.service.domainmodel.repository.IDomainModelRepository;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DomainModelInformationService implements IDomainModelInformationService {
  private final IDomainModelRepository m_domainModelRepository;

  @Autowired
  public DomainModelInformationService(final IDomainModelRepository domainModelRepository) {
    // Fails at construction with a NullPointerException carrying this message, so a missing
    // repository shows up at startup rather than on the first lookup.
    m_domainModelRepository = Objects.requireNonNull(domainModelRepository,
        "Domain model repository cannot be null");
  }

  //##################################################
  // IDomainModelInformationService
  //##################################################
  @Override
  public Iterable<String> findAllModelNames() {
    // Declares no ServiceException although the interface allows one, so callers holding this
    // concrete type need not catch it.
    return m_domainModelRepository.findAllModelNames();
  }

  @Override
  public Iterable<String> findAllObjectTypeNames(final Iterable<String> modelNames)
      throws ServiceException {
    // Null or empty modelNames go to the repository untouched; this layer does not decide what
    // they mean.
    return m_domainModelRepository.findAllObjectTypeNames(modelNames);
  }

  @Override
  public Iterable<ObjectType> findAllObjectTypes(final Iterable<String> modelNames)
      throws ServiceException {
    return m_domainModelRepository.findAllObjectTypes(modelNames);
  }

  @Override
  public ObjectType findObjectType(final Iterable<String> modelNames, final String typeName)
      throws ServiceException {
    // Returns whatever the repository yields for this type name within the given models, null
    // included.
    return m_domainModelRepository.findObjectType(modelNames, typeName);
  }
}
