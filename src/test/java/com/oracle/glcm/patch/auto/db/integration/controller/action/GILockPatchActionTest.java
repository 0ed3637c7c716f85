/*
 * Runs a whole patching session against a temporary CRS home and checks, through file ownership
 * and printed lines, when the GI lock step acts. Setup gives the home tree one owner and
 * oraInst.loc another. After locking, the test expects the home tree to carry the owner that was
 * set on oraInst.loc. In every skipped case the tree must keep its first owner. Both tests go
 * through PatchSessionFixture.run, which also fails the test when any action reports a failure.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import static com.oracle.glcm.patch.auto.db.PatchSessionFixture.make;
import static com.oracle.glcm.patch.auto.db.PatchSessionFixture.run;
import static com.oracle.glcm.patch.auto.db.PatchSessionFixture.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GILockPatchActionTest {
    @TempDir
    Path dir;
    Path home;

    /**
     * Changing owners needs a POSIX file system, the right to change owners, and the users root
     * and nobody and the groups daemon and nogroup to exist on this machine; without them setOwner
     * throws and every test fails in setup. The bundle gets one patch directory so that the
     * session has something to apply.
     */
    @BeforeEach
    void homeOwnedByNobody() throws IOException {
        home = dir.resolve("grid");
        make(home, "oraInst.loc", "jdk/bin/java");
        make(dir, "bundle/1/files/jdk/");
        setOwner(home.resolve("oraInst.loc"), "root", "daemon");
        for (Path p : new Path[] {home, home.resolve("jdk"), home.resolve("jdk/bin"), home.resolve("jdk/bin/java")}) {
            setOwner(p, "nobody", "nogroup");
        }
    }

    @Test
    void locksTheHomeAndItsJdk() throws Exception {
        // A single local crs target at version 19.21 with a patch in the bundle is the case in
        // which locking is expected.
        String printed = run(session(home, dir.resolve("bundle"), "crs"));

        assertTrue(printed.contains("Locking the GI home on node1:" + home));
        assertTrue(printed.contains("Successfully locked the GI home on node1:" + home));
        for (Path p : new Path[] {home, home.resolve("jdk"), home.resolve("jdk/bin"), home.resolve("jdk/bin/java")}) {
            // All four paths, from the home down to the java file, must now carry root:daemon, the
            // owner setup gave oraInst.loc; p names the path that fails in the assert message.
            assertEquals("root:daemon", owner(p), p.toString());
        }
    }

    @Test
    void skipsBelow19cOutOfPlaceInAnalyzeWithoutPatchesAndOnANotFirstNodeOfASharedHome() throws Exception {
        // An empty directory, used below as a bundle with no patches in it.
        make(dir, "empty/");
        // Each session differs from the locking one in a single way: a version below 19, out of
        // place, analyze mode, a bundle with no patches, or a shared home whose first target is
        // node0, so node1 is not its first node; the extra target lines replace target.1 and add
        // target.2.
        Properties[] sessions = {
            session(home, dir.resolve("bundle"), "crs", "version=18.3.0.0.0"),
            session(home, dir.resolve("bundle"), "crs", "option.OOP_ENABLED=true"),
            session(home, dir.resolve("bundle"), "crs", "analyze=true"),
            session(home, dir.resolve("bundle"), "crs", "option.PATCH_LOC=" + dir.resolve("empty")),
            session(home, dir.resolve("bundle"), "crs",
                    "target.1=node0 " + dir.resolve("other") + " crs shared", "target.2=node1 " + home + " crs shared"),
        };
        for (Properties session : sessions) {
            // No line mentioning the GI home may be printed, and both ends of the tree must keep
            // nobody:nogroup; run still demands zero failed actions, so a skip must not be
            // reported as a failure.
            assertFalse(run(session).contains("GI home"));
            assertEquals("nobody:nogroup", owner(home.resolve("jdk/bin/java")));
            assertEquals("nobody:nogroup", owner(home));
        }
    }

    private static void setOwner(Path p, String user, String group) throws IOException {
        UserPrincipalLookupService lookup = p.getFileSystem().getUserPrincipalLookupService();
        PosixFileAttributeView view = Files.getFileAttributeView(p, PosixFileAttributeView.class);
        view.setOwner(lookup.lookupPrincipalByName(user));
        view.setGroup(lookup.lookupPrincipalByGroupName(group));
    }

    /**
     * Gives owner and group as "user:group", for example "root:daemon", the form the asserts
     * compare against.
     */
    private static String owner(Path p) throws IOException {
        PosixFileAttributeView view = Files.getFileAttributeView(p, PosixFileAttributeView.class);
        return view.getOwner().getName() + ":" + view.readAttributes().group().getName();
    }
}
