package app.property;

import kotlin.reflect.KProperty;

/**
 * Read access to a property's value for a given owner reference.
 */
public interface ReadProperty {

  /**
   * Gets the current value of the property.
   */
  Object getValue(Object ref, KProperty property);

}
