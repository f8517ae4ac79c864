package app.agent;

/**
 * Utilities to provide more user friendly default value when null.
 */
public abstract class NullSafe {

    /**
     * Boxed Float NaN, used where a number is missing.
     */
    public static final Number NAN_NUMBER = Float.NaN;
    public static final Boolean FALSE_VALUE = Boolean.FALSE;

    /**
     * @param value the boolean wrapper
     * @return false if {@code null} otherwise value
     */
    public static Boolean orFalse(final Boolean value) {
        return value == null ? FALSE_VALUE : value;
    }

    /**
     * @param value double number to check
     * @return the whole value when it is whole and above the int range, otherwise null
     */
    public static Double toLongIfWhole(final Double value) {
        // The float comparison is against roughly the int maximum. For example, 3.0E9 returns
        // 3.0E9 and 1.5 returns null. A null argument throws on unboxing.
        if (value.floatValue() > 2.1474836E09F && value.longValue() == value.doubleValue()) {
            return (double) value.longValue();
        }
        return null;
    }

    /**
     * @param value the number wrapper
     * @return Number.NaN if {@code null} otherwise value
     */
    public static Number orNaN(final Number value) {
        return value == null ? NAN_NUMBER : value;
    }

    /**
     * @param value some string
     * @return "null" if {@code null} otherwise value
     */
    public static String orNullString(final String value) {
        return value == null ? "null" : value;
    }

}
