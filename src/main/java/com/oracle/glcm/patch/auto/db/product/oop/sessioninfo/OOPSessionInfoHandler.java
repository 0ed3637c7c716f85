/*
 * Collects this host's out-of-place progress in memory and copies it to other homes and hosts.
 * updateHomeSessionStatus records each target's status under "host:source home" and remembers the
 * target; that target set then drives every distribution step and the parallel-session scan.
 * saveOOPSessionCookie must run before distributeSessionFileLocal and distributeSessionFileRemote,
 * because both copy from the path it records. distributeSystemInfo writes a separate file that
 * maps each "host:source home" to the location from getHome() and records the rolling mode. All
 * state lives in the single shared instance.
 */
package com.oracle.glcm.patch.auto.db.product.oop.sessioninfo;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The out-of-place session cookie of this host: the status of each "host:source home".
 */
public class OOPSessionInfoHandler {
    private static final Logger logger = Logger.getLogger(OOPSessionInfoHandler.class.getName());
    private static final OOPSessionInfoHandler instance = new OOPSessionInfoHandler();

    /**
     * Holds one "host:home" entry per recorded target, plus the session_completed key once
     * setSessionCompleted runs. A later status for the same key overwrites the earlier one.
     */
    private final Properties cookie = new Properties();
    /**
     * The LinkedHashSet keeps insertion order and drops a target added twice. Its package-private
     * getter lets OOPSessionInfoHelper read it.
     */
    private final Set<PatchTarget> patchTargets = new LinkedHashSet<>();
    /**
     * Stays null until saveOOPSessionCookie runs. Both cookie distribution methods copy from this
     * path.
     */
    private String cookiePath;

    public static OOPSessionInfoHandler getInstance() {
        return instance;
    }

    Set<PatchTarget> getPatchTargets() {
        return patchTargets;
    }

    public void updateHomeSessionStatus(PatchTarget target, boolean status) {
        cookie.setProperty(homeKey(target), String.valueOf(status));
        patchTargets.add(target);
    }

    public void setSessionCompleted() {
        cookie.setProperty(DBCommonPatchingConstants.SESSION_COMPLETED_KEY, "true");
    }

    public void saveOOPSessionCookie(String path) throws OPatchAutoException {
        cookiePath = path;
        // Overwrites any earlier file at the path. The in-memory cookie keeps all its entries, so
        // a later save writes them again along with any new ones.
        store(cookie, Path.of(path));
        logger.info("Saved the session cookie " + path);
    }

    // Copies the cookie into every other home of this host's targets, under the same name.
    public void distributeSessionFileLocal() throws OPatchAutoException {
        String localhost = DBPatchingHelper.getLocalHost();
        // A name relative to a home, e.g. "/.patch_session/oop_session_node1.properties" for
        // node1, appended to each local target's home.
        String name = OOPSessionInfoHelper.getSessionInfoFile(localhost);
        try {
            for (PatchTarget target : patchTargets) {
                if (DBPatchingHelper.getTargetHost(target).equals(localhost)) {
                    Path copy = Path.of(target.getHome(true).getLocation() + name);
                    Files.createDirectories(copy.getParent());
                    // The first failed copy stops the loop, and later homes keep whatever copy
                    // they had before.
                    Files.copy(Path.of(cookiePath), copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new OPatchAutoException("Cannot copy the session cookie", e);
        }
    }

    public void distributeSessionFileRemote() throws OPatchAutoException {
        // Remote copies keep this host's file name, so each remote home holds node1's cookie under
        // node1's name.
        writeToOtherHosts(OOPSessionInfoHelper.getSessionInfoFile(DBPatchingHelper.getLocalHost()), cookiePath);
    }

    // Each host's source home and the home it is patched into, and the mode, beside the cookie and
    // on every other host.
    public void distributeSystemInfo(boolean nonRolling) throws OPatchAutoException {
        Properties info = new Properties();
        for (PatchTarget target : patchTargets) {
            // The key is "host:source home" from getHome(true). The value is the location from
            // getHome() without the flag.
            info.setProperty(homeKey(target), target.getHome().getLocation());
        }
        info.setProperty(DBCommonPatchingConstants.NONROLLING_KEY, String.valueOf(nonRolling));
        // The local copy goes under the OPatchAuto home, not under the targets' homes.
        Path local = Path.of(OPatchAutoHelper.getOPatchAutoHome() + DBCommonPatchingConstants.SYSTEM_INFO_FILE);
        store(info, local);
        writeToOtherHosts(DBCommonPatchingConstants.SYSTEM_INFO_FILE, local.toString());
    }

    public HashMap<String, String> getParallelSessionInfo() throws OPatchAutoException {
        // Looks for ".oop.active" locks, with this host's lock checked in the OPatchAuto home.
        return DBPatchingHelper.getParallelSessionInfo(patchTargets, DBPatchingHelper.getLocalHost(),
                OPatchAutoHelper.getOPatchAutoHome(), true);
    }

    public String getStationHostForParallelPatching(Set<String> nodes) {
        // The lowest host name in natural String order wins, so every host given the same node set
        // picks the same station. For example, {node2, node1} gives node1. An empty set throws
        // NoSuchElementException.
        return Collections.min(nodes);
    }

    // "host:source home"
    private static String homeKey(PatchTarget target) {
        // A target on "node1.a.b" with home "/u01/db" gives "node1:/u01/db".
        return DBPatchingHelper.getTargetHost(target) + ":" + target.getHome(true).getLocation();
    }

    private void store(Properties properties, Path path) throws OPatchAutoException {
        try {
            Files.createDirectories(path.getParent());
            try (FileWriter writer = new FileWriter(path.toFile())) {
                // The whole file is rewritten from the given properties.
                properties.store(writer, null);
            }
        } catch (IOException e) {
            throw new OPatchAutoException("Cannot write " + path, e);
        }
    }

    // Writes the local file into each home of the other hosts' targets, under the given name.
    private void writeToOtherHosts(String name, String localFile) throws OPatchAutoException {
        String localhost = DBPatchingHelper.getLocalHost();
        try {
            // The file is read once and the same text is written to each remote target's home.
            // Targets on the local host are skipped, and the first remote failure stops the loop.
            String content = Files.readString(Path.of(localFile));
            for (PatchTarget target : patchTargets) {
                String host = DBPatchingHelper.getTargetHost(target);
                if (!host.equals(localhost)) {
                    new RemoteConnectionHandler(host).writeFile(target.getHome(true).getLocation() + name, content);
                }
            }
        } catch (IOException | RemoteConnectionException e) {
            throw new OPatchAutoException("Cannot copy " + localFile + " to the other hosts", e);
        }
    }
}
