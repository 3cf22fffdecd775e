/*
 * Lets registered sources map the crosshair's block hit to a block entity that implements
 * BlockHoverDetails, then shows that entity's details as a tooltip while sneaking and as a custom
 * outline. The first registration installs the locator and three event listeners once; later
 * registrations only add to the source map. Every event recomputes the selection from the current
 * hit result. Sources are asked in registration order, and the first entity with non-null details
 * wins, so nothing is cached between frames. Hit points are made relative to the block origin
 * before details are requested, and outlines are taken back to world space before drawing.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.interaction.BlockHoverDetails;
import com.solraro.gadgetsandgizmos.lib.interaction.BlockHoverTargets;
import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client HUD/block-outline layer for providers that implement {@link BlockHoverDetails}. */
public final class BlockHoverOverlay {
    /**
     * Insertion order is the query order, so an earlier registration takes precedence when several
     * sources claim the same hit.
     */
    private static final Map<ResourceLocation, Function<BlockHitResult, BlockEntity>> SOURCES =
        new LinkedHashMap<>();
    /**
     * Guarded by the synchronized register method, so the listeners are added at most once.
     */
    private static boolean installed;

    private BlockHoverOverlay() {
    }

    /** Registers a client block-entity source. Registering the same id twice throws. */
    public static synchronized void register(
        final ResourceLocation id,
        final Function<BlockHitResult, BlockEntity> source
    ) {
        // A null id or source fails in requireNonNull; a duplicate id leaves the existing source
        // in place and throws.
        if (SOURCES.putIfAbsent(Objects.requireNonNull(id), Objects.requireNonNull(source)) != null) {
            throw new IllegalArgumentException("Block hover provider already registered: " + id);
        }
        if (installed) {
            return;
        }
        installed = true;
        // Installs localHit as the shared hover target locator, alongside the listeners.
        BlockHoverTargets.locator(BlockHoverOverlay::localHit);
        NeoForge.EVENT_BUS.addListener(BlockHoverOverlay::renderGui);
        NeoForge.EVENT_BUS.addListener(BlockHoverOverlay::renderWorld);
        NeoForge.EVENT_BUS.addListener(BlockHoverOverlay::highlight);
    }

    private record Selection(BlockEntity entity, BlockHoverDetails.Details details) {
    }

