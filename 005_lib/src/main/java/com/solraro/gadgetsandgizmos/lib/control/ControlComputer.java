/*
 * Interface that a control computer block entity implements. It exposes position, ship state, the
 * control graph, input and output values with their change journals, HUD and display interactions,
 * and camera views. The default methods assume the implementor is a BlockEntity. The portable
 * display hooks default to empty tags or false, so implementors without portable displays need not
 * override them.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.util.ValueChangeJournal;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;

import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Runtime surface of a control computer. */
public interface ControlComputer extends ComputeClusterStats.Source {

    default BlockEntity controlBlockEntity() {
        // Throws ClassCastException if the implementor is not a BlockEntity.
        return (BlockEntity) this;
    }

    BlockPos getBlockPos();
    Level getLevel();
    boolean isRemoved();
    boolean isMountedOnShipControlModule();
    String getShipName();
    BlockState getEmbeddedBlockState();
    int getActiveGraphRevision();
    boolean displaysShipInitializationProgress();
    int getShipInitializationProgressPercent();
    String getShipInitializationProgressStatus();
    Map<String, Long> getAccDisplayExecutionPulsesSnapshot();
    Map<UUID, String> getGogglesTrackerPairLabels();
    boolean unregisterGogglesTrackerPair(UUID pairId);
    boolean handleHudButtonInteraction(ServerPlayer player, String nodeId, String tag);
    boolean handleHudToggleInteraction(ServerPlayer player, String nodeId, String tag);
    CompoundTag controlGraph();
    ListTag controlPresentationNodes();
    Map<String, CompoundTag> controlInputs();
    Map<String, CompoundTag> controlOutputs();
    long controlValueRevision();
    ValueChangeJournal.Changes<String> controlInputChanges(long since);
    ValueChangeJournal.Changes<String> controlOutputChanges(long since);
    CompoundTag controlInput(String nodeId, String portId);
    CompoundTag controlShipValue(String valueId);
    CompoundTag controlShippingData();
    boolean controlInteraction(ServerPlayer player, String nodeId, String actionId, CompoundTag arguments);
    ViewReference controlCamera(CompoundTag renderState, CompoundTag target, Function<String, CompoundTag> outputs);
    void controlDisplaysDirty();

    /** Dimension id and packed block position identifying this computer. */
    default String wirelessIdentity() {
        // Needs a non-null level. It joins the dimension location with BlockPos.asLong, for
        // example minecraft:overworld followed by a colon and the packed position.
        // ControlComputers.loaded matches computers against this string.
        return getLevel().dimension().location() + ":" + getBlockPos().asLong();
    }

    default ListTag portableDisplayOutputs() {
        // By default there are no portable display outputs.
        return new ListTag();
    }
    default CompoundTag portableDisplayFrame(String displayId, int width, int height) {
        // Returns an empty frame for any display id or size unless overridden.
        return new CompoundTag();
    }
    default CompoundTag portableDisplayControl(String displayId, double u, double v) {
        return new CompoundTag();
    }
    default boolean portableDisplayText(ServerPlayer player, String displayId, double u, double v, String text) {
        // Text and input are refused by default.
        return false;
    }
    default boolean portableDisplayInput(ServerPlayer player, String displayId, String name, double u, double v, int value) {
        return false;
    }

    @Override
    default Map<String, Object> computeClusterStatistics() {
        // Reports no cluster statistics unless overridden.
        return Map.of();
    }
}
