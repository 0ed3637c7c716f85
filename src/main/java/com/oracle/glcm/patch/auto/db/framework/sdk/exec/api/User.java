package com.oracle.glcm.patch.auto.db.framework.sdk.exec.api;

/**
 * The user a step runs as.
 */
public class User {
    /**
     * Compared with the JVM's user.name to choose between sh and su.
     */
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
