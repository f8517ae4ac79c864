package com.calnovia.gigiprikol;

/**
 * Holds only constants; nothing here is created or changed at run time.
 */
public class Consts {
    // The key of the flag MyJobService stores in the default shared preferences.
    public static final String PREF_FLAG = "PREF_FLAG";
}
