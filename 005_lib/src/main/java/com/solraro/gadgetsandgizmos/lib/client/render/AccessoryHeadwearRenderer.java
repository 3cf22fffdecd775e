/*
 * Draws a head accessory on a humanoid wearer in one of two modes fixed at construction. The armor
 * factory leaves the hat supplier null, so render takes the texture path; the hat factory leaves
 * the texture null, so render hands off to renderHat. Both paths read the vertical offset from the
 * worn stack on every call. The armor path bakes one outer-armor humanoid model per instance on
 * first use and rewrites its head pose every frame from the parent model, so an instance keeps
 * mutable state across calls. renderHat and transformHat are static and can be called without an
 * instance.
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

/**
 * Draws a head accessory either as an armor texture on a slightly enlarged outer-armor head, or as a
 * partial model placed in hat space on the wearer's head.
 */
public final class AccessoryHeadwearRenderer {
    private final ResourceLocation texture;
    private final Supplier<PartialModel> hat;
    private final ToDoubleFunction<ItemStack> offset;
    /**
     * Baked on the first armor-mode render and reused afterwards; it stays null for hat-mode
     * instances.
     */
    private HumanoidModel<LivingEntity> armor;

    private AccessoryHeadwearRenderer(
        final ResourceLocation texture,
        final Supplier<PartialModel> hat,
        final ToDoubleFunction<ItemStack> offset
    ) {
        this.texture = texture;
        this.hat = hat;
        this.offset = offset;
    }

    /** Creates a layer that draws the texture on an outer-armor head model. */
    public static AccessoryHeadwearRenderer armor(
        final ResourceLocation texture,
        final ToDoubleFunction<ItemStack> offset
    ) {
        return new AccessoryHeadwearRenderer(texture, null, offset);
    }

    /** Creates a layer that draws a partial model as a hat. The offset is measured in sixteenths of a block. */
    public static AccessoryHeadwearRenderer hat(
        final Supplier<PartialModel> model,
        final ToDoubleFunction<ItemStack> offset
    ) {
        return new AccessoryHeadwearRenderer(null, model, offset);
    }

    public void render(
        final ItemStack stack,
        final LivingEntity wearer,
        final EntityModel<?> parent,
        final PoseStack poses,
        final MultiBufferSource buffers,
        final int light
    ) {
        // Nothing is drawn for an invisible wearer, a parent model that is not humanoid, or a
        // hidden head part; the pattern binding also supplies the humanoid model used below.
        if (
            wearer.isInvisible()
                || !(parent instanceof HumanoidModel<?> model)
                || !model.head.visible
        ) {
            return;
        }
        // Evaluated per call, so the height can change with the stack's data.
        final float height = (float) this.offset.applyAsDouble(stack);
        if (this.hat != null) {
            renderHat(this.hat.get(), wearer, model, poses, buffers, light, height);
            return;
        }
        if (this.armor == null) {
            this.armor =
                new HumanoidModel<>(
                    Minecraft.getInstance().getEntityModels()
                        .bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)
                );
        }
        // Every part is hidden and then only the head is re-enabled, so just the head box of the
        // outer-armor layer is drawn, posed like the parent's head.
        this.armor.setAllVisible(false);
        this.armor.head.copyFrom(model.head);
        this.armor.hat.copyFrom(model.hat);
        this.armor.head.visible = true;
        this.armor.hat.visible = false;
        // Grows the copied head by 5% on each axis, so a unit edge becomes 1.05.
        this.armor.head.xScale *= 1.05F;
        this.armor.head.yScale *= 1.05F;
        this.armor.head.zScale *= 1.05F;
        // Copying the young flag gives baby wearers the same head scaling as the parent model.
        this.armor.young = model.young;
        // HeadOffsetArmorModel receives the posed armor model together with the stack's height.
        // The buffer below adds the enchantment glint only when the stack has foil. The layer is
        // drawn with no overlay and opaque white, so the texture is not tinted.
        final HeadOffsetArmorModel offset = new HeadOffsetArmorModel(this.armor, height);
        offset.renderToBuffer(
            poses,
            ItemRenderer.getArmorFoilBuffer(
                buffers,
                RenderType.armorCutoutNoCull(this.texture),
                stack.hasFoil()
            ),
            light,
            OverlayTexture.NO_OVERLAY,
            0xFFFFFFFF
        );
    }

    /** Renders a partial hat model in the wearer's head space. */
    public static void renderHat(
        final PartialModel hat,
        final LivingEntity wearer,
        final HumanoidModel<?> model,
        final PoseStack poses,
        final MultiBufferSource buffers,
        final int light,
        final float offset
    ) {
        // The checks are repeated because this static method can be called directly; a null model
        // also skips drawing.
        if (hat == null || wearer.isInvisible() || !model.head.visible) {
            return;
        }
        // The finally block pops the pose, so the caller's stack stays balanced even if rendering
        // throws.
        poses.pushPose();
        try {
            // Any ArmorItem in the head slot counts as a helmet and selects the larger hat scale.
            transformHat(
                model,
                poses,
                wearer.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof ArmorItem,
                offset
            );
            // The partial is rendered with an air block state, diffuse shading off and the given
            // packed light, into the cutout block sheet buffer.
            CachedBuffers.partial(hat, Blocks.AIR.defaultBlockState())
                .disableDiffuse()
                .light(light)
                .renderInto(poses, buffers.getBuffer(Sheets.cutoutBlockSheet()));
        } finally {
            poses.popPose();
        }
    }

    /** Moves the pose from the model's head into hat space, enlarged when a helmet is worn. */
    public static void transformHat(
        final HumanoidModel<?> model,
        final PoseStack poses,
        final boolean armored,
        final float offset
    ) {
        // Starts from the head part's pivot and rotation, so the hat follows head turns.
        model.head.translateAndRotate(poses);
        if (armored) {
            // Makes the hat 20% larger so it sits over a helmet.
            poses.scale(1.2F, 1.2F, 1.2F);
        }
        // Moves by half a block plus the offset in sixteenths: an offset of 2 gives -0.5 - 0.125 =
        // -0.625 on the y axis.
        poses.translate(0.0F, -0.5F - offset / 16.0F, 0.0F);
        // Mirrors y and z, so the translate and tilt that follow act in the mirrored frame.
        poses.scale(1.0F, -1.0F, -1.0F);
        // Shifts by -0.2 * 0.703125 = -0.140625 along the mirrored y axis; the next line then
        // tilts the hat 8.5 degrees about x.
        poses.translate(0.0F, -0.2F * 0.703125F, 0.0F);
        poses.mulPose(Axis.XP.rotationDegrees(-8.5F));
    }
}
