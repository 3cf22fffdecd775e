/*
 * Appends Lua to the given window API source and returns the original bytes followed by the UTF-8
 * suffix in a new array. The bundled terminal.lua resource becomes the body of a function whose
 * return value is called with windowOnly. create is then redefined so parents that offer a blitHex
 * function get that implementation, while all others go to the original create. A missing resource
 * raises IOException.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.script.ScriptSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class ComputerCraftWindowSource {private ComputerCraftWindowSource() {
}

    public static byte[] extend(byte[] implementation) throws IOException {
        // The resource is looked up relative to ScriptSession's package.
        try (var source = ScriptSession.class.getResourceAsStream("terminal.lua")) {
            if (source == null) throw new IOException("Missing terminal window implementation");
            // The leading blank line starts the suffix on a new line, and the do ... end block
            // keeps these locals out of the surrounding chunk's scope.
            var appended = """

                do
                local createTerminal = (function()
                """ + new String(source.readAllBytes(), StandardCharsets.UTF_8) + """

                end)()
                local windows = createTerminal({windowOnly = true})
                local nativeCreate = create
                create = function(parent, ...)
                    if type(parent) == 'table' and type(parent.blitHex) == 'function' then return windows.create(parent, ...) end
                    return nativeCreate(parent, ...)
                end
                end
                """;
            var suffix = appended.getBytes(StandardCharsets.UTF_8);
            var result = Arrays.copyOf(implementation, implementation.length + suffix.length);
            System.arraycopy(suffix, 0, result, implementation.length, suffix.length);
            return result;
        }
    }
}
