/*
 * Checks when the single-instance DB action runs the scripts under custom/scripts of a patch in
 * the bundle: prepatch.sh before the patch and postpatch.sh after it, each given -dbhome and the
 * home. The scripts append to a mark file, so its lines record which scripts ran, in what order
 * and with which arguments. A session that runs neither script leaves no mark file at all.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.siha;

import static com.oracle.glcm.patch.auto.db.PatchSessionFixture.make;
import static com.oracle.glcm.patch.auto.db.PatchSessionFixture.run;
import static com.oracle.glcm.patch.auto.db.PatchSessionFixture.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SIDBPrePostScriptActionTest {
    @TempDir
    Path dir;
    Path home;
    Path mark;

    // Patch 1 has both scripts, each leaving a mark of its name and arguments; patch 2 has none.
    @BeforeEach
    void homeAndPatches() throws IOException {
        home = dir.resolve("dbhome");
        mark = dir.resolve("mark");
        make(home, "oraInst.loc");
        make(dir, "bundle/2/files/");
        // make creates the directories and an empty file first; the script text then overwrites
        // it, and the execute bit is set so the file can be run directly. $* expands to the
        // script's arguments.
        for (String script : new String[] {"prepatch.sh", "postpatch.sh"}) {
            Path p = dir.resolve("bundle/1/custom/scripts/" + script);
            make(dir, "bundle/1/custom/scripts/" + script);
            Files.writeString(p, "#!/bin/sh\necho \"" + script + " $*\" >> " + mark + "\n");
            p.toFile().setExecutable(true);
        }
    }

    @Test
    void runsPrepatchAtPrepareAndPostpatchAtFinalize() throws Exception {
        String printed = run(session(home, dir.resolve("bundle"), "sidb"));

        // The file must hold exactly two lines, patch 1's two scripts once each in order; patch 2
        // adds nothing.
        assertEquals(List.of("prepatch.sh -dbhome " + home, "postpatch.sh -dbhome " + home), Files.readAllLines(mark));
        // The four lines must be adjacent, so no other output falls between them in this session,
        // and each start line comes right before its success line.
        assertTrue(printed.contains("Running the pre-patch scripts on node1:" + home + "\n"
                + "Successfully ran the pre-patch scripts on node1:" + home + "\n"
                + "Running the post-patch scripts on node1:" + home + "\n"
                + "Successfully ran the post-patch scripts on node1:" + home));
    }

    @Test
    void rollbackTakesTheScriptsByPatchIdAndNoneRunInASwitchOrARollbackByPatchId() throws Exception {
        // A rollback is expected to run the same two scripts in the same order.
        run(session(home, dir.resolve("bundle"), "sidb", "command=rollback"));
        assertEquals(List.of("prepatch.sh -dbhome " + home, "postpatch.sh -dbhome " + home), Files.readAllLines(mark));
        // The file is deleted so the next runs can be checked by its absence; Files.delete would
        // throw on a missing file, but the assert above has already shown that it exists.
        Files.delete(mark);

        // An out-of-place switch.
        run(session(home, dir.resolve("bundle"), "sidb", "option.OOP_ENABLED=true", "option.OOP_OPERATION_TYPE=switch"));
        Properties byPatchId = session(home, dir.resolve("bundle"), "sidb", "command=rollback");
        // Removing PATCH_LOC leaves this rollback without a bundle location.
        byPatchId.remove("option.PATCH_LOC");
        run(byPatchId);
        // Neither of the last two runs may have created the mark file.
        assertFalse(Files.exists(mark));
    }
}
