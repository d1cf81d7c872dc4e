// Stand-in for the Minecraft server (part of the stand-in server for running HyperBlocks here):
// the start. Reads console lines from standard input until stop, or until the input ends.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** java -jar standin-server-all.jar [--dir server] [--without ZenleNix|HyperBench|HyperBlocks]... */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        StandInServer.Options options = new StandInServer.Options();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> options.folder = Path.of(args[++i]);
                case "--without" -> options.without.add(args[++i]);
                default -> {
                    System.err.println("Usage: java -jar standin-server-all.jar [--dir <folder>] [--without <plugin>]...");
                    System.exit(2);
                }
            }
        }
        StandInServer server = StandInServer.start(options);
        Console console = new Console(server);
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped() && (line = in.readLine()) != null; ) {
            if (echo && !line.isBlank()) server.print("> " + line);
            console.run(line);
        }
        server.stop();
    }
}
