/*
 * Declares no constants, so it supplies no array resource IDs.
 */
package com.calnovia.gigiprikol;

public final class R$array {}
