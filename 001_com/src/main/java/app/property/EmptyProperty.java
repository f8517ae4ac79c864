/*
 * Stateless singleton; the private constructor means INSTANCE is the only instance.
 */
package app.property;

public final class EmptyProperty {
    public static final EmptyProperty INSTANCE = new EmptyProperty();

    private EmptyProperty() {
    }
}
