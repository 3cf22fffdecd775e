/*
 * Patches Create's BoilerData so boiler heat can rise to the configured maximum instead of the
 * standard 18. The size and water-supply limits are recomputed from Config on every call, and the
 * 200 constant in tick is scaled to the same limit. The heat value that tick reads is capped at
 * 18, so that logic behaves as before. When the configured maximum differs from 18, the level
 * text, tooltip bar and display bar are rebuilt so that 18 segments span the whole configured
 * range. At exactly 18, the original methods run unchanged.
 */
package net.zalnefen.createbiggertanks.mixin;

import com.simibubi.create.content.fluids.tank.BoilerData;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.zalnefen.createbiggertanks.Config;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BoilerData.class)
public abstract class BoilerDataMixin {
    private static final int VANILLA_BOILER_LEVEL = 18;
    /**
     * The bar length stays fixed while the level range grows, so each segment covers max/18
     * levels.
     */
    private static final int TOOLTIP_SEGMENTS = 18;

    @Shadow
    public boolean passiveHeat;

    @Shadow
    public int activeHeat;

    @Shadow
    public float waterSupply;

    @Shadow
    private int maxHeatForSize;

    @Shadow
    private int maxHeatForWater;

    @Shadow
    private int minValue;

    @Shadow
    private int maxValue;

    @Shadow
    public abstract boolean isPassive();

    @Inject(method = "getMaxHeatLevelForBoilerSize", at = @At("HEAD"), cancellable = true)
    private void createbiggertanks$expandSizeLimit(int boilerSize, CallbackInfoReturnable<Integer> cir) {
        // Allows one heat level per 4 units of boiler size, capped by config: size 500 gives 125,
        // which is cut to 100 at the default limit.
        cir.setReturnValue(Math.min(Config.getMaxBoilerLevel(), boilerSize / 4));
    }

    @Inject(method = "getMaxHeatLevelForWaterSupply", at = @At("HEAD"), cancellable = true)
    private void createbiggertanks$expandWaterLimit(CallbackInfoReturnable<Integer> cir) {
        // Rounds the water supply up, then allows one level per 10: a supply of 455.2 becomes 456,
        // which gives 45.
        cir.setReturnValue(Math.min(Config.getMaxBoilerLevel(), Mth.ceil(this.waterSupply) / 10));
    }

    @ModifyConstant(method = "tick", constant = @Constant(floatValue = 200.0f))
    private float createbiggertanks$expandCreativeTankWaterSupply(float originalSupply) {
        // Ten times the limit matches the divide-by-10 in the water limit above. For example, the
        // default 100 gives 1000.
        return 10.0f * Config.getMaxBoilerLevel();
    }

