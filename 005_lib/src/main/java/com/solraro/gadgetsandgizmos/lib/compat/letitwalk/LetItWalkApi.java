/*
 * Connects an external walker mod's block entities to this library's Sable assembly connections
 * and SCM pilot-control probes. It reaches every foreign member and type only by name through
 * WalkerAccess, and type-checks each result before use. register installs two hooks: a connection
 * function that links a walker core to every body its legs occupy, and a probe that offers a
 * LetItWalkPilotControl when pilot hardware sits on a loaded walker. find and from turn any host
 * block entity into a Walker, whose commands first check loaded() and then merge with the keys the
 * core still holds from the last ten ticks.
 */
package com.solraro.gadgetsandgizmos.lib.compat.letitwalk;

import com.solraro.gadgetsandgizmos.lib.discovery.SubLevelBlockEntityCollector;
import com.solraro.gadgetsandgizmos.lib.physics.SableAssemblyConnection;
import com.solraro.gadgetsandgizmos.lib.physics.SableAssemblyConnectionRegistry;
import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SablePhysicsBodyApi;
import com.solraro.gadgetsandgizmos.lib.scm.ScmControlProbeRegistry;
import com.solraro.gadgetsandgizmos.lib.scm.ScmPilotControl;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jetbrains.annotations.Nullable;

public final class LetItWalkApi {
    /**
     * Maps an allay-vessel core to the game time of its last steer call from input(). The
     * WeakHashMap lets an entry go once nothing else holds its block entity.
     */
    private static final Map<BlockEntity, Long> EXTERNAL_INPUT = new WeakHashMap<>();

    private LetItWalkApi() {
    }

    /**
     * True for ten ticks after the stored tick, inclusive. With a stored tick of 100, game time
     * 110 gives a difference of 10 and returns true, while 111 returns false. A stored tick ahead
     * of the current game time also returns false.
     */
    public static boolean externallyControlled(BlockEntity core) {
        Long tick = EXTERNAL_INPUT.get(core);
        return tick != null && core.getLevel() != null && core.getLevel().getGameTime() >= tick
                && core.getLevel().getGameTime() - tick <= 10L;
    }

    /**
     * Both hooks share one id. The connection predicate also accepts leg joints, which resolve to
     * no core, so connections() falls back to their child id.
     */
    public static void register(ResourceLocation id) {
        SableAssemblyConnectionRegistry.register(id,
                value -> nativeCore(value) != null || WalkerAccess.is(value, "content.LegJointBlockEntity"),
                LetItWalkApi::connections);
        // Returns an empty list unless the entity is pilot hardware and find() yields a walker
        // that is assembled and loaded. The probe's target from ctx is handed to the control.
        ScmControlProbeRegistry.register(id, 200, (entity, ctx) -> {
            if (!pilotHardware(entity))
                return List.of();
            Walker walker = find(entity);
            return walker != null && walker.loaded()
                    ? List.of(new LetItWalkPilotControl(entity, ctx.target()))
                    : List.of();
        });
    }

    /**
     * Resolves the entity to its core. When the core is a connector, the core is swapped for what
     * "steered" returns if that is a block entity. A Walker is built only if physicalHost confirms
     * that the core's own position still holds an entity resolving back to that core.
     */
    @Nullable
    public static Walker from(@Nullable BlockEntity entity) {
        BlockEntity core = nativeCore(entity);
        if (core == null)
            return null;
        if (WalkerAccess.is(core, "content.ConnectorBlockEntity")) {
            Object target = WalkerAccess.call(core, "steered");
            if (target instanceof BlockEntity brain)
                core = brain;
        }
        BlockEntity physical = physicalHost(core);
        return physical == null ? null : new Walker(physical, core);
    }

