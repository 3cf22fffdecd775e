package calvobex;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.trains.entity.CarriageContraption;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * <b>Waystones aboard a buildable train.</b>
 *
 * <p>Waystones recorded as riding a carriage are claimed by that carriage when it
 * is assembled ({@link #assemblyStarts}) and moved onto the Sable sub-level it is
 * converted into ({@link #carry}). The records are kept per level in
 * {@link Records}.
 */
public final class WaystoneRides {

    /** {@code -Dctf.noWaystoneRide}: switches the ride off. */
    static final boolean OFF = Boolean.getBoolean("ctf.noWaystoneRide");

    /** {@code -Dctf.noRideHolderCheck}: match a rider by touching the train instead of
     *  by the blocks that hold it. */
    static final boolean NO_HOLDER_CHECK = Boolean.getBoolean("ctf.noRideHolderCheck");

    /** How many ticks a claim made at assembly stays valid for the conversion that should spend it. */
    static final long CLAIM_TTL = 200;

    /** Only players this close to the carriage are told about it. */
    private static final double TELL_WITHIN = 64;

    /**
     * A recorded waystone: its UUID, the positions of its blocks and the blocks
     * that hold it.
     */
    record Rider(UUID uid, List<BlockPos> positions, List<BlockPos> holders) {}

    private record ClaimKey(ResourceKey<Level> dimension, BlockPos anchor) {}

    private record Claim(List<Rider> riders, long at) {}

    /**
     * Claims from every dimension share this map, keyed by dimension and anchor.
     */
    private static final Map<ClaimKey, Claim> CLAIMS = new HashMap<>();

    /** What happened at the last conversion carrying riders. */
    static volatile String lastReport = "";

    /**
     * This is the number of waystones carried cleanly; only carryOne increases it.
     */
    static int carried;

    private WaystoneRides() {}

    /** Waystones and waystonessable are loaded and the ride has not been switched off. */
    static boolean enabled() {
        return !OFF
            && ModList.get().isLoaded("waystones")
            && ModList.get().isLoaded("waystonessable");
    }

    /**
     * Only pending claims are dropped here; saved records stay.
     */
    static void clear() {
        CLAIMS.clear();
    }

    /**
     * Drops every record of this level and every pending claim.
     */
    static void clearRecords(ServerLevel level) {
        Records records = Records.peek(level);
        if (records != null && !records.riders.isEmpty()) {
            records.riders.clear();
            // Only marked dirty if there was something to clear.
            records.setDirty();
        }
        CLAIMS.clear();
    }

    /**
     * Remembers a waystone with the positions of its blocks and of the blocks
     * holding it, replacing any earlier record of the same waystone.
     */
    static void record(ServerLevel level, UUID uid, List<BlockPos> positions, List<BlockPos> holders) {
        // A waystone with no positions or no holders is not recorded.
        if (!enabled() || positions.isEmpty() || holders.isEmpty()) return;
        Records records = Records.of(level);
        // The lists are copied. An existing record under the same UUID is replaced.
        records.riders.put(uid, new Rider(uid, List.copyOf(positions), List.copyOf(holders)));
        records.setDirty();
    }

    /**
     * Whether a recorded waystone stands at this position.
     */
    static boolean isRecordedAt(ServerLevel level, BlockPos at) {
        Records records = Records.peek(level);
        if (records == null) return false;
        for (Rider rider : records.riders.values()) {
            if (rider.positions().contains(at)) return true;
        }
        return false;
    }

    // ── assembly: what is aboard ──────────────────────────────────────

    /**
     * Claims the recorded waystones whose holders are part of the carriage being
     * assembled, for the conversion that follows. Nothing is moved here.
     */
    public static void assemblyStarts(Level world, Contraption contraption, BlockPos offset) {
        // Only carriages assembled on the server are considered.
        if (!(world instanceof ServerLevel level) || !(contraption instanceof CarriageContraption)) return;
        if (!enabled()) return;
        Records records = Records.peek(level);
        if (records == null || records.riders.isEmpty()) return;
        if (!SaveGuard.handled(contraption)) return;
        // Records are only touched on the server thread.
        if (!ServerThread.here(level, "claiming a waystone for a carriage being assembled")) return;

        long now = level.getGameTime();
        // Claims older than CLAIM_TTL ticks, or stamped later than the current game time, are
        // dropped before a new one is made. For example, a claim made at tick 1000 survives at
        // 1200 but is gone at 1201.
        CLAIMS.values().removeIf(c -> now - c.at() > CLAIM_TTL || now < c.at());

        // The carriage's blocks at their world positions.
        Set<BlockPos> train = new HashSet<>();
        for (BlockPos local : contraption.getBlocks().keySet()) {
            // The carriage's local positions are shifted by the anchor and then by the assembly
            // offset. For example, local (1,0,0) with anchor (10,64,10) and offset (0,0,5) gives
            // (11,64,15).
            train.add(local.offset(contraption.anchor).offset(offset));
        }

        List<Rider> claimed = new ArrayList<>();
        var it = records.riders.values().iterator();
        while (it.hasNext()) {
            Rider rider = it.next();
            // Whose the carriage is: by its holders, or by touching when the holder check is off.
            boolean touching = NO_HOLDER_CHECK
                ? touches(rider.positions(), train)
                : rider.holders().stream().anyMatch(train::contains);
            if (!touching) continue;

            // Taken out of the records once its carriage is found, even if it cannot be carried.
            it.remove();
            records.setDirty();

            String wrong = check(level, rider);
            if (wrong == null) {
                claimed.add(rider);
            } else {
                TrainFunctionality.LOG.info(
                    "[CTF] waystone ride: {} belongs to the carriage being assembled at {} but will not be carried: {}",
                    rider.uid(), contraption.anchor.toShortString(), wrong);
            }
        }
        if (!claimed.isEmpty()) {
            // The anchor is stored immutable so the map key cannot change after it is put. A later
            // claim for the same dimension and anchor replaces this one.
            CLAIMS.put(new ClaimKey(level.dimension(), contraption.anchor.immutable()),
                new Claim(claimed, now));
            TrainFunctionality.LOG.info(
                "[CTF] waystone ride: {} waystone(s) claimed by the carriage being assembled at {}",
                claimed.size(), contraption.anchor.toShortString());
        }
    }

    // ── conversion: carrying them off ────────────────────────────────

    /**
     * Moves the waystones claimed for this carriage onto its converted sub-level,
     * then reports the outcome to the log and to nearby players.
     */
    static void carry(ServerLevel level, AbstractContraptionEntity entity,
                      ServerSubLevel sub, BlockPos plotOrigin) {
        Contraption contraption = entity.getContraption();
        // An empty claim map ends the call before any lookup.
        if (contraption == null || CLAIMS.isEmpty() || !enabled()) return;
        // Removing the claim spends it, so each claim is carried at most once. It is only found if
        // the anchor matches the one stored at assembly.
        Claim claim = CLAIMS.remove(new ClaimKey(level.dimension(), contraption.anchor));
        if (claim == null) return;
        long age = level.getGameTime() - claim.at();

        StringBuilder report = new StringBuilder();
        List<Component> aboard = new ArrayList<>();
        List<Component> leftBehind = new ArrayList<>();
        List<Component> movedBadly = new ArrayList<>();
        boolean moved = false;
        for (Rider rider : claim.riders()) {
            String outcome;
            // Stale claims are only pruned when a carriage is assembled, so a claim that is too
            // old or stamped in the future can still be found here.
            if (age < 0 || age > CLAIM_TTL) {
                outcome = "left at the station: this carriage was converted " + age + " ticks after its assembly";
            } else if (!NO_HOLDER_CHECK && rider.holders().stream()
                    .noneMatch(h -> contraption.getBlocks().containsKey(h.subtract(contraption.anchor)))) {
                // The claim was made for another carriage at the same anchor.
                outcome = "left at the station: the carriage being converted is not the one that holds it";
            } else {
                outcome = carryOne(level, contraption.anchor, sub, plotOrigin, rider);
            }
            report.append(rider.uid()).append(": ").append(outcome).append("; ");

            Component name = nameOf(level, rider.uid());
            // Outcomes are sorted by their opening words, so carryOne's replies must keep starting
            // with "carried", "MOVED BADLY" or "left at the station".
            if (outcome.startsWith("carried")) {
                aboard.add(name);
                moved = true;
            } else if (outcome.startsWith("MOVED BADLY")) {
                // Moved, but the result did not check out.
                movedBadly.add(name);
                moved = true;
            } else {
                leftBehind.add(name);
            }
        }
        lastReport = report.toString();
        TrainFunctionality.LOG.info("[CTF] waystone ride at the conversion of carriage {}: {}",
            entity.getUUID(), lastReport);
        tell(level, entity, aboard, leftBehind, movedBadly);
        // Blocks were moved: ask for a save.
        if (moved && level.getServer() != null) {
            SaveGuard.request(level.getServer(), "a waystone was moved aboard a buildable train");
        }
    }

    private static String carryOne(ServerLevel level, BlockPos anchor, ServerSubLevel sub,
                                   BlockPos plotOrigin, Rider rider) {
        // This is checked again because the world may have changed between assembly and
        // conversion.
        String wrong = check(level, rider);
        if (wrong != null) return "left at the station: " + wrong;

        // All of its blocks move, top first.
        List<BlockPos> from = new ArrayList<>(rider.positions());
        from.sort(Comparator.comparingInt(BlockPos::getY).reversed());
        // The lists from and to stay index-aligned, and the checks after the move rely on that.
        List<BlockPos> to = new ArrayList<>();
        for (BlockPos p : from) {
            // The target keeps the block's offset from the anchor, measured from plotOrigin. For
            // example, anchor (10,64,10), p (12,65,10) and plotOrigin (0,100,0) give (2,101,0).
            BlockPos target = plotOrigin.offset(p.subtract(anchor));
            if (!level.getBlockState(target).isAir()) {
                // Its spot on the deck is already taken.
                return "left at the station: its spot on the deck holds " + level.getBlockState(target);
            }
            to.add(target);
        }
        // Only moved if something on the deck touches where it would land.
        boolean held = false;
        for (BlockPos t : to) {
            for (Direction d : Direction.values()) {
                BlockPos n = t.relative(d);
                // The waystone's own other half does not count as something holding it.
                if (!to.contains(n) && !level.getBlockState(n).isAir()) held = true;
            }
        }
        if (!held) {
            return "left at the station: nothing on the deck touches its spot there";
        }

        // No move while block snapshots are being captured in this dimension.
        if (level.captureBlockSnapshots) {
            return "left at the station: block snapshots are being captured in this dimension right now";
        }

        // The block is read before the move, while the station position still holds it.
        Block block = level.getBlockState(from.get(0)).getBlock();
        try {
            // The transform uses the same anchor and plotOrigin as the targets computed above,
            // with no rotation.
            SubLevelAssemblyHelper.moveBlocks(level,
                new SubLevelAssemblyHelper.AssemblyTransform(anchor, plotOrigin, 0, Rotation.NONE, level),
                from);
        } finally {
            // Snapshot capture is left off after the move.
            level.captureBlockSnapshots = false;
        }

        // Every block must have arrived with its waystone, and left the station empty.
        StringBuilder bad = new StringBuilder();
        for (int i = 0; i < from.size(); i++) {
            BlockState there = level.getBlockState(to.get(i));
            BlockEntity be = level.getBlockEntity(to.get(i));
            if (!there.is(block) || be == null
                    || !rider.uid().equals(WaystoneHandoff.uuidOf(be, level))) {
                bad.append(" deck ").append(to.get(i).toShortString())
                    .append(" holds ").append(there);
            }
            // After the move every station position is expected to be air.
            if (!level.getBlockState(from.get(i)).isAir()) {
                bad.append(" station ").append(from.get(i).toShortString())
                    .append(" still holds ").append(level.getBlockState(from.get(i)));
            }
        }

        // Waystones must now know the waystone inside the sub-level.
        Object entry = WaystoneHandoff.waystone(level, rider.uid());
        if (entry == null) {
            bad.append(" Waystones no longer has it");
        } else if (!WaystoneHandoff.pointsInto(level, entry, sub)) {
            bad.append(" Waystones has it at ").append(WaystoneHandoff.posOf(entry));
        }

        // Super glue covering the old positions goes.
        discardGlue(level, from);

        // Carried, but not right: logged as an error.
        if (bad.length() > 0) {
            TrainFunctionality.LOG.error(
                "[CTF] waystone ride: Sable's move of waystone {} did not come out as expected:{} - please report this",
                rider.uid(), bad);
            return "MOVED BADLY:" + bad;
        }
        // This counts only carries that passed every check.
        carried++;
        return "carried aboard, now at " + WaystoneHandoff.posOf(entry);
    }

    /** {@code null} if it may be carried, otherwise the reason why not. */
    private static String check(ServerLevel level, Rider rider) {
        // This is null when the class cannot be found.
        Class<?> base = WaystoneHandoff.type("net.blay09.mods.waystones.block.WaystoneBlockBase");
        if (base == null) return "Waystones' block class is not there";
        Block block = null;
        for (BlockPos p : rider.positions()) {
            if (!level.isLoaded(p)) return "its chunk is not loaded";
            BlockState state = level.getBlockState(p);
            // Each block must be a Waystones block and also a Sable assembly listener.
            if (!base.isInstance(state.getBlock()) || !(state.getBlock() instanceof BlockSubLevelAssemblyListener)) {
                return "the block at " + p.toShortString() + " is now " + state;
            }
            // All recorded positions must hold the same block.
            if (block != null && state.getBlock() != block) return "its halves are different blocks";
            block = state.getBlock();

            BlockEntity be = level.getBlockEntity(p);
            if (be == null || !rider.uid().equals(WaystoneHandoff.uuidOf(be, level))) {
                return "the waystone at " + p.toShortString() + " is a different one";
            }
        }
        // A two-tall waystone is only carried with both halves recorded.
        BlockState first = level.getBlockState(rider.positions().get(0));
        // A block state with a "half" property is taken to be a two-tall waystone.
        boolean twoTall = first.getProperties().stream().anyMatch(property -> property.getName().equals("half"));
        if (twoTall && rider.positions().size() != 2) {
            return "only " + rider.positions().size() + " half of it was recorded";
        }

        return null;
    }

    /** Does any of the positions touch a block of the train on any side? */
    private static boolean touches(List<BlockPos> positions, Set<BlockPos> train) {
        for (BlockPos p : positions) {
            for (Direction d : Direction.values()) {
                if (train.contains(p.relative(d))) return true;
            }
        }
        return false;
    }

    /** Discards super glue whose box covers one of the moved positions. */
    private static void discardGlue(ServerLevel level, List<BlockPos> carried) {
        // The search box is the union of each moved position grown by 2 on every side. A single
        // position (0,0,0) gives a box from (-2,-2,-2) to (3,3,3).
        AABB around = new AABB(carried.get(0)).inflate(2);
        for (BlockPos p : carried) around = around.minmax(new AABB(p).inflate(2));
        for (SuperGlueEntity glue : level.getEntitiesOfClass(SuperGlueEntity.class, around)) {
            for (BlockPos p : carried) {
                // The loop breaks after a discard, so one glue entity is discarded once.
                if (glue.getBoundingBox().contains(Vec3.atCenterOf(p))) { glue.discard(); break; }
            }
        }
    }

    private static Component nameOf(ServerLevel level, UUID uid) {
        Object entry = WaystoneHandoff.waystone(level, uid);
        try {
            // Any failure in the reflective lookup, or a blank name, falls back to the generic
            // name.
            Object name = entry == null ? null : entry.getClass().getMethod("getName").invoke(entry);
            if (name instanceof Component c && !c.getString().isBlank()) {
                return Component.literal("\"").append(c).append("\"");
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // falls back to a generic name
        }
        return Component.literal("a waystone");
    }

    private static void tell(ServerLevel level, AbstractContraptionEntity entity,
                             List<Component> aboard, List<Component> leftBehind,
                             List<Component> movedBadly) {
        // With nothing to report, no message is sent.
        if (aboard.isEmpty() && leftBehind.isEmpty() && movedBadly.isEmpty()) return;
        MutableComponent said = Component.literal("");
        String sep = "";
        if (!aboard.isEmpty()) {
            said.append(Component.literal("Back aboard: ")).append(join(aboard));
            sep = ". ";
        }
        if (!leftBehind.isEmpty()) {
            said.append(Component.literal(sep + "Left at the station (see the log line \"waystone ride\"): "))
                .append(join(leftBehind));
            sep = ". ";
        }
        if (!movedBadly.isEmpty()) {
            said.append(Component.literal(sep + "Could not be put back properly - please send the log: "))
                .append(join(movedBadly));
        }
        // The message is green only when every waystone was carried cleanly.
        said.withStyle(leftBehind.isEmpty() && movedBadly.isEmpty()
            ? ChatFormatting.GREEN : ChatFormatting.YELLOW);
        for (ServerPlayer player : level.players()) {
            // Squared distances are compared, with 64 * 64 = 4096, so no square root is taken.
            if (player.distanceToSqr(entity.position()) <= TELL_WITHIN * TELL_WITHIN) {
                player.displayClientMessage(said, false);
            }
        }
    }

    private static MutableComponent join(List<Component> names) {
        MutableComponent list = Component.literal("");
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) list.append(Component.literal(", "));
            list.append(names.get(i));
        }
        return list;
    }

    // ── persistence ───────────────────────────────────────────────────

    /**
     * The riding waystones recorded for one level, saved with it.
     */
    static final class Records extends SavedData {

        private static final String NAME = "create_train_functionality_waystone_riders";

        private static final Factory<Records> FACTORY = new Factory<>(Records::new, Records::load);

        /** By waystone UUID. */
        final Map<UUID, Rider> riders = new LinkedHashMap<>();

        static Records of(ServerLevel level) {
            // This creates the data if it is absent. It is used only when writing a record.
            return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
        }

        static Records peek(ServerLevel level) {
            // This returns null when nothing has been stored. Read paths use it so they never
            // create empty data.
            return level.getDataStorage().get(FACTORY, NAME);
        }

        static Records load(CompoundTag tag, HolderLookup.Provider registries) {
            Records records = new Records();
            ListTag list = tag.getList("Riders", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag r = list.getCompound(i);
                if (!r.hasUUID("Waystone")) continue; // entries without a waystone UUID are skipped
                List<BlockPos> positions = positions(r.getLongArray("Positions"));
                List<BlockPos> holders = positions(r.getLongArray("Holders"));
                // This applies the same rule as record: a rider without positions or holders is
                // not kept.
                if (positions.isEmpty() || holders.isEmpty()) continue;
                UUID uid = r.getUUID("Waystone");
                records.riders.put(uid, new Rider(uid, positions, holders));
            }
            return records;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (Rider rider : riders.values()) {
                CompoundTag r = new CompoundTag();
                r.putUUID("Waystone", rider.uid());
                // Positions are packed with BlockPos.asLong and unpacked by positions() with
                // BlockPos.of.
                r.put("Positions", new LongArrayTag(rider.positions().stream().mapToLong(BlockPos::asLong).toArray()));
                r.put("Holders", new LongArrayTag(rider.holders().stream().mapToLong(BlockPos::asLong).toArray()));
                list.add(r);
            }
            tag.put("Riders", list);
            return tag;
        }

        private static List<BlockPos> positions(long[] packed) {
            List<BlockPos> out = new ArrayList<>();
            for (long p : packed) out.add(BlockPos.of(p));
            return out;
        }
    }
}
