package app.property;

import kotlin.reflect.KProperty;

/**
 * Adds a setter that takes the same owner and property arguments as the getter.
 */
public interface ReadWriteProperty extends ReadProperty {

  /**
   * Gets the current value of the property.
   */
  @Override
  Object getValue(Object ref, KProperty property);

  /**
   * Sets the value of the property.
   */
  void setValue(Object ref, KProperty property, Object value);

}