    /**
     * Tries four sources in order: the UUID linked on pilot controls, the host itself, a scan of
     * the host's body, and then WalkerTracker's coreOf position for that body. Hosts that are
     * removed, have no level, or sit on no sub-level give null.
     */
    @Nullable
    public static Walker find(@Nullable BlockEntity host) {
        if (host == null || host.isRemoved() || host.getLevel() == null)
            return null;
        SubLevel body = SableLevelApi.containing(host);
        if (body == null)
            return null;
        if (WalkerAccess.is(host, "content.PilotControlsBlockEntity")) {
            Object id = WalkerAccess.get(host, "linkedWalker");
            if (id instanceof UUID linked) {
                // The linked lookup needs the server, so on a client level the body scan is used
                // instead.
                if (!(host.getLevel() instanceof ServerLevel level))
                    return findOnBody(body);
                Object found = WalkerAccess.call(WalkerAccess.type("content.WalkerCoreBlockEntity"), "linked",
                        level.getServer(), linked);
                Walker walker = found instanceof BlockEntity core ? from(core) : null;
                // A linked pilot never falls through to the other sources: if the linked core is
                // unassembled or does not cover this sub-level, the result is null.
                return walker != null && walker.assembled() && walker.member(body.getUniqueId()) ? walker : null;
            }
        }
        Walker direct = from(host);
        if (direct != null && direct.assembled())
            return direct;
        Walker local = findOnBody(body);
        if (local != null)
            return local;
        // Last resort, used when no assembled core is found on the body itself. The position is
        // only read when its chunk is loaded.
        Object pos = WalkerAccess.call(WalkerAccess.type("walker.WalkerTracker"), "coreOf", body);
        if (pos instanceof BlockPos at && host.getLevel().isLoaded(at)) {
            Walker walker = from(host.getLevel().getBlockEntity(at));
            return walker != null && walker.assembled() && walker.member(body.getUniqueId()) ? walker : null;
        }
        return null;
    }

    /**
     * Builds a full Context on each call, which includes the profile and every hardware scan.
     */
    public static boolean nodeAvailable(@Nullable BlockEntity host, String action) {
        Walker walker = find(host);
        return walker != null && walker.context().supports(action);
    }

    /**
     * Returns the first assembled walker in the collector's iteration order, so a body with two
     * cores yields whichever comes first.
     */
    @Nullable
    private static Walker findOnBody(SubLevel body) {
        for (BlockEntity entity : SubLevelBlockEntityCollector.getBlockEntities(body, value -> nativeCore(value) != null)) {
            Walker walker = from(entity);
            if (walker != null && walker.assembled())
                return walker;
        }
        return null;
    }

    /**
     * Gives the entity itself when it is a walker core. Otherwise it gives the core that the
     * entity's "walker" member returns. Null or removed entities, and parts whose value is not a
     * core, give null.
     */
    @Nullable
    private static BlockEntity nativeCore(@Nullable BlockEntity entity) {
        if (entity == null || entity.isRemoved())
            return null;
        if (WalkerAccess.is(entity, "content.WalkerCoreBlockEntity"))
            return entity;
        Object core = WalkerAccess.call(entity, "walker");
        return core instanceof BlockEntity brain
                && WalkerAccess.is(brain, "content.WalkerCoreBlockEntity") ? brain : null;
    }

    /**
     * The identity check (==) rejects a position that now holds a different core, or a core that
     * only the passed reference still points to.
     */
    @Nullable
    private static BlockEntity physicalHost(BlockEntity core) {
        if (core.getLevel() == null || !core.getLevel().isLoaded(core.getBlockPos()))
            return null;
        BlockEntity entity = core.getLevel().getBlockEntity(core.getBlockPos());
        return nativeCore(entity) == core ? entity : null;
    }

    private static boolean pilotHardware(@Nullable BlockEntity entity) {
        return entity != null && (nativeCore(entity) != null
                || WalkerAccess.is(entity, "content.PilotControlsBlockEntity")
                || WalkerAccess.is(entity, "content.ControlBoardBlockEntity")
                || WalkerAccess.is(entity, "content.ControlDeskBlockEntity"));
    }

    /**
     * Collects the body ids in a LinkedHashSet, so duplicates collapse and the first-seen order
     * holds. For example, a core on body A with leg segments B and C and a joint from A to C gives
     * {A, B, C}. Removing owner A leaves structural links to B and C. Entities with no usable core
     * contribute only their "child" UUID.
     */
    private static List<SableAssemblyConnection> connections(ServerSubLevel owner, BlockEntity entity) {
        Set<UUID> ids = new LinkedHashSet<>();
        BlockEntity core = nativeCore(entity);
        BlockEntity host = core == null ? null : physicalHost(core);
        Walker walker = host == null ? null : new Walker(host, core);
        if (walker != null) {
            ids.addAll(walker.bodyIds());
        } else {
            Object child = WalkerAccess.call(entity, "child");
            if (child instanceof UUID id)
                ids.add(id);
        }
        ids.remove(owner.getUniqueId());
        return ids.stream().map(SableAssemblyConnection::structural).toList();
    }

