package calvobex;

import com.simibubi.create.api.contraption.BlockMovementChecks;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The links between Create carriages and the Sable sub-levels that stand in for them: a carriage is
 * converted by copying its blocks onto a new sub-level's plot, the sub-level is then held on the
 * carriage every tick, and when the carriage is taken apart the plot's blocks go back into it and
 * the sub-level is removed. Server side; the client hears of each link through {@link LinkPayload}.
 */
public final class SubLevelLinks {

    private SubLevelLinks() {}

    /** The tag key under which a carriage entity saves the sub-level it is linked to. */
    static final String SAVED_KEY = "CtfSubLevel";

    /** One carriage and the sub-level that replaces it. */
    public static final class Link {
        public final UUID entityId;
        public final UUID subLevelId;
        /** The plot's centre block; the carriage's local position (0,0,0) sits here. */
        public final BlockPos plotOrigin;
        public volatile UUID trainId;
        public volatile int carriageIndex;
        public final WeakReference<AbstractContraptionEntity> entityRef;
        public final int blockCount;
        /** Ticks this sub-level has been held on its carriage. */
        public int ticksFollowed;
        /** The largest distance, in blocks, between the plot and its carriage found at a sync. */
        public double maxError;

        Link(UUID entityId, UUID subLevelId, BlockPos plotOrigin, UUID trainId, int carriageIndex,
             AbstractContraptionEntity entity, int blockCount) {
            this.entityId = entityId;
            this.subLevelId = subLevelId;
            this.plotOrigin = plotOrigin.immutable();
            this.trainId = trainId;
            this.carriageIndex = carriageIndex;
            this.entityRef = new WeakReference<>(entity);
            this.blockCount = blockCount;
        }
    }

    /** What readDeckInto hands each block-entity tag it reads from the deck to; the answer is stored. */
    @FunctionalInterface
    public interface DeckReader {
        CompoundTag read(BlockPos local, BlockPos plotPos, CompoundTag nbt);
    }

    /** The live links, by carriage entity uuid. */
    private static final Map<UUID, Link> LINKS = new ConcurrentHashMap<>();
    /** Per carriage entity uuid: the sub-level its saved data names, until it is linked again. */
    private static final Map<UUID, UUID> REMEMBERED = new ConcurrentHashMap<>();
    /** Sub-levels made or claimed by this mod in this run, by id only. */
    private static final Set<UUID> OURS = ConcurrentHashMap.newKeySet();

    // ---------------------------------------------------------------- lookups

    /** The link of this carriage entity, or null. */
    public static Link linkFor(UUID entityId) {
        return entityId == null ? null : LINKS.get(entityId);
    }

    /** The link whose sub-level this is, or null. */
    public static Link linkForSubLevel(UUID subLevelId) {
        if (subLevelId == null) return null;
        for (Link link : LINKS.values()) {
            if (link.subLevelId.equals(subLevelId)) return link;
        }
        return null;
    }

    /** A snapshot of every live link. */
    public static Collection<Link> links() {
        return List.copyOf(LINKS.values());
    }

    /** The live link of carriage {@code index} of this train, or null. */
    public static Link activeLinkForCarriage(UUID trainId, int index) {
        if (trainId == null) return null;
        for (Link link : LINKS.values()) {
            if (trainId.equals(link.trainId) && link.carriageIndex == index) return link;
        }
        return null;
    }

    /** Whether a live link uses this sub-level. */
    public static boolean subLevelInUse(UUID subLevelId) {
        return linkForSubLevel(subLevelId) != null;
    }

    // ---------------------------------------------------------------- ownership

    /** Whether this sub-level is the live body of one of our trains. */
    public static boolean isOneOfOurTrains(UUID subLevelId) {
        return subLevelInUse(subLevelId);
    }

    /** Whether this mod made or claimed this sub-level in this run, linked or not. */
    public static boolean isOursEvenIfOrphaned(UUID subLevelId) {
        return subLevelId != null && (OURS.contains(subLevelId) || subLevelInUse(subLevelId));
    }

    /** As above, also asking this level's saved record. */
    public static boolean isOursEvenIfOrphaned(ServerLevel level, UUID subLevelId) {
        return isOursEvenIfOrphaned(subLevelId)
                || LinkRegistry.isOurs(level, subLevelId) || LinkRegistry.isClaimed(level, subLevelId);
    }

