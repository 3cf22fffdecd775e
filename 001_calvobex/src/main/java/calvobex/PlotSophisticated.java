package calvobex;

import com.simibubi.create.api.contraption.storage.item.MountedItemStorage;
import com.simibubi.create.api.contraption.storage.item.MountedItemStorageType;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.MountedStorageManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Lets a Sophisticated Storage block placed on the deck keep its own data while the train exists, instead of sharing
 * it with the copy Create mounts, and gives the packed data back when the train is taken apart.
 *
 * <p>Sophisticated Storage is reached only by reflection, so without it installed this class stays dormant.</p>
 */
public final class PlotSophisticated {

    /** Override: {@code -Dctf.noSophisticatedPlotWins=true} turns this off. */
    static final boolean OFF = Boolean.getBoolean("ctf.noSophisticatedPlotWins");

    /** Persistent-data flag on a storage block entity that owns its own data on the deck. */
    static final String MARKER = "create_train_functionality_deck_owns_storage";

    /** Custom-data flag on a mounted copy's stack, set once its block was given its own data. */
    static final String HANDED_OVER = "create_train_functionality_handed_to_deck";

    /** The tag key holding the storage wrapper in a storage block's NBT. */
    static final String STORAGE_KEY = "storageWrapper";

    /** Keys taken from the block as it is now rather than from the packed tag, after Create unmounted into it. */
    private static final String[] CONTROLLER_KEYS = { "controllerPos", "isLinkedToController" };

    /** Local positions that keep the old handling; for tests. */
    static final Set<BlockPos> LEGACY_FOR_TESTS = ConcurrentHashMap.newKeySet();

    /** Storage blocks given their own data on a train. */
    static int aliasCuts;

    static int owedIntoReal;

    /** Tags handed to Create's load with the storage wrapper removed. */
    static int keptOutOfCreatesLoad;

    /** Storage blocks reloaded from the packed tag after Create unmounted into them. */
    static int reloaded;

    /** Storage blocks reloaded from the packed tag where Create did not unmount into them. */
    static int keptOwnData;

    /** Actors that stood down because the deck block owns its data. */
    static int gatedActors;

    /** What was recorded for one block: the full packed tag, whether the deck owned it, whether it was handed over. */
    public record Plan(CompoundTag full, boolean marked, boolean handedOver) {}

    /** Per contraption, the stripped tags handed to Create, keyed by identity, with the plan for each. */
    private static final Map<Contraption, Map<CompoundTag, Plan>> PLANS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Null until resolved. Being volatile, its write in active also makes the fields set by
     * resolve before it visible to other threads.
     */
    private static volatile Boolean resolved;

    /**
     * Set only by resolve and read only while active() is true; a failed resolve can leave some
     * set, but they are never used then.
     */
    private static Class<?> mountedBase;
    private static Class<?> storageBlockEntity;
    private static Method getStorageStack, isLinkedStorage, getStorageWrapper, onInit;
    private static DataComponentType<?> linkedEndpoint, storageUuid;

    private PlotSophisticated() {}

    /** Whether Sophisticated Storage is installed and reachable; resolved once. */
    static boolean active() {
        // Checked before resolving, so when turned off nothing from Sophisticated Storage is
        // looked up.
        if (OFF) return false;
        Boolean r = resolved;
        // resolve rechecks under its lock, so a caller that arrives after the result was stored
        // gets it without running the lookups again.
        if (r == null) resolved = r = resolve();
        return r;
    }

    /** Missing classes mean Sophisticated Storage is not installed; a part that cannot be reached is logged once. */
    private static synchronized boolean resolve() {
        if (resolved != null) return resolved;
        try {
            mountedBase = Class.forName("net.p3pp3rf1y.sophisticatedcore.compat.create.MountedStorageBase");
            storageBlockEntity = Class.forName("net.p3pp3rf1y.sophisticatedstorage.block.StorageBlockEntity");
            // Only checked for presence: without the Create integration class the feature stays
            // off.
            Class.forName("net.p3pp3rf1y.sophisticatedstoragecreateintegration.storage.MountedSophisticatedStorage");
        } catch (ClassNotFoundException | LinkageError e) {
            // Missing classes are the normal "not installed" case, so nothing is logged.
            return false;
        }
        try {
            getStorageStack = mountedBase.getMethod("getStorageStack");
            isLinkedStorage = storageBlockEntity.getMethod("isLinkedStorage");
            getStorageWrapper = storageBlockEntity.getMethod("getStorageWrapper");
            onInit = Class.forName("net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper")
                    .getMethod("onInit", Level.class);
            linkedEndpoint = component("sophisticatedcore:linked_storage_endpoint");
            storageUuid = component("sophisticatedcore:storage_uuid");
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            TrainFunctionality.LOG.warn(
                    "[CTF] Sophisticated Storage is installed but this mod cannot reach a part of it it needs ({}), "
                            + "so Sophisticated storage on buildable trains is handled the old way: upgrades can be "
                            + "lost at a take-apart after a restart, including on trains a working version had "
                            + "already converted. Please report this with your Sophisticated versions.", e.toString());
            return false;
        }
    }

