/*
 * Static helpers for closing an out-of-place session across hosts. They check the other hosts'
 * cookies in their homes, keep local copies in the OPatchAuto home and later delete them, and go
 * through a transfer lock file in a station host's home to register a host and read the selected
 * one. getSessionInfoFile builds the per-host cookie name, the same name OOPSessionInfoHandler
 * writes under.
 */
package com.oracle.glcm.patch.auto.db.product.oop.sessioninfo;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

/**
 * The cookies of the other hosts and the choice of the host that closes the out-of-place session.
 */
public class OOPSessionInfoHelper {

    static String getSessionInfoFile(String host) {
        // Host "node2" gives "/.patch_session/oop_session_node2.properties".
        return DBCommonPatchingConstants.OOP_SESSION_INFO_FILE.replace("$HOST_NAME", host);
    }

    // True when every other host has saved its own cookie, not yet completed, with all its homes
    // patched; each such cookie is copied into the base home.
    public static boolean isSessionCompletedOnAllNodesAtRuntime() throws OPatchAutoException {
        String localhost = DBPatchingHelper.getLocalHost();
        String baseHome = OPatchAutoHelper.getOPatchAutoHome();
        // Hosts and homes come from the targets the handler recorded, with this host mapped to the
        // OPatchAuto home. Only hosts among those targets are checked.
        Map<String, String> homes = DBPatchingHelper.getHostHomes(
                OOPSessionInfoHandler.getInstance().getPatchTargets(), localhost, baseHome);
        try {
            for (Map.Entry<String, String> home : homes.entrySet()) {
                String host = home.getKey();
                if (host.equals(localhost)) {
                    continue;
                }
                // Each cookie is read from that host's home under that host's own file name. A
                // null read means the host has not saved one yet.
                String content = new RemoteConnectionHandler(host).readFile(home.getValue() + getSessionInfoFile(host));
                if (content == null) {
                    return false;
                }
                Properties cookie = new Properties();
                cookie.load(new StringReader(content));
                if (Boolean.parseBoolean(cookie.getProperty(DBCommonPatchingConstants.SESSION_COMPLETED_KEY))) {
                    return false;
                }
                for (String key : cookie.stringPropertyNames()) {
                    // Only keys for that host's own homes count. For example,
                    // "node2:/u01/db=false" ends the check, while keys with other prefixes are
                    // ignored.
                    if (key.startsWith(host + ":") && !Boolean.parseBoolean(cookie.getProperty(key))) {
                        return false;
                    }
                }
                // Copies are written as each host passes, so an early false can leave copies of
                // the hosts checked before it. The directory is not created here, so a missing one
                // throws and is rethrown.
                Files.writeString(Path.of(baseHome + getSessionInfoFile(host)), content);
            }
        } catch (IOException | RemoteConnectionException e) {
            throw new OPatchAutoException("Cannot read the other hosts' session cookies", e);
        }
        return true;
    }

    public static void deleteLocalCopyOfRemoteCookies() throws OPatchAutoException {
        String localhost = DBPatchingHelper.getLocalHost();
        try {
            // Names the copies from SessionData's cluster nodes, not from the handler's targets. A
            // copy that is not there is ignored.
            for (String node : SessionData.getInstance().getClusterNodes()) {
                if (!node.equals(localhost)) {
                    Files.deleteIfExists(Path.of(OPatchAutoHelper.getOPatchAutoHome() + getSessionInfoFile(node)));
                }
            }
        } catch (IOException e) {
            throw new OPatchAutoException("Cannot delete the copies of the other hosts' session cookies", e);
        }
    }

    // The first host to register with the station host is the one that closes the session.
    public static void registerWithStationHost(String localhost, String stationHost, String stationHome)
            throws OPatchAutoException {
        try {
            // The transfer lock goes in the station home and holds this host's name.
            new RemoteConnectionHandler(stationHost).createFile(
                    stationHome + DBCommonPatchingConstants.TRANSFER_LOCK_FILE, localhost);
        } catch (RemoteConnectionException e) {
            throw new OPatchAutoException("Cannot register with " + stationHost, e);
        }
    }

    public static String getSelectedHost(String localhost, String stationHost, String stationHome)
            throws OPatchAutoException {
        try {
            // trim removes surrounding whitespace, such as a trailing newline, so the result
            // compares directly with a bare host name.
            return new RemoteConnectionHandler(stationHost)
                    .readFile(stationHome + DBCommonPatchingConstants.TRANSFER_LOCK_FILE).trim();
        } catch (RemoteConnectionException e) {
            throw new OPatchAutoException("Cannot read the selected host from " + stationHost, e);
        }
    }

    public static void deleteTransferLock(String localhost, String stationHost, String stationHome)
            throws OPatchAutoException {
        try {
            // Removes the transfer lock file from the station host's home.
            new RemoteConnectionHandler(stationHost).deleteFile(stationHome + DBCommonPatchingConstants.TRANSFER_LOCK_FILE);
        } catch (RemoteConnectionException e) {
            throw new OPatchAutoException("Cannot delete the transfer lock on " + stationHost, e);
        }
    }
}
