/*
 * Builds one MapBackedFactory when the class loads and returns that same instance from
 * getInstance.
 */
package app.factory;

import bk.k0_2;

public abstract class DefaultFactory {

  private static final Factory defaultInstance =
      new MapBackedFactory(k0_2.j(), k0_2.j(), k0_2.j(), k0_2.j(),
          k0_2.j(), false);

  public static final Factory getInstance() {
    return defaultInstance;
  }

}
