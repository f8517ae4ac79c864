/*
 * Empty abstract class with no members, so subclasses inherit nothing.
 */
package com.calnovia.gigiprikol;

public abstract class BaseStub
{
}
