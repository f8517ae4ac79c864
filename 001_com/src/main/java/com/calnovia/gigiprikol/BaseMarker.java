/*
 * Empty abstract type whose package-private constructor allows subclasses only within this
 * package.
 */
package com.calnovia.gigiprikol;

abstract public class BaseMarker {
    BaseMarker() {
    }
}
