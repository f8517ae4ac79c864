/*
 * Declares no constants, so no font resource IDs are available through it.
 */
package com.calnovia.gigiprikol;

public final class R$font {}
