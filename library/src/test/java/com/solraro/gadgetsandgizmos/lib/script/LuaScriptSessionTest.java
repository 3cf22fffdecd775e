/*
 * Tests the LuaJ script session. Each test registers a request holding a revision, source, inputs
 * and declared outputs, ticks the session, and drains results with poll. The host lists devices,
 * answers peripheral.call, receives printed text and may supply file storage. The tests check
 * outputs, the terminal, the instruction budget, compile and runtime errors, execution pulses, the
 * fs API and the length limit on repeated strings.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** Lua scripts run through the library's own LuaJ session, its runtime resources and host calls. */
class LuaScriptSessionTest {
    /** A host with one device whose "add" method sums its arguments, recording printed text. */
    static final class Host implements ScriptHost {
        /**
         * Printed lines in arrival order, compared with the expected text after a run.
         */
        final List<String> printed = new CopyOnWriteArrayList<>();

        @Override
        public List<ScriptDevice> devices() {
            return List.of(new ScriptDevice("adder", "calculator", Set.of("calculator"), Set.of(), Set.of(), Set.of("add")));
        }

        @Override
        public Object[] call(String name, String method, List<Object> args) throws Exception {
            // Calls to any other device go to ScriptHost's default call.
            if (!name.equals("adder")) return ScriptHost.super.call(name, method, args);
            double sum = 0;
            // Adds every argument as a double, so the script's call with 19 and 2 returns 21.
            for (Object arg : args) sum += ((Number) arg).doubleValue();
            return new Object[] {sum};
        }

        @Override
        public void output(String text) {
            printed.add(text);
        }
    }

    /**
     * Ticks the session the given number of times and drains all queued results after each tick,
     * so results that take several ticks to appear are still collected.
     */
    private static List<ScriptResult> run(ScriptSession session, int ticks) {
        List<ScriptResult> results = new ArrayList<>();
        for (int tick = 0; tick < ticks; tick++) {
            session.tick();
            for (ScriptResult result = session.poll(); result != null; result = session.poll()) results.add(result);
        }
        return results;
    }

    @Test
    void runsAScriptAndReadsItsOutputs() {
        UUID id = UUID.randomUUID();
        Host host = new Host();
        try (ScriptSession session = new LuaJScriptSession(id, host)) {
            String source = """
                    local sum = peripheral.call("adder", "add", inputs.a, 2)
                    outputs.total = sum * 2
                    outputs.label = "a=" .. inputs.a
                    print("total", outputs.total)
                    """;
            // Input a is 19, and total and label are declared as the outputs the session reports.
            session.register(new ScriptRequest(id, 1, source, Map.of("a", GraphValue.number(19)),
                    Map.of("total", "any", "label", "any")));
            List<ScriptResult> results = run(session, 6);
            assertEquals(1, results.size(), results.toString());
            ScriptResult result = results.getFirst();
            assertEquals("", result.error());
            assertTrue(result.executed());
            assertEquals("startup", result.inputPort());
            // 19 + 2 is 21, and the script doubles it to 42.
            assertEquals(GraphValue.number(42), result.outputs().get("total"));
            assertEquals(GraphValue.string("a=19"), session.output("label"));
            // print joins its arguments with a tab, and 42 is printed without a decimal part.
            assertEquals(List.of("total\t42"), host.printed);
            ScriptTerminal terminal = session.terminal();
            assertNotNull(terminal);
            // The terminal row is longer than the printed text, so only its start is compared.
            assertTrue(terminal.text().getFirst().startsWith("total\t42 "), terminal.text().getFirst());
            assertEquals(2, terminal.cursorY());
            ScriptOutputChange change = session.pollOutput();
            // Both outputs the run assigned appear in the output change.
            assertEquals(Set.of("total", "label"), change.changed().keySet());
        }
    }

