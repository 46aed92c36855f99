package com.talvatra.mc17101;

public class Tags {
    public static final String VERSION = "1.0.4";
    private Tags() {}
}
