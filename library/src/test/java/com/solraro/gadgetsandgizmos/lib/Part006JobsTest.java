package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import com.mojang.blaze3d.platform.InputConstants;
import com.solraro.gadgetsandgizmos.lib.client.ui.PlayerSelectModal;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewInteractionClient;
import com.solraro.gadgetsandgizmos.lib.compat.aeronautics.AeronauticsHotAirApi;
import com.solraro.gadgetsandgizmos.lib.control.LiftingGasControl;
import com.solraro.gadgetsandgizmos.lib.create.ConnectedVaultBlockEntity;
import com.solraro.gadgetsandgizmos.lib.inventory.ContainerStorageNetworks;
import com.solraro.gadgetsandgizmos.lib.physics.SableFrameConstraint;
import com.solraro.gadgetsandgizmos.lib.physics.SableSubLevelOrientationApi;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import com.solraro.gadgetsandgizmos.lib.scm.ScmControlProbe;
import com.solraro.gadgetsandgizmos.lib.view.RaycastViewSource;
import com.solraro.gadgetsandgizmos.lib.view.RemoteViewActionPayload;
import com.solraro.gadgetsandgizmos.lib.view.RemoteViewSessions;
import com.solraro.gadgetsandgizmos.lib.view.ViewInteractionContext;
import com.solraro.gadgetsandgizmos.lib.view.ViewInteractionPayload;
import com.solraro.gadgetsandgizmos.lib.view.ViewPose;
import com.solraro.gadgetsandgizmos.lib.view.ViewRaycast;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;
import dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner.HotAirBurnerBlockEntity;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of library part 006 that no other test class takes: view interaction (server and client), hot-air lift, sub-level orientation. */
public class Part006JobsTest {
    private static final BlockEntityType<Camera> CAMERA = new BlockEntityType<>((pos, state) -> null, Set.of(Blocks.STONE));
    /**
     * Same null factory as CAMERA; the vault helper constructs each vault itself.
     */
    private static final BlockEntityType<ConnectedVaultBlockEntity> VAULT = new BlockEntityType<>((pos, state) -> null, Set.of(Blocks.STONE));
    /**
     * The camera sits here. At the centre of this block its eye is (0.5, 64.5, 0.5).
     */
    private static final BlockPos LENS = new BlockPos(0, 64, 0);
    /**
     * Five blocks in front of the lens along -Z, so the camera's straight ray meets this block
     * first, on its south (+Z) face at z = -4.0.
     */
    private static final BlockPos SEEN = new BlockPos(0, 64, -5);

    @BeforeAll
    static void join() throws Exception {
        // Joins the test host as the client distribution once, before any test runs; the tests
        // then use both the server classes and Minecraft.getInstance().
        Host.join(Dist.CLIENT);
    }

    /** A fixed camera looking along -Z from the centre of its block. */
    private static final class Camera extends BlockEntity implements RaycastViewSource {
        Camera(BlockPos pos) {
            super(CAMERA, pos, Blocks.STONE.defaultBlockState());
        }

        @Override
        public ViewPose viewPose(float partialTick) {
            // An identity rotation with a field of view of 70. The eye position is recomputed from
            // the block position on each call, so the partial tick has no effect.
            return new ViewPose(Vec3.atCenterOf(getBlockPos()), new Quaterniond(), 70.0);
        }

        @Override
        public void controlView(double yaw, double pitch, double roll) {
        }

        @Override
        public boolean isViewAvailable() {
            // Always available, so opening a session depends only on the session code.
            return true;
        }

        @Override
        public ViewRaycast.Result castViewRay() {
            // Traces from the pose at partial tick 1.0 over 16 blocks. The camera itself is passed
            // as the view reference, which the trace uses as the source of the hit it reports.
            return ViewRaycast.trace(getLevel(), viewPose(1.0F), 16.0, interactionFilter(), ViewReference.of(this), 0, 1, null);
        }
    }

