/*
 * Diverts the external TutorialData's client-side storage into this library's TutorialData
 * whenever TutorialRuntime.active("guidedtutorials") is false. Inside its lambda$register$
 * methods, the writes of the catalog, schematics and history scope, and the read of the reset
 * handler, are redirected to local receive methods. Its getters are answered at HEAD with local
 * data passed through TutorialRuntimeBridge.convert. Its setters and resetHistory are forwarded
 * locally, then cancelled. Most hooks use require = 0, so a target lacking that member is
 * tolerated.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialData;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialRuntime;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialRuntimeBridge;

import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.solraro.guidedtutorials.tutorial.TutorialData", remap = false)
public abstract class LegacyTutorialDataMixin {

    /**
     * Shadow of the external static catalog. catalog below must assign it itself, because its
     * redirect replaces the original PUTSTATIC.
     */
    @Shadow
    private static Map<ResourceLocation, ?> client;

    /**
     * Read by resetHandler in place of the GETSTATIC it redirects.
     */
    @Shadow
    private static Consumer<ResourceLocation> clientReset;

    @Redirect(
            method = "/^lambda\\$register\\$.*/",
            at = @At(value = "FIELD", target = "Lcom/solraro/guidedtutorials/tutorial/TutorialData;"
                    + "clientHistoryScope:Lcom/solraro/guidedtutorials/tutorial/TutorialHistoryStore$Scope;",
                    opcode = Opcodes.PUTSTATIC),
            require = 0)
    private static void scope(@Coerce Object scope) {
        // Replaces the PUTSTATIC of clientHistoryScope. When the flag is true, the external field
        // is assigned here instead; otherwise it is not written.
        if (TutorialRuntime.active("guidedtutorials")) {
            try {
                var field = Class.forName("com.solraro.guidedtutorials.tutorial.TutorialData")
                        .getDeclaredField("clientHistoryScope");
                field.setAccessible(true);
                field.set(null, scope);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        // @Coerce lets the scope arrive as Object; it is handed to
        // TutorialRuntimeBridge.callOptional with a class name and a method name.
        TutorialRuntimeBridge.callOptional(
                "tutorial.TutorialData", "receiveHistoryScope", scope);
    }

    @Shadow
    private static Map<ResourceLocation, ?> parseSchematics(Map<ResourceLocation, byte[]> raw) {
        // Never reached: Mixin binds calls on this shadow to the target's own parseSchematics.
        throw new AssertionError();
    }

    @Redirect(
            method = "/^lambda\\$register\\$.*/",
            at = @At(value = "INVOKE", target = "Lcom/solraro/guidedtutorials/tutorial/TutorialData;"
                    + "parseSchematics(Ljava/util/Map;)Ljava/util/Map;"),
            require = 0
    )
    private static Map<ResourceLocation, ?> schematics(Map<ResourceLocation, byte[]> raw) {
        // When the flag is true, the original parse runs unchanged. Otherwise the raw bytes go to
        // the local TutorialData, and an empty immutable map goes back, so the external side holds
        // no parsed schematics.
        if (TutorialRuntime.active("guidedtutorials")) return parseSchematics(raw);
        TutorialData.receiveSchematicBytes(raw);
        return Map.of();
    }

    @Inject(method = "clientSchematics", at = @At("HEAD"), cancellable = true)
    private static void schematics(CallbackInfoReturnable<Map<?, ?>> ci) {
        // Answers with the local data passed through TutorialRuntimeBridge.convert. The same
        // pattern repeats for localSchematics, clientSchematic and clientTutorials below.
        if (!TutorialRuntime.active("guidedtutorials"))
            ci.setReturnValue((Map) TutorialRuntimeBridge.convert(TutorialData.clientSchematics(), "guidedtutorials"));
    }

    @Inject(method = "localSchematics", at = @At("HEAD"), cancellable = true, require = 0)
    private static void locals(CallbackInfoReturnable<Map<?, ?>> ci) {
        if (!TutorialRuntime.active("guidedtutorials"))
            ci.setReturnValue((Map) TutorialRuntimeBridge.convert(TutorialData.localSchematics(), "guidedtutorials"));
    }

    @Inject(method = "clientSchematic", at = @At("HEAD"), cancellable = true, require = 0)
    private static void schematic(ResourceLocation id, CallbackInfoReturnable<Object> ci) {
        if (!TutorialRuntime.active("guidedtutorials"))
            ci.setReturnValue(TutorialRuntimeBridge.convert(TutorialData.clientSchematic(id), "guidedtutorials"));
    }

    @Inject(method = "setLocalSchematics", at = @At("HEAD"), cancellable = true, require = 0)
    private static void locals(Map<ResourceLocation, ?> schematics, CallbackInfo ci) {
        if (!TutorialRuntime.active("guidedtutorials")) {
            // Runs the other way from the getters: the incoming map goes through
            // TutorialRuntimeBridge.local before the local TutorialData stores it. The external
            // body is then skipped.
            TutorialData.setLocalSchematics((Map) TutorialRuntimeBridge.local(schematics));
            ci.cancel();
        }
    }

    @Redirect(method = "register",
            at = @At(value = "INVOKE", target = "Lnet/neoforged/bus/api/IEventBus;addListener(Ljava/util/function/Consumer;)V"))
    private static void ownerListeners(IEventBus bus, Consumer listener) {
        // While the flag is false, only listeners that the external register would add to
        // NeoForge.EVENT_BUS are dropped. Listeners for any other bus are still added.
        if (TutorialRuntime.active("guidedtutorials") || bus != NeoForge.EVENT_BUS)
            bus.addListener(listener);
    }

    @Redirect(
            method = "/^lambda\\$register\\$.*/",
            at = @At(value = "FIELD", target = "Lcom/solraro/guidedtutorials/tutorial/TutorialData;"
                    + "client:Ljava/util/Map;", opcode = Opcodes.PUTSTATIC),
            require = 0)
    private static void catalog(Map<ResourceLocation, ?> tutorials) {
        // The redirect replaces the PUTSTATIC, so the true branch must assign client itself.
        // Otherwise the map is re-encoded with TutorialData.jsonCatalog and given to
        // receiveJsonCatalog, leaving the external field unset.
        if (TutorialRuntime.active("guidedtutorials")) client = tutorials;
        else TutorialData.receiveJsonCatalog(TutorialData.jsonCatalog(tutorials));
    }

    @Redirect(
            method = "/^lambda\\$register\\$.*/",
            at = @At(value = "FIELD", target = "Lcom/solraro/guidedtutorials/tutorial/TutorialData;"
                    + "clientReset:Ljava/util/function/Consumer;", opcode = Opcodes.GETSTATIC),
            require = 0)
    private static Consumer<ResourceLocation> resetHandler() {
        // While the flag is false, the lambda gets TutorialData::receiveReset instead of the
        // handler stored in the external class.
        return TutorialRuntime.active("guidedtutorials")
                ? clientReset : TutorialData::receiveReset;
    }

    @Inject(method = "clientTutorials", at = @At("HEAD"), cancellable = true)
    private static void tutorials(CallbackInfoReturnable<Map<?, ?>> ci) {
        if (!TutorialRuntime.active("guidedtutorials"))
            ci.setReturnValue((Map) TutorialRuntimeBridge.convert(TutorialData.clientTutorials(), "guidedtutorials"));
    }

    @Inject(method = "serverTutorialIds", at = @At("HEAD"), cancellable = true)
    private static void ids(CallbackInfoReturnable<Collection<ResourceLocation>> ci) {
        // Returns the local collection with no conversion, since the element type is
        // ResourceLocation on both sides.
        if (!TutorialRuntime.active("guidedtutorials")) ci.setReturnValue(TutorialData.serverTutorialIds());
    }

    @Inject(method = "resetHistory", at = @At("HEAD"), cancellable = true)
    private static void reset(ServerPlayer player, ResourceLocation tutorialId, CallbackInfo ci) {
        if (!TutorialRuntime.active("guidedtutorials")) {
            // Forwarded, then cancelled, so the external resetHistory body does not also run.
            TutorialData.resetHistory(player, tutorialId);
            ci.cancel();
        }
    }
}
