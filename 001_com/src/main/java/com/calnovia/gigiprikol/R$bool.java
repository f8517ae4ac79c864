/*
 * Declares no constants, so no boolean resource IDs are exposed here.
 */
package com.calnovia.gigiprikol;

public final class R$bool {}
