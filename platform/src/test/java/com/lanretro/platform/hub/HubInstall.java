package com.lanretro.platform.hub;

import com.lanretro.platform.common.HubConstant;
import com.lanretro.platform.hub.util.SepmProperties;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The hub's install folder as shipped (src/main/hub) copied under a temporary ProgramFiles, and
 * programs run there in a child JVM as the installer and services run them: working directory
 * the install folder, ProgramFiles set, the Windows-ROOT stand-in registered, standard input fed.
 */
final class HubInstall {


    final Path programFiles;
    final Path home;
    /** The stand-in registry's file (SEPM_REGISTRY_FILE). */
    final Path registry;
    private int runs;

    HubInstall(Path tmp) throws IOException, SQLException {
        programFiles = tmp.resolve("ProgramFiles");
        home = programFiles.resolve(HubConstant.CLOUD_HUB_INSTALL_DIR_NAME);
        Path shipped = resource("hub-install");
        try (Stream<Path> files = Files.walk(shipped)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = home.resolve(shipped.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.writeString(to, Files.readString(from, StandardCharsets.ISO_8859_1).replace("@SEPM_HOME@", sepmHome()),
                            StandardCharsets.ISO_8859_1);
                }
            }
        }
        Files.createDirectories(home.resolve("logs"));
        Files.createDirectories(home.resolve("bin"));
        registry = tmp.resolve("registry.properties");
        // the Windows parts: the JNI library, the registry value naming the managing server's folder, prunsrv
        try (java.io.InputStream lib = HubInstall.class.getClassLoader().getResourceAsStream("native/libsystemproxyutil.so")) {
            Files.copy(lib, home.resolve("bin").resolve("SystemProxyUtil.dll"));
        }
        Files.writeString(registry, SepmProperties.HKEY_LOCAL_MACHINE + "\\" + SepmProperties.REG_KEY_BASE_PATH + "\\"
                + SepmProperties.REG_KEY + "=" + sepmHome() + "/\n");
        Path prunsrv = Files.copy(Paths.get("..", "stubs", "hub-windows", "prunsrv"), home.resolve("bin").resolve("prunsrv"));
        prunsrv.toFile().setExecutable(true);
        try (Connection conn = db(); Statement stmt = conn.createStatement()) {
            stmt.execute("RUNSCRIPT FROM 'classpath:sepm-db/schema.sql'");
            stmt.execute("RUNSCRIPT FROM 'classpath:sepm-db/seed.sql'");
        }
    }

    private static Path resource(String name) throws IOException {
        try {
            return Paths.get(HubInstall.class.getClassLoader().getResource(name).toURI());
        } catch (java.net.URISyntaxException ex) {
            throw new IOException(ex);
        }
    }

    /** The managing server's folder, laid out inside the hub's here. */
    String sepmHome() {
        return home.resolve("sepm").toAbsolutePath().toString().replace('\\', '/');
    }

    Path sepmRootXml() {
        return path("sepm", "tomcat", "conf", "Catalina", "localhost", "ROOT.xml");
    }

    /** The managing server's database, as sensor.xml names it. */
    String dbUrl() {
        return "jdbc:h2:file:" + sepmHome() + "/db/sem5;MODE=MSSQLServer;AUTO_SERVER=TRUE";
    }

    Connection db() throws SQLException {
        return DriverManager.getConnection(dbUrl(), "sa", "sem-db-password");
    }

    Path path(String first, String... more) {
        return home.resolve(Paths.get(first, more).toString());
    }

    String read(String first, String... more) throws IOException {
        return Files.readString(path(first, more), StandardCharsets.ISO_8859_1);
    }

    /** Starts mainClass in the install folder with the given JVM options and arguments. */
    Process start(String mainClass, String stdin, List<String> jvmOptions, String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-Djava.security.properties="
                + Paths.get("..", "stubs", "hub-windows", "windows-root.security").toAbsolutePath().normalize());
        command.addAll(jvmOptions);
        command.add("-cp");
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true)
                .redirectOutput(path("logs", "run-" + (++runs) + ".out").toFile());
        builder.environment().put("ProgramFiles", programFiles.toString());
        builder.environment().put("SEPM_REGISTRY_FILE", registry.toString());
        builder.environment().keySet().removeIf(name -> name.equalsIgnoreCase("http_proxy") || name.equalsIgnoreCase("https_proxy"));
        Process process = builder.start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        return process;
    }

    /** Runs the tool to its end and returns its exit code. */
    int tool(String stdin, String... args) throws IOException, InterruptedException {
        Process process = start(ConfigureCollector.class.getName(), stdin, List.of(), args);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("The tool did not end: " + Arrays.toString(args));
        }
        return process.exitValue();
    }

    /**
     * Runs the tool and returns the key=value lines it writes to its pipe, once the "$$=" line is
     * there (the tool then only waits before exiting, so it is stopped); null if it ends without.
     */
    Map<String, String> reply(String command, String stdin, Path pipe) throws IOException, InterruptedException {
        Process process = start(ConfigureCollector.class.getName(), stdin, List.of(), command);
        try {
            long end = System.currentTimeMillis() + 120_000;
            while (System.currentTimeMillis() < end) {
                if (Files.exists(pipe)) {
                    String text = Files.readString(pipe, StandardCharsets.UTF_8);
                    if (text.endsWith("$$=\n")) {
                        Map<String, String> reply = new LinkedHashMap<>();
                        for (String line : text.split("\n")) {
                            int eq = line.indexOf('=');
                            if (eq > 0 && !line.startsWith("#") && !line.startsWith("$$")) {
                                reply.put(line.substring(0, eq), line.substring(eq + 1));
                            }
                        }
                        return reply;
                    }
                }
                if (!process.isAlive()) {
                    return null;
                }
                Thread.sleep(200);
            }
            throw new IllegalStateException("No reply from " + command);
        } finally {
            process.destroyForcibly().waitFor();
        }
    }

    /** The standard input lines of a command: key=value pairs, then "$$=". */
    static String input(String... keyValues) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            text.append(keyValues[i]).append('=').append(keyValues[i + 1]).append('\n');
        }
        return text.append("$$=\n").toString();
    }
}
