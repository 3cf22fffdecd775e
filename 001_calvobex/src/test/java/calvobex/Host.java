/*
 * Brings the mod up as the loader would, then drives a server by posting NeoForge events around
 * it. joinOnce sets the dist and adds the mod container, builds TrainFunctionality on a private
 * mod bus, and posts registration, config, payload, setup and load-complete events in that order.
 * join keeps one Host per JVM, so the first call's dist holds for every later call. startServer
 * must run before tick, run, player or carriage, because they use server and level. carriage
 * builds a four-block contraption on a train of its own and registers that train with Create's
 * railways, where the mod's stages and sweep can find it.
 */
package calvobex;

import calvobex.mixin.ContraptionEntityTransformInvoker;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.StructureTransform;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.AllBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.minecraft.commands.Commands;

/** Joins the mod as the host does (once per test JVM: the host's registries and buses are global), and runs a server. */
final class Host {
    /**
     * The bus accepts only events of the IModBusEvent marker type, as the loader's mod buses do.
     */
    final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    final ModContainer container = new ModContainer(TrainFunctionality.ID, modBus);
    /**
     * Kept after posting so tests can see the payload handlers the mod registered.
     */
    RegisterPayloadHandlersEvent payloads;
    MinecraftServer server;
    ServerLevel level;

    private Host() {
    }

    /**
     * Shared by every test class: registries and NeoForge's bus are global, so joining twice would
     * register everything twice.
     */
    private static Host joined;

    /** The mod joined on this dist (once per JVM). */
    static synchronized Host join(Dist dist) {
        // synchronized makes concurrent first calls join only once.
        if (joined == null) {
            joined = joinOnce(dist);
        }
        return joined;
    }

    private static Host joinOnce(Dist dist) {
        // Set before the mod is constructed so its constructor sees the right side.
        FMLEnvironment.dist = dist;
        Host host = new Host();
        // The container is added before construction so lookups through ModList find the mod
        // during setup.
        ModList.get().add(host.container);
        new TrainFunctionality(host.modBus, host.container, dist);
        // One RegisterEvent per built-in registry lets the mod's deferred entries, such as the
        // sticker block used in carriage, come into being.
        for (Registry<?> registry : BuiltInRegistries.all()) {
            host.modBus.post(new RegisterEvent(registry));
        }
        for (ModConfig config : host.container.getConfigs()) {
            // Each spec is loaded before its Loading event, so handlers read loaded values.
            config.getSpec().load();
            host.modBus.post(new ModConfigEvent.Loading(config));
        }
        host.payloads = host.modBus.post(new RegisterPayloadHandlersEvent());
        // runEnqueuedWork runs the work that handlers queued during the event, as the loader does
        // after each setup phase.
        host.modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
        if (dist.isClient()) {
            host.modBus.post(new FMLClientSetupEvent()).runEnqueuedWork();
        }
        host.modBus.post(new FMLLoadCompleteEvent()).runEnqueuedWork();
        return host;
    }

    /** Starts a server as the host does: starting, commands, started. */
    Host startServer() {
        // A previous server is stopped first, so per-server state such as the link map (cleared on
        // ServerStoppedEvent) does not leak into the new one.
        if (server != null) {
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        }
        server = new MinecraftServer();
        level = server.overworld();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        // Commands are registered for a dedicated server, between starting and started.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                Commands.CommandSelection.DEDICATED));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return this;
    }

    /** One server tick: the server tick events and each level's tick events around the server's own tick. */
    void tick(int ticks) {
        // Per tick the order is: server Pre, then each level's Pre and Post, then the server's own
        // tick, then server Post.
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            for (ServerLevel l : server.getAllLevels()) {
                NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(l));
                NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(l));
            }
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }

    /** Runs a command; returns what it said. */
    List<String> run(String command, ServerPlayer player) {
        List<String> said = new ArrayList<>();
        // The source collects every message, success and failure alike, into said, in the order
        // they were sent.
        CommandSource source = new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                said.add(message.getString());
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }

            @Override
            public boolean shouldInformAdmins() {
                return false;
            }
        };
        // With no player the command runs at the origin under the name Server. Either way it runs
        // at permission level 4, so operator commands pass.
        Vec3 at = player == null ? Vec3.ZERO : player.position();
        server.getCommands().performPrefixedCommand(new CommandSourceStack(source, at, level, 4,
                player == null ? "Server" : player.getScoreboardName(), server, player), command);
        return said;
    }

    ServerPlayer player(BlockPos at) {
        ServerPlayer player = new ServerPlayer(level, "Tester");
        // Stands the player at the bottom centre of the given block.
        player.setPos(Vec3.atBottomCenterOf(at));
        level.addFreshEntity(player);
        return player;
    }

    /** A carriage entity with the structure-transform invoker its mixin gives it. */
    static final class TestCarriage extends CarriageContraptionEntity implements ContraptionEntityTransformInvoker {
        TestCarriage(Level level) {
            super(level);
        }

        @Override
        public StructureTransform ctf$makeStructureTransform() {
            return makeStructureTransform();
        }
    }

    /**
     * An assembled carriage standing with its anchor (a bogey) at {@code anchor}: bogey, two planks above it
     * and beside it, and a fob on the wall, on a train of its own.
     */
    TestCarriage carriage(BlockPos anchor) {
        CarriageContraption contraption = new CarriageContraption(Direction.WEST);
        contraption.anchor = anchor;
        // Local zero is the bogey, on the X axis. Its position is what the plot origin later
        // holds, and the sticker at (1, 2, 0) sits on the second plank.
        put(contraption, BlockPos.ZERO, AllBlocks.SMALL_BOGEY.get().defaultBlockState()
                .setValue(AbstractBogeyBlock.AXIS, Direction.Axis.X));
        put(contraption, new BlockPos(0, 1, 0), Blocks.OAK_PLANKS.defaultBlockState());
        put(contraption, new BlockPos(1, 1, 0), Blocks.OAK_PLANKS.defaultBlockState());
        put(contraption, new BlockPos(1, 2, 0), StickerContent.STICKER.get().defaultBlockState()
                .setValue(StickerBlock.FACE, AttachFace.FLOOR));
        TestCarriage entity = new TestCarriage(level);
        entity.setContraption(contraption);
        contraption.entity = entity;
        // The entity stands at the anchor's block centre in x and z and at its bottom in y. For an
        // anchor of (0, 64, 0) that is (0.5, 64, 0.5).
        entity.setPos(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5);
        entity.tickCount = 10;
        // A one-carriage train, registered by id in Create.RAILWAYS.trains. The sweep treats a
        // carriage whose train is in this map as away rather than gone.
        Train train = new Train(UUID.randomUUID());
        Carriage carriage = new Carriage(new CarriageBogey(false), null, 0);
        carriage.train = train;
        train.carriages.add(carriage);
        entity.setCarriage(carriage);
        Create.RAILWAYS.trains.put(train.id, train);
        level.addFreshEntity(entity);
        return entity;
    }

    static void put(CarriageContraption contraption, BlockPos local, BlockState state) {
        // Block info is keyed by its local position and carries no block-entity data.
        contraption.getBlocks().put(local, new StructureTemplate.StructureBlockInfo(local, state, null));
    }
}
