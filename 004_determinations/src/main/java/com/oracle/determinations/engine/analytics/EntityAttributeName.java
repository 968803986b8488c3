/*
 * Immutable key that pairs an entity name with an attribute name, for use in hash sets and maps
 * and for writing to a binary stream. Equality and hashing use both strings. write and read handle
 * the two strings in the same order, entity first and then attribute.
 */
package com.oracle.determinations.engine.analytics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** An entity:attribute pairing. */
public final class EntityAttributeName {

  private final String entity;
  private final String attribute;

  /**
   * Both names must be non-null, and a null for either throws NullPointerException; because of
   * this, hashCode and equals need no null checks.
   */
  public EntityAttributeName(String entity, String attribute) {
    if (entity == null)
      throw new NullPointerException();
    if (attribute == null)
      throw new NullPointerException();

    this.entity = entity;
    this.attribute = attribute;
  }

  public String getEntityName() {
    return entity;
  }

  public String getAttributeName() {
    return attribute;
  }

  @Override
  public int hashCode() {
    // Entity hash times 13 plus attribute hash; int overflow wraps silently.
    return (entity.hashCode() * 13) + attribute.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if ( ! (obj instanceof EntityAttributeName))
      return false;

    EntityAttributeName otherEntAttr = (EntityAttributeName) obj;
    return entity.equals(otherEntAttr.entity) && attribute.equals(otherEntAttr.attribute);
  }

  @Override
  public String toString() {
    return entity + ':' + attribute;
  }

  public void write(DataOutput output) throws IOException {
    output.writeUTF(entity);
    output.writeUTF(attribute);
  }

  /**
   * Reads the two modified-UTF strings in the order write emits them; a stream that ends early
   * makes readUTF throw an IOException.
   */
  public static EntityAttributeName read(DataInput input) throws IOException {
    String entity = input.readUTF();
    String attribute = input.readUTF();
    return new EntityAttributeName(entity, attribute);
  }
}
