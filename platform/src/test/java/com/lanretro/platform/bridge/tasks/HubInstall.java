/*
 * Builds, from classpath resources, a fresh hub install folder and a managing-server folder beside
 * it, then creates and fills the H2 database that the hub's sensor.xml points at. lay wipes both
 * folders and copies the configuration files. It writes sensor.xml with the managing-server folder
 * substituted in, writes the registry file named by the SEPM_REGISTRY_FILE environment variable,
 * and returns the database URL read back from sensor.xml. HUB_HOME and SEPM_HOME are the shared
 * state that tests resolve files under after lay has run. Every file helper goes through stream,
 * so an absent resource fails with an IOException that names it.
 */
package com.lanretro.platform.bridge.tasks;

import com.lanretro.platform.common.HubConstant;
import com.lanretro.platform.hub.util.SepmProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.stream.Stream;

import org.h2.tools.RunScript;

/**
 * Lays out, for the tests, the hub's install folder (under ProgramFiles, named by HubConstant)
 * and the managing server's stand-in install (ProgramFiles/sepm: conf.properties, the H2
 * database with its schema and seed data, the registry file) from what 001 ships, as the
 * README's start script does.
 */
final class HubInstall {

    static final Path HUB_HOME = Paths.get(HubConstant.HUB_HOME);
    /**
     * The sibling folder sepm next to HUB_HOME, so HUB_HOME must have a parent; a HUB_HOME of
     * /x/hub gives /x/sepm.
     */
    static final Path SEPM_HOME = HUB_HOME.getParent().resolve("sepm");

    private HubInstall() {
    }

    /** Lays the folders out afresh and returns the JDBC URL of the managing server's database. */
    static String lay() throws IOException, SQLException {
        // Both folders are deleted first so files from an earlier run cannot carry into this one;
        // delete does nothing when a folder is absent.
        delete(HUB_HOME);
        delete(SEPM_HOME);
        // data/work and data/upload are created empty; nothing is copied into them.
        Files.createDirectories(HUB_HOME.resolve("data").resolve("work"));
        Files.createDirectories(HUB_HOME.resolve("data").resolve("upload"));
        copy("hub-install/etc/bridge-config.json", HUB_HOME.resolve("etc/bridge-config.json"));
        for (String type : new String[] {"assets", "events", "opstates"}) {
            copy("hub-install/etc/" + type + "/sensor-config.json", HUB_HOME.resolve("etc/" + type + "/sensor-config.json"));
        }
        // sensor.xml is not copied byte for byte: each @SEPM_HOME@ token is replaced with the
        // managing-server folder, so paths written with the token point into SEPM_HOME.
        Files.writeString(HUB_HOME.resolve("etc/sensor.xml"),
                resource("hub-install/etc/sensor.xml").replace("@SEPM_HOME@", SEPM_HOME.toString()));
        copy("hub-install/sepm/tomcat/etc/conf.properties", SEPM_HOME.resolve("tomcat/etc/conf.properties"));
        // The file holds one line: the key path joined with backslashes, then = and SEPM_HOME with
        // a trailing slash. The environment variable must be set, since Paths.get throws on a null
        // string.
        Files.writeString(Paths.get(System.getenv("SEPM_REGISTRY_FILE")), SepmProperties.HKEY_LOCAL_MACHINE + "\\"
                + SepmProperties.REG_KEY_BASE_PATH + "\\" + SepmProperties.REG_KEY + "=" + SEPM_HOME + "/\n");
        copy("native/libsystemproxyutil.so", Paths.get(HubConstant.HUB_BIN, "SystemProxyUtil.dll"));

        String sensor = Files.readString(HUB_HOME.resolve("etc/sensor.xml"));
        // With (?s) the dot spans lines, so the pattern matches the whole file and keeps only the
        // DatabaseURL property's text. If that property is absent nothing matches, and replaceAll
        // returns the whole file unchanged.
        String url = sensor.replaceAll("(?s).*<property name=\"DatabaseURL\">([^<]*)<.*", "$1");
        // schema.sql runs before seed.sql so the seed rows find their tables; an SQLException
        // stops lay before it returns the URL.
        try (Connection conn = DriverManager.getConnection(url, "sa", "sem-db-password")) {
            RunScript.execute(conn, new InputStreamReader(stream("sepm-db/schema.sql"), StandardCharsets.UTF_8));
            RunScript.execute(conn, new InputStreamReader(stream("sepm-db/seed.sql"), StandardCharsets.UTF_8));
        }
        return url;
    }

    private static void copy(String resource, Path target) throws IOException {
        // Parent folders are made first, and an existing target is overwritten.
        Files.createDirectories(target.getParent());
        try (InputStream in = stream(resource)) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String resource(String resource) throws IOException {
        try (InputStream in = stream(resource)) {
            // The whole resource is read into memory and decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static InputStream stream(String resource) throws IOException {
        // The path is taken from the classpath root; getResourceAsStream returns null instead of
        // throwing when nothing is found, hence the check.
        InputStream in = HubInstall.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("Missing resource " + resource);
        }
        return in;
    }

    private static void delete(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                // Files.walk lists a folder before its contents; reverse order puts children
                // first, so each folder is already emptied when its own turn comes.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