    /** Notes a sub-level as this mod's, here and in the level's saved record. */
    static void rememberOurs(ServerLevel level, UUID subLevelId) {
        if (subLevelId == null) return;
        OURS.add(subLevelId);
        LinkRegistry.rememberOurs(level, subLevelId);
    }

    /** The sub-level this carriage's saved data names, or null. */
    public static UUID rememberedSubLevel(UUID entityId) {
        return entityId == null ? null : REMEMBERED.get(entityId);
    }

    public static void forgetRemembered(UUID entityId) {
        if (entityId != null) REMEMBERED.remove(entityId);
    }

    // ---------------------------------------------------------------- conversion

    /**
     * Copies the carriage's blocks onto the plot of a new sub-level and links the two. Returns the
     * link (the existing one if the carriage is already linked), or null when it cannot be done.
     */
    public static Link convert(ServerLevel level, CarriageContraptionEntity entity) {
        Link existing = linkFor(entity.getUUID());
        if (existing != null) return existing;
        Contraption contraption = entity.getContraption();
        if (contraption == null || !entity.isAlive()) {
            TrainFunctionality.LOG.warn("[CTF] carriage {} has no contraption to convert", entity.getUUID());
            return null;
        }
        if (!ServerThread.here(level, "converting a carriage")) return null;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            TrainFunctionality.LOG.warn("[CTF] {} has no sub-level container; carriage {} stays as it is",
                    level.dimension().location(), entity.getUUID());
            return null;
        }
        ServerSubLevel sub = container.allocateNewSubLevel(new Pose3d());
        BlockPos origin = sub.getPlot().getCenterBlock().immutable();
        Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = contraption.getBlocks();

        // Sturdy blocks first, then the brittle ones, so these have something to hold on to.
        int placed = 0;
        int storesWorldPositions = 0;
        for (boolean brittlePass : new boolean[]{false, true}) {
            for (Map.Entry<BlockPos, StructureTemplate.StructureBlockInfo> e : blocks.entrySet()) {
                StructureTemplate.StructureBlockInfo info = e.getValue();
                if (BlockMovementChecks.isBrittle(info.state()) != brittlePass) continue;
                BlockPos plotPos = origin.offset(e.getKey());
                BlockState state = TrainVillagers.onATrain(fobLit(info.state(), true));
                level.setBlock(plotPos, state, Block.UPDATE_ALL);
                placed++;
                BlockEntity be = level.getBlockEntity(plotPos);
                if (be != null && info.nbt() != null) {
                    CompoundTag tag = info.nbt().copy();
                    BlockPos was = contraption.anchor.offset(e.getKey());
                    // A world position kept in the data does not move with the block.
                    storesWorldPositions += (int) PositionScanner.scan(tag, was).stream()
                            .filter(f -> f.kind() == PositionScanner.Kind.ABSOLUTE).count();
                    tag.putInt("x", plotPos.getX());
                    tag.putInt("y", plotPos.getY());
                    tag.putInt("z", plotPos.getZ());
                    BlockAdapters.toPlot(be, tag);
                    try {
                        be.loadWithComponents(tag, level.registryAccess());
                    } catch (RuntimeException ex) {
                        TrainFunctionality.LOG.warn("[CTF] the block entity at {} on the plot would not take its data ({})",
                                plotPos.toShortString(), ex.toString());
                    }
                }
                TrainVillagers.refreshPoi(level, plotPos, state);
            }
        }
        String restored = PlotStorage.restoreMountedContents(level, contraption, origin);
        PlotStorage.rememberCopies(contraption);

        Carriage carriage = entity.getCarriage();
        UUID trainId = carriage == null || carriage.train == null ? null : carriage.train.id;
        int index = carriage == null || carriage.train == null ? -1 : carriage.train.carriages.indexOf(carriage);
        Link link = new Link(entity.getUUID(), sub.getUniqueId(), origin, trainId, index, entity, placed);
        sub.logicalPose().set(targetPose(entity, joml(Vec3.atCenterOf(origin)), origin, 1.0F));
        sub.lastPose().set(sub.logicalPose());
        LINKS.put(link.entityId, link);
        REMEMBERED.remove(link.entityId);
        rememberOurs(level, link.subLevelId);
        LinkRegistry.record(level, link);

