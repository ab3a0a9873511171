// Stand-in for the Aerobahn client program that Getdown starts. It writes the JVM options and the
// arguments it was started with to client-args.txt in its working folder, and prints them.
package standin;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the -D and -X JVM options and the arguments it got, writes them to client-args.txt, then
 * prints them.
 */
public class ClientStandIn {

    public static void main(String[] args) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (option.startsWith("-D") || option.startsWith("-X")) {
                lines.add("option: " + option);
            }
        }
        for (String arg : args) {
            lines.add("argument: " + arg);
        }
        // Written aside and moved in whole, so a reader that waits for the file never sees it half written.
        Files.write(Paths.get("client-args.part"), lines);
        Files.move(Paths.get("client-args.part"), Paths.get("client-args.txt"), StandardCopyOption.ATOMIC_MOVE);
        lines.forEach(System.out::println);
    }
}
