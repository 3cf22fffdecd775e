/*
 * Calls the CC:Tweaked Unicode support mod's UTF-8 decoder and terminal blit helper by reflection,
 * so this class has no compile-time dependency on that mod. Callers should check `available`
 * first; a missing class or method surfaces as a `LuaException`.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.compat.MixinCompatibility;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.core.terminal.Terminal;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

/// Reflective bridge to the CC:Tweaked Unicode support mod's text helpers.
public final class ComputerCraftUnicodeText {
    private ComputerCraftUnicodeText() {}

    /// Whether the CC:Tweaked Unicode support mod is loaded.
    public static boolean available() {
        return MixinCompatibility.isModLoaded("cc_tweaked_unicode_support");
    }

    public static String decode(ByteBuffer text) throws LuaException {
        try {
            Class<?> type = Class.forName("ru.sanseddy.cctweakedunicodesupport.text.Utf8");
            // `duplicate()` gives the helper its own position and limit, so the caller's buffer
            // position is left unchanged. The bytes are first turned into a byte string, which
            // `decode` then converts.
            String bytes = (String) type.getMethod("asByteString", ByteBuffer.class).invoke(null, text.duplicate());
            return (String) type.getMethod("decode", String.class).invoke(null, bytes);
        } catch (ReflectiveOperationException ex) {
            throw error(ex);
        }
    }

    public static void blit(Terminal terminal, ByteBuffer text, ByteBuffer front, ByteBuffer back) throws LuaException {
        try {
            Class.forName("ru.sanseddy.cctweakedunicodesupport.text.TermBlitHelper")
                .getMethod("blit", Terminal.class, ByteBuffer.class, ByteBuffer.class, ByteBuffer.class)
                .invoke(null, terminal, text, front, back);
        } catch (ReflectiveOperationException ex) {
            throw error(ex);
        }
    }

    private static LuaException error(ReflectiveOperationException ex) {
        // Failures thrown by the helper arrive wrapped in `InvocationTargetException`, so the real
        // cause is unwrapped first.
        Throwable cause = ex instanceof InvocationTargetException invocation ? invocation.getCause() : ex;
        // A `LuaException` from the helper is passed through unchanged; anything else, including a
        // missing class or method, is wrapped with a conversion-failure message.
        return cause instanceof LuaException lua ? lua : new LuaException("Unicode terminal conversion failed: " + cause.getMessage());
    }
}
