/*
 * Static helpers for DB patching sessions. They read boolean and string options, cut host names to
 * their short form, map plan hosts to homes, and manage per-host active lock files under each
 * home's session directory. getActiveLockPath is the only place lock paths are built, and it
 * serves create, delete and the parallel-session scan. Because the scan maps this host to the base
 * home, it checks the same file startSession writes. Remote reads, writes and deletes go through
 * RemoteConnectionHandler, and I/O or remote failures are rethrown as OPatchAutoException.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

/**
 * Session options, hosts, homes and the active locks of DB patching.
 */
public class DBPatchingHelper {
    private static final Logger logger = Logger.getLogger(DBPatchingHelper.class.getName());

    public static boolean isOOPPatchingSession(OPatchAutoOptions options) {
        // Boolean.parseBoolean gives true only for "true" in any case. A missing option or any
        // other text gives false.
        return Boolean.parseBoolean(options.getOption(ValidationParamKey.OOP_ENABLED.name()));
    }

    public static boolean isGenerateStepCommand(OPatchAutoOptions options) {
        return Boolean.parseBoolean(options.getOption(ValidationParamKey.GENERATE_STEP_OPTION.name()));
    }

    public static boolean isNonRollingMode(OPatchAutoOptions options) {
        return Boolean.parseBoolean(options.getOption(ValidationParamKey.NONROLLING_OPTION.name()));
    }

    public static boolean isStaticConfiguration(OPatchAutoOptions options) {
        return !StringUtil.isNullOrEmpty(options.getOption(ValidationParamKey.TOPOLOGY.name()), true);
    }

    public static boolean isOOPSwitchPatchingSession(OPatchAutoOptions options) {
        // Putting the constant first keeps a missing option from throwing. "SWITCH" in any case
        // also matches.
        return "switch".equalsIgnoreCase(options.getOption(ValidationParamKey.OOP_OPERATION_TYPE.name()));
    }

    // A rollback given no patch location names its patches by ID.
    public static boolean isRollbackUsingPatchId(MutablePatchSession session) {
        return session.isRollback()
                && StringUtil.isNullOrEmpty(session.getOptions().getOption(ValidationParamKey.PATCH_LOC.name()), true);
    }

    public static boolean compareFilePath(String path1, String path2) throws OPatchAutoException {
        try {
            // Canonical paths resolve ".", ".." and symbolic links, so "/u01/db/../db" equals
            // "/u01/db". A failure resolving either path is rethrown.
            return new File(path1).getCanonicalPath().equals(new File(path2).getCanonicalPath());
        } catch (IOException e) {
            throw new OPatchAutoException("Cannot compare " + path1 + " with " + path2, e);
        }
    }

    public static String getHostNameWithoutDomain(String host) {
        // Cuts at the first dot, so "node1.a.b" gives "node1". A name without a dot comes back
        // unchanged.
        int dot = host.indexOf('.');
        return dot < 0 ? host : host.substring(0, dot);
    }

    public static String getTargetHost(PatchTarget target) {
        return getHostNameWithoutDomain(target.getHost().getHost());
    }

