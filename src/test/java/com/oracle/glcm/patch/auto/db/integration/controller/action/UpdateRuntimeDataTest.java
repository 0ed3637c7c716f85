/*
 * Checks, in place on a two-node RAC, what the runtime-data step leaves in SessionData and in
 * node1's home: the active sessions, the per-node patch map and the removal of node1's own marker.
 * A second run then lists node1 as the only target. After it, the session is expected to count as
 * complete on all nodes, with node1 as the final host.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import static com.oracle.glcm.patch.auto.db.PatchSessionFixture.make;
import static com.oracle.glcm.patch.auto.db.PatchSessionFixture.run;
import static com.oracle.glcm.patch.auto.db.PatchSessionFixture.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.db.framework.SessionData;

import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// In place; the out-of-place runs are in the oop package, each in a JVM of its own.
class UpdateRuntimeDataTest {
    @TempDir
    Path dir;

    @Test
    void recordsTheActiveSessionsAndThePatchMapInPlace() throws Exception {
        Path home1 = dir.resolve("node1/db");
        Path home2 = dir.resolve("node2/db");
        // Patches 101 and 102 go in the bundle, and a marker of an active session is already left
        // in node2's home.
        make(dir, "bundle/101/", "bundle/102/", "node2/db/.patch_session/node2.active");
        String bundle = "option.PATCH_LOC=" + dir.resolve("bundle");

        run(session("home=" + home1, "host=node1.example.com", "version=19.21.0.0.0", bundle,
                "target.1=node1.example.com " + home1 + " rac", "target.2=node2.example.com " + home2 + " rac"));

        SessionData data = SessionData.getInstance();
        // The fully qualified host names are reduced to node1 and node2 in the keys, each mapped
        // to its home.
        assertEquals(Map.of("node1", home1.toString(), "node2", home2.toString()), data.getActiveSessions());
        // Expected false after the first run, which still listed node2 as a target.
        assertFalse(data.isPatchingCompletedOnAllNodes());
        Properties patchMap = new Properties();
        try (Reader reader = new FileReader(home1 + "/.patch_session/runtime_patch_map.properties")) {
            patchMap.load(reader);
        }
        // The patch ids come out as "101,102", joined by a comma under the short host name.
        assertEquals("101,102", patchMap.getProperty("node1"));
        assertFalse(Files.exists(home1.resolve(".patch_session/node1.active")));

        // data was taken before this run, so the checks below rely on getInstance returning the
        // same object that this run updates.
        run(session("home=" + home1, "host=node1", "version=19.21.0.0.0", bundle, "target.1=node1 " + home1 + " rac"));
        assertTrue(data.isPatchingCompletedOnAllNodes());
        assertTrue(data.isSelectedFinalHost());
    }
}
