/*
 * Wraps user source in a local function that runs after term.attach() and is passed, with the path
 * as a Lua literal, to gizmosOS.boot.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

public final class ScriptTerminalOs {
    private ScriptTerminalOs() {}

    public static String source(String source, String path) {
        String res = "term.attach()\nlocal function program()\n" + source + "\nend\n"
            + "gizmosOS.boot(program, " + LuaScripts.value(GraphValue.of(path)) + ")";
        // The 32768-character limit applies to the wrapped text, so source just under the limit
        // can still fail because of the wrapper.
        if (res.length() > 32768)
            throw new IllegalArgumentException("The script is too large for a terminal VM");
        return res;
    }
}
