/*
 * Path fragments and property keys for session files. The path constants start with "/" so they
 * append directly to a home, e.g. "/u01/db" + SYSTEM_INFO_FILE.
 * OOPSessionInfoHelper.getSessionInfoFile replaces "$HOST_NAME" with a host. Lock files inside
 * PATCH_SESSION_DIR are named as the host plus one of the two suffixes.
 */
package com.oracle.glcm.patch.auto.db.product.constant;

/**
 * Names of the session files kept in a home.
 */
public class DBCommonPatchingConstants {
    public static final String PATCH_SESSION_DIR = "/.patch_session";
    public static final String OOP_SESSION_INFO_FILE = PATCH_SESSION_DIR + "/oop_session_$HOST_NAME.properties";
    public static final String ACTIVE_LOCK_SUFFIX = ".active";
    public static final String OOP_ACTIVE_LOCK_SUFFIX = ".oop.active";
    public static final String TRANSFER_LOCK_FILE = PATCH_SESSION_DIR + "/transfer.lock";
    public static final String SYSTEM_INFO_FILE = PATCH_SESSION_DIR + "/system_info.properties";
    public static final String RUNTIME_PATCH_MAP_FILE = PATCH_SESSION_DIR + "/runtime_patch_map.properties";
    public static final String SESSION_COMPLETED_KEY = "session_completed";
    public static final String NONROLLING_KEY = "nonrolling";
}
