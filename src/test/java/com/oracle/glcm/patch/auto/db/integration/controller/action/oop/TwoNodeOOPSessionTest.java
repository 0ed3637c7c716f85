/*
 * Plays one out-of-place RAC session from node1 twice, with node2's part written by hand. The
 * first run comes before node2 has a cookie, and the second after one is written into node2's
 * home. In the second run node1, as station and final host, is expected to mark the session
 * complete in both homes and record its clone path in node2's system info. It must also remove
 * both markers, the transfer lock and the copy of node2's cookie. The same Properties object
 * drives both runs.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.oop;

import static com.oracle.glcm.patch.auto.db.PatchSessionFixture.make;
import static com.oracle.glcm.patch.auto.db.PatchSessionFixture.run;
import static com.oracle.glcm.patch.auto.db.PatchSessionFixture.session;
import static com.oracle.glcm.patch.auto.db.integration.controller.action.oop.OneNodeOOPSessionTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.db.framework.SessionData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// UpdateRuntimeData and CopyOOPSessionFilePatchAction on node1, before and after node2 saves its own cookie.
class TwoNodeOOPSessionTest {
    @TempDir
    Path dir;

    @Test
    void theFinalHostClosesTheSessionOnBothNodesOnceBothArePatched() throws Exception {
        Path home1 = dir.resolve("node1/db");
        Path home2 = dir.resolve("node2/db");
        // node2's out-of-place marker file must survive the first run and be gone after the
        // second.
        make(dir, "bundle/101/", "node2/db/.patch_session/node2.oop.active");
        Properties session = session("home=" + home1, "host=node1", "version=19.21.0.0.0",
                "option.PATCH_LOC=" + dir.resolve("bundle"), "option.OOP_ENABLED=true",
                "target.1=node1 " + home1 + "_2 rac source=" + home1, "target.2=node2 " + home2 + "_2 rac source=" + home2);

        // node2 has not saved its cookie yet: node1 only drops its own lock.
        run(session);
        assertFalse(SessionData.getInstance().isPatchingCompletedOnAllNodes());
        // load succeeds, so node1's cookie file exists after the first run, only without
        // session_completed.
        assertNull(load(home1.resolve(".patch_session/oop_session_node1.properties")).getProperty("session_completed"));
        assertFalse(Files.exists(home1.resolve(".patch_session/node1.oop.active")));
        assertTrue(Files.exists(home2.resolve(".patch_session/node2.oop.active")));

        // In properties syntax an unescaped ':' ends the key, so the colon is written as "\:" to
        // give the key node2:<home2> with the value true; without the escape the key would be just
        // node2.
        Files.writeString(home2.resolve(".patch_session/oop_session_node2.properties"), "node2\\:" + home2 + "=true\n");
        String printed = run(session);

        SessionData data = SessionData.getInstance();
        // The keys are host names and the values are the source homes, not their "_2" clones.
        assertEquals(Map.of("node1", home1.toString(), "node2", home2.toString()), data.getActiveSessions());
        assertTrue(data.isPatchingCompletedOnAllNodes());
        assertEquals("node1", data.getStationHost());
        assertTrue(data.isSelectedFinalHost());
        for (Path home : new Path[] {home1, home2}) {
            // node1's cookie, named for node1, must have session_completed set in node2's home as
            // well as in its own.
            assertEquals("true", load(home.resolve(".patch_session/oop_session_node1.properties")).getProperty("session_completed"));
        }
        assertEquals(home1 + "_2", load(home2.resolve(".patch_session/system_info.properties")).getProperty("node1:" + home1));
        // All four files must be gone after the second run: both markers, node1's transfer.lock,
        // and the copy of node2's cookie in node1's home.
        for (String gone : new String[] {"node1/db/.patch_session/node1.oop.active", "node2/db/.patch_session/node2.oop.active",
                "node1/db/.patch_session/transfer.lock", "node1/db/.patch_session/oop_session_node2.properties"}) {
            assertFalse(Files.exists(dir.resolve(gone)), gone);
        }
        // The summary reports node2's target by its clone home, with status 0.
        assertTrue(printed.contains("oop_summary node2:" + home2 + "_2 (status 0): clone information"));
    }
}
