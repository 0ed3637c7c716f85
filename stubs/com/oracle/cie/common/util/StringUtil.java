// Stand-in for the outside string utility.
package com.oracle.cie.common.util;

public class StringUtil {

    public static boolean isNullOrEmpty(String s, boolean trim) {
        return s == null || (trim ? s.trim() : s).isEmpty();
    }
}
