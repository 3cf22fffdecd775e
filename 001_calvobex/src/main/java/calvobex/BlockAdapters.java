package calvobex;

import com.simibubi.create.content.kinetics.deployer.DeployerBlockEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Data that differs between a block's Create form and how it sits in a sub-level,
 * translated once, in one place.
 */
public final class BlockAdapters {
    private BlockAdapters() {}

    private static final boolean NO_VARIANTS = Boolean.getBoolean("ctf.noAdapterVariants");

    /**
     * Which block-entity types are deployers by inheritance, not by id. Cached by type id,
     * since the probe constructs an instance.
     */
    private static final Map<String, Boolean> DEPLOYER_TYPES = new ConcurrentHashMap<>();

    /**
     * Put a block entity's saved tag in its form in the SUB-LEVEL.
     */
    public static void toPlot(BlockEntity be, CompoundTag tag) {
        // An unregistered type gives the string "null", which is then looked up like any other id
        // and is not taken for a deployer.
        toPlot(String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType())), tag);
    }

    /**
     * The same, for a block entity known only by its type id.
     */
    public static void toPlot(String type, CompoundTag tag) {
        if (isDeployer(type)) deployerInventory(tag);
    }

    private static boolean isDeployer(String type) {
        //Create's own deployer needs no probe.
        if (type.equals("create:deployer")) return true;
        if (NO_VARIANTS) return false;
        // false is cached too, so each type id is probed at most once.
        return DEPLOYER_TYPES.computeIfAbsent(type, BlockAdapters::probeDeployer);
    }

    /**
     * Is `type`'s block entity, built for the first block state the type accepts, a DeployerBlockEntity?
     */
    private static boolean probeDeployer(String type) {
        var key = ResourceLocation.tryParse(type);
        var entityType = (BlockEntityType<?>)
                (key == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(key).orElse(null));
        if (entityType == null) return false;
        // Only the default state of the first block the type accepts is tried. Iteration stops
        // there, whatever the result.
        for (Block block : BuiltInRegistries.BLOCK) {
            BlockState state = block.defaultBlockState();
            if (entityType.isValid(state)) {
                // Throwable also catches errors raised while constructing a block entity outside
                // any level.
                try { return entityType.create(BlockPos.ZERO, state) instanceof DeployerBlockEntity; }
                catch (Throwable t) { return false; }//a type that cannot be built here is not taken for a deployer
            }
        }
        return false;
    }

    /**
     * Copy a deployer's held item into the first slot of its inventory, unless the inventory already holds items.
     */
    static void deployerInventory(CompoundTag tag) {
        // 9 and 10 are the NBT list and compound tag ids. A non-empty Inventory is left as it is.
        if (tag.contains("Inventory", 9) && !tag.getList("Inventory", 10).isEmpty()) return;
        var held = tag.getCompound("HeldItem");
        // getCompound gives an empty tag when HeldItem is absent, so a deployer holding nothing is
        // not changed.
        if (held.isEmpty()) return;
        // Copied, so adding "Slot" does not alter the HeldItem entry.
        var slot = held.copy();
        slot.putByte("Slot", (byte) 0);
        var inventory = new ListTag();
        inventory.add(slot);
        tag.put("Inventory", inventory);
    }
}