    /**
     * Places solid blocks at the lens and at the target, then attaches a fresh camera at the lens.
     * Works on a server or a client level, because it only uses the Level methods.
     */
    private static Camera scene(Level level) {
        level.setBlock(LENS, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(SEEN, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        Camera camera = new Camera(LENS);
        // The entity must be in the level before any ray is cast, because castViewRay reads
        // getLevel().
        level.setBlockEntity(camera);
        return camera;
    }

    private static List<ViewInteractionPayload> interactions(ServerPlayer player) {
        // Collects the payloads the stubbed distributor recorded for this player and keeps only
        // the view-interaction answers. Counting them shows how many interactions the server
        // actually ran.
        List<CustomPacketPayload> sent = PacketDistributor.sentTo(player);
        return sent.stream().filter(ViewInteractionPayload.class::isInstance).map(ViewInteractionPayload.class::cast).toList();
    }

    @Test
    void aRemoteViewerUsesTheBlockItsCameraSeesOncePerTickAndIsKeptFromItsOwnSurroundings() {
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        Camera camera = scene(level);
        ServerPlayer viewer = Host.player(level, "viewer");
        // Opening must succeed before an INTERACT action is handled; the action is routed through
        // the viewer's open session.
        assertTrue(RemoteViewSessions.open(viewer, ViewReference.of(camera)));

        RemoteViewActionPayload.handle(new RemoteViewActionPayload(RemoteViewActionPayload.Action.INTERACT), Host.from(viewer));
        List<ViewInteractionPayload> answers = interactions(viewer);
        assertEquals(1, answers.size());
        // The answer names the camera as its source and the seen block as its target. Face "south"
        // follows from the ray travelling along -Z into the block at z = -5.
        assertEquals(ViewReference.of(camera), ViewReference.fromTag(answers.getFirst().source()));
        assertEquals(SEEN, ViewReference.fromTag(answers.getFirst().target()).blockPos());
        assertEquals("south", answers.getFirst().target().getString("Face"));
        // The use ran from the camera: the player now reaches the block it saw, from the lens.
        assertTrue(ViewInteractionContext.canUse(viewer, SEEN));
        assertFalse(ViewInteractionContext.canUse(viewer, LENS));
        assertEquals(Vec3.atCenterOf(LENS), ViewInteractionContext.eye(viewer));
        // A second use in the same tick is refused.
        RemoteViewActionPayload.handle(new RemoteViewActionPayload(RemoteViewActionPayload.Action.INTERACT), Host.from(viewer));
        // Still one answer, so the repeated INTERACT within the same server tick sent nothing.
        assertEquals(1, interactions(viewer).size());

        // While locked in the view, the body cannot use items, place or break where it stands.
        var click = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(viewer, InteractionHand.MAIN_HAND, BlockPos.ZERO));
        assertEquals(TriState.FALSE, click.getUseItem());
        assertTrue(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, BlockPos.ZERO, Blocks.STONE.defaultBlockState(), viewer)).isCanceled());

