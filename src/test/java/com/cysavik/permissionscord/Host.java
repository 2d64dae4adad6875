package com.cysavik.permissionscord;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The packaged plugin, started in the stand-in proxy in a folder of its own under target/it, as a
 * user starts it, and driven by typed lines.
 */
class Host implements AutoCloseable {
    final Path dir;
    /** What the proxy printed while it started and enabled the plugin. */
    final String started;
    private final Process process;
    private final Writer in;
    private final BufferedReader out;
    private int marks;

    /** A new folder holding plugins/Security.jar, with nothing else from an earlier run. */
    static Path folder(String name) throws IOException {
        Path dir = Paths.get(System.getProperty("it.dir"), name);
        if (Files.exists(dir)) {
            try (Stream<Path> old = Files.walk(dir)) {
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(dir.resolve("plugins"));
        Files.copy(Paths.get(System.getProperty("plugin.jar")), dir.resolve("plugins/Security.jar"));
        return dir;
    }

    Host(Path dir) throws IOException {
        this.dir = dir;
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", System.getProperty("proxy.jar")).directory(dir.toFile()).redirectErrorStream(true).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        started = send();
    }

    /**
     * Types the lines and returns what came back. A line that no command takes closes each batch:
     * the proxy answers it once everything before it is done.
     */
    String send(String... lines) throws IOException {
        String mark = "mark" + ++marks;
        for (String line : lines) in.write(line + "\n");
        in.write(mark + "\n");
        in.flush();
        StringBuilder text = new StringBuilder();
        for (String line; (line = out.readLine()) != null; text.append(line).append('\n')) {
            if (line.equals("Unknown command: " + mark)) return text.toString();
        }
        throw new AssertionError("The proxy stopped:\n" + text);
    }

    /** Types end and returns what the proxy printed until it exited. */
    String stop() throws IOException, InterruptedException {
        in.write("end\n");
        in.flush();
        StringBuilder text = new StringBuilder();
        for (String line; (line = out.readLine()) != null; ) text.append(line).append('\n');
        process.waitFor();
        return text.append("exit ").append(process.exitValue()).toString();
    }

    @Override
    public void close() {
        process.destroy();
    }

    /** A file below plugins/Security/. */
    String read(String file) throws IOException {
        return new String(Files.readAllBytes(dir.resolve("plugins/Security/" + file)), StandardCharsets.UTF_8);
    }

    static void write(Path file, String... lines) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    /** The id that an offline-mode account of that name has. */
    static String id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static void has(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), "no \"" + part + "\" in:\n" + text);
    }

    static void lacks(String text, String... parts) {
        for (String part : parts) assertFalse(text.contains(part), "\"" + part + "\" in:\n" + text);
    }
}
