/*
 * Declares no constants, so no raw resource id is reachable here.
 */
package com.calnovia.gigiprikol;

public final class R$raw {
}
