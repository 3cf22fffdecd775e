/*
 * Answers, for Mixin plugins, whether optional mods are present and whether a target class and its
 * members exist, without loading any target class. isModLoaded checks mod ids, and canApply adds a
 * lookup of the target's class resource through the Mixin service. hasField and hasMethod parse
 * that resource's declarations through shape. Nothing is cached, so every call repeats its
 * lookups.
 */
package com.solraro.gadgetsandgizmos.lib.compat;

import java.io.IOException;
import java.io.InputStream;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.service.MixinService;

/**
 * Provides optional compatibility predicates for Mixin plugins.
 */
public final class MixinCompatibility {
    /**
     * Creates the static helper. Instances are never constructed because Mixin plugins call the static
     * predicates directly.
     */
    private MixinCompatibility() {
    }

    /**
     * Checks whether an optional dependency mod id was discovered.
     *
     * @param modId the mod id to check
     * @return whether the mod id was discovered
     */
    public static boolean isModLoaded(String modId) {
        // The discovery-time list is asked first; the runtime ModList is used only when
        // LoadingModList.get() returns null, and a null from both means false.
        LoadingModList loading = LoadingModList.get();
        if (loading != null) return loading.getModFileById(modId) != null;

        ModList mods = ModList.get();
        return mods != null && mods.isLoaded(modId);
    }

    /**
     * Checks whether all mods and Mixin target were discovered.
     *
     * @param targetClassName binary class name for the mixin target
     * @param requiredMods mod ids that must be loaded
     * @return whether all mods and mixin target were discovered
     */
    public static boolean canApply(String targetClassName, String... requiredMods) {
        // Mods are checked before the target, so a missing dependency returns false without
        // touching class resources; an empty requiredMods array leaves only the target check.
        for (String requiredMod : requiredMods)
            if (!isModLoaded(requiredMod)) return false;

        // Binary names map to resource paths by swapping dots for slashes, so a.b.Outer$Inner
        // becomes a/b/Outer$Inner.class; only presence of the resource is tested, and an I/O
        // failure counts as absent.
        String resourceName = targetClassName.replace('.', '/') + ".class";
        try (InputStream stream = MixinService.getService().getResourceAsStream(resourceName)) {
            return stream != null;
        } catch (IOException error) {
            return false;
        }
    }

    /**
     * Checks whether a Mixin target declares an optional field.
     *
     * @param targetClassName binary class name for the mixin target
     * @param name Java field name to look for
     * @param descriptor JVM field descriptor to match
     * @return whether the field is present
     */
    public static boolean hasField(String targetClassName, String name, String descriptor) {
        ClassNode target = shape(targetClassName);
        // Both name and descriptor must match, so an int field named count needs descriptor I;
        // only fields declared on the class itself are in the node, not inherited ones.
        return target != null && target.fields.stream().anyMatch(field -> field.name.equals(name) && field.desc.equals(descriptor));
    }

    /**
     * Checks whether a Mixin target declares an optional method.
     *
     * @param targetClassName binary class name for the mixin target
     * @param name Java method name to look for
     * @param descriptor JVM method descriptor to match
     * @return whether the method is present
     */
    public static boolean hasMethod(String targetClassName, String name, String descriptor) {
        ClassNode target = shape(targetClassName);
        return target != null && target.methods.stream().anyMatch(method -> method.name.equals(name) && method.desc.equals(descriptor));
    }

    /**
     * Reads the declared shape of the target class from its bytes without loading it.
     */
    private static ClassNode shape(String targetClassName) {
        try (InputStream stream = MixinService.getService().getResourceAsStream(targetClassName.replace('.', '/') + ".class")) {
            if (stream == null) return null;
            ClassNode target = new ClassNode();
            // The skip flags drop method bodies, debug data and frames, leaving declarations; a
            // malformed class file makes ClassReader throw IllegalArgumentException, which is
            // reported as null.
            new ClassReader(stream).accept(target, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return target;
        } catch (IOException | IllegalArgumentException error) {
            return null;
        }
    }
}
