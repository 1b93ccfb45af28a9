/*
 * Base for typed values whose equals and hashCode rest on a SHA-1 digest of their content, not on
 * their fields. toString renders the value as JSON through Jackson and falls back to the default
 * form if that fails.
 */
package com.belbeno.eso.domain.model.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

public abstract class AbstractTypedData implements IDataValue {

  @Override
  public int hashCode() {
    // Uses the first four bytes of the stored digest.
    return m_hashCode.asInt();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) return false;
    if (this == obj) return true;
    if (getClass() != obj.getClass()) return false;

    AbstractTypedData other = (AbstractTypedData) obj;

    // Same class and same digest count as equal; a value whose digest was never built equals
    // nothing but itself.
    return (m_hashCode != null && m_hashCode.equals(other.m_hashCode));
  }

  @Override
  public @JsonIgnore boolean isNull() {
    return false;
  }

  @Override
  public String toString() {
    String string;
    try {
      string = m_objectMapper.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      // fall back to toString in-case of exception
      string = super.toString();
    }
    return string;
  }

  /**
   * Subclass constructors call this last, once their fields are set, because hashObject reads
   * those fields.
   */
  protected void generateHash() {
    HashFunction hashFunction = Hashing.sha1();
    Hasher hasher = hashFunction.newHasher();
    hashObject(hasher);
    m_hashCode = hasher.hash();
  }
  private transient HashCode m_hashCode;
  private final ObjectMapper m_objectMapper = new ObjectMapper();
  
}
