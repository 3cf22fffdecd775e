package calvobex;

import com.google.common.collect.ImmutableMap;
import com.simibubi.create.api.contraption.storage.fluid.MountedFluidStorage;
import com.simibubi.create.api.contraption.storage.fluid.MountedFluidStorageType;
import com.simibubi.create.api.contraption.storage.fluid.MountedFluidStorageWrapper;
import com.simibubi.create.api.contraption.storage.item.MountedItemStorage;
import com.simibubi.create.api.contraption.storage.item.MountedItemStorageType;
import com.simibubi.create.api.contraption.storage.item.MountedItemStorageWrapper;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.MountedStorageManager;
import com.simibubi.create.content.contraptions.minecart.TrainCargoManager;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

/**
 * Points Create's mounted contraption storage at the real blocks on a train's plot while the
 * train is a sub-level, and brings Create's own copies up to date with those blocks before
 * the train is taken apart.
 */
public final class PlotStorage {
    /** Kill switch for the live view of the real blocks. */
    private static final boolean NO_LIVE = Boolean.getBoolean("ctf.noStorageLive");
    /**
     * Kill switch for syncBack. With it on, Create's copies are left as they are at take-apart,
     * although the fuel is still settled and the carriage is still detached.
     */
    private static final boolean NO_SYNC = Boolean.getBoolean("ctf.noStorageSync");
    /** Kill switch for reading a chest block entity through its own container only. */
    static final boolean NO_CHEST_HALVES = Boolean.getBoolean("ctf.noChestHalves");
    /** Kill switch for refusing to write a copy into a block that is not its storage type. */
    static final boolean NO_TYPE_GATE = Boolean.getBoolean("ctf.noStorageTypeGate");
    /**
     * Do not match Create's copy against what is accounted for elsewhere: every stack in the
     * copy is then treated as surplus. See surplus.
     */
    private static final boolean NO_SURPLUS_MATCH = Boolean.getBoolean("ctf.noSurplusMatch");
    /** Do not tell a train's cargo manager that what is on its deck has changed. */
    private static final boolean NO_CARGO_NOTIFY = Boolean.getBoolean("ctf.noCargoNotify");

    /** No side first, then every face. */
    private static final Direction[] SIDES = {null, Direction.UP, Direction.DOWN, Direction.NORTH,
            Direction.SOUTH, Direction.EAST, Direction.WEST};

    /** Managers whose carriage has been detached; no bridge is resolved for them any more. */
    private static final Map<MountedStorageManager, Boolean> DETACHED = new WeakHashMap<>();

    private PlotStorage() {
    }

    /** Where a manager's real blocks are: the sub-level it is bound to, and where the plot
     *  sits in its level. */
    public record Bridge(ServerLevel level, BlockPos origin, MountedStorageManager manager) {
        /**
         * Runs on every change made through a live view, so the cargo manager hears about it.
         */
        void changed() {
            notifyCargoChange(manager);
        }
    }

    /**
     * TrainCargoManager's changeDetected, looked up reflectively once because it is not
     * accessible from here.
     */
    private static Method changeDetected;

    private static void notifyCargoChange(MountedStorageManager manager) {
        // Only a TrainCargoManager has changeDetected, so every other manager is left alone.
        if (NO_CARGO_NOTIFY || !(manager instanceof TrainCargoManager)) {
            return;
        }
        try {
            // The lookup runs on first use. When it fails, the field stays null, so the lookup and
            // the warning happen again on the next call.
            if (changeDetected == null) {
                changeDetected = TrainCargoManager.class.getDeclaredMethod("changeDetected");
                changeDetected.setAccessible(true);
            }
            changeDetected.invoke(manager);
        } catch (ReflectiveOperationException pass) {
            TrainFunctionality.LOG.warn("[CTF] could not tell the train's cargo manager that the cargo changed", pass);
        }
    }

    /**
     * Where this manager's real blocks are, but only when exactly one linked carriage on a
     * server level claims it; a manager claimed by two carriages gets no bridge.
     */
    public static Bridge bridgeOf(MountedStorageManager manager) {
        if (NO_LIVE) {
            return null;
        }
        Bridge result = null;
        // WeakHashMap is not thread-safe, so every access goes through this lock. An entry goes
        // away once its manager is no longer referenced.
        synchronized (DETACHED) {
            if (DETACHED.containsKey(manager)) {
                return null;
            }
        }
        for (SubLevelLinks.Link link : SubLevelLinks.links()) {
            AbstractContraptionEntity carriage = link.entityRef.get();
            if (carriage == null || carriage.getContraption() == null
                    || carriage.getContraption().getStorage() != manager) {
                continue;
            }
            // Carriages on a client level are passed over, so client-side managers never get a
            // bridge.
            if (!(carriage.level() instanceof ServerLevel level)) {
                continue;
            }
            // Finding a second claimant gives no bridge at all, even though a first one was found.
            // The scan stops there, so a third claimant is never seen.
            if (result != null) {
                ambiguous(manager);
                return null;
            }
            result = new Bridge(level, link.plotOrigin, manager);
        }
        return result;
    }