    /**
     * A snapshot taken by Walker.context(), so each field keeps its value even if the walker
     * changes afterwards.
     */
    public record Context(boolean assembled, boolean powered, boolean parked, boolean flying, double rpm, int gear,
                          int legs, int arms, boolean canClimb, boolean canFly, int jetMounts, int spikeMounts,
                          int joints, int boards, int desks, int plungers, int connectors, int allays, int levers) {
        /**
         * Every action is refused while unassembled. Flight is offered when the legs can fly or
         * when the walker is already flying, so a flying walker still lists it even if canFly
         * reads false. Unknown action names give false.
         */
        public boolean supports(String action) {
            if (!assembled)
                return false;
            return switch (action) {
                case "movement", "parking", "jump", "height", "lean", "stop", "status" -> true;
                case "flight" -> canFly || flying;
                case "climbing" -> canClimb;
                case "dash" -> jetMounts > 0;
                case "grab" -> spikeMounts > 0;
                case "limb" -> arms + legs > 0;
                case "jet_mount" -> jetMounts + spikeMounts > 0;
                case "joint" -> joints > 0;
                case "control_board" -> boards > 0;
                case "control_desk" -> desks > 0;
                case "plunger" -> plungers > 0;
                case "connector", "connector_facing" -> connectors > 0;
                case "signal_lever" -> levers > 0;
                case "allay" -> allays > 0;
                default -> false;
            };
        }
    }

    /**
     * Pairs the block entity at the core's position (host) with the resolved core (brain). Nearly
     * every reading and command is forwarded to the core by name. The block list is cached once
     * per game tick.
     */
    public static final class Walker {
        private final BlockEntity host;
        private final BlockEntity core;
        private List<BlockEntity> blocks;
        /**
         * Long.MIN_VALUE, together with a null list, makes the first hardware() call always scan.
         */
        private long blocksAt = Long.MIN_VALUE;

        private Walker(BlockEntity host, BlockEntity core) {
            this.host = host;
            this.core = core;
        }

        public BlockEntity host() {
            return host;
        }

        public boolean assembled() {
            return Boolean.TRUE.equals(WalkerAccess.call(core, "isAssembled"));
        }

        /**
         * Besides assembly, this also requires the host's physics body to be loaded and the host
         * to still resolve to this exact core. Each command below checks it first.
         */
        public boolean loaded() {
            return assembled() && SablePhysicsBodyApi.isBlockEntityLoaded(host) && nativeCore(host) == core;
        }

        public boolean powered() {
            return Boolean.TRUE.equals(WalkerAccess.call(core, "isPowered"));
        }

        public boolean parked() {
            return flag("parked");
        }

        public boolean flying() {
            return flag("flying");
        }

        /**
         * A missing frameScale gives 1. Values below 0.01, including zero and negatives, are
         * raised to 0.01.
         */
        public double frameScale() {
            return Math.max(.01, number("frameScale", 1D));
        }

        /**
         * Falls back to getTheoreticalSpeed when driveSpeed does not return a number. The absolute
         * value is returned, so speed in either direction reads positive. Non-finite or missing
         * values give 0.
         */
        public double rpm() {
            Object speed = WalkerAccess.call(core, "driveSpeed");
            if (!(speed instanceof Number))
                speed = WalkerAccess.call(core, "getTheoreticalSpeed");
            return speed instanceof Number val && Double.isFinite(val.doubleValue()) ? Math.abs(val.doubleValue()) : 0D;
        }

        /**
         * Tries the core's facing() first, then any block state property named "facing", and
         * finally NORTH.
         */
        public Direction forward() {
            Object facing = WalkerAccess.call(core, "facing");
            if (facing instanceof Direction dir)
                return dir;
            return core.getBlockState().getProperties().stream().filter(prop -> "facing".equals(prop.getName()))
                    .map(prop -> core.getBlockState().getValue(prop)).filter(Direction.class::isInstance)
                    .map(Direction.class::cast).findFirst().orElse(Direction.NORTH);
        }

        /**
         * Refreshes the foot kinds before asking WalkerClimb and WalkerFlight. With no walking
         * legs, climbing and flying are both false, whatever those calls would say.
         */
        public ScmPilotControl.Profile profile() {
            List<?> legs = walking();
            refreshFeet(legs);
            return new ScmPilotControl.Profile(!legs.isEmpty() && Boolean.TRUE.equals(WalkerAccess.call(
                            WalkerAccess.type("walker.WalkerClimb"), "canClimb", legs)),
                    !legs.isEmpty() && Boolean.TRUE.equals(WalkerAccess.call(WalkerAccess.type("walker.WalkerFlight"),
                            "canFly", legs)),
                    flying());
        }

