/*
 * Builds a plug-in jar from the compiled main classes, starts a Host on the given folder with that
 * jar in plugins, and collects every line the host prints. Tests feed it script lines through run,
 * read the plug-in's files through file and stop it with close, usually in try-with-resources.
 */
package dev.sellarex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import standin.Host;

/** The plug-in as built, in plugins/ of a stand-in server started on a temporary folder. */
final class Running implements AutoCloseable {
    final Path folder;
    final Host host;
    private final List<String> printed = new ArrayList<>();

    /**
     * actorsYml, when not null, is written before start so the plug-in finds NPCs already stored;
     * placeholders is passed on to Host.
     */
    Running(Path folder, String actorsYml, boolean placeholders) throws Exception {
        this.folder = folder;
        // The code-source location of SellaRexPlugin is the directory its classes were compiled
        // into; every regular file under it goes into the jar.
        Path classes = Path.of(SellaRexPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.createDirectories(folder.resolve("plugins/SellaRex"));
        if (actorsYml != null) Files.writeString(folder.resolve("plugins/SellaRex/actors.yml"), actorsYml);
        try (var jar = new JarOutputStream(Files.newOutputStream(folder.resolve("plugins/SellaRex.jar"))); var files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Entry names need / even on Windows, where the relative path comes out with
                // backslashes.
                jar.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace('\\', '/')));
                jar.write(Files.readAllBytes(file));
            }
        }
        // Both this sink and run lock printed, so lines added from another thread cannot
        // interleave with run draining the list.
        host = new Host(folder, placeholders, line -> { synchronized (printed) { printed.add(line); } });
        host.start();
    }

    Running(Path folder) throws Exception { this(folder, null, false); }

    /** Runs the lines and returns all that was printed since the last call, one line each. */
    String run(String... lines) {
        for (String line : lines) host.run(line);
        // Gives an empty string when nothing was printed; clearing the list makes the next call
        // start fresh.
        synchronized (printed) { String text = String.join("\n", printed); printed.clear(); return text; }
    }

    String file(String name) throws Exception { return Files.readString(folder.resolve("plugins/SellaRex").resolve(name)); }

    /**
     * printed outlives close, and StartTest still calls run afterwards to read what shutdown
     * printed.
     */
    @Override public void close() { host.stop(); }
}