    @Test
    void stopsAScriptThatRunsPastItsInstructionBudget() {
        UUID id = UUID.randomUUID();
        try (ScriptSession session = new LuaJScriptSession(id)) {
            // Revision 3 sets an output and then loops forever, so the script can only end when
            // the budget runs out.
            session.register(new ScriptRequest(id, 3, "outputs.before = 1\nwhile true do end", Map.of(), Map.of("before", "any")));
            List<ScriptResult> results = run(session, 2);
            assertEquals(1, results.size(), results.toString());
            assertEquals("Script exceeded its execution budget", results.getFirst().error());
            // The error result carries the revision of the request that caused it.
            assertEquals(3, results.getFirst().revision());
            assertFalse(session.running());
        }
    }

    @Test
    void reportsCompileAndRuntimeErrors() {
        UUID id = UUID.randomUUID();
        try (ScriptSession session = new LuaJScriptSession(id, new Host())) {
            session.register(new ScriptRequest(id, 1, "this is not lua", Map.of(), Map.of()));
            ScriptResult compile = run(session, 2).getFirst();
            assertFalse(compile.executed());
            // The source fails to compile, so the script never runs and executed is false.
            assertTrue(compile.error().contains("script"), compile.error());

            // A new revision on the same session calls a device the host does not have.
            session.register(new ScriptRequest(id, 2, "peripheral.call(\"missing\", \"add\")", Map.of(), Map.of()));
            ScriptResult call = run(session, 4).getFirst();
            assertTrue(call.error().contains("Peripheral is unavailable: missing"), call.error());
            assertEquals(2, call.revision());
        }
    }

    @Test
    void runsTheScriptAgainForAnExecutionPulse() {
        UUID id = UUID.randomUUID();
        try (ScriptSession session = new LuaJScriptSession(id)) {
            // The script declares an exec input "go" and counts its runs in an output; execEvent
            // is unset at startup, so port is "none".
            String source = "node.addExecIn(\"go\")\noutputs.runs = (outputs.runs or 0) + 1\noutputs.port = execEvent or \"none\"";
            ScriptRequest request = new ScriptRequest(id, 1, source, Map.of(), Map.of("runs", "any", "port", "any"));
            session.register(request);
            assertEquals("startup", run(session, 3).getFirst().inputPort());
            assertTrue(session.acceptsPulse("go"));
            assertFalse(session.acceptsPulse("stop"));
            // Submitting the same request on port "go" runs it again as a pulse.
            session.submit(request, "go");
            ScriptResult pulse = run(session, 3).getFirst();
            assertEquals("go", pulse.inputPort());
            // runs reaches 2, so the value the first run wrote to outputs.runs is seen by the
            // second run.
            assertEquals(GraphValue.number(2), pulse.outputs().get("runs"));
            assertEquals(GraphValue.string("go"), session.output("port"));
        }
    }

    @Test
    void scriptsReachTheirFileStorage() {
        UUID id = UUID.randomUUID();
        ScriptMemoryStorage storage = new ScriptMemoryStorage(64);
        ScriptHost host = new ScriptHost() {
            @Override
            public ScriptFileStorage fileStorage() {
                return storage;
            }
        };
        try (ScriptSession session = new LuaJScriptSession(id, host)) {
            String source = """
                    fs.makeDir("notes")
                    local file = fs.open("notes/a.txt", "w")
                    file.write("hello")
                    file.close()
                    outputs.list = fs.list("notes")
                    """;
            session.register(new ScriptRequest(id, 1, source, Map.of(), Map.of("list", "any")));
            // Twenty ticks give the file operations time to finish before the result is read.
            ScriptResult result = run(session, 20).getFirst();
            assertEquals("", result.error());
            assertEquals(GraphValue.list(List.of(GraphValue.string("a.txt"))), result.outputs().get("list"));
        }
    }

    /** A string's rep method keeps the length limit of string.rep. */
    @Test
    void stringRepMethodKeepsTheTextLimit() {
        UUID id = UUID.randomUUID();
        try (ScriptSession session = new LuaJScriptSession(id)) {
            // Repeating "ab" 2^24 times would give 2^25 characters; the method must fail inside
            // pcall, so ok is false.
            session.register(new ScriptRequest(id, 1, "outputs.ok = pcall(function() return (\"ab\"):rep(2 ^ 24) end)",
                    Map.of(), Map.of("ok", "any")));
            assertEquals(GraphValue.bool(false), run(session, 3).getFirst().outputs().get("ok"));
        }
    }
}
