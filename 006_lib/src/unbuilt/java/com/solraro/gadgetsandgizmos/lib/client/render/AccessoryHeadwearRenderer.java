/*
 * Draws a headwear accessory on a humanoid wearer's head in one of two modes chosen by factory.
 * hat draws a partial model through the head's pose, and armor draws only the head of a baked
 * outer armor layer with the given texture. Both modes skip an invisible wearer, a non-humanoid
 * parent model or a hidden head. Both also read a per-stack height from the offset function.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

public final class AccessoryHeadwearRenderer {

    private final ResourceLocation texture;
    private final Supplier<PartialModel> hat;
    private final ToDoubleFunction<ItemStack> offset;
    /**
     * Built lazily on the first armor-mode render and reused after that.
     */
    private HumanoidModel<LivingEntity> armor;

    private AccessoryHeadwearRenderer(
            final ResourceLocation texture,
            final Supplier<PartialModel> hat,
            final ToDoubleFunction<ItemStack> offset) {

        this.texture = texture;
        this.hat = hat;
        this.offset = offset;
    }

    public static AccessoryHeadwearRenderer armor(
            final ResourceLocation texture,
            final ToDoubleFunction<ItemStack> offset) {

        return new AccessoryHeadwearRenderer(texture, null, offset);
    }

    public static AccessoryHeadwearRenderer hat(
            final Supplier<PartialModel> model,
            final ToDoubleFunction<ItemStack> offset) {

        return new AccessoryHeadwearRenderer(null, model, offset);
    }

    public void render(
            final ItemStack stack,
            final LivingEntity wearer,
            final EntityModel<?> parent,
            final PoseStack poses,
            final MultiBufferSource buffers,
            final int light) {

        if (wearer.isInvisible() || !(parent instanceof HumanoidModel<?> model)
                || !model.head.visible) {
            return;
        }

        final float height = (float) offset.applyAsDouble(stack);

        // A non-null hat selects hat mode: the armor factory leaves it null, and the hat factory
        // leaves the texture null.
        if (hat != null) {
            poses.pushPose();

            // The finally block pops the pose pushed above even if rendering throws, which keeps
            // the caller's stack balanced.
            try {
                model.head.translateAndRotate(poses);

                // Any ArmorItem in the head slot enlarges the hat 1.2 times on all axes.
                if (wearer.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof ArmorItem) {
                    poses.scale(1.2f, 1.2f, 1.2f);
                }

                // The offset is read in sixteenths. For example, a height of 2 moves the model by
                // -0.5 - 2/16 = -0.625 on the head's y axis, then y and z are flipped before a
                // small fixed drop and an 8.5 degree tilt.
                poses.translate(0.0f, -0.5f - height / 16.0f, 0.0f);
                poses.scale(1.0f, -1.0f, -1.0f);
                poses.translate(0.0f, -0.140625f, 0.0f);
                poses.mulPose(Axis.XP.rotationDegrees(-8.5f));

                CachedBuffers.partial(hat.get(), Blocks.AIR.defaultBlockState())
                        .disableDiffuse()
                        .light(light)
                        .renderInto(poses, buffers.getBuffer(Sheets.cutoutBlockSheet()));
            } finally {
                poses.popPose();
            }

            return;
        }

        if (armor == null) {
            armor = new HumanoidModel<>(
                    Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR));
        }

        // Every part is hidden first, then only the head takes the parent's current pose, so no
        // other part of the armor layer is drawn. The 1.05 factors enlarge that head on each axis.
        armor.setAllVisible(false);
        armor.head.copyFrom(model.head);
        armor.hat.copyFrom(model.hat);
        armor.head.visible = true;
        armor.hat.visible = false;
        armor.head.xScale *= 1.05f;
        armor.head.yScale *= 1.05f;
        armor.head.zScale *= 1.05f;
        armor.young = model.young;

        new HeadOffsetArmorModel(armor, height).renderToBuffer(
                poses,
                ItemRenderer.getArmorFoilBuffer(
                        buffers,
                        RenderType.armorCutoutNoCull(texture),
                        stack.hasFoil()),
                light,
                OverlayTexture.NO_OVERLAY,
                -1);
    }
}
