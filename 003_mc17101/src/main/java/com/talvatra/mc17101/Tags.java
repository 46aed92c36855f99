package com.talvatra.mc17101;

/** Build constants. */
public class Tags {

    /** Mod version string. */
    public static final String VERSION = "1.0.10";

    /**
     * Private constructor prevents instantiation; the class only holds constants.
     */
    private Tags() {}
}