    public static String getLocalHost() {
        return getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost());
    }

    // The home has a jdk directory and one of the patches carries files for it.
    public static boolean isJDKPatchingSession(String home, MutablePatchSession session, List<OPatchPatchInfo> patches) {
        // A home without a jdk directory is never a JDK session, whatever the patches contain.
        if (!new File(home, "jdk").isDirectory()) {
            return false;
        }
        for (OPatchPatchInfo patch : patches) {
            // The check is relative to each patch location, e.g. <patch location>/files/jdk.
            if (new File(patch.getPatchLocation(), "files/jdk").isDirectory()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFirstNodeGIPatching() {
        // Needs the node list filled first, by startSession or setClusterNodes. On an empty list,
        // get(0) throws IndexOutOfBoundsException.
        return getLocalHost().equals(SessionData.getInstance().getClusterNodes().get(0));
    }

    public static String getActiveLockPath(String home, String host, boolean oop) {
        // Example: home "/u01/db" and host "node1" give "/u01/db/.patch_session/node1.active", or
        // "node1.oop.active" when oop is true.
        return home + DBCommonPatchingConstants.PATCH_SESSION_DIR + "/" + host
                + (oop ? DBCommonPatchingConstants.OOP_ACTIVE_LOCK_SUFFIX : DBCommonPatchingConstants.ACTIVE_LOCK_SUFFIX);
    }

    public static void createLocalActiveLock(String home, String host, boolean oop) throws OPatchAutoException {
        Path lock = Path.of(getActiveLockPath(home, host, oop));
        try {
            // The session directory may not exist yet. createDirectories also succeeds when it
            // does.
            Files.createDirectories(lock.getParent());
            // The lock holds the host name. writeString replaces an existing lock instead of
            // failing.
            Files.writeString(lock, host);
        } catch (IOException e) {
            throw new OPatchAutoException("Cannot create the active lock " + lock, e);
        }
    }

    public static void deleteLocalActiveLock(String home, String host, boolean oop) throws OPatchAutoException {
        Path lock = Path.of(getActiveLockPath(home, host, oop));
        try {
            // A lock that is already gone is not an error.
            Files.deleteIfExists(lock);
        } catch (IOException e) {
            throw new OPatchAutoException("Cannot delete the active lock " + lock, e);
        }
    }

    // The locks of every other host's session, each on its own host.
    public static void deleteRemoteActiveLocks(HashMap<String, String> sessions, String localhost, boolean oop)
            throws OPatchAutoException {
        try {
            for (Map.Entry<String, String> session : sessions.entrySet()) {
                // The local host is skipped here because deleteLocalActiveLock covers it. The map
                // value is the home used to build each path. The first remote failure stops the
                // loop, so locks of later hosts stay in place.
                if (!session.getKey().equals(localhost)) {
                    new RemoteConnectionHandler(session.getKey())
                            .deleteFile(getActiveLockPath(session.getValue(), session.getKey(), oop));
                }
            }
        } catch (RemoteConnectionException e) {
            throw new OPatchAutoException("Cannot delete the remote active locks", e);
        }
    }

    // Host to home of each plan host: this node's is the base home, another's its first target's source home.
    public static LinkedHashMap<String, String> getHostHomes(Set<PatchTarget> targets, String localhost, String baseHome) {
        LinkedHashMap<String, String> homes = new LinkedHashMap<>();
        for (PatchTarget target : targets) {
            String host = getTargetHost(target);
            // putIfAbsent keeps the first target's home for each host, and the LinkedHashMap keeps
            // hosts in first-seen order. For example, targets on node2, node1, node2 give node2
            // then node1.
            homes.putIfAbsent(host, host.equals(localhost) ? baseHome : target.getHome(true).getLocation());
        }
        return homes;
    }

    // Host to home of each plan host whose active lock of the given kind exists in its home.
    public static HashMap<String, String> getParallelSessionInfo(Set<PatchTarget> targets, String localhost,
            String baseHome, boolean oop) throws OPatchAutoException {
        HashMap<String, String> sessions = new HashMap<>();
        try {
            for (Map.Entry<String, String> home : getHostHomes(targets, localhost, baseHome).entrySet()) {
                String lock = getActiveLockPath(home.getValue(), home.getKey(), oop);
                // Every host, the local one included, is read through RemoteConnectionHandler, and
                // a null read counts as no lock. The first failure aborts the whole scan.
                if (new RemoteConnectionHandler(home.getKey()).readFile(lock) != null) {
                    sessions.put(home.getKey(), home.getValue());
                }
            }
        } catch (RemoteConnectionException e) {
            throw new OPatchAutoException("Cannot read the active locks", e);
        }
        logger.info("Active sessions: " + sessions);
        return sessions;
    }

    public static HashMap<String, String> getIPParallelSessionInfo(Set<PatchTarget> targets, String localhost,
            String baseHome) throws OPatchAutoException {
        // The in-place variant: it looks for ".active" locks, not ".oop.active" ones.
        return getParallelSessionInfo(targets, localhost, baseHome, false);
    }

    // In each local target's home, the entry of this host lists its analyzed patch IDs.
    public static void updateRuntimePatchMap(Set<PatchTarget> targets, String localhost) throws OPatchAutoException {
        for (PatchTarget target : targets) {
            // Targets on other hosts are skipped.
            if (!getTargetHost(target).equals(localhost)) {
                continue;
            }
            String home = target.getHome(true).getLocation();
            File mapFile = new File(home + DBCommonPatchingConstants.RUNTIME_PATCH_MAP_FILE);
            List<String> patchIds = new ArrayList<>();
            // The list is looked up by the target's home location. A home without an analyzed list
            // gets an empty value.
            List<OPatchPatchInfo> patches = SessionData.getInstance().getAnalyzedPatchList(home);
            if (patches != null) {
                patches.forEach(patch -> patchIds.add(patch.getPatchID()));
            }
            Properties map = new Properties();
            try {
                // Creates the session directory if needed. mkdirs' result is not checked, so a
                // failure shows up when the writer opens.
                mapFile.getParentFile().mkdirs();
                // Existing entries are loaded first so that other hosts' lines survive and only
                // this host's key is replaced. For example, "node2=111" stays while
                // "node1=1001,3002" is written.
                if (mapFile.exists()) {
                    try (FileReader reader = new FileReader(mapFile)) {
                        map.load(reader);
                    }
                }
                map.setProperty(localhost, String.join(",", patchIds));
                try (FileWriter writer = new FileWriter(mapFile)) {
                    // store rewrites the whole file with every loaded entry plus this host's
                    // entry.
                    map.store(writer, null);
                }
            } catch (IOException e) {
                throw new OPatchAutoException("Cannot update " + mapFile, e);
            }
        }
    }
}
