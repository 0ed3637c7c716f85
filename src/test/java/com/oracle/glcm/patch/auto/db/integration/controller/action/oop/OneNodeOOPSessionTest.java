/*
 * Runs one out-of-place session on node1 over a CRS home and a RAC home and checks what it leaves
 * behind. It looks at the completion flags in SessionData, a session cookie in each source home,
 * the clone path recorded in the grid home, and the summary lines. Each target's home is its clone
 * (the "_2" path), while source= names the home it was cloned from.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.oop;

import static com.oracle.glcm.patch.auto.db.PatchSessionFixture.make;
import static com.oracle.glcm.patch.auto.db.PatchSessionFixture.run;
import static com.oracle.glcm.patch.auto.db.PatchSessionFixture.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.db.framework.SessionData;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// UpdateRuntimeData and CopyOOPSessionFilePatchAction on one node, out of place.
class OneNodeOOPSessionTest {
    @TempDir
    Path dir;

    /**
     * Reads a properties file from disk; TwoNodeOOPSessionTest uses it too. A missing file makes
     * FileReader throw, so every assert made on a loaded file also proves that the file exists.
     */
    static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(file.toFile())) {
            properties.load(reader);
        }
        return properties;
    }

    @Test
    void completesTheSessionInEveryHomeOfTheNode() throws Exception {
        Path grid = dir.resolve("grid");
        Path db = dir.resolve("db");
        make(dir, "bundle/101/");

        // grid is also the session home, which is where the system info is expected.
        String printed = run(session("home=" + grid, "host=node1", "version=19.21.0.0.0",
                "option.PATCH_LOC=" + dir.resolve("bundle"), "option.OOP_ENABLED=true",
                "target.1=node1 " + grid + "_2 crs source=" + grid, "target.2=node1 " + db + "_2 rac source=" + db));

        assertTrue(SessionData.getInstance().isPatchingCompletedOnAllNodes());
        assertTrue(SessionData.getInstance().isSelectedFinalHost());
        for (Path home : new Path[] {grid, db}) {
            // Both source homes must hold the same cookie, with one "true" entry per home keyed
            // "node1:" plus the source home path, and session_completed set to "true".
            Properties cookie = load(home.resolve(".patch_session/oop_session_node1.properties"));
            assertEquals("true", cookie.getProperty("node1:" + grid));
            assertEquals("true", cookie.getProperty("node1:" + db));
            assertEquals("true", cookie.getProperty("session_completed"));
        }
        // The grid home records db's clone under the key node1:<db home>; the expected value is db
        // + "_2".
        assertEquals(db + "_2", load(grid.resolve(".patch_session/system_info.properties")).getProperty("node1:" + db));
        assertFalse(Files.exists(grid.resolve(".patch_session/node1.oop.active")));
        // The summary must show one line per target with status 0, reported by clone home, in
        // target order (grid, then db) and joined by a newline.
        assertTrue(printed.contains("oop_summary node1:" + grid + "_2 (status 0): clone information\n"
                + "oop_summary node1:" + db + "_2 (status 0): clone information"));
    }
}
