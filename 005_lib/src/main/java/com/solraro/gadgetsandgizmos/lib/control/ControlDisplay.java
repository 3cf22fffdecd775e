/*
 * Interface for display block entities driven by a control computer. A display can belong to a
 * multi-block network described by its root, and the root's size sets the drawable surface.
 * previewFrame packs the root's identity, state, size and a copy of its current frame into one
 * tag. The controller methods let a computer push changes, release the display or drop its cached
 * graph.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.view.ViewReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public interface ControlDisplay {

    BlockPos getBlockPos();
    Level getLevel();
    BlockState getBlockState();

    default BlockEntity displayBlockEntity() {
        // Throws ClassCastException if the implementor is not a BlockEntity.
        return (BlockEntity) this;
    }

    ControlDisplay networkRoot();
    String displayMode();
    void setDisplayMode(String mode);
    CompoundTag displayFrame();

    default int networkWidth() {
        return 1;
    }

    default int networkHeight() {
        return 1;
    }

    default int surfacePixelWidth() {
        // Each block adds 96 pixels, minus 24 in total: one block gives 72, a three-wide network
        // gives 264.
        return networkWidth() * 96 - 24;
    }

    default int surfacePixelHeight() {
        return networkHeight() * 96 - 24;
    }

    default int contentPixelHeight() {
        // Defaults to the surface height unless an implementation supplies another content height.
        return surfacePixelHeight();
    }

    default CompoundTag previewFrame() {
        ControlDisplay root = networkRoot();
        // A display without a network root acts as its own root.
        if (root == null) root = this;
        CompoundTag frame = new CompoundTag();
        // The Format prefix follows the namespace that registered the root block.
        String owner = BuiltInRegistries.BLOCK.getKey(root.getBlockState().getBlock()).getNamespace();
        frame.putString("Format", owner + ":acc_display");
        frame.put("Target", ViewReference.of(root.displayBlockEntity()).toTag());
        frame.putLong("Position", root.getBlockPos().asLong());
        frame.put("BlockState", NbtUtils.writeBlockState(root.getBlockState()));
        frame.putInt("BlocksWide", root.networkWidth());
        frame.putInt("BlocksHigh", root.networkHeight());
        frame.putInt("Width", root.surfacePixelWidth());
        frame.putInt("Height", root.surfacePixelHeight());
        // Copied so that later edits to the preview tag leave the display's own frame untouched.
        frame.put("Content", root.displayFrame().copy());
        return frame;
    }

    default boolean submitPreviewInput(ServerPlayer player, String action, double u, double v, int pointer) {
        // Preview input is refused by default.
        return false;
    }
    boolean interact(Player player, BlockHitResult hit, int keyCode);
    boolean isRemoved();

    void receiveControllerChanges(ControlComputer controller);

    void releaseController(ControlComputer controller);
    void invalidateControllerGraph(ControlComputer controller);
}
