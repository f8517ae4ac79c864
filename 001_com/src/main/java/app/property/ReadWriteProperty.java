package app.property;

import uk.j_2;

/**
 * Adds a setter that takes the same owner and property arguments as the getter.
 */
public interface ReadWriteProperty extends ReadProperty {

  /**
   * Gets the current value of the property.
   */
  @Override
  Object getValue(Object ref, j_2 property);

  /**
   * Sets the value of the property.
   */
  void setValue(Object ref, j_2 property, Object value);

}
