/*
 * Reference accounting of a Lua program with the LuaJ compiler: the source is compiled (never
 * run), and the result counts the VM instructions of the main chunk and every nested function,
 * the call instructions among them, and the time the compile took. LuaJRuntimes loads this class
 * in its private loader so it links against the pinned LuaJ; a source that does not compile
 * counts as empty, with its compile time.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.control.SimulatedComputeProfiler;

import java.io.IOException;
import java.io.StringReader;
import java.util.function.Function;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.Lua;
import org.luaj.vm2.Prototype;
import org.luaj.vm2.compiler.LuaC;

public final class LuaComplexityCompiler implements Function<String, SimulatedComputeProfiler.LuaComplexity> {
    @Override
    public SimulatedComputeProfiler.LuaComplexity apply(String source) {
        if (source == null || source.isBlank()) return new SimulatedComputeProfiler.LuaComplexity(0L, 0L, 0L);
        long start = System.nanoTime();
        Prototype prototype;
        try {
            Globals globals = new Globals();
            LuaC.install(globals);
            prototype = globals.compilePrototype(new StringReader(source), "@reference");
        } catch (IOException | LuaError error) {
            return new SimulatedComputeProfiler.LuaComplexity(0L, 0L, Math.max(0L, System.nanoTime() - start));
        }
        long loadNanos = Math.max(0L, System.nanoTime() - start);
        long[] counts = new long[2];
        count(prototype, counts);
        return new SimulatedComputeProfiler.LuaComplexity(counts[0], counts[1], loadNanos);
    }

    private static void count(Prototype prototype, long[] counts) {
        for (int instruction : prototype.code) {
            counts[0]++;
            int op = Lua.GET_OPCODE(instruction);
            if (op == Lua.OP_CALL || op == Lua.OP_TAILCALL) counts[1]++;
        }
        if (prototype.p != null) for (Prototype child : prototype.p) count(child, counts);
    }
}
