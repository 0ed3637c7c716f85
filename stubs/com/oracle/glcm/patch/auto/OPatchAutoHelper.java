// Stand-in for the host framework's helper: the home and host of this run, set by PatchSessionRunner.
package com.oracle.glcm.patch.auto;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class OPatchAutoHelper {

    public static String getOPatchAutoHome() {
        return System.getProperty("opatchauto.home");
    }

    public static String getOPatchAutoHost() {
        String host = System.getProperty("opatchauto.host");
        if (host != null) {
            return host;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
