package com.oracle.glcm.patch.auto.db.product;

/**
 * Version helpers of DB patching.
 */
public class DBPatchingUtil {

    // Dotted numbers compared field by field, a missing field counting as 0; null is not later.
    public static boolean isVersionEqalOrlater(String version, String baseVersion) {
        if (version == null) {
            return false;
        }
        String[] v = version.split("\\.");
        // baseVersion must not be null.
        String[] b = baseVersion.split("\\.");
        for (int i = 0; i < Math.max(v.length, b.length); i++) {
            int vi = i < v.length ? Integer.parseInt(v[i]) : 0;
            int bi = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (vi != bi) {
                return vi > bi;
            }
        }
        return true;
    }
}