        // Logging out ends the interaction session.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(viewer));
        // The logout event alone clears the interaction context. Breaking stays cancelled until
        // the view session itself is closed, as the next two calls show.
        assertFalse(ViewInteractionContext.canUse(viewer, SEEN));
        RemoteViewSessions.close(viewer);
        // After close, the same break event passes, so the block on breaking lasts only as long as
        // the session.
        assertFalse(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, BlockPos.ZERO, Blocks.STONE.defaultBlockState(), viewer)).isCanceled());
    }

    @Test
    void theClientReplaysTheServersInteractionAsAShortUseThroughItsHandlers() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Camera camera = scene(level);
        List<BlockHitResult> used = new ArrayList<>();
        mc.level = level;
        mc.player = new LocalPlayer(level, "me");
        // This game mode stub records each block hit that the replay feeds to useItemOn, so the
        // test can see which block the client used.
        mc.gameMode = new MultiPlayerGameMode() {
            @Override
            public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
                used.add(hit);
                return InteractionResult.SUCCESS;
            }
        };
        List<Boolean> uses = new ArrayList<>();
        // Records each press (true) and release (false) that the replay sends. Returning false
        // declines the input, so the replay still reaches the game mode.
        ViewInteractionClient.register(new ViewInteractionClient.InputHandler() {
            @Override
            public boolean use(boolean down) {
                uses.add(down);
                return false;
            }
        });
        try {
            // Builds by hand the target tag a server answer would carry: the block reference plus
            // its hit point, face and distance. A distance of 4.5 is the gap from the lens centre
            // (z = 0.5) to the south face (z = -4.0).
            CompoundTag target = new ViewReference(Level.OVERWORLD.location(), null, SEEN).toTag();
            target.putDouble("HitX", 0.5);
            target.putDouble("HitY", 64.5);
            target.putDouble("HitZ", -4.0);
            target.putString("Face", "south");
            target.putDouble("Distance", 4.5);
            // A null sender stands for the server connection. The final true asks the client to
            // perform the use.
            ViewInteractionPayload.handle(new ViewInteractionPayload(ViewReference.of(camera).toTag(), target, true), Host.from(null));

            assertEquals(List.of(true), uses);
            assertEquals(1, used.size());
            assertEquals(SEEN, used.getFirst().getBlockPos());
            assertTrue(ViewInteractionClient.held());
            // Right after handling, the key counts as held, but the replay step is already over.
            assertFalse(ViewInteractionClient.replaying());
            // The key was never down here, so the use lasts two client ticks.
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertTrue(ViewInteractionClient.held());
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertFalse(ViewInteractionClient.held());
            assertEquals(List.of(true, false), uses);
        } finally {
            // Unregisters handlers and any held state, and clears the Minecraft fields set above,
            // so later tests start with no level, player or game mode.
            ViewInteractionClient.clear();
            mc.level = null;
            mc.player = null;
            mc.gameMode = null;
        }
    }

    /**
     * Places a stone block and a vault entity that names the given controller. A vault whose
     * controller is its own position is the controller of its own multiblock.
     */
    private static ConnectedVaultBlockEntity vault(ServerLevel level, BlockPos pos, BlockPos controller) {
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        ConnectedVaultBlockEntity vault = new ConnectedVaultBlockEntity(VAULT, pos, Blocks.STONE.defaultBlockState());
        vault.setController(controller);
        level.setBlockEntity(vault);
        return vault;
    }

    @Test
    void vaultsListTheLoadedBlocksOfTheirOwnMultiblockAndRefreshWhenItChanges() {
        ServerLevel level = new MinecraftServer().overworld();
        BlockPos root = new BlockPos(0, 64, 0);
        ConnectedVaultBlockEntity controller = vault(level, root, root);
        ConnectedVaultBlockEntity middle = vault(level, root.east(), root);
        ConnectedVaultBlockEntity end = vault(level, root.offset(2, 0, 0), root);
        // Not reached: a member past a gap, and a neighbouring vault with its own controller.
        vault(level, root.offset(4, 0, 0), root);
        // This vault sits directly above the controller but names itself as controller, so it
        // belongs to a separate multiblock.
        ConnectedVaultBlockEntity other = vault(level, root.above(), root.above());
        long networks = ContainerStorageNetworks.revision();
        // A multiblock change must bump the storage network revision, so networks built on the old
        // shape can see that they are stale.
        controller.notifyMultiUpdated();
        assertTrue(ContainerStorageNetworks.revision() > networks);

        // The second argument caps the list: with 2, the walk returns the controller and the
        // middle vault and leaves out the end that asked.
        assertEquals(List.of(controller, middle), end.loadedMembers(ConnectedVaultBlockEntity.class, 2));
        // Notifying again drops the cached list that the capped walk left, so the next call walks
        // afresh.
        controller.notifyMultiUpdated();
        List<ConnectedVaultBlockEntity> members = end.loadedMembers(ConnectedVaultBlockEntity.class, 64);
        assertEquals(List.of(controller, middle, end), members);
        // Members share the controller's list until the multiblock changes.
        assertTrue(members == middle.loadedMembers(ConnectedVaultBlockEntity.class, 64));
        assertEquals(List.of(other), other.loadedMembers(ConnectedVaultBlockEntity.class, 64));

        // Detaching the end splits it off. The remaining pair keep each other, and the end now
        // lists only itself.
        end.removeController(true);
        assertEquals(List.of(controller, middle), middle.loadedMembers(ConnectedVaultBlockEntity.class, 64));
        assertEquals(List.of(end), end.loadedMembers(ConnectedVaultBlockEntity.class, 64));
    }

    @Test
    void aVaultAskedForMoreMembersThanItsCachedListHoldsWalksAgain() {
        ServerLevel level = new MinecraftServer().overworld();
        BlockPos root = new BlockPos(0, 64, 0);
        ConnectedVaultBlockEntity controller = vault(level, root, root);
        ConnectedVaultBlockEntity end = vault(level, root.east(), root);
        // The cached list from a cap of 1 holds one vault. A later request for up to 64 does not
        // reuse it, and finds both.
        assertEquals(List.of(controller), end.loadedMembers(ConnectedVaultBlockEntity.class, 1));
        assertEquals(List.of(controller, end), end.loadedMembers(ConnectedVaultBlockEntity.class, 64));
    }

    @Test
    void playerPickersHandBackTheSelectionOnEnterAndNameOfflinePlayersByIdentifier() {
        String id = UUID.randomUUID().toString();
        List<List<String>> accepted = new ArrayList<>();
        int[] closed = {0};
        // The two entries passed in start out as the selection. accepted receives the confirmed
        // selection, and closed counts each close, whether by accepting or cancelling.
        PlayerSelectModal picker = new PlayerSelectModal(List.of(id, "Steve"), null, accepted::add, () -> closed[0]++);
        // An ordinary key is consumed while the picker is open; it neither confirms nor closes it.
        assertTrue(picker.keyPressed(65, 0, 0));
        assertTrue(picker.isOpen());
        // Enter confirms: the starting selection is handed back once and the picker closes.
        assertTrue(picker.keyPressed(InputConstants.KEY_RETURN, 0, 0));
        assertEquals(List.of(List.of(id, "Steve")), accepted);
        assertEquals(1, closed[0]);
        // A closed picker lets input through and never reports twice.
        assertFalse(picker.keyPressed(InputConstants.KEY_ESCAPE, 0, 0));
        // Accepting again after close adds nothing, so the callback fires at most once per picker.
        picker.accept();
        assertEquals(1, accepted.size());

        PlayerSelectModal cancelled = new PlayerSelectModal(List.of(id), null, accepted::add, () -> closed[0]++);
        // Escape closes the picker and runs the close callback without reporting a selection.
        cancelled.keyPressed(InputConstants.KEY_ESCAPE, 0, 0);
        assertFalse(cancelled.isOpen());
        assertEquals(2, closed[0]);
        assertEquals(1, accepted.size());

        // An empty selection shows the fallback text. Otherwise the entries are joined with ", "
        // in list order, with the identifier string kept as it is.
        assertEquals("nobody", PlayerSelectModal.selectionLabel(List.of(), "nobody"));
        assertEquals("Steve, " + id, PlayerSelectModal.selectionLabel(List.of("Steve", id), "nobody"));
    }

    /** A hot-air burner as the library's hot-air mixin makes it: it takes a controlled gas volume. */
    public static class Burner extends HotAirBurnerBlockEntity implements LiftingGasControl {
        /**
         * NaN means no controlled volume is set. The probe writes a number here through
         * setControlledGasVolume and goes back to NaN on clear.
         */
        double controlled = Double.NaN;
        /**
         * Left null until a test assigns a Balloon; getBalloon reports it to the probe code.
         */
        public Object balloon;

        Burner(BlockPos pos, int amount) {
            super(CAMERA, pos, Blocks.STONE.defaultBlockState());
            // The hot-air amount behaviour is replaced with one whose value the test sets, so the
            // burner's own setting is a known number.
            hotAirAmountBehaviour = new ScrollValueBehaviour(Component.literal("amount"), null);
            hotAirAmountBehaviour.value = amount;
        }

        public Object getLiftingGasType() {
            // A fresh Gas on each call: filling 60, emptying 40, lift strength 2.0.
            return new Gas();
        }

        public Object getBalloon() {
            return balloon;
        }

        @Override
        public void setControlledGasVolume(double volume) {
            controlled = volume;
        }

        @Override
        public void clearControlledGasVolume() {
            controlled = Double.NaN;
        }
    }

    public static class Gas {
        public int getFillingTime() { return 60; }
        public int getEmptyingTime() { return 40; }
        public double getLiftStrength() { return 2.0; }
    }

    public static class Heater {
        /**
         * The other heater in the shared balloon produces 50, against the burner's 100.
         */
        public double getGasOutput() { return 50.0; }
    }

    public static class Balloon {
        public final List<Object> heaters = new ArrayList<>();
        public double filled = 90.0;

        /**
         * The balloon centre becomes the probe's local effect position.
         */
        public Vec3 getCenter() { return new Vec3(0.5, 70.0, 0.5); }
        public List<Object> getHeaters() { return heaters; }
        public double getCapacity() { return 120.0; }
        public double getTotalFilledVolume() { return filled; }
    }

    @Test
    void hotAirBurnersBecomeBalloonLiftProbesSharingTheirBalloon() {
        ServerLevel level = new MinecraftServer().overworld();
        Burner burner = new Burner(new BlockPos(0, 64, 0), 100);
        level.setBlockEntity(burner);
        // A block entity that is not a burner, and null, both give an empty probe list rather than
        // failing.
        assertTrue(AeronauticsHotAirApi.createProbes(new Camera(LENS), "lift").isEmpty());
        assertTrue(AeronauticsHotAirApi.createProbes(null, "lift").isEmpty());

        // Alone, the burner's own setting is all there is to fill.
        List<ScmControlProbe> probes = AeronauticsHotAirApi.createProbes(burner, "lift");
        assertEquals(1, probes.size());
        ScmControlProbe probe = probes.getFirst();
        assertEquals("lift", probe.adapterId());
        // The probe asks that other, more general probes for the same block be skipped.
        assertTrue(probe.suppressesFallbackProbes());
        assertEquals(3.0, probe.responseTimeSeconds(), 1.0E-9);
        // With no balloon the burner's amount of 100 is taken as its volume, so the maximum force
        // is 100 × lift strength 2.0 × gravity 9.81 = 1962.
        assertEquals(100 * 2.0 * 9.81, probe.maximumForce(), 1.0E-6);
        // No balloon means nothing is filled, so the current output reads zero.
        assertEquals(0.0, probe.read().output(), 1.0E-9);

        // In a balloon it gets its share of the capacity and of what is filled: 100 of the 150 made.
        Balloon balloon = new Balloon();
        balloon.heaters.add(burner);
        balloon.heaters.add(new Heater());
        burner.balloon = balloon;
        // A level tick lets the probe take a fresh sample that now includes the balloon.
        level.tickTime();
        ScmControlProbe shared = AeronauticsHotAirApi.createProbes(burner, "lift").getFirst();
        // The burner makes 100 of the 150 total heater output, so it gets two thirds: 120 × 2/3 =
        // 80 of capacity for the maximum force, and 90 × 2/3 = 60 of filled volume for the output.
        assertEquals(80 * 2.0 * 9.81, shared.maximumForce(), 1.0E-6);
        assertEquals(60 * 2.0 * 9.81, shared.read().output(), 1.0E-6);
        // The lift acts straight up (+Y) from the balloon centre.
        assertEquals(1.0, shared.localEffectDirection().y, 1.0E-9);
        assertEquals(balloon.getCenter(), shared.localEffectPosition());
        // Samples hold for the tick.
        balloon.filled = 0.0;
        // Emptying the balloon without a new tick leaves the output at 60, because the sample
        // taken at the last tick is kept.
        assertEquals(60 * 2.0 * 9.81, shared.read().output(), 1.0E-6);

        // A command is a fraction of the burner's share: 0.25 × 80 = 20 written as the controlled
        // volume. A NaN command is written as 0.
        shared.apply(0.25);
        assertEquals(20.0, burner.controlled, 1.0E-9);
        shared.apply(Double.NaN);
        assertEquals(0.0, burner.controlled, 1.0E-9);
        // Restoring clears the control, which puts the field back to NaN and hands the burner back
        // to its own setting.
        shared.restore();
        assertTrue(Double.isNaN(burner.controlled));
    }

    /** A constraint the pipeline handed out, recording the frames written to it. */
    private static final class Joint implements GenericConstraintHandle {
        final List<String> frames = new ArrayList<>();
        boolean valid = true;

        /**
         * Only the z of each anchor is logged, tagged by frame, which is enough to tell which
         * frame was rewritten and to what.
         */
        public void setFrame1(Vector3dc position, Quaterniondc rotation) { frames.add("parent " + position.z()); }
        public void setFrame2(Vector3dc position, Quaterniondc rotation) { frames.add("child " + position.z()); }
        public void remove() { valid = false; }
        public boolean isValid() { return valid; }
    }

    @Test
    void frameConstraintsRewriteOnlyMovedFramesAndGoWithTheirBodies() {
        List<Joint> joints = new ArrayList<>();
        List<PhysicsPipelineBody> woken = new ArrayList<>();
        PhysicsPipeline pipeline = new PhysicsPipeline() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends PhysicsConstraintHandle> T addConstraint(PhysicsPipelineBody first, PhysicsPipelineBody second, PhysicsConstraintConfiguration<T> configuration) {
                Joint joint = new Joint();
                joints.add(joint);
                return (T) joint;
            }

            @Override
            public void wakeUp(PhysicsPipelineBody body) {
                woken.add(body);
            }
        };
        boolean[] childGone = {false};
        // Each body's single method reports the flag in childGone for the child and false for the
        // parent. Flipping the flag makes the child read as gone.
        PhysicsPipelineBody parent = () -> false;
        PhysicsPipelineBody child = () -> childGone[0];
        SableFrameConstraint constraint = new SableFrameConstraint();
        assertTrue(constraint.update(pipeline, parent, child, new Vector3d(0, 0, 1), new Vector3d(0, 0, 2), new Quaterniond()));
        Joint joint = joints.getFirst();
        // The first update writes both frames, parent anchor z = 1 and child anchor z = 2, and
        // wakes both bodies in that order.
        assertEquals(List.of("parent 1.0", "child 2.0"), joint.frames);
        assertEquals(List.of(parent, child), woken);

        // Unchanged frames are left alone; a moved child anchor rewrites only the child frame.
        assertTrue(constraint.update(pipeline, parent, child, new Vector3d(0, 0, 1), new Vector3d(0, 0, 2.00001), new Quaterniond()));
        assertEquals(2, joint.frames.size());
        // (0,0,0,-1) is the negated identity, the same rotation, and the parent frame is not
        // rewritten. Only the child frame, whose anchor moved to z = 3, is written again, and the
        // same joint is kept.
        assertTrue(constraint.update(pipeline, parent, child, new Vector3d(0, 0, 1), new Vector3d(0, 0, 3), new Quaterniond(0, 0, 0, -1)));
        assertEquals(List.of("parent 1.0", "child 2.0", "child 3.0"), joint.frames);
        assertEquals(1, joints.size());

        // A body joined to itself or a zero rotation removes the joint.
        assertFalse(constraint.update(pipeline, child, child, new Vector3d(), new Vector3d(), new Quaterniond()));
        assertFalse(joint.valid);
        assertFalse(constraint.update(pipeline, parent, child, new Vector3d(), new Vector3d(), new Quaterniond(0, 0, 0, 0)));

        // Releasing a body closes the joints that touch it, and only those.
        SableFrameConstraint other = new SableFrameConstraint();
        assertTrue(constraint.update(pipeline, parent, child, new Vector3d(), new Vector3d(), new Quaterniond()));
        // A second constraint with no second body, so that releasing the child can be shown to
        // leave it alone.
        assertTrue(other.update(pipeline, parent, null, new Vector3d(), new Vector3d(), new Quaterniond()));
        // Releasing the child closes only the constraints that touch it. Releasing the whole
        // pipeline then closes the rest.
        SableFrameConstraint.releaseBody(pipeline, child);
        assertFalse(constraint.isValid());
        assertTrue(other.isValid());
        SableFrameConstraint.releasePipeline(pipeline);
        assertFalse(other.isValid());
        // Three joints have been handed out so far: the first one, and one each for the two
        // constraints rebuilt after removal. All of them are now invalid.
        assertEquals(List.of(false, false, false), joints.stream().map(Joint::isValid).toList());
        // A removed body invalidates its joint even before it is released.
        assertTrue(constraint.update(pipeline, parent, child, new Vector3d(), new Vector3d(), new Quaterniond()));
        // Marking the child gone is enough: isValid reads the body's state and needs no release
        // call.
        childGone[0] = true;
        assertFalse(constraint.isValid());
    }

    @Test
    void subLevelOrientationReadsThePoseAndFallsBackWhenTheBodyIsGone() {
        ServerLevel level = new MinecraftServer().overworld();
        ServerSubLevel body = SubLevelContainer.getContainer(level).allocateNewSubLevel(new Pose3d());
        // A quarter turn about +Y carries the default forward -Z to -X (x' = x·cos + z·sin = -1,
        // z' = 0) and leaves up as +Y.
        body.logicalPose().orientation().rotationY(Math.PI / 2);
        SableSubLevelOrientationApi.Snapshot turned = SableSubLevelOrientationApi.sample(level, body.getUniqueId());
        assertTrue(turned.orientationAvailable());
        assertEquals(-1.0, turned.forward().x, 1.0E-9);
        assertEquals(0.0, turned.forward().z, 1.0E-9);
        assertEquals(1.0, turned.up().y, 1.0E-9);

        UUID unknown = UUID.randomUUID();
        // An unknown id still gives a snapshot. It carries that id, says no orientation is
        // available, and uses -Z as forward.
        SableSubLevelOrientationApi.Snapshot missing = SableSubLevelOrientationApi.sample(level, unknown);
        assertFalse(missing.orientationAvailable());
        assertEquals(unknown, missing.subLevelId());
        assertEquals(new Vec3(0.0, 0.0, -1.0), missing.forward());
        // A removed body, or a null level, also gives a snapshot with no orientation rather than
        // failing.
        body.markRemoved();
        assertFalse(SableSubLevelOrientationApi.sample(body).orientationAvailable());
        assertFalse(SableSubLevelOrientationApi.sample(null, body.getUniqueId()).orientationAvailable());
    }
}