        /**
         * One jet mount can count toward both jetMounts (hasEngine) and spikeMounts (hasSpike).
         * The repeated hardware() calls share one scan per tick.
         */
        public Context context() {
            ScmPilotControl.Profile profile = profile();
            int arms = (int) legs().stream().filter(leg -> WalkerAccess.flag(leg, "arm")).count();
            return new Context(assembled(), powered(), parked(), flying(), rpm(), (int) number("gear", 0D),
                    walking().size(), arms, profile.canClimb(), profile.canFly(),
                    (int) hardware("JetMountBlockEntity").stream().filter(val -> Boolean.TRUE.equals(WalkerAccess.call(val, "hasEngine"))).count(),
                    (int) hardware("JetMountBlockEntity").stream().filter(val -> Boolean.TRUE.equals(WalkerAccess.call(val, "hasSpike"))).count(),
                    hardware("LegJointBlockEntity").size(), hardware("ControlBoardBlockEntity").size(),
                    hardware("ControlDeskBlockEntity").size(), hardware("RedstonePlungerBlockEntity").size(),
                    hardware("ConnectorBlockEntity").size(), hardware("AllayVesselBlockEntity").size(),
                    hardware("SignalLeverBlock$SignalLeverBlockEntity").size());
        }

        /**
         * With no containing body the middle part is empty, for example "let_it_walk::" followed
         * by the host position as a long.
         */
        public String controlId() {
            SubLevel body = SableLevelApi.containing(host);
            return "let_it_walk:" + (body == null ? "" : body.getUniqueId()) + ":"
                    + host.getBlockPos().asLong();
        }

        /**
         * Compares core identity, so two Walkers built from different hosts count as the same when
         * they resolve to one core.
         */
        public boolean same(Walker other) {
            return other != null && core == other.core;
        }

        /**
         * Clears the bits in the brain's KEY_LATCH before sending. If that constant is unavailable
         * the latch is 0 and nothing is cleared. Allay-vessel cores are steered with fixed 1D
         * factors and recorded in EXTERNAL_INPUT; every other core receives raw input.
         */
        public void input(int keys) {
            if (!loaded())
                return;
            long tick = core.getLevel().getGameTime();
            int latch = (int) WalkerAccess.number(WalkerAccess.type("walker.WalkerBrain"), "KEY_LATCH", 0D);
            if (WalkerAccess.is(core, "content.AllayVesselBlockEntity")) {
                WalkerAccess.call(core, "steer", keys & ~latch, 1D, 1D, tick);
                EXTERNAL_INPUT.put(core, tick);
            } else {
                WalkerAccess.call(core, "receiveInput", keys & ~latch, tick);
            }
        }

        /**
         * Values within ±0.05 count as zero. For example, with forward 0.5, strafe -0.3, gear 6, a
         * maxGear of 3 and no gallop, keys become 1 | 4 | (1 << 18) | (3 << 8) = 262917. Turn is
         * negated and scaled by 0.04 and sent before the keys.
         */
        public void move(double forward, double strafe, double turn, int gear, boolean gallop) {
            // Drop the held movement, gallop, gear and strafe bits before setting them anew
            int keys = heldKeys() & ~(1 | 2 | 4 | 8 | 128 | (7 << 8) | (1 << 18));
            keys |= forward > .05D ? 1 : forward < -.05D ? 2 : 0;
            if (Math.abs(strafe) > .05D)
                keys |= (1 << 18) | (strafe > 0D ? 8 : 4);
            keys |= (Math.clamp(gear, 0, maxGear())) << 8;
            if (gallop)
                keys |= 128;
            turn(-turn * .04D);
            input(keys);
        }

        /**
         * Sets or clears only mask 64 and keeps the other held keys.
         */
        public void jump(boolean held) {
            input(key(heldKeys(), 64, held));
        }

        public void dash(boolean held) {
            input(key(heldKeys(), 1 << 16, held));
        }

        public void grab(boolean held) {
            input(key(heldKeys(), 1 << 17, held));
        }