    /** Looked up by registry id, so this class does not link against Sophisticated Storage. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static DataComponentType<?> component(String id) throws NoSuchFieldException {
        DataComponentType<?> type =
                (DataComponentType<?>) BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(id));
        // An unregistered id comes back null. It is turned into a lookup failure so resolve logs
        // it and returns false.
        if (type == null) throw new NoSuchFieldException("data component " + id);
        return type;
    }

    /** The stack a Sophisticated mounted storage was built from, or null. */
    private static ItemStack stackOf(MountedItemStorage copy) {
        // Anything that is not a Sophisticated mounted storage gives null, so every caller treats
        // it as not a whole-block copy.
        if (copy == null || !active() || !mountedBase.isInstance(copy)) return null;
        try {
            return (ItemStack) getStorageStack.invoke(copy);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { return null; }
    }

    /** A copy of a whole storage block carries its {@code storage_uuid} and no linked endpoint. */
    static boolean isWholeBlockCopy(MountedItemStorage copy) {
        ItemStack stack = stackOf(copy);
        // A stack with a linked endpoint is a linked storage rather than a whole block, even when
        // it has a uuid.
        return stack != null && stack.has(storageUuid) && !stack.has(linkedEndpoint);
    }

    /** Whether the copy's block was already given its own data. */
    static boolean handedOver(MountedItemStorage copy) {
        ItemStack stack = stackOf(copy);
        // A stack without the flag reads false.
        return stack != null && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getBoolean(HANDED_OVER);
    }

    /** A Sophisticated storage block entity that is not a linked storage; false for anything that cannot be asked. */
    static boolean isStorageBlockEntity(BlockEntity be) {
        if (be == null || !active() || !storageBlockEntity.isInstance(be)) return false;
        try {
            // A null result fails to unbox and is caught, giving false.
            return !(Boolean) isLinkedStorage.invoke(be);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { return false; }
    }

    /** Whether this storage block owns its own data on the deck. */
    static boolean deckOwns(BlockEntity be) {
        return isStorageBlockEntity(be) && be.getPersistentData().getBoolean(MARKER);
    }

    /** Whether the storage block at {@code target} can restore this copy; only on the server thread. */
    static boolean restoresWhenEmpty(MountedItemStorage copy, BlockPos local, Level level, BlockPos target) {
        // The cheap checks run first. Off the server thread the answer is always false.
        return !LEGACY_FOR_TESTS.contains(local) && isWholeBlockCopy(copy)
                && isStorageBlockEntity(level.getBlockEntity(target))
                && level.getServer() != null && level.getServer().isSameThread();
    }

    /**
     * Gives the placed storage block its own data by reloading it from a copy of itself, marks it as owned by the
     * deck and leaves a receipt on the mounted copy's stack.
     */
    static void ownData(Level level, BlockEntity be, MountedItemStorage copy, BlockPos local) {
        if (LEGACY_FOR_TESTS.contains(local) || !isWholeBlockCopy(copy)
                || !isStorageBlockEntity(be) || !ServerThread.here(level, "a Sophisticated storage on a train")) return;
        try {
            // The block is loaded from a copy of its own save, so the reloaded data holds none of
            // the tag objects that were saved.
            CompoundTag own = be.saveWithFullMetadata(level.registryAccess()).copy();
            be.loadWithComponents(own, level.registryAccess());
            // The wrapper is re-initialised only after the reload, so onInit sees the new data.
            initialise(level, be);
            be.getPersistentData().putBoolean(MARKER, true);
            be.setChanged();
            // The receipt read back by handedOver.
            ItemStack stack = stackOf(copy);
            if (stack != null) {
                stack.set(DataComponents.CUSTOM_DATA, stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                        .update(t -> t.putBoolean(HANDED_OVER, true)));
            }
            // This and the other counters are plain ints, and they are bumped only after the
            // server-thread check.
            aliasCuts++;
        } catch (RuntimeException | LinkageError e) {
            TrainFunctionality.LOG.warn("[CTF] a Sophisticated storage at {} on a train could not be given its own "
                    + "data; it is handled as before", be.getBlockPos().toShortString(), e);
        }
    }

    /** Runs {@code IStorageWrapper.onInit} on the block's wrapper after its data was reloaded. */
    private static void initialise(Level level, BlockEntity be) {
        try {
            // onInit receives the wrapper the block holds after the reload.
            onInit.invoke(getStorageWrapper.invoke(be), level);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            TrainFunctionality.LOG.warn("[CTF] the Sophisticated storage at {} was not re-initialised after its data "
                    + "was reloaded; it will be at its next load", be.getBlockPos().toShortString(), e);
        }
    }

    /** Whether the plot's block wins over the mounted copy: it owns its data and Create would unmount into it. */
    static boolean plotWins(Level level, BlockPos plotPos, MountedItemStorage copy) {
        return isWholeBlockCopy(copy) && deckOwns(level.getBlockEntity(plotPos))
                && PlotStorage.createUnmountsInto(level, plotPos, copy);
    }

    /**
     * Removes the storage wrapper from the tag handed to Create's load where Create would unmount the copy into the
     * block, and records the full tag and what to do with it after the unmount.
     */
    static CompoundTag forTheBlockMap(Contraption contraption, BlockPos local, CompoundTag nbt, Level level, BlockPos plotPos) {
        // On any miss the tag is returned unchanged, and Create loads the full tag as before.
        if (contraption == null || nbt == null || !nbt.contains(STORAGE_KEY)
                || contraption.getStorage() == null) return nbt;
        BlockEntity be = level.getBlockEntity(plotPos);
        if (!isStorageBlockEntity(be)) return nbt;
        // A position with no mounted storage gives null, which isWholeBlockCopy rejects.
        MountedItemStorage mounted = contraption.getStorage().getAllItemStorages().get(local);
        if (!isWholeBlockCopy(mounted)
                || !PlotStorage.createUnmountsInto(level, plotPos, mounted)) return nbt;
        // Copied, so the recorded full tag still keeps the storage wrapper.
        CompoundTag forCreate = nbt.copy();
        forCreate.remove(STORAGE_KEY);
        keptOutOfCreatesLoad++;
        // Keyed by identity, so planFor finds a plan only when given this exact forCreate
        // instance. An equal tag built elsewhere does not match.
        PLANS.computeIfAbsent(contraption, c -> Collections.synchronizedMap(new IdentityHashMap<>()))
                .put(forCreate, new Plan(nbt, deckOwns(be), handedOver(mounted)));
        return forCreate;
    }

    /**
     * Null when inactive, when nothing was recorded for the contraption, or when the tag is not a
     * recorded instance.
     */
    public static Plan planFor(Contraption contraption, StructureTemplate.StructureBlockInfo info) {
        if (!active() || info == null || info.nbt() == null) return null;
        Map<CompoundTag, Plan> mine = PLANS.get(contraption);
        return mine == null ? null : mine.get(info.nbt());
    }

    /** Whether Create's unmount is skipped: the copy was handed over and the block is not marked as deck-owned. */
    public static boolean skipsUnmount(Plan plan, MountedStorageManager storage, StructureTemplate.StructureBlockInfo info) {
        // A copy that was handed over but whose block is no longer marked must not be unmounted
        // into the block.
        return plan != null && plan.handedOver() && !plan.marked() && createUnmounts(storage, info);
    }

    private static boolean createUnmounts(MountedStorageManager storage, StructureTemplate.StructureBlockInfo info) {
        Object copy = storage.getAllItemStorages().get(info.pos());
        // Create unmounts only when the mounted storage type registered for the placed block
        // matches the copy's own type.
        return isWholeBlockCopy((MountedItemStorage) copy) && MountedItemStorageType.REGISTRY.get(info.state().getBlock()) == ((MountedItemStorage) copy).type;
    }

    /**
     * Loads the recorded full tag back into the placed block after Create's unmount, unless Create unmounted into an
     * unmarked block. Where Create did unmount, the controller keys are taken from what the block holds now.
     */
    public static void afterUnmount(Level level, BlockPos pos, Plan plan, MountedStorageManager storage,
            StructureTemplate.StructureBlockInfo info, boolean skipped) {
        if (plan == null) return;
        // A skipped unmount never counts as unmounted.
        boolean unmounted = !skipped && createUnmounts(storage, info);
        // Create unmounted into a block the deck did not own, so Create's result is left as it is.
        if (unmounted && !plan.marked()) return;
        BlockEntity be = level.getBlockEntity(pos);
        if (!isStorageBlockEntity(be)) return;
        try {
            CompoundTag tag = plan.full().copy();
            if (unmounted) {
                CompoundTag now = be.saveWithoutMetadata(level.registryAccess());
                for (String key : CONTROLLER_KEYS) {
                    // A key missing from the block now is also removed from the packed tag, so a
                    // controller link it no longer has is not brought back.
                    if (now.contains(key)) tag.put(key, now.get(key).copy());
                    else tag.remove(key);
                }
            }
            be.loadWithComponents(tag, level.registryAccess());
            // Cleared so that after the take-apart the block no longer counts as deck-owned.
            be.getPersistentData().remove(MARKER);
            if (unmounted) {
                initialise(level, be);
                reloaded++;
            } else keptOwnData++;
            be.setChanged();
        } catch (RuntimeException | LinkageError e) {
            TrainFunctionality.LOG.error("[CTF] the Sophisticated storage at {} could not be given back what it held "
                    + "on the train", pos.toShortString(), e);
        }
    }

    /** Call once the contraption is placed: drops what was recorded for it. */
    public static void placed(Contraption contraption) {
        // The weak map would also drop the entry once the contraption is collected; this drops it
        // sooner.
        PLANS.remove(contraption);
    }

    /** Whether an actor working on the copy should stand down because the deck block owns its data; server thread only. */
    static boolean copyStandsDown(Level level, BlockPos plotPos) {
        // Off the server thread, on the client, or when inactive, an actor never stands down.
        if (level == null || level.isClientSide() || !active() || level.getServer() == null
                || !level.getServer().isSameThread()) return false;
        if (deckOwns(level.getBlockEntity(plotPos))) {
            gatedActors++;
            return true;
        }
        return false;
    }
}