    /** How many linked carriages on a server level presently claim this manager. */
    public static int linksClaiming(MountedStorageManager manager) {
        // Unlike bridgeOf, this looks at neither NO_LIVE nor DETACHED, and it counts every
        // claimant.
        int count = 0;
        for (SubLevelLinks.Link link : SubLevelLinks.links()) {
            AbstractContraptionEntity carriage = link.entityRef.get();
            if (carriage != null && carriage.getContraption() != null
                    && carriage.getContraption().getStorage() == manager && carriage.level() instanceof ServerLevel) {
                count++;
            }
        }
        return count;
    }

    /**
     * Two carriages claim the same mounted storage manager, so which plot it belongs to cannot
     * be told; counted, and said once.
     */
    private static int ambiguousBridges = 0;
    private static boolean saidAmbiguous = false;

    private static void ambiguous(MountedStorageManager manager) {
        ambiguousBridges++;
        if (saidAmbiguous) {
            return;
        }
        saidAmbiguous = true;
        TrainFunctionality.LOG.warn("[CTF] two carriages claim the same storage manager ({}), so which plot it belongs to cannot be told apart. "
                + "Create's own copies are used for it instead, as they would be without this mod. "
                + "This is what Create's shared static fallbackStorage looks like from here (CarriageContraption.getStorage() "
                + "returns it whenever a carriage's storageProxy is null); guessing would let one train's machines read and write "
                + "another train's blocks. Said once; the count is in the test report. Please report a train where storage looks wrong.",
            manager.getClass().getSimpleName());
    }

    /**
     * The number of times a second claimant was found, across every manager.
     */
    public static int ambiguousBridges() {
        return ambiguousBridges;
    }

    /** Kill switch for restoreMountedContents. */
    private static final boolean NO_MOUNTED_RESTORE = Boolean.getBoolean("ctf.noMountedRestore");

    /**
     * Puts what Create is holding for a block into the block that now stands on the plot, for
     * every position whose real block is empty while Create's copy is not. Returns the
     * description ids of the blocks filled, each preceded by a space.
     */
    public static String restoreMountedContents(ServerLevel level, Contraption contraption, BlockPos shard) {
        String route = "";
        MountedStorageManager storage = contraption.getStorage();
        if (NO_MOUNTED_RESTORE || storage == null) {
            return route;
        }
        ImmutableMap<BlockPos, MountedItemStorage> items;
        try {
            items = storage.getAllItemStorages();
        } catch (RuntimeException e) {
            TrainFunctionality.LOG.warn("[CTF] could not read Create's mounted storages", e);
            return route;
        }
        // Positions to fill, collected by both sweeps below; a set, because a position can
        // hold an item copy and a fluid copy.
        LinkedHashSet<BlockPos> notYet = new LinkedHashSet<>();
        for (Map.Entry<BlockPos, MountedItemStorage> entry : items.entrySet()) {
            BlockPos real = shard.offset(entry.getKey());
            // A position is only checked for a capability when a block entity stands there.
            IItemHandler copy = level.getBlockEntity(real) == null ? null : itemHandler(level, real);
            // A position is filled only when the real block can be read and is empty, so contents
            // already on the plot are never overwritten.
            if ((!isEmpty(entry.getValue()) || PlotSophisticated.restoresWhenEmpty(entry.getValue(), entry.getKey(), level, real))
                    && copy != null && isEmpty(copy)) {
                notYet.add(entry.getKey());
            }
        }
        // The item sweep is already done, so a failure here still leaves its positions in notYet
        // to be filled.
        try {
            storage.getFluids().storages.forEach((pos, fluidStorage) -> {
                BlockPos real = shard.offset(pos);
                IFluidHandler copy = level.getBlockEntity(real) == null ? null : fluidHandler(level, real);
                if (!isEmpty(fluidStorage) && copy != null && isEmpty(copy)) {
                    notYet.add(pos);
                }
            });
        } catch (RuntimeException e) {
            TrainFunctionality.LOG.warn("[CTF] could not read Create's mounted fluid storages", e);
        }
        StringBuilder put = new StringBuilder();
        for (BlockPos pos : notYet) {
            StructureTemplate.StructureBlockInfo info = contraption.getBlocks().get(pos);
            // Create has no block recorded at this position, so there is nothing to unmount with.
            if (info == null) {
                continue;
            }
            BlockPos real = shard.offset(pos);
            BlockEntity be = level.getBlockEntity(real);
            if (be == null) {
                continue;
            }
            try {
                // Create writes its copy into the block entity. setChanged marks the block entity
                // as changed so the new contents get saved.
                storage.unmount(level, info, real, be);
                be.setChanged();
                // The block entity is fetched again after the unmount. items.get(pos) is null for
                // a position that holds only a fluid copy.
                PlotSophisticated.ownData(level, level.getBlockEntity(real), items.get(pos), pos);
                put.append(' ').append(info.state().getBlock().getDescriptionId());
            } catch (RuntimeException e) {
                TrainFunctionality.LOG.warn("[CTF] could not put Create's stored contents into {} at {}", info.state(), real, e);
            }
        }
        return put.toString();
    }

    /**
     * Create's item copies as they stood when each manager's carriage became a sub-level,
     * by local position.
     */
    private static final Map<MountedStorageManager, Map<BlockPos, List<ItemStack>>> BASELINE =
        Collections.synchronizedMap(new WeakHashMap<>());
    static final boolean NO_COPY_BASELINE = Boolean.getBoolean("ctf.noCopyBaseline");

    public static void rememberCopies(Contraption contraption) {
        rememberCopies(contraption, false);
    }

