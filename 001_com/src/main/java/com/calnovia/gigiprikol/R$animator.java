/*
 * Declares no constants, so no animator resource IDs are reachable through it.
 */
package com.calnovia.gigiprikol;

public final class R$animator {}
