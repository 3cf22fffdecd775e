package calvobex;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.entity.CarriageContraption;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.AcquirePoi;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TrainVillagers {

    private static final int PERIOD_TICKS = 10;
    // How close a villager has to be to a block it has found to take it.
    private static final double REACH = 2.0;
    // How far a villager on a sub-level looks for a job block.
    private static final int SEARCH_RADIUS = 16;
    // Cycle after which a villager gives up a potential job site it has not reached.
    private static final int GIVE_UP_TICKS = 1200; // 1 minute
    // System properties: -Dctf.mobDebug=true logs what the villagers are doing; each -Dctf.no*
    // switch disables one mechanism.
    private static final boolean DEBUG = Boolean.getBoolean("ctf.mobDebug");
    private static final boolean NO_SLEEP = Boolean.getBoolean("ctf.noSleep");
    private static final boolean NO_KEEP = Boolean.getBoolean("ctf.noKeepMemories");
    private static final boolean NO_SETTLE = Boolean.getBoolean("ctf.noSettle");
    private static final boolean NO_BED_FIX = Boolean.getBoolean("ctf.noBedFix");
    // Disables handing the villagers' memories over to the train's blocks at assembly.
    private static final boolean NO_ADOPT = Boolean.getBoolean("ctf.noAdopt");
    // Disables registering the point-of-interest records of the blocks placed back in the world at
    // disassembly.
    private static final boolean NO_POI_NOW = Boolean.getBoolean("ctf.noPoiNow");
    // Disables the wait after being woken or while trading before a villager is sent to bed again.
    private static final boolean NO_WAKE_COOLDOWN = Boolean.getBoolean("ctf.noWakeCooldown");
    // Disables waking a villager that lies in the sleeping pose away from its bed or on a foot half.
    private static final boolean NO_REPAIR = Boolean.getBoolean("ctf.noRepair");
    // Disables keeping the point-of-interest records of the train's blocks alive during assembly.
    private static final boolean NO_PHANTOM_POI = Boolean.getBoolean("ctf.noPhantomPoi");
    // Disables releasing the job site of a villager on a train whose job block is gone.
    private static final boolean NO_JOB_LIVENESS = Boolean.getBoolean("ctf.noJobLiveness");
    // Disables the server-thread check before purging or handing back points of interest.
    private static final boolean NO_OFF_THREAD_GUARD = Boolean.getBoolean("ctf.noOffThreadGuard");
    // Disables keeping the memories of a villager asleep in a bed on a sub-level that Sable does not
    // report as tracking it.
    private static final boolean NO_SLEEPER_KEEP = Boolean.getBoolean("ctf.noSleeperKeep");
    // Disables the restriction to sub-levels this mod owns; orphaned sub-levels count as ours anyway.
    private static final boolean NO_OWNER_GATE = Boolean.getBoolean("ctf.noMobOwnerGate");
    // Disables the checks that a villager is working and has not worked recently before it restocks
    // at its job block.
    private static final boolean NO_WORK_HOURS = Boolean.getBoolean("ctf.noWorkHours");
    private static final int WORK_COOLDOWN_TICKS = 600;
    private static final int WAKE_COOLDOWN_TICKS = 100;
    // Counts the villagers asleep in a bed on a sub-level that Sable does not report as tracking
    // them. Written by the server thread; volatile so other threads read it current.
    public static volatile int sleepersWithoutTracking = 0;
    // The train's job blocks and beds at their world positions, with their types. Filled in
    // assemblyStarts, read in assemblyDone - both on the server thread, one after the other.
    private static List<Map.Entry<BlockPos, Holder<PoiType>>> pendingAssembly = null;
    private static AABB assemblyBox = null;
    private static long assemblyStart = 0;
    private static long assemblyWatchUntil = 0;
    private static ResourceKey<Level> assemblyDimension = null;
    private static final Map<Integer, String> ASSEMBLY_WATCH = new HashMap<>();
    // How many job blocks have been assigned to villagers on sub-levels.
    public static volatile int assignments = 0;

    private TrainVillagers() {
    }

    /**
     * Every 10 game ticks, looks after the villagers on the sub-levels this mod owns: their beds,
     * their job blocks and their sleep.
     */
    public static void tick(ServerLevel level) {
        watchAssembly(level);
        // watchAssembly runs before this gate so the assembly watch sees every tick. Everything
        // below runs on game times divisible by 10, for example 1240 but not 1234.
        if (level.getGameTime() % PERIOD_TICKS != 0L) return;
        expirePhantoms(level);
        if (!AFTER_DISASSEMBLY.isEmpty()) watchAfterDisassembly(level);
        var container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        for (var subLevel : container.getAllSubLevels()) {
            if (!(subLevel instanceof ServerSubLevel sub) || sub.isRemoved()) continue;
            // Our trains only; see [NO_OWNER_GATE].
            if (!NO_OWNER_GATE && !SubLevelLinks.isOursEvenIfOrphaned(level, sub.getUniqueId())) continue;
            // The stale-bed sweep needs the game time to be a multiple of both PERIOD_TICKS and
            // 100. With 10 that is every 100 ticks; with a PERIOD_TICKS that does not divide 100
            // it would run less often.
            if (level.getGameTime() % 100L == 0L) freeStaleBeds(level, sub);
            var box = sub.boundingBox();
            AABB region = new AABB(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()).inflate(2.0);
            for (var villager : level.getEntitiesOfClass(Villager.class, region)) {
                // A villager belongs to this sub-level if Sable tracks it there or it is asleep in a
                // bed on it.
                var sleepAt = sleepingSubLevel(level, villager);
                var tracking = Sable.HELPER.getTrackingSubLevel(villager);
                // && binds tighter than ||, so this skips a villager that is dead, or that is
                // neither tracked on this sub-level nor asleep on it.
                if (!villager.isAlive() || tracking != sub && sleepAt != sub) continue;
                // Reaching here with tracking != sub means sleepAt == sub.
                if (tracking != sub) {
                    // Asleep here but not tracked here: the case the sleeper clause in
                    // keepsOnTheTrain is for. Logged the first time, counted always.
                    sleepersWithoutTracking++;
                    if (DEBUG || sleepersWithoutTracking == 1) TrainFunctionality.LOG.info(
                            "[CTF] villager {} is asleep in a bed on sub-level {} but Sable does not report it as "
                                    + "tracking that sub-level. This is the case keepsOnTheTrain's sleeper clause exists "
                                    + "for; without it the villager would lose its bed claim while asleep, and home() "
                                    + "cannot repair it because it returns early for a sleeping villager.",
                            villager.getId(), sub.getUniqueId());
                }
                handle(level, sub, villager);
            }
        }
    }

    private static void handle(ServerLevel level, ServerSubLevel sub, Villager villager) {
        var brain = villager.getBrain();
        // The villager's position in the sub-level's plot coordinates.
        Vec3 local = sub.logicalPose().transformPositionInverse(villager.position());
        // Bed handling runs before the job branch, so it happens even when that branch returns
        // early.
        home(level, sub, villager, local);
        var job = brain.getMemory(MemoryModuleType.JOB_SITE);
        if (job.isPresent()) {
            // A job site off this sub-level also stops the search below; the villager already has
            // a job.
            if (!onSubLevel(level, sub, job.get())) return;
            // A job site whose block is gone is released; otherwise the villager would keep it for
            // ever and never take another job.
            if (!NO_JOB_LIVENESS && !stillAJobBlock(level, job.get().pos())) {
                // The claim is released only while a record is still there; otherwise just the
                // memory is erased.
                if (level.getPoiManager().getType(job.get().pos()).isPresent()) {
                    villager.releasePoi(MemoryModuleType.JOB_SITE);
                }
                brain.eraseMemory(MemoryModuleType.JOB_SITE);
                TrainFunctionality.LOG.info(
                        "[CTF] villager {}'s job block at plot position {} is gone, so its job site has been released "
                                + "- without this it would keep that memory for ever and never take another job.",
                        villager.getId(), job.get().pos().toShortString());
                return;
            }
            work(level, villager, job.get().pos(), local);
            // Walk to the job block while the work activity is running.
            goToWork(villager, job.get().pos(), local);
            return;
        }
        // Babies take no job.
        if (villager.isBaby()) return;
        VillagerProfession profession = villager.getVillagerData().getProfession();
        var potential = brain.getMemory(MemoryModuleType.POTENTIAL_JOB_SITE);
        if (potential.isPresent()) {
            // A potential job site elsewhere is left to the villager's own behaviours.
            if (!onSubLevel(level, sub, potential.get())) return;
            var pos = potential.get().pos();
            // REACH is compared squared: 2.0 * 2.0 = 4.0, measured to the centre of the block.
            if (local.distanceToSqr(Vec3.atCenterOf(pos)) <= REACH * REACH) assign(level, villager, pos);
            else if (giveUpNow(villager.tickCount) || !stillAJobBlock(level, pos)) {
                villager.releasePoi(MemoryModuleType.POTENTIAL_JOB_SITE);
                brain.eraseMemory(MemoryModuleType.POTENTIAL_JOB_SITE);
            }
            return;
        }
        var pois = level.getPoiManager();
        // Search around the villager's plot position: a jobless villager takes any job block, one with
        // a profession only its own kind.
        var found = pois.findAllClosestFirstWithType(t -> profession == VillagerProfession.NONE
                            ? professionForPoi(t) != null : profession.heldJobSite().test(t),
                p -> true, BlockPos.containing(local), SEARCH_RADIUS, PoiManager.Occupancy.HAS_SPACE).findFirst();
        if (DEBUG && villager.tickCount % 100 < PERIOD_TICKS) TrainFunctionality.LOG.info(
                "[CTF] villager {} on a sub-level looks for a job block around plot position {}: {}",
                villager.getId(), BlockPos.containing(local), found.isPresent() ? found.get().getSecond() : "none found");
        if (found.isEmpty()) return;
        var pos = found.get().getSecond();
        var claimedType = found.get().getFirst();
        // Claim exactly the block that was found.
        if (pois.take(t -> t.equals(claimedType), (t, p) -> p.equals(pos), pos, 1).isEmpty()) return;
        brain.setMemory(MemoryModuleType.POTENTIAL_JOB_SITE, GlobalPos.of(level.dimension(), pos));
        TrainFunctionality.LOG.info(
                "[CTF] villager {} on a sub-level found a job block ({}) at plot position {}",
                villager.getId(), claimedType.unwrapKey().map(k -> k.location().getPath()).orElse("?"), pos);
    }

    /** The state a block takes on a train: a bed loses its occupied flag. */
    static BlockState onATrain(BlockState state) {
        // Without this a bed would read as occupied on the train. home() only lies a villager down
        // in a bed that is not occupied, and takeVacantBed skips occupied beds.
        if (!NO_BED_FIX && state.getBlock() instanceof BedBlock && state.getValue(BedBlock.OCCUPIED)) {
            return state.setValue(BedBlock.OCCUPIED, false);
        }
        return state;
    }

    // The largest plot volume the stale-bed sweep has walked so far; logged each time it grows.
    private static long worstBedScanVolume = 0;

    /** Frees the beds on a sub-level that are marked as occupied while nobody sleeps in them. */
    private static void freeStaleBeds(ServerLevel level, ServerSubLevel sub) {
        if (NO_BED_FIX) return;
        var b = sub.getPlot().getBoundingBox();
        // An empty box has max below min; only X is checked.
        if (b.maxX() < b.minX()) return;
        // The cast makes the whole product long. Example: a 16x8x32 plot gives 4096 blocks.
        long volume = (long) (b.maxX() - b.minX() + 1) * (b.maxY() - b.minY() + 1) * (b.maxZ() - b.minZ() + 1);
        if (volume > worstBedScanVolume) {
            worstBedScanVolume = volume;
            TrainFunctionality.LOG.info("[CTF] bed scan: the stale-bed sweep walks {} blocks for this carriage "
                    + "({}x{}x{}), once every 100 ticks, and only for sub-levels this mod owns. That is the "
                    + "whole cost of it - it is bounded by the plot's bounding box, not unbounded.", volume,
                    b.maxX() - b.minX() + 1, b.maxY() - b.minY() + 1, b.maxZ() - b.minZ() + 1);
        }
        var pos = new BlockPos.MutableBlockPos();
        for (int x = b.minX(); x <= b.maxX(); x++) {
            for (int y = b.minY(); y <= b.maxY(); y++) {
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!(state.getBlock() instanceof BedBlock) || !state.getValue(BedBlock.OCCUPIED)) continue;
                    var bedPos = pos.immutable();
                    boolean tenant = false;
                    var content = sub.boundingBox();
                    var near = new AABB(content.minX(), content.minY(), content.minZ(),
                            content.maxX(), content.maxY(), content.maxZ()).inflate(4.0);
                    for (var entity : level.getEntitiesOfClass(LivingEntity.class, near)) {
                        // getConnectedDirection points to the other half, so a sleeper whose
                        // sleeping position is either half counts as the tenant.
                        BlockPos foot = bedPos.relative(BedBlock.getConnectedDirection(state));
                        if (entity.isSleeping() && entity.getSleepingPos().map(p -> p.equals(bedPos) || p.equals(foot)).orElse(false)) {
                            tenant = true;
                            break;
                        }
                    }
                    if (!tenant) {
                        // Flag 3 updates neighbours and sends the change to clients.
                        level.setBlock(bedPos, state.setValue(BedBlock.OCCUPIED, false), 3);
                        TrainFunctionality.LOG.info(
                                "[CTF] a bed on a sub-level was marked as occupied with nobody in it, and has been freed (plot position {})",
                                bedPos);
                    }
                }
            }
        }
    }

    // ── takeover at assembly, granting at disassembly ──────────────────────────

    /** Hands the job and home memories of villagers around an assembling contraption over to the
     * same blocks at their plot positions. */
    static void adopt(ServerLevel level, BlockPos anchor,
                      Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks, BlockPos plotOrigin) {
        // The key is the world position, anchor plus offset; the value is the plot position, plot
        // origin plus the same offset. Example: anchor (100,64,200), offset (1,0,2) and plot
        // origin (4096,64,4096) map (101,64,202) to (4097,64,4098).
        var worldToPlot = new HashMap<BlockPos, BlockPos>();
        for (var entry : blocks.entrySet()) {
            if (PoiTypes.forState(entry.getValue().state()).isPresent()) {
                worldToPlot.put(anchor.offset(entry.getKey()), plotOrigin.offset(entry.getKey()));
            }
        }
        adopt(level, worldToPlot);
    }

    /** Hands the memories over, given the world position and plot position of each job block and
     * bed. */
    static void adopt(ServerLevel level, Map<BlockPos, BlockPos> worldToPlot) {
        // adoptMemories needs a non-empty map; with an empty one its search area would stay null.
        if (NO_ADOPT || worldToPlot.isEmpty()) return;
        TrainFunctionality.LOG.info("[CTF] assembly: {} job blocks and beds of the train, at world positions {}",
                worldToPlot.size(), worldToPlot.keySet());
        // The finally block drops the kept-alive records even if handing over the memories throws.
        try {
            adoptMemories(level, worldToPlot);
        } finally {
            // The records kept alive at the world positions are no longer needed.
            for (var world : worldToPlot.keySet()) dropPhantom(level, world);
        }
    }

    private static void adoptMemories(ServerLevel level, Map<BlockPos, BlockPos> worldToPlot) {
        AABB area = null;
        for (var pos : worldToPlot.keySet()) {
            // Each position is grown by 48 blocks and the boxes are merged into one search area.
            AABB box = new AABB(pos).inflate(48.0);
            area = area == null ? box : area.minmax(box);
        }
        var pois = level.getPoiManager();
        for (var villager : level.getEntitiesOfClass(Villager.class, area)) {
            TrainFunctionality.LOG.info("[CTF] assembly: villager {} ({}) remembers job {}, potential job {}, home {}",
                    villager.getId(), villager.getVillagerData().getProfession(),
                    villager.getBrain().getMemory(MemoryModuleType.JOB_SITE).map(g -> g.pos().toShortString()).orElse("-"),
                    villager.getBrain().getMemory(MemoryModuleType.POTENTIAL_JOB_SITE).map(g -> g.pos().toShortString()).orElse("-"),
                    villager.getBrain().getMemory(MemoryModuleType.HOME).map(g -> g.pos().toShortString()).orElse("-"));
            for (var kind : HANDED_OVER) {
                var old = villager.getBrain().getMemory(kind);
                if (old.isEmpty() || old.get().dimension() != level.dimension()) continue;
                var plot = worldToPlot.get(old.get().pos());
                if (plot == null) continue;
                // Any type is accepted at exactly the plot position. If that record has no free
                // claim, the memory is erased below.
                var got = pois.take(t -> true, (t, p) -> p.equals(plot), plot, 1);
                // The claim in the world is released whatever happens to the memory.
                if (pois.getType(old.get().pos()).isPresent()) releaseQuietly(pois, old.get().pos());
                if (got.isPresent()) {
                    villager.getBrain().setMemory(kind, GlobalPos.of(level.dimension(), plot));
                    TrainFunctionality.LOG.info(
                            "[CTF] villager {}: its {} in the world is now the one on the train at plot position {}",
                            villager.getId(), kind, plot);
                } else {
                    villager.getBrain().eraseMemory(kind);
                }
            }
        }
    }

    /** Releases a claim on a point of interest, logging instead of failing when there is none. */
    private static void releaseQuietly(PoiManager pois, BlockPos pos) {
        try {
            pois.release(pos);
        } catch (IllegalStateException noTicket) {
            TrainFunctionality.LOG.warn("[CTF] the point of interest at {} had no ticket to release", pos);
        }
    }

    /** Registers point-of-interest records for the job blocks and beds placed back in the world
     * around a disassembling sub-level. */
    private static void registerWorldPois(ServerLevel level, ServerSubLevel sub) {
        if (NO_POI_NOW) return;
        var b = sub.boundingBox();
        var pois = level.getPoiManager();
        int count = 0;
        // Covers the sub-level box plus 2 blocks on each side. betweenClosed reuses one mutable
        // position, hence immutable() before storing.
        for (var pos : BlockPos.betweenClosed(
                BlockPos.containing(b.minX() - 2, b.minY() - 2, b.minZ() - 2),
                BlockPos.containing(b.maxX() + 2, b.maxY() + 2, b.maxZ() + 2))) {
            var type = PoiTypes.forState(level.getBlockState(pos));
            // Existing records are left as they are, so claims already on them stay.
            if (type.isEmpty() || pois.getType(pos).isPresent()) continue;
            pois.add(pos.immutable(), type.get());
            count++;
        }
        TrainFunctionality.LOG.info(
                "[CTF] disassembly: {} job block/bed record(s) of the blocks now in the world registered at once",
                count);
    }

    // ── Keeping the POI records alive across the assembly window ────────────────────

    /** A point-of-interest record kept alive at a world position during assembly. */
    private record Phantom(ResourceKey<Level> dimension, BlockPos pos) {
    }

    // A villager observed after a disassembly.
    private record Watched(ResourceKey<Level> dimension, int entityId) {
    }

    // Kept-alive records and the game time at which they expire.
    private static final Map<Phantom, Long> PHANTOM_POIS = new HashMap<>();

    /** Notes the job blocks and beds of an assembling carriage, and logs the memories of the
     * villagers around it. */
    public static void assemblyStarts(Level world, Contraption contraption) {
        // Cleared first, so an assembly that never finishes, or a contraption that is not a
        // carriage, leaves nothing for assemblyDone to act on.
        pendingAssembly = null;
        if (!(world instanceof ServerLevel level)) return;
        if (!(contraption instanceof CarriageContraption)) return;
        var entries = new ArrayList<Map.Entry<BlockPos, Holder<PoiType>>>();
        for (var entry : contraption.getBlocks().entrySet()) {
            PoiTypes.forState(entry.getValue().state()).ifPresent(type ->
                    entries.add(Map.entry(contraption.anchor.offset(entry.getKey()).immutable(), type)));
        }
        pendingAssembly = entries;
        assemblyBox = new AABB(contraption.anchor).inflate(48.0);
        assemblyStart = level.getGameTime();
        for (var villager : level.getEntitiesOfClass(Villager.class, assemblyBox)) {
            TrainFunctionality.LOG.info("[CTF] assembly starts: villager {} {}",
                    villager.getId(), describeMemories(villager));
        }
    }

    public static void assemblyDone(Level world) {
        var entries = pendingAssembly;
        // Consumed once; a second assemblyDone without assemblyStarts does nothing.
        pendingAssembly = null;
        if (entries == null || !(world instanceof ServerLevel level)) return;
        holdPois(level, entries);
        // Watch the villagers' memories for the next 100 ticks.
        assemblyWatchUntil = level.getGameTime() + 100;
        assemblyDimension = level.dimension();
        // Cleared so the first watch pass logs every villager once: put returns null for it, which
        // never equals the description.
        ASSEMBLY_WATCH.clear();
    }

    /** Keeps the point-of-interest records at the given world positions for 200 ticks, also
     * re-adding them on the next server task, until the memories are handed over. */
    static void holdPois(ServerLevel level, List<Map.Entry<BlockPos, Holder<PoiType>>> entries) {
        if (NO_PHANTOM_POI || entries.isEmpty()) return;
        var pois = level.getPoiManager();
        for (var entry : entries) {
            if (pois.getType(entry.getKey()).isEmpty()) pois.add(entry.getKey(), entry.getValue());
            // Expires 200 ticks from now, and expirePhantoms only drops a record once its expiry
            // is strictly less than the game time at a 10-tick check. Held at 1003, expiry 1203,
            // dropped at the check at 1210. Held at 1000, expiry 1200, dropped at 1210, because
            // 1200 is not less than 1200.
            PHANTOM_POIS.put(new Phantom(level.dimension(), entry.getKey().immutable()),
                    level.getGameTime() + 200);
        }
        var dimension = level.dimension();
        // The deferred task runs after the current work and re-adds only records still held. A
        // position that adopt already dropped is not brought back. It uses the dimension and
        // manager captured here.
        level.getServer().execute(() -> {
            for (var entry : entries) {
                if (PHANTOM_POIS.containsKey(new Phantom(dimension, entry.getKey().immutable()))
                        && pois.getType(entry.getKey()).isEmpty()) pois.add(entry.getKey(), entry.getValue());
            }
        });
        TrainFunctionality.LOG.info(
                "[CTF] assembly: {} job block/bed record(s) kept alive until the villagers' memories are handed over",
                entries.size());
    }

    /** Stops keeping the record at a position alive, and removes it if no such block is there any
     * more. */
    private static void dropPhantom(ServerLevel level, BlockPos pos) {
        PHANTOM_POIS.remove(new Phantom(level.dimension(), pos.immutable()));
        // The record is removed only when the block there no longer has a point-of-interest type.
        // A block still in place keeps its record.
        if (PoiTypes.forState(level.getBlockState(pos)).isEmpty() && level.getPoiManager().getType(pos).isPresent()) {
            level.getPoiManager().remove(pos);
        }
    }

    private static void expirePhantoms(ServerLevel level) {
        if (PHANTOM_POIS.isEmpty()) return;
        long now = level.getGameTime();
        // Iterates over a copy because dropPhantom removes entries from the map.
        for (var iterator = new ArrayList<>(PHANTOM_POIS.keySet()).iterator(); iterator.hasNext(); ) {
            var phantom = iterator.next();
            // Records in other dimensions are left for that level's own tick.
            if (!phantom.dimension().equals(level.dimension())) continue;
            if (PHANTOM_POIS.get(phantom) < now) dropPhantom(level, phantom.pos());
        }
    }

    /** What a villager remembers about job and home, for the log. */
    private static String describeMemories(Villager villager) {
        var b = villager.getBrain();
        return "(%s) job %s, potential job %s, home %s".formatted(villager.getVillagerData().getProfession(),
                b.getMemory(MemoryModuleType.JOB_SITE).map(g -> g.pos().toShortString()).orElse("-"),
                b.getMemory(MemoryModuleType.POTENTIAL_JOB_SITE).map(g -> g.pos().toShortString()).orElse("-"),
                b.getMemory(MemoryModuleType.HOME).map(g -> g.pos().toShortString()).orElse("-"));
    }

    /** Logs every change of the memories of the villagers around the last assembly, until the watch
     * runs out. */
    private static void watchAssembly(ServerLevel level) {
        // Runs only in the dimension of the last assembly; after the watch runs out it just
        // empties the map.
        if (assemblyDimension != null && !assemblyDimension.equals(level.dimension())) return;
        if (assemblyBox == null || level.getGameTime() > assemblyWatchUntil) {
            if (!ASSEMBLY_WATCH.isEmpty()) ASSEMBLY_WATCH.clear();
            return;
        }
        for (var villager : level.getEntitiesOfClass(Villager.class, assemblyBox)) {
            String now = describeMemories(villager);
            String before = ASSEMBLY_WATCH.put(villager.getId(), now);
            if (!now.equals(before)) {
                // The running behaviours, to see what the villager is doing about it.
                var running = villager.getBrain().getRunningBehaviors().stream()
                        .map(b -> {
                            var n = b.getClass().getSimpleName();
                            // Anonymous classes have an empty simple name, so the full name is
                            // used instead.
                            return n.isEmpty() ? b.getClass().getName() : n;
                        }).toList();
                TrainFunctionality.LOG.info("[CTF] assembly watch +{} ticks: villager {} {} | running: {}",
                        level.getGameTime() - assemblyStart, villager.getId(), now, running);
            }
        }
    }

    /** Whether the villager was woken within the last [WAKE_COOLDOWN_TICKS]. */
    private static boolean recentlyWoken(ServerLevel level, Villager villager) {
        // LAST_WOKEN holds a game time. Woken at 5000, the villager counts as recently woken up to
        // 5099 but not at 5100.
        return villager.getBrain().getMemory(MemoryModuleType.LAST_WOKEN)
                .map(woken -> level.getGameTime() - woken < WAKE_COOLDOWN_TICKS).orElse(false);
    }

    /** The sub-level of the bed the villager is asleep in, found by its sleeping position, or
     * [null]. */
    private static ServerSubLevel sleepingSubLevel(ServerLevel level, Villager villager) {
        if (!villager.isSleeping()) return null;
        return villager.getSleepingPos()
                .map(pos -> Sable.HELPER.getContaining(level, pos))
                .filter(sub -> sub instanceof ServerSubLevel)
                .map(sub -> (ServerSubLevel) sub)
                .orElse(null);
    }

    /** Whether the villager is asleep in a bed on this sub-level. */
    private static boolean sleepsIn(ServerLevel level, ServerSubLevel sub, Villager villager) {
        return sleepingSubLevel(level, villager) == sub;
    }

    /**
     * Wakes a villager asleep on this sub-level that lies on the foot half of a bed, or more than
     * 1.5 blocks from where it should lie in its bed.
     */
    private static void repairSleeper(ServerLevel level, ServerSubLevel sub, Villager villager, Vec3 local) {
        if (NO_REPAIR) return;
        var bedPos = villager.getSleepingPos();
        // A bed off this sub-level is left alone.
        if (bedPos.isEmpty() || !onSubLevel(level, sub, GlobalPos.of(level.dimension(), bedPos.get()))) return;
        if (!NO_HEAD_ONLY_BED && !isHeadHalf(level.getBlockState(bedPos.get()))) {
            TrainFunctionality.LOG.info("[CTF] villager {} was asleep on the FOOT half of a bed at plot position {}: woken",
                    villager.getId(), bedPos.get());
            villager.stopSleeping();
            return;
        }
        // Where a sleeper lies: the centre of the bed block, at the bed's height.
        Vec3 bed = new Vec3(bedPos.get().getX() + 0.5, bedPos.get().getY() + 0.6875, bedPos.get().getZ() + 0.5);
        // Compared squared: 1.5 * 1.5 = 2.25.
        if (local.distanceToSqr(bed) <= 1.5 * 1.5) return;
        TrainFunctionality.LOG.info("[CTF] villager {} was in the sleeping pose {} blocks from its bed at plot position {}: woken",
                villager.getId(), String.format("%.1f", local.distanceTo(bed)), bedPos.get());
        villager.stopSleeping();
    }

    /** This position is on a sub-level of this level. */
    static boolean isOnAnySubLevel(ServerLevel level, GlobalPos pos) {
        return pos.dimension() == level.dimension()
                && Sable.HELPER.getContaining(level, pos.pos()) != null;
    }

    /** This position is on this sub-level. */
    static boolean onSubLevel(ServerLevel level, ServerSubLevel sub, GlobalPos pos) {
        return pos.dimension() == level.dimension()
                && Sable.HELPER.getContaining(level, pos.pos()) == sub;
    }

    /**
     * Whether a villager keeps a remembered position on the train: the position lies on one of our
     * sub-levels that the villager is on or asleep on.
     */
    public static boolean keepsOnTheTrain(ServerLevel level, Villager villager, GlobalPos pos) {
        return keepsOnTheTrain(level, villager, pos, Sable.HELPER.getTrackingSubLevel(villager));
    }

    /** As above, with the sub-level Sable reports as tracking the villager. */
    static boolean keepsOnTheTrain(ServerLevel level, Villager villager, GlobalPos pos, SubLevel tracking) {
        if (NO_KEEP || pos == null || pos.dimension() != level.dimension()) return false;
        // When the tracking sub-level holds the position, its ownership decides and the sleeper
        // clause below is not consulted.
        if (tracking instanceof ServerSubLevel sub && onSubLevel(level, sub, pos)) return ours(level, sub);
        // Asleep in a bed on a sub-level without being tracked there; the owner gate applies here too.
        if (NO_SLEEPER_KEEP) return false;
        var asleepAt = sleepingSubLevel(level, villager);
        return asleepAt != null && onSubLevel(level, asleepAt, pos) && ours(level, asleepAt);
    }

    /** Whether this mod owns the sub-level, or the owner gate is switched off. */
    private static boolean ours(ServerLevel level, ServerSubLevel sub) {
        return NO_OWNER_GATE || SubLevelLinks.isOursEvenIfOrphaned(level, sub.getUniqueId());
    }

    /** Sends a working villager without a walk target to its job block when it is more than two
     * blocks away. */
    private static void goToWork(Villager villager, BlockPos pos, Vec3 local) {
        var brain = villager.getBrain();
        if (villager.isSleeping() || !brain.isActive(Activity.WORK)
                || brain.getMemory(MemoryModuleType.WALK_TARGET).isPresent()) return;
        // 4.0 is two blocks squared. The walk target uses speed 0.4 and counts as reached within 1
        // block.
        if (local.distanceToSqr(Vec3.atCenterOf(pos)) > 4.0) {
            brain.setMemory(MemoryModuleType.WALK_TARGET,
                    new WalkTarget(pos, 0.4f, 1));
        }
    }

    /** Whether a villager gives up its unreached potential job site now: during the last check
     * period of each give-up cycle, so one of the 10-tick checks always lands in it. */
    static boolean giveUpNow(int tickCount) {
        // With 1200 and 10, this holds for tickCount % 1200 from 1190 to 1199. That is a window of
        // PERIOD_TICKS consecutive counts, so whatever the villager's tickCount is relative to the
        // game-time gate, exactly one check in each 1200 ticks falls inside it. The window must
        // stay at least PERIOD_TICKS wide.
        return tickCount % GIVE_UP_TICKS >= GIVE_UP_TICKS - PERIOD_TICKS;
    }

    /** The former single-tick form, which the 10-tick checks could miss. */
    static boolean giveUpNowAsItWasBefore0141(int tickCount) {
        return tickCount % GIVE_UP_TICKS == GIVE_UP_TICKS - 1;
    }

    static int periodTicks() {
        return PERIOD_TICKS;
    }

    static int giveUpTicks() {
        return GIVE_UP_TICKS;
    }

    static boolean isWatchedAfterDisassembly(
            ResourceKey<Level> dimension, int entityId) {
        return AFTER_DISASSEMBLY.containsKey(new Watched(dimension, entityId));
    }

    static void watchAfterDisassemblyForTest(
            ResourceKey<Level> dimension, int entityId, int checks) {
        AFTER_DISASSEMBLY.put(new Watched(dimension, entityId), checks);
    }

    static void forgetWatchForTest(ResourceKey<Level> dimension, int entityId) {
        AFTER_DISASSEMBLY.remove(new Watched(dimension, entityId));
    }

    /** Whether the record at a position is still the job block of some profession. */
    private static boolean stillAJobBlock(ServerLevel level, BlockPos pos) {
        // Goes by the point-of-interest record, not the block state; no record gives false.
        return level.getPoiManager().getType(pos).map(t -> professionForPoi(t) != null).orElse(false);
    }

    /** The profession whose job block the type is, or [null]. */
    private static VillagerProfession professionForPoi(Holder<PoiType> type) {
        // NONE is skipped because in the game's registry its acquirable job site accepts every job
        // block, so it would match first and hide the real profession. Otherwise the first
        // profession in registry order wins.
        for (var profession : BuiltInRegistries.VILLAGER_PROFESSION) {
            if (profession != VillagerProfession.NONE && profession.acquirableJobSite().test(type)) {
                return profession;
            }
        }
        return null;
    }

    /** Makes the potential job site the villager's job site, and gives a jobless villager the
     * block's profession. */
    private static void assign(ServerLevel level, Villager villager, BlockPos pos) {
        var brain = villager.getBrain();
        assignments++;
        // The profession is read from the record before the memories change; null when there is no
        // record or it is not a job type.
        var profession = level.getPoiManager().getType(pos)
                .map(TrainVillagers::professionForPoi).orElse(null);
        brain.setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), pos));
        brain.eraseMemory(MemoryModuleType.POTENTIAL_JOB_SITE);
        // Entity event 14: the villager's happy particles.
        level.broadcastEntityEvent(villager, (byte) 14);
        // Only a jobless villager gets the block's profession. refreshBrain makes the new
        // profession's behaviours take effect.
        if (profession != null && villager.getVillagerData().getProfession() == VillagerProfession.NONE) {
            villager.setVillagerData(villager.getVillagerData().setProfession(profession));
            villager.refreshBrain(level);
        }
        TrainFunctionality.LOG.info("[CTF] villager {} took the job block at plot position {}: profession {}",
                villager.getId(), pos, profession == null ? "none" : BuiltInRegistries.VILLAGER_PROFESSION.getKey(profession));
    }

    /** Restocks a villager's trades at its job block, while it works and at most once per
     * [WORK_COOLDOWN_TICKS]. */
    private static void work(ServerLevel level, Villager villager, BlockPos pos, Vec3 local) {
        // Only within two blocks of the job block's centre (4.0 squared).
        if (local.distanceToSqr(Vec3.atCenterOf(pos)) > 4.0) return;
        var brain = villager.getBrain();
        if (!villager.shouldRestock()) return;
        if (!NO_WORK_HOURS) {
            if (villager.isSleeping() || !brain.isActive(Activity.WORK)) return;
            var last = brain.getMemory(MemoryModuleType.LAST_WORKED_AT_POI);
            // Worked at 2000, it cannot restock again before 2600. The time is stored before
            // restocking.
            if (last.isPresent() && level.getGameTime() - last.get() < WORK_COOLDOWN_TICKS) return;
            brain.setMemory(MemoryModuleType.LAST_WORKED_AT_POI, level.getGameTime());
        }
        villager.playWorkSound();
        villager.restock();
    }

    /** Re-registers the point-of-interest record at a position for its new block state. */
    static void refreshPoi(ServerLevel level, BlockPos pos, BlockState state) {
        var pois = level.getPoiManager();
        var type = PoiTypes.forState(state);
        if (type.isPresent()) {
            // The record is replaced even when the type is unchanged.
            pois.remove(pos);
            pois.add(pos, type.get());
        } else if (pois.getType(pos).isPresent()) {
            pois.remove(pos);
        }
    }

    /** Removes every point-of-interest record in the plot of a sub-level that is going away. */
    static void purgePois(ServerLevel level, ServerSubLevel sub) {
        // When the check fails nothing is removed.
        if (!NO_OFF_THREAD_GUARD && !ServerThread.here(level, "clearing the point-of-interest records of a plot")) return;
        var b = sub.getPlot().getBoundingBox();
        if (b.maxX() < b.minX()) return;
        var pois = level.getPoiManager();
        int count = 0;
        var pos = new BlockPos.MutableBlockPos();
        for (int x = b.minX(); x <= b.maxX(); x++) {
            for (int y = b.minY(); y <= b.maxY(); y++) {
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    pos.set(x, y, z);
                    if (pois.getType(pos).isPresent()) {
                        // Copied because the mutable position is reused by the loop.
                        pois.remove(pos.immutable());
                        count++;
                    }
                }
            }
        }
        if (count > 0) TrainFunctionality.LOG.info(
                "[CTF] removed {} point-of-interest record(s) of a sub-level that is going away", count);
    }

    // ── Disassembly: wake sleepers and watch the villagers ─────────────

    /** Villagers observed after a disassembly, with the number of checks left. */
    private static final Map<Watched, Integer> AFTER_DISASSEMBLY = new HashMap<>();

    /** Wakes the villagers asleep on this sub-level, and watches them and those tracked on it. */
    static void wakeSleepers(ServerLevel level, ServerSubLevel sub) {
        var b = sub.boundingBox();
        var near = new AABB(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()).inflate(8.0);
        for (var villager : level.getEntitiesOfClass(Villager.class, near)) {
            boolean asleepHere = villager.isSleeping() && villager.getSleepingPos()
                    .map(p -> Sable.HELPER.getContaining(level, p) == sub).orElse(false);
            if (asleepHere) villager.stopSleeping();
            if (asleepHere || Sable.HELPER.getTrackingSubLevel(villager) == sub) {
                // 13 checks. Each 10-tick pass logs one and counts down, and the entry is removed
                // on the 14th pass, about 140 ticks later. The same entries decide which villagers
                // settleAfterRemoval lifts.
                AFTER_DISASSEMBLY.put(new Watched(level.dimension(), villager.getId()), 13);
                TrainFunctionality.LOG.info("[CTF] disassembly: villager {} was {} the train, now at {}",
                        villager.getId(), asleepHere ? "asleep on" : "on", villager.position());
            }
        }
    }

    /** Lifts watched villagers that ended up inside a block after a disassembly out of it, in steps
     * of 0.01 blocks, at most 100 of them. */
    static void settleAfterRemoval(ServerLevel level) {
        if (NO_SETTLE) return;
        for (var watched : AFTER_DISASSEMBLY.keySet()) {
            if (!watched.dimension().equals(level.dimension())) continue;
            if (!(level.getEntity(watched.entityId()) instanceof Villager villager)) continue;
            if (!villager.isAlive() || villager.isSleeping()) continue;
            int cycles = 0;
            // At most 100 steps of 0.01, so a villager is lifted by no more than one block.
            while (cycles < 100) {
                if (!level.getBlockCollisions(villager, villager.getBoundingBox()).iterator().hasNext()) break;
                villager.setPos(villager.getX(), villager.getY() + 0.01, villager.getZ());
                cycles++;
            }
            if (cycles > 0) {
                // Vertical motion is zeroed and horizontal motion kept after the lift.
                villager.setDeltaMovement(villager.getDeltaMovement().multiply(1, 0, 1));
                TrainFunctionality.LOG.info(
                        "[CTF] disassembly: villager {} was inside a block of the new floor and has been lifted out of it ({} small steps)",
                        villager.getId(), cycles);
            }
        }
    }

    /** Logs the state of the watched villagers for their remaining checks after a disassembly. */
    static void watchAfterDisassembly(ServerLevel level) {
        for (var it = AFTER_DISASSEMBLY.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            if (!entry.getKey().dimension().equals(level.dimension())) continue;
            var entity = level.getEntity(entry.getKey().entityId());
            // A villager gone from the level, or with no checks left, is dropped from the watch.
            if (entity == null || entry.getValue() <= 0) {
                if (entity == null) TrainFunctionality.LOG.info("[CTF] disassembly: villager {} is no longer in the level", entry.getKey().entityId());
                it.remove();
                continue;
            }
            entry.setValue(entry.getValue() - 1);
            TrainFunctionality.LOG.info("[CTF] disassembly: villager {} at {}, on ground {}, asleep {}, standing on {}",
                    entity.getId(), entity.position(), entity.onGround(),
                    entity instanceof Villager v && v.isSleeping(), level.getBlockState(entity.blockPosition().below()).getBlock());
        }
    }

    /**
     * When the train disassembles, each job and home memory a villager has on the train is replaced
     * by the closest free block of the same kind in the world; without one, the memory is erased.
     */
    static void rehome(ServerLevel level, ServerSubLevel sub) {
        if (!NO_OFF_THREAD_GUARD && !ServerThread.here(level, "handing a villager's job block and bed back to the world")) return;
        // Order matters. Sleepers are woken first, then the blocks placed back in the world get
        // records, and only then is the world searched. Without the records, take below could not
        // find the blocks the train just left behind.
        wakeSleepers(level, sub);
        registerWorldPois(level, sub);
        var b = sub.boundingBox();
        var near = new AABB(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()).inflate(8.0);
        var pois = level.getPoiManager();
        for (var villager : level.getEntitiesOfClass(Villager.class, near)) {
            for (var kind : HANDED_OVER) {
                var old = villager.getBrain().getMemory(kind);
                // Memories on other sub-levels are left alone.
                if (old.isEmpty() || !onSubLevel(level, sub, old.get())) continue;
                // The type is read from the plot record before the claim on it is released. With
                // no record there is nothing to match, so the memory is erased.
                var type = pois.getType(old.get().pos());
                var now = type.isEmpty() ? Optional.<BlockPos>empty()
                        : pois.take(t -> t.equals(type.get()), (t, p) -> true, villager.blockPosition(), 16);
                // Released even when no record was found, because releaseQuietly turns the missing
                // ticket into a warning.
                releaseQuietly(pois, old.get().pos());
                TrainFunctionality.LOG.info(
                        "[CTF] disassembly: villager {} ({}) had its {} at plot position {} ({}); the same kind of block in the world: {}",
                        villager.getId(), villager.getVillagerData().getProfession(), kind, old.get().pos(),
                        type.map(h -> h.unwrapKey().map(k -> k.location().getPath()).orElse("?")).orElse("no record"),
                        now.map(Vec3i::toShortString).orElse("none found"));
                if (now.isPresent()) {
                    villager.getBrain().setMemory(kind, GlobalPos.of(level.dimension(), now.get()));
                    TrainFunctionality.LOG.info("[CTF] villager {}: its {} on the train is now the one at {} in the world",
                            villager.getId(), kind, now.get());
                } else {
                    villager.getBrain().eraseMemory(kind);
                }
            }
        }
    }

    /**
     * The memories handed over at assembly and disassembly: job, potential job and home.
     */
    private static final List<MemoryModuleType<GlobalPos>> HANDED_OVER =
            List.of(MemoryModuleType.JOB_SITE, MemoryModuleType.POTENTIAL_JOB_SITE, MemoryModuleType.HOME);

    // ── bed allocation on the train ─────────────────────────────────────────

    /** How many of the closest free beds one path search chooses between. */
    private static final int CANDIDATE_BEDS = 5;

    /** Switches back to probing a path to each candidate bed separately. */
    private static final boolean NO_BED_PARITY = Boolean.getBoolean("ctf.noBedParity");

    /** Allows beds to be claimed by their foot half as well. */
    static final boolean NO_HEAD_ONLY_BED = Boolean.getBoolean("ctf.noHeadOnlyBed");

    /**
     * A state without a bed part counts as a head half.
     */
    static boolean isHeadHalf(BlockState s) {
        return !s.hasProperty(BedBlock.PART) || s.getValue(BedBlock.PART) == BedPart.HEAD;
    }

    // How many path searches have been made for beds.
    public static int pathProbes = 0;

    private static boolean isOccupied(ServerLevel level, BlockPos pos) {
        var state = level.getBlockState(pos);
        return state.getBlock() instanceof BedBlock && state.getValue(BedBlock.OCCUPIED);
    }

    /** Whether the villager can find a path to the bed. */
    private static boolean probeReach(Villager villager, BlockPos pos, Holder<PoiType> k) {
        pathProbes++;
        // The path may stop within the point-of-interest type's valid range of the bed.
        var path = villager.getNavigation().createPath(pos, k.value().validRange());
        return path != null && path.canReach();
    }

    /** Claims a free bed on the villager's sub-level that it can reach: one path search among the
     * closest free head halves. */
    public static Optional<BlockPos> takeVacantBed(ServerLevel level, Villager villager) {
        if (!(Sable.HELPER.getTrackingSubLevel(villager) instanceof ServerSubLevel sub)) return Optional.empty();
        Vec3 local = sub.logicalPose().transformPositionInverse(villager.position());
        var near = BlockPos.containing(local);
        var pois = level.getPoiManager();
        if (NO_BED_PARITY) return pois.take(
                t -> t.is(PoiTypes.HOME), (t, p) -> !isOccupied(level, p) && probeReach(villager, p, t), near, 48);
        // At most CANDIDATE_BEDS of the closest free head halves within 48 blocks of the plot
        // position; one path search then picks among them.
        var home = Set.copyOf(pois.findAllClosestFirstWithType(
                t -> t.is(PoiTypes.HOME), p -> !isOccupied(level, p) && (NO_HEAD_ONLY_BED || isHeadHalf(level.getBlockState(p))),
                near, 48, PoiManager.Occupancy.HAS_SPACE).limit(CANDIDATE_BEDS).toList());
        // Counted once for the whole set of candidates.
        pathProbes++;
        var path = AcquirePoi.findPathToPois(villager, home);
        if (path == null || !path.canReach()) return Optional.empty();
        // Exactly the bed the path leads to.
        var target = path.getTarget();
        // Claims exactly the bed the path leads to; empty if someone took it after the path
        // search.
        return pois.take(t -> t.is(PoiTypes.HOME), (t, p) -> p.equals(target), target, 1);
    }

    /** Keeps a villager's bed on the sub-level and, while it rests, walks it there and puts it to
     * sleep. */
    static void home(ServerLevel level, ServerSubLevel sub, Villager villager, Vec3 local) {
        if (NO_SLEEP) return;
        // A sleeping villager is only checked for a wrong pose; its bed claim is not touched.
        if (villager.isSleeping()) {
            repairSleeper(level, sub, villager, local);
            return;
        }
        var brain = villager.getBrain();
        BlockPos bed;
        var due = brain.getMemory(MemoryModuleType.HOME);
        if (due.isPresent()) {
            // A home elsewhere is left alone.
            if (!onSubLevel(level, sub, due.get())) return;
            bed = due.get().pos();
            // The bed is gone: let the home go.
            if (!level.getBlockState(bed).is(BlockTags.BEDS)) {
                villager.releasePoi(MemoryModuleType.HOME);
                brain.eraseMemory(MemoryModuleType.HOME);
                return;
            }
            // A villager asleep on a foot half lies a block off the end of the bed.
            if (!NO_HEAD_ONLY_BED && !isHeadHalf(level.getBlockState(bed))) {
                TrainFunctionality.LOG.info(
                        "[CTF] villager {}: its home at plot position {} is the FOOT half of a bed - let go, it will take a head half (asleep on a foot half it lies a block off the end of the bed)",
                        villager.getId(), bed.toShortString());
                villager.releasePoi(MemoryModuleType.HOME);
                brain.eraseMemory(MemoryModuleType.HOME);
                return;
            }
        } else {
            var passport = takeVacantBed(level, villager);
            if (passport.isEmpty()) return;
            bed = passport.get();
            brain.setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), bed));
            if (DEBUG) TrainFunctionality.LOG.info("[CTF] villager {} on a sub-level took the bed at plot position {}",
                    villager.getId(), bed);
        }
        // A bed is claimed at any time of day, but the villager is walked there and put to sleep
        // only while resting.
        if (!brain.isActive(Activity.REST)) return;
        // Not while trading or just after being woken.
        if (!NO_WAKE_COOLDOWN && (villager.getTradingPlayer() != null || recentlyWoken(level, villager))) return;
        double distance = local.distanceToSqr(Vec3.atCenterOf(bed));
        if (DEBUG && villager.tickCount % 40 < PERIOD_TICKS) TrainFunctionality.LOG.info(
                "[CTF] villager {} on a sub-level wants to sleep: bed {}, {} blocks away, onGround={}, path={}",
                villager.getId(), bed, String.format("%.2f", Math.sqrt(distance)), villager.onGround(), villager.getNavigation().getPath() != null);
        // Compared squared: 1.6 * 1.6 = 2.56. The villager walks to the block centre at the bed's
        // Y, at speed 0.5.
        if (distance > 1.6 * 1.6) {
            villager.getNavigation().moveTo(bed.getX() + 0.5, bed.getY(), bed.getZ() + 0.5, 0.5);
        } else if (!level.getBlockState(bed).getValue(BedBlock.OCCUPIED) && villager.onGround()) {
            villager.getNavigation().stop();
            villager.startSleeping(bed);
            // The walk target is erased so walking does not pull the sleeper out of the bed.
            brain.setMemory(MemoryModuleType.LAST_SLEPT, level.getGameTime());
            brain.eraseMemory(MemoryModuleType.WALK_TARGET);
            var lies = level.getBlockState(bed);
            TrainFunctionality.LOG.info("[CTF] villager {} went to sleep in its bed on a sub-level at plot position {} ({} half, facing {})",
                    villager.getId(), bed, lies.hasProperty(BedBlock.PART) ? lies.getValue(BedBlock.PART) : "no",
                    lies.hasProperty(BedBlock.FACING) ? lies.getValue(BedBlock.FACING) : "?");
        }
    }
}