    // Capped at the vanilla level, so anything based on this value in tick behaves as before
    @Redirect(method = "tick", at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/fluids/tank/BoilerData;getActualHeat(I)I"))
    private int createbiggertanks$preserveVanillaMaxBoilerAdvancement(BoilerData boiler, int boilerSize) {
        // Takes the smallest of active heat, the size limit and the water limit, using the
        // expanded limits above, before the cap below.
        int actualHeat = Math.min(
                boiler.activeHeat,
                Math.min(
                        boiler.getMaxHeatLevelForBoilerSize(boilerSize),
                        boiler.getMaxHeatLevelForWaterSupply()
                )
        );
        return Math.min(actualHeat, VANILLA_BOILER_LEVEL);
    }

    @Inject(method = "getHeatLevelTextComponent", at = @At("HEAD"), cancellable = true)
    private void createbiggertanks$showExpandedHeatLevel(CallbackInfoReturnable<MutableComponent> cir) {
        int configuredLimit = Config.getMaxBoilerLevel();

        // Returning without setting a value keeps Create's original text.
        if (configuredLimit == VANILLA_BOILER_LEVEL) return;

        // Reads the cached limits from the shadowed fields rather than recomputing them.
        int actualHeat = Math.min(this.activeHeat, Math.min(this.maxHeatForWater, this.maxHeatForSize));

        if (this.isPassive()) {
            cir.setReturnValue(Component.translatable("create.boiler.passive"));
            return;
        }

        if (actualHeat == 0) {
            cir.setReturnValue(Component.translatable("create.boiler.idle"));
            return;
        }

        // At or past the limit, shows the max label followed by both numbers, for example
        // "(100/100)".
        if (actualHeat >= configuredLimit) {
            cir.setReturnValue(Component.translatable("create.boiler.max_lvl")
                    .append(Component.literal(" (" + actualHeat + "/" + configuredLimit + ")")));
            return;
        }

        cir.setReturnValue(Component.translatable("create.boiler.lvl", String.valueOf(actualHeat))
                .append(Component.literal(" / " + configuredLimit)));
    }

    @Inject(method = "barComponent", at = @At("HEAD"), cancellable = true)
    private void createbiggertanks$scaleTooltipBar(int target, CallbackInfoReturnable<MutableComponent> cir) {
        if (Config.getMaxBoilerLevel() == VANILLA_BOILER_LEVEL) return;

        // Each position is scaled to 18 segments and raised to at least the one before it, so the
        // differences appended below are never negative.
        int minimumSegments = createbiggertanks$scaleToTooltip(this.minValue);
        int targetSegments = Math.max(minimumSegments, createbiggertanks$scaleToTooltip(target));
        int maximumSegments = Math.max(targetSegments, createbiggertanks$scaleToTooltip(this.maxValue));

        MutableComponent bar = Component.empty();

        // When a minimum is shown, its last segment is drawn bright green to mark where it ends.
        if (minimumSegments > 0) {
            bar.append(createbiggertanks$bars(minimumSegments - 1, ChatFormatting.DARK_GREEN));
            bar.append(createbiggertanks$bars(1, ChatFormatting.GREEN));
        }
        bar.append(createbiggertanks$bars(targetSegments - minimumSegments, ChatFormatting.DARK_GREEN));
        bar.append(createbiggertanks$bars(maximumSegments - targetSegments, ChatFormatting.DARK_RED));
        // Fills the rest with dark gray, so the bar always totals 18 characters.
        bar.append(createbiggertanks$bars(TOOLTIP_SEGMENTS - maximumSegments, ChatFormatting.DARK_GRAY));

        cir.setReturnValue(bar);
    }

    @Inject(method = "blockComponent", at = @At("HEAD"), cancellable = true)
    private void createbiggertanks$scaleFlapDisplayBar(int target, CallbackInfoReturnable<MutableComponent> cir) {
        if (Config.getMaxBoilerLevel() == VANILLA_BOILER_LEVEL) return;

        int minimumSegments = createbiggertanks$scaleToTooltip(this.minValue);
        int targetSegments = Math.max(minimumSegments, createbiggertanks$scaleToTooltip(target));
        int maximumSegments = Math.max(targetSegments, createbiggertanks$scaleToTooltip(this.maxValue));

        // Uses the same scaling with block characters: full blocks for the minimum, medium shade
        // up to the target, light shade up to the maximum, then spaces up to 18.
        String bar = "\u2588".repeat(minimumSegments)
                + "\u2592".repeat(targetSegments - minimumSegments)
                + "\u2591".repeat(maximumSegments - targetSegments)
                + " ".repeat(TOOLTIP_SEGMENTS - maximumSegments);

        cir.setReturnValue(Component.literal(bar));
    }

    private static int createbiggertanks$scaleToTooltip(int level) {
        if (level <= 0) return 0;

        // Scales proportionally and rounds up, so any positive level shows at least one segment:
        // level 7 of 100 gives 1.26, which becomes 2. Levels above the limit clamp to 18.
        double scaled = level * (double) TOOLTIP_SEGMENTS / Config.getMaxBoilerLevel();
        return Mth.clamp((int) Math.ceil(scaled), 1, TOOLTIP_SEGMENTS);
    }

    private static MutableComponent createbiggertanks$bars(int count, ChatFormatting color) {
        // Zero or negative counts draw nothing.
        return Component.literal("|".repeat(Math.max(0, count))).withStyle(color);
    }
}
