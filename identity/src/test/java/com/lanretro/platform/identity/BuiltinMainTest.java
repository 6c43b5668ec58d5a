/*
 * Runs the builtin users tool as a separate JVM process, giving it the users file and an enabled
 * flag as system properties and the command as plain arguments. One test walks a single file
 * through create, password change, list and delete. It then checks that a disabled tool, or an
 * empty file path, exits with status 1.
 */
package com.lanretro.platform.identity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.platform.identity.builtin.BuiltinMain;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The builtin users tool, run as its own process as the README does.
 */
class BuiltinMainTest {

    /**
     * Starts the tool with the current JVM's java binary and classpath and discards stderr. It
     * returns the exit code as text at index 0 and all of stdout at index 1. Stdout is read to its
     * end before waitFor, so the child cannot stall on a full output pipe.
     */
    private static String[] run(String file, String enabled, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dbuiltin.file=" + file, "-Dbuiltin.enabled=" + enabled,
                BuiltinMain.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(p.waitFor()), out};
    }

    @Test
    void createRehashListDeleteAndErrors() throws Exception {
        File file = new File("target/builtin-tool-users.json");
        // Removing any file left by an earlier run makes the first call below a create rather than
        // an update.
        Files.deleteIfExists(file.toPath());
        assertTrue(run(file.getPath(), "true", "carol", "pw1")[1].contains("Created user carol"));
        String firstHash = Files.readString(file.toPath());
        assertTrue(firstHash.contains("\"600000:"), firstHash);
        assertTrue(run(file.getPath(), "true", "carol", "pw2")[1].contains("Updated password for user carol"));
        // Setting a second password for the same user must rewrite the stored hash.
        assertTrue(!firstHash.equals(Files.readString(file.toPath())));

        String[] list = run(file.getPath(), "true", "list");
        assertEquals("0", list[0]);
        assertEquals("carol", list[1].trim());
        assertTrue(run(file.getPath(), "true", "carol", "delete")[1].contains("Deleted user carol"));
        assertEquals("", run(file.getPath(), "true", "list")[1].trim());

        assertEquals("1", run(file.getPath(), "false", "list")[0]);
        assertEquals("1", run("", "true", "list")[0]);
    }
}
