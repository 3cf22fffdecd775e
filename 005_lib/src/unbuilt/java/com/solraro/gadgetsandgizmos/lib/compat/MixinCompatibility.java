/*
 * Answers Mixin-time questions about optional mods and target classes without loading those
 * classes. Mod presence comes from the loading mod list or, failing that, the mod list. Class
 * existence and member shape come from reading the class file bytes through the Mixin service and
 * parsing them with ASM. No state is kept, so each call reads the class resource again.
 */
package com.solraro.gadgetsandgizmos.lib.compat;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.service.MixinService;

public final class MixinCompatibility {
	private MixinCompatibility() {}

	/// Mixin callbacks can run while the NeoForge game is still bootstrapping, when ModList is not available yet.
	public static boolean isModLoaded(String modId) {
		// LoadingModList decides whenever it exists; ModList is consulted only when it is null,
		// and a null ModList counts as not loaded.
		var loading = LoadingModList.get();
		if (loading != null) {
			return loading.getModFileById(modId) != null;
		}
		var mods = ModList.get();
		return mods != null && mods.isLoaded(modId);
	}

	/// Checks that all required mods are loaded and that the target class resource exists.
	public static boolean canApply(String targetClassName, String... requiredMods) {
		// An empty requiredMods goes straight to the resource check; the first missing mod returns
		// false without looking further.
		for (String modId : requiredMods) {
			if (!isModLoaded(modId)) {
				return false;
			}
		}

		// For example "a.b.C$D" becomes "a/b/C$D.class", so nested classes keep their dollar sign.
		String resource = targetClassName.replace('.', '/') + ".class";
		// Only whether a stream exists is tested, and try-with-resources closes it at once; a read
		// failure counts as absent.
		try (var stream = MixinService.getService().getResourceAsStream(resource)) {
			return stream != null;
		} catch (IOException ignored) {
			return false;
		}
	}

	/// ASM inspects the target's member shape without loading the class.
	public static boolean hasField(String targetClassName, String name, String descriptor) {
		ClassNode target = shape(targetClassName);
		// Name and descriptor must both match exactly, for example "size" with "()I"; a missing or
		// unparsable class gives false.
		return target != null && target.fields.stream().anyMatch(field -> field.name.equals(name) && field.desc.equals(descriptor));
	}

	public static boolean hasMethod(String targetClassName, String name, String descriptor) {
		ClassNode target = shape(targetClassName);
		return target != null && target.methods.stream().anyMatch(method -> method.name.equals(name) && method.desc.equals(descriptor));
	}

	/// Names of the target's methods that read the given field.
	public static Set<String> fieldReaders(String targetClassName, String owner, String name) {
		try (var stream = MixinService.getService().getResourceAsStream(targetClassName.replace('.', '/') + ".class")) {
			if (stream == null) {
				return Set.of();
			}
			ClassNode target = new ClassNode();
			// Unlike shape, method bodies are kept because their instructions are scanned; frames
			// and debug info are dropped.
			new ClassReader(stream).accept(target, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
			Set<String> readers = new LinkedHashSet<>();
			for (MethodNode method : target.methods) {
				for (AbstractInsnNode insn : method.instructions) {
					if (insn instanceof FieldInsnNode field
						&& field.owner.equals(owner)
						&& field.name.equals(name)
						&& (field.getOpcode() == Opcodes.GETFIELD || field.getOpcode() == Opcodes.GETSTATIC)) {
						readers.add(method.name);
						// Stopping at the first match records each method once, and overloads
						// sharing a name collapse into one entry.
						break;
					}
				}
			}
			// The result is an unmodifiable copy whose iteration order is unspecified.
			return Set.copyOf(readers);
		} catch (IOException | IllegalArgumentException ignored) {
			return Set.of();
		}
	}

	/**
	 * Parses declarations only, since SKIP_CODE drops method bodies, which is enough for hasField
	 * and hasMethod; returns null when the class is missing or unparsable.
	 */
	private static ClassNode shape(String targetClassName) {
		try (var stream = MixinService.getService().getResourceAsStream(targetClassName.replace('.', '/') + ".class")) {
			if (stream == null) {
				return null;
			}
			ClassNode target = new ClassNode();
			new ClassReader(stream).accept(target, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
			return target;
		} catch (IOException | IllegalArgumentException ignored) {
			return null;
		}
	}
}
