/*
 * Declares an abstract class with no fields or methods.
 */
package com.calnovia.gigiprikol;

public abstract class EmptyBase {
}
