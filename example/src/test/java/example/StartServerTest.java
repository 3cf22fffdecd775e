/*
 * Runs the example program's Start on the dedicated-server dist with one unknown console command
 * and checks what it printed. System.out is pointed at an in-memory UTF-8 stream for the run, so
 * output written through System.out or through the stream handed to Start is captured. The test
 * then checks that no problems came back, that every listed mod logged its construction, that the
 * command was reported unknown, and one mod's summary line.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

class StartServerTest {
    @Test
    void theServerStartConstructsEveryModAndRunsConsoleCommands() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream console = System.out;
        List<String> problems;
        try (PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8)) {
            System.setOut(out);
            problems = new Start(Dist.DEDICATED_SERVER, out).run(List.of("/no_such_command"));
        } finally {
            System.setOut(console);
        }
        String text = bytes.toString(StandardCharsets.UTF_8);
        assertEquals(List.of(), problems);
        for (String mod : List.of("create_train_functionality", "aeronautics_blast_physics", "gadgetsngizmos", "createbiomass", "extraindeco", "createbiggertanks", "coasterssimulatedextratypes")) {
            // The trailing space after the id stops a longer id that begins with the same text
            // from satisfying the check.
            assertTrue(text.contains("constructed " + mod + " "), mod + " not constructed:\n" + text);
        }
        assertTrue(text.contains("Unknown command"), text);
        assertTrue(text.contains("mod createbiggertanks: configs=[server] payloads=0 mixins(createbiggertanks.mixins.json)=3/3"), text);
    }
}
