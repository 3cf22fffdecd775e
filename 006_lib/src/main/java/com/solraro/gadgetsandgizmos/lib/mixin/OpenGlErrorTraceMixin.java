/*
 * Hooks the game's OpenGL debug callback so that OpenGL errors are logged as warnings with a stack
 * trace. Messages of any type other than error are ignored here. The hook never cancels, so the
 * game's own printDebugLog still runs for every message.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.mojang.blaze3d.platform.GlDebug;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GLDebugMessageCallback;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GlDebug.class)
public abstract class OpenGlErrorTraceMixin {
    @Unique
    private static final Logger gadgetsngizmos$logger = LogUtils.getLogger();

    @Unique
    private static final Set<String> gadgetsngizmos$errors = new HashSet<>();

    @Inject(method = "printDebugLog", at = @At("HEAD"))
    private static void gadgetsngizmos$traceError(int source, int type, int id, int severity, int length, long message, long userParam, CallbackInfo ci) {
        if (type != GL43.GL_DEBUG_TYPE_ERROR) return;
        String problem = GLDebugMessageCallback.getMessage(length, message);
        // Log each distinct error once, and at most eight in total
        synchronized (gadgetsngizmos$errors) {
            // The size check comes first, so the set never holds more than eight messages; add
            // returns false for a repeat, so duplicates are dropped. The lock guards the shared
            // static set.
            if (gadgetsngizmos$errors.size() >= 8 || !gadgetsngizmos$errors.add(problem)) return;
        }
        // The Throwable is passed only to attach the stack trace from where the callback is
        // running.
        gadgetsngizmos$logger.warn("[GadgetsNGizmos][Render] First OpenGL error: {}", problem, new Throwable("OpenGL error calling renderer"));
    }
}
