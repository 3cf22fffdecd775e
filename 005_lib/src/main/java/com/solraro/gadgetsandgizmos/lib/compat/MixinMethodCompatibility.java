/*
 * Adds a Mixin transformer extension that, just before a named target class is processed, finds a
 * named mixin queued for it and turns its non-private static methods of a given name private.
 * Registration goes through the active transformer's extensions, so it needs Mixin's transformer
 * to exist already. Repeated registrations of the same target, mixin and method are ignored. The
 * extension reaches Mixin internals by reflection: the context's "mixins" field and the
 * "classNode" field of the mixin info's state.
 */
package com.solraro.gadgetsandgizmos.lib.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.ext.Extensions;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;

public final class MixinMethodCompatibility {
	/**
	 * Concurrent key set, so concurrent callers registering the same triple still add only one
	 * extension.
	 */
	private static final Set<String> REGISTERED = ConcurrentHashMap.newKeySet();

	private MixinMethodCompatibility() {}

	/// Makes the named static handler of the mixin private before the mixin is applied to the target.
	public static void registerPrivateStaticHandler(String target, String mixin, String method) {
		String key = target + ':' + mixin + ':' + method;
		// add returns false on a repeat, which ends the call before any extension is created.
		if (!REGISTERED.add(key)) {
			return;
		}
		Object active = MixinEnvironment.getDefaultEnvironment().getActiveTransformer();
		if (!(active instanceof IMixinTransformer transformer)) {
			throw new IllegalStateException("Mixin transformer is unavailable");
		}
		((Extensions) transformer.getExtensions()).add(new HandlerExtension(target.replace('.', '/'), mixin, method));
	}

	private record HandlerExtension(String target, String mixin, String method) implements IExtension {
		@Override
		public boolean checkActive(MixinEnvironment environment) {
			return true;
		}

		/// Patches the mixin's class node and stores it back into the mixin's state.
		@Override
		public void preApply(ITargetClassContext ctx) {
			// The extension runs for every target class; target was stored with slashes so it
			// compares directly to the ClassNode internal name.
			if (!ctx.getClassNode().name.equals(target)) {
				return;
			}
			try {
				// The "mixins" field is looked up on the context's runtime class and its
				// superclasses.
				for (Object value : (Iterable<?>) field(ctx.getClass(), "mixins").get(ctx)) {
					if (!(value instanceof IMixinInfo info) || !info.getClassName().equals(mixin)) {
						continue;
					}
					ClassNode node = info.getClassNode(0);
					boolean changed = false;
					for (MethodNode methodNode : node.methods) {
						// Instance methods and already-private methods are left alone; every
						// static overload with the name is changed.
						if (methodNode.name.equals(method) && (methodNode.access & Opcodes.ACC_STATIC) != 0 && (methodNode.access & Opcodes.ACC_PRIVATE) == 0) {
							// Public and protected bits are cleared before private is set, so
							// public static (0x0009) becomes private static (0x000A).
							methodNode.access = (methodNode.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PRIVATE;
							changed = true;
						}
					}
					// The state is only written back when some method was changed.
					if (changed) {
						Method getState = info.getClass().getDeclaredMethod("getState");
						getState.setAccessible(true);
						Object state = getState.invoke(info);
						field(state.getClass(), "classNode").set(state, node);
					}
				}
			} catch (ReflectiveOperationException err) {
				// Any missing internal member or failed reflective call aborts the apply with the
				// mixin and method named.
				throw new IllegalStateException("Cannot prepare static handler " + mixin + "." + method, err);
			}
		}

		@Override
		public void postApply(ITargetClassContext ctx) {}

		@Override
		public void export(MixinEnvironment environment, String name, boolean force, ClassNode node) {}
	}

	/**
	 * Walks from type up through its superclasses so inherited private fields are found; throws
	 * NoSuchFieldException naming the field if none declares it.
	 */
	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			try {
				Field field = current.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException ignored) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