        TrainVillagers.adopt(level, contraption.anchor, blocks, origin);
        try {
            WaystoneRides.carry(level, entity, sub, origin);
        } catch (RuntimeException | LinkageError e) {
            TrainFunctionality.LOG.warn("[CTF] a waystone could not be carried onto the train - it stays at the station", e);
        }
        SentPose.ensureRegistered(level);
        announce(entity, link, true);
        TrainFunctionality.LOG.info("[CTF] carriage {} converted into sub-level {} at plot {}: {} block(s){}{}",
                entity.getUUID(), link.subLevelId, origin.toShortString(), placed,
                restored.isEmpty() ? "" : ", stored contents put back into" + restored,
                storesWorldPositions == 0 ? "" : ", " + storesWorldPositions
                        + " world position(s) kept in block data (they do not move with the blocks)");
        return link;
    }

    /** Links this carriage to a sub-level it already had; false when that sub-level is not here or taken. */
    public static boolean relink(ServerLevel level, CarriageContraptionEntity entity, UUID subLevelId) {
        if (subLevelId == null || linkFor(entity.getUUID()) != null) return false;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || !(container.getSubLevel(subLevelId) instanceof ServerSubLevel sub)
                || sub.isRemoved() || subLevelInUse(subLevelId)) {
            return false;
        }
        Carriage carriage = entity.getCarriage();
        UUID trainId = carriage == null || carriage.train == null ? null : carriage.train.id;
        int index = carriage == null || carriage.train == null ? -1 : carriage.train.carriages.indexOf(carriage);
        int blocks = entity.getContraption() == null ? 0 : entity.getContraption().getBlocks().size();
        Link link = new Link(entity.getUUID(), subLevelId, sub.getPlot().getCenterBlock(), trainId, index, entity, blocks);
        LINKS.put(link.entityId, link);
        REMEMBERED.remove(link.entityId);
        rememberOurs(level, subLevelId);
        if (LinkRegistry.isClaimed(level, subLevelId)) LinkRegistry.rerecord(level, link);
        else LinkRegistry.record(level, link);
        PlotStorage.rememberCopies(entity.getContraption(), true);
        SentPose.ensureRegistered(level);
        announce(entity, link, true);
        TrainFunctionality.LOG.info("[CTF] carriage {} linked again to its sub-level {}", link.entityId, subLevelId);
        return true;
    }

    /** Points a carriage's link at another sub-level of ours; false when that cannot be done. */
    public static boolean rebind(ServerLevel level, UUID entityId, UUID subLevelId, BlockPos plotOrigin) {
        Link old = linkFor(entityId);
        if (old == null || subLevelId == null || plotOrigin == null || old.subLevelId.equals(subLevelId)
                || subLevelInUse(subLevelId)) {
            return false;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || !(container.getSubLevel(subLevelId) instanceof ServerSubLevel)) return false;
        AbstractContraptionEntity entity = old.entityRef.get();
        Link link = new Link(entityId, subLevelId, plotOrigin, old.trainId, old.carriageIndex, entity, old.blockCount);
        link.ticksFollowed = old.ticksFollowed;
        LINKS.put(entityId, link);
        rememberOurs(level, subLevelId);
        LinkRegistry.record(level, link);
        LinkRegistry.forget(level, old.subLevelId);
        if (entity != null) announce(entity, link, true);
        return true;
    }

    // ---------------------------------------------------------------- removal

    /** Removes a sub-level deleted without a take-apart: the waystones left in it are forgotten. */
    public static void removeSubLevel(ServerLevel level, UUID subLevelId) {
        remove(level, subLevelId, null, true);
    }

    /** Removes a sub-level whose blocks are already in the world; a plan hands its waystones off. */
    public static void removeSubLevel(ServerLevel level, UUID subLevelId, WaystoneHandoff.Plan plan) {
        remove(level, subLevelId, plan, false);
    }

    private static void remove(ServerLevel level, UUID subLevelId, WaystoneHandoff.Plan plan, boolean forgetWaystones) {
        Link link = linkForSubLevel(subLevelId);
        if (link != null) unlink(link);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null && container.getSubLevel(subLevelId) instanceof ServerSubLevel sub && !sub.isRemoved()) {
            TrainVillagers.purgePois(level, sub);
            if (forgetWaystones) WaystoneHandoff.forgetLeftIn(level, sub);
            container.removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        }
        WaystoneHandoff.apply(level, plan, true);
        OURS.remove(subLevelId);
        LinkRegistry.forget(level, subLevelId);
        LinkRegistry.forgetOurs(level, subLevelId);
        TrainVillagers.settleAfterRemoval(level);
        TrainFunctionality.LOG.info("[CTF] removed sub-level {}", subLevelId);
    }

    private static void unlink(Link link) {
        LINKS.remove(link.entityId, link);
        AbstractContraptionEntity entity = link.entityRef.get();
        if (entity != null) announce(entity, link, false);
    }

    // ---------------------------------------------------------------- take-apart

    /**
     * Before Create puts a linked carriage's blocks back into the world: the blocks on the plot,
     * as the players built them, go into Create's copy, and its storage copies are brought up to
     * date, so what lands is what was on the train.
     */
    public static void beforeDisassembly(AbstractContraptionEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        Link link = linkFor(entity.getUUID());
        Contraption contraption = entity.getContraption();
        if (link == null || contraption == null) return;
        if (!(SubLevelContainer.getContainer(level).getSubLevel(link.subLevelId) instanceof ServerSubLevel sub)) {
            TrainFunctionality.LOG.warn("[CTF] carriage {} is taken apart but its sub-level {} is not loaded; Create places its own copy",
                    link.entityId, link.subLevelId);
            return;
        }
        int before = contraption.getBlocks().size();
        readDeckInto(level, link, sub, contraption, contraption.getBlocks(), (local, plotPos, nbt) -> nbt);
        PlotStorage.syncBack(level, entity, link.plotOrigin);
        TrainFunctionality.LOG.info("[CTF] carriage {} is taken apart: {} block(s) read from its deck (Create held {})",
                link.entityId, contraption.getBlocks().size(), before);
    }

    /** After Create has put the blocks back: report, hand off, and remove the sub-level. */
    public static void afterDisassembly(AbstractContraptionEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        Link link = linkFor(entity.getUUID());
        if (link == null) return;
        if (entity.getContraption() == null || !entity.getContraption().disassembled) {
            // Nothing was put down, so the plot still holds the only copy of the build.
            TrainFunctionality.LOG.warn("[CTF] carriage {} was not taken apart after all; its sub-level {} is kept",
                    link.entityId, link.subLevelId);
            return;
        }
        try {
            LeftBehind.check(level, entity);
        } catch (RuntimeException | LinkageError e) {
            TrainFunctionality.LOG.warn("[CTF] the take-apart report failed", e);
        }
        WaystoneHandoff.Plan plan = null;
        SubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(link.subLevelId);
        if (sub instanceof ServerSubLevel server) {
            try {
                plan = WaystoneHandoff.plan(level, entity, server);
            } catch (RuntimeException | LinkageError e) {
                TrainFunctionality.LOG.warn("[CTF] the waystone hand-off could not be worked out", e);
            }
            TrainVillagers.rehome(level, server);
        }
        removeSubLevel(level, link.subLevelId, plan);
        REMEMBERED.remove(link.entityId);
        SaveGuard.disassembled(level);
    }

    /**
     * Reads the deck's blocks into a contraption's block map, keyed by carriage-local position:
     * blocks gone from the deck leave the map, and what stands there now is put in, each block
     * entity's tag passing through {@code reader}.
     */
    public static void readDeckInto(ServerLevel level, Link link, ServerSubLevel sub, Contraption contraption,
                                    Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks, DeckReader reader) {
        BlockPos origin = link.plotOrigin;
        blocks.keySet().removeIf(local -> onDeck(level.getBlockState(origin.offset(local))) == null);
        BoundingBox3ic box = sub.getPlot().getBoundingBox();
        if (box == null || box.maxX() < box.minX()) return;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    BlockState state = onDeck(level.getBlockState(at.set(x, y, z)));
                    if (state == null) continue;
                    BlockPos plotPos = at.immutable();
                    BlockPos local = plotPos.subtract(origin);
                    BlockEntity be = level.getBlockEntity(plotPos);
                    CompoundTag nbt = null;
                    if (be != null) {
                        nbt = be.saveWithFullMetadata(level.registryAccess());
                        nbt.remove("x");
                        nbt.remove("y");
                        nbt.remove("z");
                    }
                    nbt = reader.read(local, plotPos, nbt);
                    PlotTanks.fromThePlot(contraption, nbt, be);
                    blocks.put(local, new StructureTemplate.StructureBlockInfo(local, state, nbt));
                }
            }
        }
    }

    /** The state a deck block is carried as, or null for nothing to carry (air, fire). */
    private static BlockState onDeck(BlockState state) {
        if (state.isAir() || state.getBlock() instanceof BaseFireBlock) return null;
        return fobLit(state, false);
    }

    /** The fob lights while its train is a sub-level; any other state is returned as it is. */
    public static BlockState fobLit(BlockState state, boolean lit) {
        return state.getBlock() instanceof StickerBlock && state.hasProperty(StickerBlock.LIT)
                ? state.setValue(StickerBlock.LIT, lit) : state;
    }

    /** Whether a glue span already holds these two carriage-local blocks together. */
    public static boolean alreadyGlued(List<AABB> glue, BlockPos a, BlockPos b) {
        Vec3 ca = Vec3.atCenterOf(a);
        Vec3 cb = Vec3.atCenterOf(b);
        for (AABB box : glue) {
            if (box.contains(ca) && box.contains(cb)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- saving

    /** Writes the carriage's sub-level (linked, or still remembered) into its saved data. */
    public static void saveLink(Entity entity, CompoundTag tag) {
        Link link = linkFor(entity.getUUID());
        UUID sub = link != null ? link.subLevelId : rememberedSubLevel(entity.getUUID());
        if (sub != null) tag.putUUID(SAVED_KEY, sub);
    }

    /** Remembers the sub-level named in the carriage's saved data, for AutoConvert to link again. */
    public static void loadLink(Entity entity, CompoundTag tag) {
        if (tag.hasUUID(SAVED_KEY) && linkFor(entity.getUUID()) == null) {
            REMEMBERED.put(entity.getUUID(), tag.getUUID(SAVED_KEY));
        }
    }

    /** Forgets this world's links and what hangs on them, when the server stops. */
    public static void forgetEverything() {
        LINKS.clear();
        REMEMBERED.clear();
        OURS.clear();
        SentPose.forgetEverything();
        LinkRegistry.resetTimers();
        AutoConvert.reset();
        TickOrder.clear();
        SubLevelSplits.clear();
        Conductors.clear();
        HoneyGlue.clear();
        ClimberTargets.clear();
        sentSamples = 0;
        sentWorstTicks = 0;
        saidOffRails = false;
    }

    // ---------------------------------------------------------------- ticking

    /**
     * Holds every linked sub-level of this level on its carriage: a carriage that is gone lets
     * its link go (the saved record keeps the claim), a carriage whose train changed is
     * re-recorded.
     */
    public static void syncAll(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        for (Link link : links()) {
            AbstractContraptionEntity entity = link.entityRef.get();
            if (entity == null || entity.isRemoved()) {
                unlink(link);
                REMEMBERED.put(link.entityId, link.subLevelId);
                TrainFunctionality.LOG.info("[CTF] carriage {} is gone from the level; its sub-level {} waits for it",
                        link.entityId, link.subLevelId);
                continue;
            }
            if (entity.level() != level) continue;
            if (!(container.getSubLevel(link.subLevelId) instanceof ServerSubLevel sub) || sub.isRemoved()) {
                unlink(link);
                TrainFunctionality.LOG.warn("[CTF] the sub-level {} of carriage {} is gone; the carriage is an ordinary train again",
                        link.subLevelId, link.entityId);
                continue;
            }
            if (entity instanceof CarriageContraptionEntity cce && cce.getCarriage() != null
                    && cce.getCarriage().train != null) {
                Carriage carriage = cce.getCarriage();
                int index = carriage.train.carriages.indexOf(carriage);
                if (!carriage.train.id.equals(link.trainId) || index != link.carriageIndex) {
                    link.trainId = carriage.train.id;
                    link.carriageIndex = index;
                    LinkRegistry.rerecord(level, link);
                }
            }
            double error = poseError(level, link);
            if (Double.isFinite(error)) link.maxError = Math.max(link.maxError, error);
            hold(sub, entity, link);
            link.ticksFollowed++;
        }
    }

    /** After a physics tick: puts each linked sub-level of that level back on its carriage. */
    public static void holdPose(SubLevelPhysicsSystem system) {
        ServerLevel level = system.getLevel();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        for (Link link : links()) {
            AbstractContraptionEntity entity = link.entityRef.get();
            if (entity == null || entity.isRemoved() || entity.level() != level) continue;
            if (container.getSubLevel(link.subLevelId) instanceof ServerSubLevel sub) hold(sub, entity, link);
        }
    }

    private static void hold(ServerSubLevel sub, AbstractContraptionEntity entity, Link link) {
        sub.logicalPose().set(targetPose(entity, sub.logicalPose().rotationPoint(), link.plotOrigin, 1.0F));
    }

    /** Residuals seen after a send, in ticks of travel, and whether an off-rails one was said. */
    static int sentSamples;
    static double sentWorstTicks;
    private static boolean saidOffRails;

    /** After the container has sent its poses: how far each linked plot was from its carriage. */
    public static void afterSend(SubLevelContainer container) {
        if (!(container instanceof ServerSubLevelContainer server)) return;
        ServerLevel level = server.getLevel();
        for (Link link : links()) {
            AbstractContraptionEntity entity = link.entityRef.get();
            if (entity == null || entity.level() != level) continue;
            double error = poseError(level, link);
            if (!Double.isFinite(error)) continue;
            double speed = entity.getDeltaMovement().length();
            boolean calibrated = speed > 1.0e-6;
            double ticks = calibrated ? error / speed : Double.NaN;
            sentSamples++;
            if (calibrated) sentWorstTicks = Math.max(sentWorstTicks, ticks);
            SentPoseMaths.Verdict verdict = SentPoseMaths.verdict(SentPose.registeredAnywhere(), sentSamples, calibrated, ticks);
            if (verdict == SentPoseMaths.Verdict.OFF_RAILS && !saidOffRails) {
                saidOffRails = true;
                TrainFunctionality.LOG.warn("[CTF] the pose sent for sub-level {} was {} tick(s) of travel off its carriage {}",
                        link.subLevelId, String.format("%.2f", ticks), link.entityId);
            }
        }
    }

    /** How far, in blocks, the plot origin is drawn from where its carriage has it; NaN when either is missing. */
    public static double poseError(ServerLevel level, Link link) {
        AbstractContraptionEntity entity = link.entityRef.get();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel sub = container == null ? null : container.getSubLevel(link.subLevelId);
        if (entity == null || sub == null) return Double.NaN;
        Vector3d onPlot = sub.logicalPose().transformPosition(joml(Vec3.atCenterOf(link.plotOrigin)), new Vector3d());
        Vec3 onCarriage = entity.toGlobalVector(new Vec3(0.5, 0.5, 0.5), 1.0F);
        return onPlot.distance(onCarriage.x, onCarriage.y, onCarriage.z);
    }

    // ---------------------------------------------------------------- poses

    /**
     * The pose that puts plot position {@code origin + p} where the carriage has its local
     * position {@code p}, turning about {@code rotationPoint} (a plot position).
     */
    public static Pose3d targetPose(AbstractContraptionEntity entity, Vector3dc rotationPoint, BlockPos origin,
                                    float partialTick) {
        Vec3 x = entity.applyRotation(new Vec3(1, 0, 0), partialTick);
        Vec3 y = entity.applyRotation(new Vec3(0, 1, 0), partialTick);
        Vec3 z = entity.applyRotation(new Vec3(0, 0, 1), partialTick);
        Quaterniond orientation = new Quaterniond().setFromNormalized(
                new Matrix3d(x.x, x.y, x.z, y.x, y.y, y.z, z.x, z.y, z.z)).normalize();
        Vec3 at = entity.toGlobalVector(new Vec3(rotationPoint.x() - origin.getX(),
                rotationPoint.y() - origin.getY(), rotationPoint.z() - origin.getZ()), partialTick);
        return new Pose3d(new Vector3d(at.x, at.y, at.z), orientation, rotationPoint);
    }

    /** The pose asked for at a drawn frame: the carriage as it is drawn at that partial tick. */
    public static Pose3d drawnTargetPose(AbstractContraptionEntity entity, Vector3dc rotationPoint, BlockPos origin,
                                         float framePartialTick) {
        return targetPose(entity, rotationPoint, origin, Math.clamp(framePartialTick, 0.0F, 1.0F));
    }

    private static Vector3d joml(Vec3 v) {
        return new Vector3d(v.x, v.y, v.z);
    }

    /** Tells the players who track this carriage whether it is linked, and its plot. */
    private static void announce(AbstractContraptionEntity entity, Link link, boolean linked) {
        PacketDistributor.sendToPlayersTrackingEntity(entity, new LinkPayload(entity.getId(), linked, link.plotOrigin));
    }
}
