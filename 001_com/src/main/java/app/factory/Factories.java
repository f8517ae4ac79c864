/*
 * Static shortcut that returns the shared factory held by DefaultFactory.
 */
package app.factory;

public abstract class Factories {

  public static final Factory getDefault() {
    return DefaultFactory.getInstance();
  }

}