    /** @param keepWhatWeHaveSeen leave an existing baseline for this manager as it is */
    public static void rememberCopies(Contraption contraption, boolean keepWhatWeHaveSeen) {
        MountedStorageManager storage = contraption == null ? null : contraption.getStorage();
        if (storage == null) {
            return;
        }
        // With this flag, the first snapshot taken for a manager stays in place, so a later call
        // cannot move the baseline forward.
        if (keepWhatWeHaveSeen && BASELINE.containsKey(storage)) {
            return;
        }
        Map<BlockPos, List<ItemStack>> seen = new HashMap<>();
        storage.getAllItemStorages().forEach((local, copy) -> {
            try {
                // The key is made immutable and the stacks are copied, so later changes to either
                // cannot alter the baseline.
                seen.put(local.immutable(), contentsOf(copy));
            } catch (RuntimeException e) {
                // A copy that cannot be read simply has no baseline.
                TrainFunctionality.LOG.warn("[CTF] storage: could not read Create's copy at {} for its baseline",
                    local.toShortString(), e);
            }
        });
        // This replaces any earlier baseline for the manager. A copy that could not be read has no
        // entry in the snapshot, so nothing is owed to it.
        BASELINE.put(storage, seen);
    }

    /** What is owed to Create's copy: what the copy holds beyond its baseline, minus what the
     *  real block holds. With no baseline recorded for the position, nothing is owed. */
    private static List<ItemStack> owedToTheCopy(MountedStorageManager storage, BlockPos local,
                                                 List<ItemStack> copy, List<ItemStack> real) {
        List<ItemStack> baseline;
        if (NO_COPY_BASELINE) {
            baseline = List.of();
        } else {
            Map<BlockPos, List<ItemStack>> snapshot = storage == null ? null : BASELINE.get(storage);
            baseline = snapshot == null ? null : snapshot.get(local);
            if (baseline == null) {
                // This is logged each time it happens, once for every position without a baseline.
                TrainFunctionality.LOG.info("[CTF] storage sync: no record of what Create's copy at {} held when this train became a sub-level, so nothing written only "
                        + "into the copy can be told apart from the trip - none is handed back (a loss, never a duplicate)", local.toShortString());
                return List.of();
            }
        }
        // The baseline is taken off first, then what the real block holds. For example, a baseline
        // of 10 coal, a copy of 14 coal and 3 coal in the block gives 4 over the baseline and 1
        // owed. With NO_COPY_BASELINE everything in the copy that the block does not hold is owed.
        return surplus(surplus(copy, baseline), real);
    }

