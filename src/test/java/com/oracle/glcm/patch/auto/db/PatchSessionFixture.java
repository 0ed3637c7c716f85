package com.oracle.glcm.patch.auto.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oracle.glcm.patch.auto.PatchSessionRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Runs sessions in this JVM through PatchSessionRunner and builds their homes and bundles.
 */
public class PatchSessionFixture {

    // A session from "key=value" lines.
    public static Properties session(String... lines) {
        Properties session = new Properties();
        for (String line : lines) {
            // Only the first '=' splits, so "option.X=a=b" sets option.X to "a=b". A line without
            // '=' throws StringIndexOutOfBoundsException.
            int eq = line.indexOf('=');
            session.setProperty(line.substring(0, eq), line.substring(eq + 1));
        }
        return session;
    }

    // A session of node1 applying the bundle to one home of the given type; more lines add or replace.
    public static Properties session(Path home, Path bundle, String type, String... more) {
        Properties session = session("home=" + home, "host=node1", "version=19.21.0.0.0",
                "option.PATCH_LOC=" + bundle, "target.1=node1 " + home + " " + type);
        // putAll runs last, so a line in more with the same key wins. For example,
        // "version=18.3.0.0.0" replaces 19.21.0.0.0.
        session.putAll(session(more));
        return session;
    }

    // Runs the session from the start, expects no failed action and returns what it printed.
    public static String run(Properties session) throws Exception {
        // System.out is process-wide, so two sessions must not run at once in one JVM.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(0, PatchSessionRunner.run(session));
        } finally {
            // Restored even when the run throws or the assertion fails.
            System.setOut(out);
        }
        // Echoed only after a passing run. A failing one leaves its output unprinted.
        out.print(printed);
        return printed.toString();
    }

    // Creates each path under the root: a directory when it ends with '/', else a file.
    public static void make(Path root, String... paths) throws IOException {
        for (String path : paths) {
            Path p = root.resolve(path);
            // For "a/b/" the trailing slash is checked on the string, because the resolved Path
            // drops it.
            Files.createDirectories(path.endsWith("/") ? p : p.getParent());
            if (!path.endsWith("/")) {
                // Truncates a file that already exists to empty.
                Files.writeString(p, "");
            }
        }
    }
}