    private static Selection selected() {
        final Minecraft mc = Minecraft.getInstance();
        // There is no selection while a screen is open, the GUI is hidden, or the crosshair is not
        // on a block.
        if (
            mc.level == null
                || mc.player == null
                || mc.screen != null
                || mc.options.hideGui
                || !(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK
        ) {
            return null;
        }
        for (final Function<BlockHitResult, BlockEntity> source : SOURCES.values()) {
            final BlockEntity entity = source.apply(hit);
            // A source can return null, a removed or detached entity, or one without hover
            // details; each of these is skipped in favour of the next source.
            if (
                entity == null
                    || entity.isRemoved()
                    || entity.getLevel() == null
                    || !(entity instanceof BlockHoverDetails details)
            ) {
                continue;
            }
            final Vec3 localHit = localHit(entity);
            if (localHit == null) {
                continue;
            }
            // A null result means the entity has nothing to show at that point, and the search
            // moves on to the next source.
            final BlockHoverDetails.Details value = details.hoverDetails(localHit);
            if (value != null) {
                return new Selection(entity, value);
            }
        }
        return null;
    }

    private static Vec3 localHit(final BlockEntity entity) {
        final Minecraft mc = Minecraft.getInstance();
        if (
            entity == null
                || entity.getLevel() == null
                || !(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK
        ) {
            return null;
        }
        Vec3 point = hit.getLocation();
        final Vec3 blockOrigin = Vec3.atLowerCornerOf(entity.getBlockPos());
        // The block's shape at its own position decides which hit points count as being on this
        // block.
        final VoxelShape support = entity.getBlockState().getShape(entity.getLevel(), entity.getBlockPos());
        // A hit outside the block's own bounds is treated as a world-space hit and mapped into local space.
        if (
            support.isEmpty()
                || !support.bounds().inflate(0.001).contains(point.subtract(blockOrigin))
        ) {
            point = WorldSpaces.toLocalPosition(entity, point);
        }
        // Both paths end relative to the block origin. A block at (3, 70, -2) hit at (3.5, 71.0,
        // -1.5) gives (0.5, 1.0, 0.5), which a full cube inflated by 0.001 still contains.
        final Vec3 localPoint = point.subtract(blockOrigin);
        // The 0.001 inflation accepts hits lying exactly on a box face; a point outside every box
        // of the shape yields null.
        return support.toAabbs().stream().anyMatch(box -> box.inflate(0.001).contains(localPoint)) ? localPoint : null;
    }

    private static void renderGui(final RenderGuiEvent.Post event) {
        final Selection selected = selected();
        final LocalPlayer player = Minecraft.getInstance().player;
        // The tooltip needs sneaking, at least one line, and the entity not reporting the details
        // as shown in the player's equipment. The cast holds because selected only returns
        // BlockHoverDetails entities.
        if (
            selected == null
                || selected.details().lines().isEmpty()
                || player == null
                || !player.isShiftKeyDown()
                || ((BlockHoverDetails) selected.entity()).hoverDetailsInEquipment(player)
        ) {
            return;
        }
        final GuiGraphics graphics = event.getGuiGraphics();
        // Placed 12 pixels right of and 8 pixels below the screen centre, so it sits beside the
        // crosshair.
        graphics.renderComponentTooltip(
            Minecraft.getInstance().font,
            selected.details().lines(),
            graphics.guiWidth() / 2 + 12,
            graphics.guiHeight() / 2 + 8
        );
    }

    private static void highlight(final RenderHighlightEvent.Block event) {
        final Selection selected = selected();
        // The default outline is kept when there is no selection or the outline shape is empty.
        if (selected == null || selected.details().outline().isEmpty()) {
            return;
        }
        // Hide the default outline; renderWorld draws this selection's outline instead.
        event.setCanceled(true);
    }

    private static void renderWorld(final RenderLevelStageEvent event) {
        // Draws once per frame, at the stage after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        final Selection selected = selected();
        if (selected == null || selected.details().outline().isEmpty()) {
            return;
        }
        final PoseStack pose = event.getPoseStack();
        final MultiBufferSource.BufferSource buffers =
            Minecraft.getInstance().renderBuffers().bufferSource();
        final Vec3 camera = event.getCamera().getPosition();
        final Vec3 origin = Vec3.atLowerCornerOf(selected.entity().getBlockPos());
        final int color = selected.details().color();
        // Only the low 24 bits are used and alpha is ignored: 0xFF8000 gives 1.0, about 0.502 and
        // 0.0.
        final float red = ((color >> 16) & 0xFF) / 255.0F;
        final float green = ((color >> 8) & 0xFF) / 255.0F;
        final float blue = (color & 0xFF) / 255.0F;
        pose.pushPose();
        try {
            // The corners below are absolute world coordinates, so the camera position is
            // subtracted once for the whole outline.
            pose.translate(-camera.x, -camera.y, -camera.z);
            // Outline boxes are in block-local coordinates. Each box is inflated by 0.001 and
            // listed as its four bottom corners, then its four top corners in the same order.
            for (AABB box : selected.details().outline().toAabbs()) {
                box = box.inflate(0.001);
                final Vec3[] corners = {
                    new Vec3(box.minX, box.minY, box.minZ),
                    new Vec3(box.maxX, box.minY, box.minZ),
                    new Vec3(box.maxX, box.minY, box.maxZ),
                    new Vec3(box.minX, box.minY, box.maxZ),
                    new Vec3(box.minX, box.maxY, box.minZ),
                    new Vec3(box.maxX, box.maxY, box.minZ),
                    new Vec3(box.maxX, box.maxY, box.maxZ),
                    new Vec3(box.minX, box.maxY, box.maxZ)
                };
                for (int i = 0; i < corners.length; i++) {
                    // Each corner is shifted by the block origin, passed through toWorldPosition
                    // for the entity, then through projectOut for its level.
                    corners[i] = WorldSpaces.projectOut(
                        selected.entity().getLevel(),
                        WorldSpaces.toWorldPosition(selected.entity(), corners[i].add(origin))
                    );
                }
                WorldAreaOverlayRenderer.edges(
                    pose,
                    buffers.getBuffer(RenderType.lines()),
                    corners,
                    red,
                    green,
                    blue
                );
            }
        } finally {
            pose.popPose();
            // Ending the lines batch here submits the outline within this stage; it runs even if
            // drawing throws.
            buffers.endBatch(RenderType.lines());
        }
    }
}
