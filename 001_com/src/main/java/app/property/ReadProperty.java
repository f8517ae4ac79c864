package app.property;

import uk.j_2;

/**
 * Read access to a property's value for a given owner reference.
 */
public interface ReadProperty {

  /**
   * Gets the current value of the property.
   */
  Object getValue(Object ref, j_2 property);

}