    private static List<ItemStack> contentsOf(IItemHandler handler) {
        List<ItemStack> out = new ArrayList<>();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                out.add(stack.copy());
            }
        }
        return out;
    }

    /**
     * The stacks in {@code have} that {@code accountedFor} does not account for, matched by
     * item and components and counted down one against the other.
     */
    private static List<ItemStack> surplus(List<ItemStack> have, List<ItemStack> accountedFor) {
        // With matching switched off, the same list object is returned, not a copy.
        if (NO_SURPLUS_MATCH) {
            return have;
        }
        // accountedFor is copied so that counting down never changes the caller's stacks.
        List<ItemStack> remaining = new ArrayList<>();
        for (ItemStack stack : accountedFor) {
            remaining.add(stack.copy());
        }
        List<ItemStack> extra = new ArrayList<>();
        // Counts are matched across stacks, so the split of stacks does not matter. For example,
        // have [64 iron, 10 iron] against [70 iron] covers 64, then 6 of the 10, and gives [4
        // iron].
        for (ItemStack stack : have) {
            int left = stack.getCount();
            for (ItemStack against : remaining) {
                if (left <= 0) {
                    break;
                }
                // Entries counted down to nothing are empty and are skipped.
                if (against.isEmpty() || !ItemStack.isSameItemSameComponents(against, stack)) {
                    continue;
                }
                int covered = Math.min(left, against.getCount());
                against.shrink(covered);
                left -= covered;
            }
            if (left > 0) {
                // The owed stack keeps the components of the stack in have, with only the count
                // changed.
                ItemStack owed = stack.copy();
                owed.setCount(left);
                extra.add(owed);
            }
        }
        return extra;
    }

    /** Inserts the stacks into the handler; what does not fit is dropped at the carriage when
     *  it is still there. Returns the number of items inserted or dropped. */
    private static int giveBack(Level level, IItemHandler into, List<ItemStack> stacks, AbstractContraptionEntity carriage) {
        int returned = 0;
        for (ItemStack stack : stacks) {
            ItemStack left;
            try {
                // A handler that throws is treated as having taken nothing, so the whole stack
                // goes on to the drop below.
                left = ItemHandlerHelper.insertItem(into, stack.copy(), false);
            } catch (RuntimeException capacityImpossible) {
                left = stack.copy();
            }
            returned += stack.getCount() - left.getCount();
            // When the carriage is gone or removed, the remainder is neither inserted nor dropped,
            // and it is not counted in the result.
            if (!left.isEmpty() && level instanceof ServerLevel server && carriage != null && !carriage.isRemoved()) {
                Containers.dropItemStack(server, carriage.getX(), carriage.getY(), carriage.getZ(), left);
                returned += left.getCount();
            }
        }
        return returned;
    }

    /**
     * Whether the block standing on the plot now has the same mounted storage type as the copy.
     */
    static boolean createUnmountsInto(Level level, BlockPos real, MountedItemStorage copy) {
        // A block with no mounted storage type gives null here, and that never matches a copy's
        // type.
        return MountedItemStorageType.REGISTRY.get(level.getBlockState(real).getBlock()) == copy.type;
    }

    private static boolean isEmpty(IItemHandler handler) {
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            if (!handler.getStackInSlot(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static boolean isEmpty(IFluidHandler handler) {
        for (int tank = 0; tank < handler.getTanks(); tank++) {
            if (!handler.getFluidInTank(tank).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** From here no bridge is resolved for this carriage's storage manager. */
    public static void detach(AbstractContraptionEntity carriage) {
        if (carriage.getContraption() != null && carriage.getContraption().getStorage() != null) {
            synchronized (DETACHED) {
                DETACHED.put(carriage.getContraption().getStorage(), Boolean.TRUE);
            }
        }
    }

    /**
     * Capability queries that threw, keyed by block, capability and side; each is logged once
     * and answered with null.
     *
     * Kill switch: -Dctf.noSafeCapabilities=true
     */
    private static final Map<String, String> REFUSED = new ConcurrentHashMap<>();
    private static final boolean UNSAFE_CAPABILITIES = Boolean.getBoolean("ctf.noSafeCapabilities");

    static <T> T capability(Level level, BlockCapability<T, Direction> capability, BlockPos pos, Direction side) {
        // Off the server thread there is no live view: no capability is queried and the answer is
        // null.
        if (!ServerThread.here(level, "a live view of a container on a train")) {
            return null;
        }
        // With this switch on, exceptions from the query are not caught.
        if (UNSAFE_CAPABILITIES) {
            return level.getCapability(capability, pos, side);
        }
        try {
            return level.getCapability(capability, pos, side);
        } catch (RuntimeException e) {
            // What refused: the block entity type when there is one, the block when there is not.
            BlockEntity be = level.getBlockEntity(pos);
            // String concatenation turns a missing type key into "null", so the key is still
            // built.
            String there = (be == null ? level.getBlockState(pos).getBlock().getDescriptionId()
                    : BlockEntityType.getKey(be.getType()) + "") + " " + capability.name() + " "
                + (side == null ? "no side" : "" + side);
            // Only the first failure for each block, capability and side is logged and kept. Later
            // failures still get null, without a log.
            if (REFUSED.putIfAbsent(there, e.toString()) == null) {
                TrainFunctionality.LOG.warn("[CTF] {} refused a capability query ({}), treated as having none: {}",
                    there, side == null ? "no side" : side, e.toString());
            }
            return null;
        }
    }

    /** What the mod has had to step around this session, by block and capability. */
    static Map<String, String> refusals() {
        // A snapshot, so callers never see later additions.
        return Map.copyOf(REFUSED);
    }

    static IItemHandler itemHandler(Level level, BlockPos pos) {
        for (Direction side : SIDES) {
            IItemHandler handler = capability(level, Capabilities.ItemHandler.BLOCK, pos, side);
            if (handler != null) {
                return handler;
            }
        }
        return null;
    }

    /**
     * The real block's items in the shape of Create's copy: a vault's own inventory, a single
     * chest's own container, a block's own inventory of the copy's size, or the first
     * {@code copySlots} slots of its item capability.
     *
     * Kill switch: -Dctf.noChestHalves=true
     */
    static IItemHandler realItems(Level level, BlockPos pos, int copySlots) {
        if (!ServerThread.here(level, "a live view of a container on a train")) {
            return null;
        }
        BlockEntity be = level.getBlockEntity(pos);
        // A vault's own inventory is used rather than its item capability, so each vault block is
        // matched to its own copy.
        if (be instanceof ItemVaultBlockEntity vault) {
            return vault.getInventoryOfBlock();
        }
        // The chest is wrapped as its own container, so only this chest's slots are seen and not
        // those of a chest joined to it.
        if (be instanceof ChestBlockEntity chest && !NO_CHEST_HALVES) {
            return new InvWrapper(chest);
        }
        // A block's own inventory is used only when its size equals the copy's; otherwise the item
        // capability is tried.
        IItemHandler own = NO_PER_BLOCK_INVENTORY ? null : inventoryOfBlock(be, copySlots);
        if (own != null) {
            return own;
        }
        IItemHandler whole = itemHandler(level, pos);
        // A handler larger than the copy is cut down to its first copySlots slots. A handler of
        // equal or smaller size is returned whole.
        if (whole != null && whole.getSlots() > copySlots) {
            return new FirstSlots(whole, copySlots);
        }
        return whole;
    }

    static final boolean NO_PER_BLOCK_INVENTORY = Boolean.getBoolean("ctf.noPerBlockInventory");

    private static final Map<Class<?>, Optional<Method>> INVENTORY_OF_BLOCK = new ConcurrentHashMap<>();

    /**
     * The block entity's own getInventoryOfBlock, found reflectively, returned only when it has
     * as many slots as Create's copy.
     */
    private static IItemHandler inventoryOfBlock(BlockEntity be, int copySlots) {
        if (be == null) {
            return null;
        }
        // The result is cached per class, including the absence of the method, so each class is
        // looked up only once. getMethod finds public methods only, inherited ones included.
        Optional<Method> method = INVENTORY_OF_BLOCK.computeIfAbsent(be.getClass(), type -> {
            try {
                Method m = type.getMethod("getInventoryOfBlock");
                return IItemHandler.class.isAssignableFrom(m.getReturnType()) && m.getParameterCount() == 0
                    ? Optional.of(m) : Optional.<Method>empty();
            } catch (NoSuchMethodException | SecurityException | LinkageError e) {
                return Optional.empty();
            }
        });
        if (method.isEmpty()) {
            return null;
        }
        try {
            Object own = method.get().invoke(be);
            // A result that is not a handler, has a different size or throws gives null, so the
            // caller falls back to the item capability.
            return own instanceof IItemHandler handler && handler.getSlots() == copySlots ? handler : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** The block's first slots only, laid over the whole block's handler. */
    private record FirstSlots(IItemHandler whole, int slots) implements IItemHandlerModifiable {
        @Override public int getSlots() { return slots; }
        @Override public ItemStack getStackInSlot(int slot) { return whole.getStackInSlot(slot); }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return whole.insertItem(slot, stack, simulate);
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return whole.extractItem(slot, amount, simulate);
        }
        @Override public int getSlotLimit(int slot) { return whole.getSlotLimit(slot); }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return whole.isItemValid(slot, stack); }
        @Override public void setStackInSlot(int slot, ItemStack stack) {
            if (whole instanceof IItemHandlerModifiable modifiable) {
                modifiable.setStackInSlot(slot, stack);
            } else {
                // With no way to set a slot, the slot is emptied and the stack inserted. Anything
                // insertItem hands back is not kept.
                whole.extractItem(slot, whole.getStackInSlot(slot).getCount(), false);
                whole.insertItem(slot, stack, false);
            }
        }
    }

    static IFluidHandler fluidHandler(Level level, BlockPos pos) {
        for (Direction side : SIDES) {
            IFluidHandler handler = capability(level, Capabilities.FluidHandler.BLOCK, pos, side);
            if (handler != null) {
                return handler;
            }
        }
        return null;
    }

    /** Create's item copies replaced by live views of the real blocks on the plot. */
    public static MountedItemStorageWrapper items(Bridge bridge, MountedItemStorageWrapper original) {
        return items(bridge, original, true);
    }

    /** @param census note each block in PlotCensus, and fall back to what it noted when the
     *  block cannot be read */
    public static MountedItemStorageWrapper items(Bridge bridge, MountedItemStorageWrapper original, boolean census) {
        return items(bridge, original, census, false);
    }

    /** Live views that also serve solid fuel from SolidFuel while the real block cannot be read. */
    public static MountedItemStorageWrapper fuelItems(Bridge bridge, MountedItemStorageWrapper original) {
        return items(bridge, original, false, !SolidFuel.OFF);
    }

    private static MountedItemStorageWrapper items(Bridge bridge, MountedItemStorageWrapper original,
                                                   boolean census, boolean feedFurnaces) {
        if (original == null) {
            return null;
        }
        ImmutableMap.Builder<BlockPos, MountedItemStorage> views = ImmutableMap.builder();
        original.storages.forEach((local, copy) -> {
            BlockPos real = bridge.origin().offset(local);
            // The fuel views note blocks in PlotCensus as well, because they read back from it
            // when a block cannot be read.
            if (census || feedFurnaces) {
                PlotCensus.noteItems(bridge.level(), real, copy.getSlots());
            }
            // Each view keeps the copy's type and slot count, so Create sees the same kind of
            // storage at the same local position.
            views.put(local, new RealItems(copy.type, bridge.level(), real, copy.getSlots(),
                bridge::changed, census, feedFurnaces));
        });
        return new MountedItemStorageWrapper(views.build());
    }

    /** The live item views followed by the external handlers, as one handler. */
    public static CombinedInvWrapper allItems(Bridge bridge, MountedItemStorageWrapper original,
                                              List<IItemHandlerModifiable> externals) {
        List<IItemHandlerModifiable> all = new ArrayList<>();
        // Because the live views come first, their slots come before the externals' in the
        // combined slot numbers.
        all.add(items(bridge, original));
        all.addAll(externals);
        return new CombinedInvWrapper(all.toArray(new IItemHandlerModifiable[0]));
    }

    public static MountedFluidStorageWrapper fluids(Bridge bridge, MountedFluidStorageWrapper original) {
        if (original == null) {
            return null;
        }
        ImmutableMap.Builder<BlockPos, MountedFluidStorage> views = ImmutableMap.builder();
        original.storages.forEach((local, copy) -> {
            BlockPos real = bridge.origin().offset(local);
            PlotCensus.noteFluids(bridge.level(), real);
            views.put(local, new RealFluids(copy.type, bridge.level(), real, bridge::changed));
        });
        return new MountedFluidStorageWrapper(views.build());
    }

    /** A live view of a block's items; every change made through it runs {@code changed}. */
    private static final class RealItems extends MountedItemStorage implements IItemHandlerModifiable {
        private final Level level;
        private final BlockPos pos;
        private final int slots;
        private final Runnable changed;
        private final boolean census;
        private final boolean fuel;

        RealItems(MountedItemStorageType<?> type, Level level, BlockPos pos, int slots,
                  Runnable changed, boolean census, boolean fuel) {
            super(type);
            this.level = level;
            this.pos = pos;
            this.slots = slots;
            this.changed = changed;
            this.census = census;
            // Fuel is served only on a server level, because debiting it casts the level to
            // ServerLevel.
            this.fuel = fuel && level instanceof ServerLevel;
        }

        private IItemHandler real() {
            // The handler is looked up again on every call and never cached, so a block that has
            // been replaced or removed shows at once.
            return realItems(level, pos, slots);
        }

        /** What PlotCensus noted for the block, when this view uses it at all. */
        private PlotCensus.Items remembered() {
            return census || fuel ? PlotCensus.items(level, pos) : null;
        }

        @Override
        public void unmount(Level level, BlockState state, BlockPos pos, BlockEntity be) {
            // The real block already holds the contents; nothing is written back.
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            IItemHandler real = real();
            // changed runs before the write, and only when the slot would really change. With no
            // readable block, nothing is written.
            if (real != null && !ItemStack.matches(real.getStackInSlot(slot), stack)) {
                changed.run();
            }
            if (real instanceof IItemHandlerModifiable modifiable) {
                modifiable.setStackInSlot(slot, stack);
            } else if (real != null) {
                real.extractItem(slot, real.getStackInSlot(slot).getCount(), false);
                real.insertItem(slot, stack, false);
            }
        }

        @Override public int getSlots() {
            IItemHandler real = real();
            if (real != null) {
                return real.getSlots();
            }
            PlotCensus.Items memory = remembered();
            // With no readable block and nothing noted, the view has no slots.
            return memory == null ? 0 : memory.slots();
        }

        @Override public ItemStack getStackInSlot(int slot) {
            IItemHandler real = real();
            if (real != null) {
                return real.getStackInSlot(slot);
            }
            // Fuel already taken but not yet debited from the block is subtracted.
            int claimed = fuel ? SolidFuel.pending(level, pos, slot) : 0;
            PlotCensus.Items memory = remembered();
            if (memory != null && slot >= 0 && slot < memory.stacks().size()) {
                ItemStack out = memory.stacks().get(slot).copy();
                // For example, 10 coal noted with 3 pending gives 7. Pending at or above the noted
                // count gives an empty stack.
                out.shrink(claimed);
                return out;
            }
            return ItemStack.EMPTY;
        }

        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            IItemHandler real = real();
            if (real == null && fuel && !stack.isEmpty()) {
                boolean claimed = simulate
                    ? SolidFuel.canClaimRemainder(stack)
                    : SolidFuel.claimRemainder(stack);
                // With the block unreadable, a stack is either taken whole or refused whole. The
                // slot number plays no part.
                return claimed ? ItemStack.EMPTY : stack;
            }
            // With no block and no fuel, nothing is inserted and the stack comes back unchanged.
            ItemStack left = real == null ? stack : real.insertItem(slot, stack, simulate);
            if (!simulate && left.getCount() != stack.getCount()) {
                changed.run();
            }
            return left;
        }

        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            IItemHandler real = real();
            // Block unreadable: fuel is taken from what was noted and debited through SolidFuel.
            if (real == null && fuel) {
                ItemStack there = getStackInSlot(slot);
                int count = Math.min(amount, there.getCount());
                // Only fuel can be taken while the block is unreadable. Any other item comes back
                // empty.
                if (count <= 0 || !SolidFuel.isFuel(there)) {
                    return ItemStack.EMPTY;
                }
                ItemStack taken = there.copyWithCount(count);
                if (!simulate) {
                    SolidFuel.debit((ServerLevel) level, pos, slot, slots, taken);
                    changed.run();
                }
                return taken;
            }
            ItemStack got = real == null ? ItemStack.EMPTY : real.extractItem(slot, amount, simulate);
            if (!simulate && !got.isEmpty()) {
                changed.run();
            }
            return got;
        }

        @Override public int getSlotLimit(int slot) {
            IItemHandler real = real();
            // A slot limit of 0 while the block is unreadable lets nothing fit.
            return real == null ? 0 : real.getSlotLimit(slot);
        }

        @Override public boolean isItemValid(int slot, ItemStack stack) {
            IItemHandler real = real();
            return real != null && real.isItemValid(slot, stack);
        }
    }

    /** A live view of a block's fluid tanks; every change made through it runs {@code changed}. */
    private static final class RealFluids extends MountedFluidStorage {
        private final Level level;
        private final BlockPos pos;
        private final Runnable changed;

        RealFluids(MountedFluidStorageType<?> type, Level level, BlockPos pos, Runnable changed) {
            super(type);
            this.level = level;
            this.pos = pos;
            this.changed = changed;
        }

        @Override
        public void unmount(Level level, BlockState state, BlockPos pos, BlockEntity be) {
        }

        @Override public int getTanks() {
            IFluidHandler real = fluidHandler(level, pos);
            if (real != null) {
                return real.getTanks();
            }
            PlotCensus.Fluids memory = PlotCensus.fluids(level, pos);
            return memory == null ? 0 : memory.tanks();
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            IFluidHandler real = fluidHandler(level, pos);
            if (real != null) {
                return real.getFluidInTank(tank);
            }
            PlotCensus.Fluids memory = PlotCensus.fluids(level, pos);
            if (memory == null || tank < 0 || tank >= memory.contents().size()) {
                return FluidStack.EMPTY;
            }
            return memory.contents().get(tank).copy();
        }

        @Override public int getTankCapacity(int tank) {
            IFluidHandler real = fluidHandler(level, pos);
            if (real != null) {
                return real.getTankCapacity(tank);
            }
            PlotCensus.Fluids memory = PlotCensus.fluids(level, pos);
            return memory == null || tank < 0 || tank >= memory.capacities().length
                ? 0 : memory.capacities()[tank];
        }

        @Override public boolean isFluidValid(int tank, FluidStack stack) {
            IFluidHandler real = fluidHandler(level, pos);
            return real != null && real.isFluidValid(tank, stack);
        }

        @Override public int fill(FluidStack resource, FluidAction action) {
            IFluidHandler real = fluidHandler(level, pos);
            // While the block is unreadable, nothing is filled or drained. The noted contents are
            // only read, never written.
            int filled = real == null ? 0 : real.fill(resource, action);
            if (action.execute() && filled > 0) {
                changed.run();
            }
            return filled;
        }

        @Override public FluidStack drain(
                FluidStack resource, FluidAction action) {
            IFluidHandler real = fluidHandler(level, pos);
            FluidStack drained = real == null
                ? FluidStack.EMPTY : real.drain(resource, action);
            if (action.execute() && !drained.isEmpty()) {
                changed.run();
            }
            return drained;
        }

        @Override public FluidStack drain(int maxDrain, FluidAction action) {
            IFluidHandler real = fluidHandler(level, pos);
            FluidStack drained = real == null
                ? FluidStack.EMPTY : real.drain(maxDrain, action);
            if (action.execute() && !drained.isEmpty()) {
                changed.run();
            }
            return drained;
        }
    }

    /**
     * Brings Create's own copies up to date with the blocks on the plot, immediately before
     * the train is taken apart. Same-size storages are written back slot by slot; a size
     * mismatch rebuilds the copy from the real block. Items owed to the copy are put back.
     */
    public static void syncBack(ServerLevel level, AbstractContraptionEntity carriage, BlockPos shard) {
        if (level instanceof ServerLevel server) {
            // Pending fuel is settled and flushed into the blocks first, so the real blocks read
            // below already show what the trip used.
            FuelLedger.settle(server);
            SolidFuel.settle(server);
            MountedStorageManager owned = carriage.getContraption() == null ? null : carriage.getContraption().getStorage();
            if (owned != null) {
                Set<BlockPos> sockets = new HashSet<>();
                // The plot positions of every item storage in Create's copy, worked out from the
                // shard and the local key.
                for (BlockPos local : owned.getAllItemStorages().keySet()) {
                    sockets.add(shard.offset(local));
                }
                SolidFuel.flushAtTakeApart(server, sockets, carriage.position());
            }
        }
        // This runs before anything below is read, and also when the sync is switched off or there
        // is no manager, so bridgeOf answers null for this manager from here on.
        detach(carriage);
        MountedStorageManager storage = carriage.getContraption() == null ? null : carriage.getContraption().getStorage();
        if (NO_SYNC || storage == null) {
            return;
        }
        int items = 0;
        int fluids = 0;
        int skipped = 0;
        try {
            for (Map.Entry<BlockPos, MountedItemStorage> entry : storage.getAllItemStorages().entrySet()) {
                MountedItemStorage copy = entry.getValue();
                // A Sophisticated block that owns its data on the plot: what is owed to the copy
                // goes into the block, then the copy is made to match the block.
                if (PlotSophisticated.plotWins(level, shard.offset(entry.getKey()), copy)) {
                    // This is the same write-back as below, but here what is owed goes into the
                    // real block and the copy is then made to mirror the block.
                    IItemHandler held = itemHandler(level, shard.offset(entry.getKey()));
                    if (held != null) {
                        // What is owed is worked out from the block's contents before giveBack
                        // changes them.
                        int answered = giveBack(level, held, owedToTheCopy(storage, entry.getKey(), contentsOf(copy), contentsOf(held)), carriage);
                        PlotSophisticated.owedIntoReal += answered;
                        if (held.getSlots() == copy.getSlots()) {
                            for (int slot = 0; slot < held.getSlots(); slot++) {
                                ItemStack giveBackStack = held.getStackInSlot(slot);
                                if (!ItemStack.matches(giveBackStack, copy.getStackInSlot(slot))) {
                                    copy.setStackInSlot(slot, giveBackStack.copy());
                                }
                            }
                        } else {
                            // The sizes differ, so the copy is emptied and filled again from the
                            // block's stacks. Anything the copy cannot hold is not kept.
                            for (int slot = 0; slot < copy.getSlots(); slot++) {
                                copy.setStackInSlot(slot, ItemStack.EMPTY);
                            }
                            for (ItemStack stack : contentsOf(held)) {
                                ItemHandlerHelper.insertItem(copy, stack.copy(), false);
                            }
                        }
                        items++;
                        TrainFunctionality.LOG.info("[CTF] storage sync: the Sophisticated storage at {} owns its data on the deck; "
                                + "{} item(s) owed to Create's copy put into it, and its own data goes to the station", entry.getKey().toShortString(), answered);
                        continue;
                    }
                }
                IItemHandler real = realItems(level, shard.offset(entry.getKey()), copy.getSlots());
                // With no readable block, the copy is left as it is and nothing owed is handed
                // out.
                if (real == null) {
                    skipped++;
                    TrainFunctionality.LOG.info("[CTF] storage sync: {} at {}: no block with items on the sub-level any more, left as Create has it",
                        copy.type.holder.key().location(), entry.getKey().toShortString());
                    continue;
                }
                List<ItemStack> seen = contentsOf(copy);
                List<ItemStack> seenInTheBlock = contentsOf(real);
                // What is owed is worked out from the copy before any of its slots is overwritten
                // below. Once the copy matches the block, nothing in it could be told apart as
                // owed.
                List<ItemStack> kept = owedToTheCopy(storage, entry.getKey(), seen, seenInTheBlock);
                if (!NO_TYPE_GATE && !createUnmountsInto(level, shard.offset(entry.getKey()), copy)) {
                    // The copy is left as it is; what is owed to it is dropped at the carriage.
                    int lost = giveBack(level, new ItemStackHandler(0), kept, carriage);
                    skipped++;
                    TrainFunctionality.LOG.info("[CTF] storage sync: {} at {}: a {} stands there now, which Create does not write this copy into - "
                        + "its own contents go back as they are; {} item(s) owed to the copy dropped",
                        copy.type.holder.key().location(), entry.getKey().toShortString(),
                        BuiltInRegistries.BLOCK.getKey(level.getBlockState(shard.offset(entry.getKey())).getBlock()),
                        lost);
                    continue;
                }
                if (real.getSlots() != copy.getSlots()) {
                    // Different shapes: the copy is emptied and refilled from the real block,
                    // then given what is owed to it.
                    for (int slot = 0; slot < copy.getSlots(); slot++) {
                        copy.setStackInSlot(slot, ItemStack.EMPTY);
                    }
                    // The real block's contents go in first and what is owed goes in after.
                    // Anything the copy cannot hold is dropped at the carriage.
                    int landed = giveBack(level, copy, seenInTheBlock, carriage);
                    int extra = giveBack(level, copy, kept, carriage);
                    // A rebuilt copy is counted as skipped, not as brought up to date.
                    skipped++;
                    TrainFunctionality.LOG.info("[CTF] storage sync: {} at {}: the real block has {} slots and Create's copy {}, "
                        + "so the copy was rebuilt from the real block ({} item(s)) plus {} owed to it", copy.type.holder.key().location(),
                        entry.getKey().toShortString(), real.getSlots(), copy.getSlots(), landed, extra);
                    continue;
                }
                // Only slots that differ are written, so slots that already match are never set
                // again.
                for (int slot = 0; slot < real.getSlots(); slot++) {
                    ItemStack got = real.getStackInSlot(slot);
                    if (!ItemStack.matches(got, copy.getStackInSlot(slot))) {
                        copy.setStackInSlot(slot, got.copy());
                    }
                }
                // What is owed goes in on top of the block's contents. What does not fit is
                // dropped at the carriage.
                int previous = giveBack(level, copy, kept, carriage);
                if (previous > 0) {
                    TrainFunctionality.LOG.info("[CTF] storage sync: {} at {}: {} item(s) were in Create's copy and not in the real block - "
                        + "put back rather than overwritten. Before this they were destroyed at every disassembly.",
                        copy.type.holder.key().location(), entry.getKey().toShortString(), previous);
                }
                items++;
            }
            for (Map.Entry<BlockPos, MountedFluidStorage> entry : storage.getFluids().storages.entrySet()) {
                IFluidHandler real = fluidHandler(level, shard.offset(entry.getKey()));
                MountedFluidStorage copy = entry.getValue();
                // With no handler, or with a different tank count, the fluid copy is left exactly
                // as Create has it.
                if (real == null || real.getTanks() != copy.getTanks()) {
                    skipped++;
                    continue;
                }
                boolean differs = false;
                for (int tank = 0; tank < real.getTanks(); tank++) {
                    // Every tank is compared, and a difference in any one of them starts the
                    // rewrite.
                    differs |= !FluidStack.matches(real.getFluidInTank(tank), copy.getFluidInTank(tank));
                }
                if (differs) {
                    // Drain the copy, then fill it with what the real block holds.
                    FuelLedger.suppress();
                    // Bounded, so a drain that never empties cannot loop forever.
                    int steps = 0;
                    try {
                        // Each step drains as much as the copy gives. The loop stops at the first
                        // empty drain or after 64 steps.
                        while (steps < 64 && !copy.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.EXECUTE).isEmpty()) {
                            steps++;
                        }
                        for (int tank = 0; tank < real.getTanks(); tank++) {
                            FluidStack got = real.getFluidInTank(tank);
                            if (!got.isEmpty()) {
                                // fill's result is ignored, so the copy keeps only what it
                                // accepts.
                                copy.fill(got.copy(), IFluidHandler.FluidAction.EXECUTE);
                            }
                        }
                    } finally {
                        FuelLedger.release();
                    }
                }
                fluids++;
            }
        } catch (RuntimeException e) {
            TrainFunctionality.LOG.error("[CTF] storage sync failed, Create's own copy is used for what is left", e);
        }
        TrainFunctionality.LOG.info("[CTF] storage sync before the disassembly: {} item storage(s) and {} fluid storage(s) "
            + "brought up to date with the real blocks, {} left as they were", items, fluids, skipped);
    }
}
