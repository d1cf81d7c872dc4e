/*
 * Starts the stand-in server (stubs/) in a temporary folder with HyperBlocks loaded from the
 * build's classes, as the server loads a plug-in, and runs console lines, answering what each
 * printed.
 */
package dev.zenlenix.blocks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Console;
import standin.StandInServer;

/** A stand-in server running HyperBlocks, for one test. */
public final class TestServer implements AutoCloseable {
    public final Path folder;
    public final StandInServer server;
    private final Console console;
    private final List<String> log;

    private TestServer(Path folder, StandInServer server, List<String> log) {
        this.folder = folder;
        this.server = server;
        this.console = new Console(server);
        this.log = log;
    }

    /** Starts a server in the folder, without the named plug-ins; ticks take no time unless paced. */
    public static TestServer start(Path folder, boolean pace, String... without) {
        List<String> log = new CopyOnWriteArrayList<>();
        StandInServer.Options o = new StandInServer.Options();
        o.folder = folder;
        o.plugins = List.of(Path.of("target/classes"));
        o.without.addAll(List.of(without));
        o.pace = pace;
        o.out = log::add;
        try {
            return new TestServer(folder, StandInServer.start(o), log);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static TestServer start(Path folder, String... without) { return start(folder, false, without); }

    /** Puts the stand-in's sample models into HyperBench's models folder, for the example blocks. */
    public static void sampleModels(Path folder) {
        for (String m : List.of("ruby_ore", "oak_chair")) write(folder.resolve("plugins/HyperBench/models/" + m + ".bbmodel"),
            read(Path.of("../stubs/models/" + m + ".bbmodel")));
    }

    /** Runs a console line; the lines it printed. */
    public List<String> run(String line) {
        int from = log.size();
        console.run(line);
        return new ArrayList<>(log.subList(from, log.size()));
    }

    /** Runs console lines; all they printed, one line of text each. */
    public String text(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String l : lines) run(l).forEach(s -> out.append(s).append('\n'));
        return out.toString();
    }

    /** What the work printed. */
    public String during(Runnable work) {
        int from = log.size();
        work.run();
        return String.join("\n", log.subList(from, log.size()));
    }

    /** Everything printed since the start. */
    public String log() { return String.join("\n", log); }

    public Path data(String file) { return folder.resolve("plugins/HyperBlocks").resolve(file); }

    public static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override public void close() { server.stop(); }
}