        /**
         * An amount of 0.2 sets 16 and clears 32. Any magnitude up to 0.05 clears both.
         */
        public void height(double amount) {
            input(key(key(heldKeys(), 16, amount > .05D), 32, amount < -.05D));
        }

        /**
         * Sending 0 drops every key, including the held ones. The throttle, strafe and mouseTurn
         * fields are then zeroed, and lean and limb are reset to zero.
         */
        public void stop() {
            if (!loaded())
                return;
            input(0);
            set("throttle", 0D);
            set("strafe", 0D);
            set("mouseTurn", 0D);
            lean(0D, 0D);
            limb(0, 0, 0);
        }

        /**
         * The value is clamped to [-1, 1], so move() saturates once its turn reaches ±25.
         */
        public void turn(double val) {
            if (loaded())
                WalkerAccess.call(core, "receiveTurn", Math.clamp(val, -1D, 1D));
        }

        public void lean(double roll, double pitch) {
            if (loaded())
                WalkerAccess.call(core, "receiveLean", roll, pitch);
        }

        /**
         * Does nothing when the state already matches. Otherwise it marks the core changed and
         * calls sendData after writing the field.
         */
        public void park(boolean parked) {
            if (!loaded() || parked() == parked)
                return;
            WalkerAccess.set(core, "parked", parked);
            core.setChanged();
            WalkerAccess.call(core, "sendData");
        }

        /**
         * Compares against "flying and not jetsStopping", so flight(true) still toggles while the
         * jets are stopping. The toggle runs only when the host sits on a ServerSubLevel.
         */
        public void flight(boolean enabled) {
            if (!loaded() || enabled == (flying() && !flag("jetsStopping")))
                return;
            if (SableLevelApi.containing(host) instanceof ServerSubLevel sub)
                WalkerAccess.call(WalkerAccess.type("walker.WalkerFlight"), "toggle", core, sub, walking(), powered());
        }

        /**
         * Clamps index into 0..legs().size().
         */
        public void limb(int index, int up, int forward) {
            if (loaded())
                WalkerAccess.call(core, "receiveLimb", Math.clamp(index, 0, legs().size()), up, forward);
        }

        /**
         * Stored inverted as suctionOff.
         */
        public void climbing(boolean enabled) {
            if (loaded())
                WalkerAccess.set(core, "suctionOff", !enabled);
        }

        /**
         * Indices follow hardware()'s BlockPos order, so they stay stable while the layout is
         * unchanged. Out-of-range indices do nothing.
         */
        public void aim(int index, int yawSteps, int pitchSteps) {
            List<BlockEntity> mounts = hardware("JetMountBlockEntity");
            if (!loaded() || index < 0 || index >= mounts.size())
                return;
            WalkerAccess.call(mounts.get(index), "aim", yawSteps, pitchSteps);
        }

        /**
         * Modes are matched to the enum values by case-insensitive toString. A name with no match
         * leaves that mode as it is. Both offsets are clamped to ±90, and markEdited runs whenever
         * the index is valid.
         */
        public void joint(int index, String jointMode, String limbMode, int offset, int offset2) {
            List<BlockEntity> joints = hardware("LegJointBlockEntity");
            if (!loaded() || index < 0 || index >= joints.size())
                return;
            BlockEntity joint = joints.get(index);
            Object modes = WalkerAccess.call(WalkerAccess.type("content.JointMode"), "values");
            if (modes instanceof Object[] vals)
                for (Object val : vals)
                    if (val.toString().equalsIgnoreCase(jointMode))
                        WalkerAccess.call(joint, "setJointMode", val);
            modes = WalkerAccess.call(WalkerAccess.type("content.LimbMode"), "values");
            if (modes instanceof Object[] vals)
                for (Object val : vals)
                    if (val.toString().equalsIgnoreCase(limbMode))
                        WalkerAccess.call(joint, "setLimbMode", val);
            WalkerAccess.call(joint, "setRestOffset", Math.clamp(offset, -90, 90));
            WalkerAccess.call(joint, "setRestOffset2", Math.clamp(offset2, -90, 90));
            WalkerAccess.call(WalkerAccess.type("walker.BuiltLegAssembler"), "markEdited");
        }

        /**
         * Only horizontal directions are applied. The connector list leaves out allay vessels, as
         * hardware() filters them.
         */
        public void connectorFacing(int index, Direction direction) {
            List<BlockEntity> connectors = hardware("ConnectorBlockEntity");
            if (loaded() && direction != null && direction.getAxis().isHorizontal()
                    && index >= 0 && index < connectors.size())
                WalkerAccess.call(connectors.get(index), "setForward", direction);
        }

