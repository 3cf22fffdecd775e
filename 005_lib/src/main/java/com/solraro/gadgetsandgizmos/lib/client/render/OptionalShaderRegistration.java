/*
 * Wraps a shader registration callback so an IOException or runtime failure is logged as a warning
 * naming the shader id and reported as false, instead of aborting the caller.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** Runs optional shader registration, logging failures instead of propagating them. */
public final class OptionalShaderRegistration {
	private OptionalShaderRegistration() {
	}

	/**
	 * A null id or registration throws right away, outside the try, so only failures inside the
	 * callback are swallowed; returns true when the callback completes.
	 */
	public static boolean register(ResourceLocation id, Registration registration) {
		Objects.requireNonNull(id);
		Objects.requireNonNull(registration);
		try {
			registration.register();
			return true;
		} catch (IOException | RuntimeException exception) {
			LogUtils.getLogger().warn(
				"Could not register optional shader {}; its effect is unavailable until the next resource reload", id, exception);
			return false;
		}
	}

	@FunctionalInterface
	public interface Registration {
		void register() throws IOException;
	}
}
