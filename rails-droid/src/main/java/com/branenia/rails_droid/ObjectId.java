package com.branenia.rails_droid;

import java.io.Serializable;

/**
 * The id a back end gives an object, numeric or not.
 */
public class ObjectId implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String id;

  public ObjectId(String id) {
    this.id = id;
  }

  public ObjectId(ObjectId other) {
    this(other.id);
  }

  public String stringify() {
    return id;
  }

  /**
   * The id as a number, or null when it is not a whole number.
   */
  public Integer intify() {
    try {
      return Integer.valueOf(id);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ObjectId && String.valueOf(id).equals(String.valueOf(((ObjectId) other).id));
  }

  @Override
  public int hashCode() {
    return String.valueOf(id).hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
