/*
 * Declares twenty empty nested subclasses of ProxyContentProvider, which itself adds nothing to
 * FContentProvider. Every nested class therefore inherits all behaviour unchanged and differs from
 * the others only by its class name. Each name is a distinct class that can be declared and looked
 * up on its own.
 */
package com.px;

/**
 * Stub content providers, one subclass per proxy process slot.
 */
public class ProxyContentProvider extends FContentProvider {
    /**
     * The first nine classes, slots 0 through 8, carry the _2 suffix. None declares a member, so
     * renaming or removing one changes only which class name exists.
     */
    public static class ProxyProcess0_2 extends ProxyContentProvider {
    }
    public static class ProxyProcess1_2 extends ProxyContentProvider {
    }
    public static class ProxyProcess2_2 extends ProxyContentProvider {
    }
    public static class ProxyProcess3_2 extends ProxyContentProvider {
    }
    public static class ProxyProcess4_2 extends ProxyContentProvider {
    }
    public static class ProxyProcess5_2 extends ProxyContentProvider {
    }
    public static class ProxyProcess6_2 extends ProxyContentProvider {
    }
    public static class ProxyProcess7_2 extends ProxyContentProvider {
    }
    public static class ProxyProcess8_2 extends ProxyContentProvider {
    }
    /**
     * From slot 9 onward the names drop the _2 suffix, while the bodies stay empty.
     */
    public static class ProxyProcess9 extends ProxyContentProvider {
    }
    public static class ProxyProcess10 extends ProxyContentProvider {
    }
    public static class ProxyProcess11 extends ProxyContentProvider {
    }
    public static class ProxyProcess12 extends ProxyContentProvider {
    }
    public static class ProxyProcess13 extends ProxyContentProvider {
    }
    public static class ProxyProcess14 extends ProxyContentProvider {
    }
    public static class ProxyProcess15 extends ProxyContentProvider {
    }
    public static class ProxyProcess16 extends ProxyContentProvider {
    }
    public static class ProxyProcess17 extends ProxyContentProvider {
    }
    public static class ProxyProcess18 extends ProxyContentProvider {
    }
    /**
     * This is the highest slot, bringing the total to twenty subclasses.
     */
    public static class ProxyProcess19 extends ProxyContentProvider {
    }
}
