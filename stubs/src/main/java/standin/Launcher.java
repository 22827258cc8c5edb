// Stand-in host: the game's launcher. Options: --seed=N, --radius=N (chunks loaded around the
// player), --mods=a,b (ids of other installed mods). The side comes from -Dstandin.dist (CLIENT or
// SERVER), as for the agent. Reads console lines from standard input until "stop" or its end.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        long seed = 1;
        int radius = 5;
        Set<String> mods = new HashSet<>();
        for (String arg : args) {
            String value = arg.substring(arg.indexOf('=') + 1);
            if (arg.startsWith("--seed=")) {
                seed = Long.parseLong(value);
            } else if (arg.startsWith("--radius=")) {
                radius = Integer.parseInt(value);
            } else if (arg.startsWith("--mods=") && !value.isBlank()) {
                mods.addAll(Set.of(value.split(",")));
            }
        }
        Host.constructMod(mods);
        Host host = Host.start(seed, radius);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("Done: seed " + seed + ", radius " + radius + ". Type a command, or stop.");
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            Host.Output output = host.command(line);
            output.lines().forEach(System.out::println);
            System.out.println("result: " + output.result());
        }
        host.stop();
        System.out.println("Stopping the server");
    }
}