        /**
         * Power is clamped to 0..15 and passed to the block's setPower along with its state, level
         * and position.
         */
        public void signal(int index, int power) {
            List<BlockEntity> levers = hardware("SignalLeverBlock$SignalLeverBlockEntity");
            if (!loaded() || index < 0 || index >= levers.size())
                return;
            BlockEntity lever = levers.get(index);
            WalkerAccess.call(lever.getBlockState().getBlock(), "setPower", lever.getBlockState(),
                    lever.getLevel(), lever.getBlockPos(), Math.clamp(power, 0, 15), null);
        }

        /**
         * Unknown actions read jet mounts through isPowered. Signal levers read the POWER block
         * state directly. For a control board, a port outside its controls array falls through to
         * isPowered. Desk ports are clamped to 0..15, and a non-numeric result reads 1 only when
         * it is Boolean true.
         */
        public Map<String, Double> readings(String action, int index, int port) {
            String type = switch (action) {
                case "control_board" -> "ControlBoardBlockEntity";
                case "control_desk" -> "ControlDeskBlockEntity";
                case "plunger" -> "RedstonePlungerBlockEntity";
                case "allay" -> "AllayVesselBlockEntity";
                case "connector" -> "ConnectorBlockEntity";
                case "signal_lever" -> "SignalLeverBlock$SignalLeverBlockEntity";
                default -> "JetMountBlockEntity";
            };
            List<BlockEntity> blocks = hardware(type);
            if (index < 0 || index >= blocks.size())
                return Map.of();
            BlockEntity block = blocks.get(index);
            if ("signal_lever".equals(action))
                return Map.of("value", (double) block.getBlockState().getValue(BlockStateProperties.POWER));
            if ("control_board".equals(action)) {
                Object vals = WalkerAccess.call(block, "controls");
                if (vals instanceof int[] controls && port >= 0 && port < controls.length)
                    return Map.of("value", (double) controls[port]);
            }
            Object value = WalkerAccess.call(block,
                    switch (action) {
                        case "plunger" -> "input";
                        case "allay" -> "power";
                        case "control_desk" -> "portValue";
                        default -> "isPowered";
                    },
                    "control_desk".equals(action) ? new Object[]{Math.clamp(port, 0, 15)} : new Object[0]);
            return Map.of("value", value instanceof Number val ? val.doubleValue()
                    : Boolean.TRUE.equals(value) ? 1D : 0D);
        }

        /**
         * These helpers act on the core, not the host.
         */
        double number(String name, double fallback) {
            return WalkerAccess.number(core, name, fallback);
        }

        boolean flag(String name) {
            return WalkerAccess.flag(core, name);
        }

        void set(String name, Object val) {
            WalkerAccess.set(core, name, val);
        }

        Object value(String name) {
            return WalkerAccess.get(core, name);
        }

        BlockEntity brain() {
            return core;
        }

        List<?> walking() {
            return list(WalkerAccess.call(core, "walking"));
        }

        List<?> legs() {
            return list(WalkerAccess.get(core, "legs"));
        }

        /**
         * Takes the smaller of the brain's rpm-based limit (0 if unavailable) and the configured
         * maxGear (4 if unavailable), then clamps to 0..4. For example, limits of 3 and 2 give 2.
         */
        int maxGear() {
            Object gear = WalkerAccess.call(WalkerAccess.type("walker.WalkerBrain"), "maxGear", (float) rpm());
            Object configured = WalkerAccess.call(WalkerAccess.type("WalkersConfig"), "maxGear");
            return Math.clamp(Math.min(gear instanceof Number val ? val.intValue() : 0,
                    configured instanceof Number val ? val.intValue() : 4), 0, 4);
        }

        /**
         * Returns the core's stored input only when lastInputTime lies within 0..10 ticks of now.
         * Otherwise it returns 0. The -100 default makes a missing time count as stale.
         */
        private int heldKeys() {
            long time = core.getLevel() == null ? -1L : core.getLevel().getGameTime();
            double age = time - number("lastInputTime", -100D);
            return age >= 0D && age <= 10D ? (int) number("input", 0D) : 0;
        }

        private static int key(int keys, int mask, boolean held) {
            return held ? keys | mask : keys & ~mask;
        }

