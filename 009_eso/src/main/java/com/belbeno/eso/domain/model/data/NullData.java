/*
 * Stands for an absent value: every getter returns null, isNull is true, and all instances are
 * equal with hash code 0, so the shared NULL can be returned for missing entries.
 */
package com.belbeno.eso.domain.model.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.hash.Hasher;

public final class NullData implements IDataValue {

  public void hashObject(Hasher hasher) {
    // A fixed 0 lets an absent item still add to a container's digest.
    hasher.putInt(0);
  }

  public @JsonIgnore String getStringValue() {
    return null;
  }

  public @JsonIgnore Integer getIntegerValue() {
    return null;
  }

  public @JsonIgnore Double getNumberValue() {
    return null;
  }

  public @JsonIgnore Boolean getBooleanValue() {
    return null;
  }

  public @Override
  @JsonIgnore
  boolean isNull() {
    return true;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof NullData;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  public static final NullData NULL = new NullData();
}