        /**
         * Gears outside GEAR_SPEED, or a missing table, give 0.
         */
        double gearSpeed(int gear) {
            Object speeds = WalkerAccess.get(WalkerAccess.type("walker.WalkerBrain"), "GEAR_SPEED");
            return speeds instanceof double[] vals && gear >= 0 && gear < vals.length ? vals[gear] : 0D;
        }

        /**
         * Uses the slowest gait among the walking legs. For example, gaits of 0.4 and 0.3 with
         * frameScale 2 while flying at the default 2.5 give 0.3 × 2 × 2.5 = 1.5. With no numeric
         * gait the result is 0.
         */
        double baseSpeed() {
            double speed = Double.POSITIVE_INFINITY;
            for (Object leg : walking()) {
                Object gait = WalkerAccess.call(leg, "gait");
                Object val = WalkerAccess.call(gait, "speed");
                if (val instanceof Number number)
                    speed = Math.min(speed, number.doubleValue());
            }
            return Double.isFinite(speed)
                    ? speed * frameScale() * (flying()
                    ? WalkerAccess.number(WalkerAccess.type("walker.WalkerFlight"), "FLIGHT_SPEED", 2.5D) : 1D)
                    : 0D;
        }

        boolean member(UUID id) {
            return bodyIds().contains(id);
        }

        /**
         * The host's own body comes first, followed by each built leg's segment ids and its joint
         * parent and child ids, in insertion order without duplicates.
         */
        Set<UUID> bodyIds() {
            Set<UUID> ids = new LinkedHashSet<>();
            SubLevel body = SableLevelApi.containing(host);
            if (body != null)
                ids.add(body.getUniqueId());
            for (Object leg : legs()) {
                Object built = WalkerAccess.get(leg, "built");
                for (Object id : list(WalkerAccess.get(built, "segments")))
                    if (id instanceof UUID uuid)
                        ids.add(uuid);
                for (Object joint : list(WalkerAccess.get(built, "joints"))) {
                    if (WalkerAccess.get(joint, "parent") instanceof UUID id)
                        ids.add(id);
                    if (WalkerAccess.get(joint, "child") instanceof UUID id)
                        ids.add(id);
                }
            }
            return ids;
        }

        /**
         * Scans every body once per game tick and sorts the results by BlockPos, so index
         * arguments address a stable order. With no level the tick is -1 on every call, so the
         * first scan is kept. Allay vessels are removed from connector results.
         */
        private List<BlockEntity> hardware(String name) {
            long tick = host.getLevel() == null ? -1L : host.getLevel().getGameTime();
            if (blocks == null || blocksAt != tick) {
                List<BlockEntity> found = new ArrayList<>();
                for (UUID id : bodyIds()) {
                    SubLevel body = SableLevelApi.subLevel(host.getLevel(), id);
                    found.addAll(SubLevelBlockEntityCollector.getBlockEntities(body, value -> true));
                }
                found.sort(Comparator.comparing(BlockEntity::getBlockPos));
                blocks = List.copyOf(found);
                blocksAt = tick;
            }
            return blocks.stream().filter(value -> WalkerAccess.is(value, "content." + name))
                    .filter(value -> !"ConnectorBlockEntity".equals(name)
                            || !WalkerAccess.is(value, "content.AllayVesselBlockEntity")).toList();
        }

        /**
         * Sets footKind from the block at each leg's plotted foot, falling back to LegFootBlock's
         * NORMAL when the block has no kind. Unloaded or missing positions are skipped.
         */
        private void refreshFeet(List<?> legs) {
            for (Object leg : legs) {
                Object built = WalkerAccess.get(leg, "built");
                Object at = WalkerAccess.call(built, "footBlockPlot");
                if (!(at instanceof BlockPos pos) || core.getLevel() == null || !core.getLevel().isLoaded(pos))
                    continue;
                Object kind = WalkerAccess.get(core.getLevel().getBlockState(pos).getBlock(), "kind");
                if (kind == null)
                    kind = WalkerAccess.get(WalkerAccess.type("content.LegFootBlock$Kind"), "NORMAL");
                if (kind == null)
                    continue;
                WalkerAccess.set(built, "footKind", kind);
                WalkerAccess.set(built, "footKindKnown", true);
            }
        }

        /**
         * Anything that is not a List, including null, becomes an empty list.
         */
        private static List<?> list(Object val) {
            return val instanceof List<?> list ? list : List.of();
        }
    }
}
