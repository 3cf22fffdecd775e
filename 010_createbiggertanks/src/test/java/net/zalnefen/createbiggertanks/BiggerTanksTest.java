/*
 * Checks the mod's config, tank-window and boiler mixins without weaving them, by calling each
 * handler reflectively through call() on small subclasses of the mixin classes whose fields are
 * filled in by hand. join() loads the mod the way the host does, and ensureJoined() does so only
 * when the server config is not yet loaded, so every test after the first shares one container and
 * one Config.SPEC. Only the first test carries @Order, and JUnit runs unordered methods after it,
 * so it alone sees the getters before loading. Tests that change an option restore the default in
 * a finally block, because later tests assume 50 and 100.
 */
package net.zalnefen.createbiggertanks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.fluids.tank.BoilerData;
import com.simibubi.create.content.fluids.tank.FluidTankBlock;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.zalnefen.createbiggertanks.mixin.BoilerDataMixin;
import net.zalnefen.createbiggertanks.mixin.FluidTankBlockEntityMixin;
import net.zalnefen.createbiggertanks.mixin.FluidTankBlockMixin;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The mixins are not woven here: their handlers are called as the woven target would call them, on
 * instances of the mixin classes whose shadow fields stand for the target's.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BiggerTanksTest {

    // ---- the host's part -------------------------------------------------------------------

    /** Joins the mod as the host does: mod bus, container, the @Mod constructor, config loading. */
    private static ModContainer join() {
        // The bus is built with IModBusEvent as its marker type, as the host's mod bus is, so the
        // config Loading event below can be posted on it.
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(BiggerTanks.MODID, modBus);
        // The container is listed in ModList before the @Mod constructor runs.
        ModList.get().add(container);
        new BiggerTanks(container);
        // Each spec is loaded before its Loading event is posted, so listeners of that event read
        // loaded values rather than defaults.
        for (ModConfig config : container.getConfigs()) {
            config.getSpec().load();
            modBus.post(new ModConfigEvent.Loading(config));
        }
        return container;
    }

    /**
     * Config.SPEC.isLoaded() is the only flag, so a test run alone still joins and a second join
     * never happens in one run.
     */
    private static void ensureJoined() {
        if (!Config.SPEC.isLoaded()) join();
    }

    @SuppressWarnings("unchecked")
    private static ModConfigSpec.ConfigValue<Integer> option(String path) {
        // The path is dotted, section then option, e.g. "tanks.maxTankWidth"; the unchecked cast
        // holds because both options tested are Integer values.
        return (ModConfigSpec.ConfigValue<Integer>) Config.SPEC.getValues().get(path);
    }

    /** Calls a (private) handler or helper of a mixin class; a Class target means a static one. */
    private static Object call(Object target, String name, Object... args) {
        // Lookup starts at the runtime class and walks up the superclasses, so a handler declared
        // on a mixin class is found from the Boiler or Tank subclass; methods match by name and
        // argument count only, and the first match wins.
        Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        // A static method is invoked with a null receiver.
                        return m.invoke(target instanceof Class<?> ? null : target, args);
                    } catch (InvocationTargetException e) {
                        // The handler's own RuntimeException is rethrown unwrapped, so a failing
                        // handler shows its real error; a checked cause is wrapped.
                        throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        // Reached only after the walk passes Object with no method of that name and argument
        // count.
        throw new AssertionError("no method " + name);
    }

    /**
     * The field is looked up on owner only, not its subclasses, so owner must be the class that
     * declares it, such as BoilerDataMixin rather than Boiler.
     */
    private static void set(Object target, Class<?> owner, String field, Object value) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object get(Object target, Class<?> owner, String field) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static <R> CallbackInfoReturnable<R> returnable(String method) {
        // Cancellable, so a handler's setReturnValue also cancels the call; tests read
        // isCancelled() to see whether the handler took over Create's result.
        return new CallbackInfoReturnable<>(method, true);
    }

    /** The boiler mixin on a boiler: its shadow fields stand for the boiler's. */
    static class Boiler extends BoilerDataMixin {
        /**
         * The two heat fields are assigned directly, while the two caps are written reflectively
         * on BoilerDataMixin.
         */
        Boiler(int activeHeat, boolean passiveHeat, int maxHeatForSize, int maxHeatForWater) {
            this.activeHeat = activeHeat;
            this.passiveHeat = passiveHeat;
            set(this, BoilerDataMixin.class, "maxHeatForSize", maxHeatForSize);
            set(this, BoilerDataMixin.class, "maxHeatForWater", maxHeatForWater);
        }

        @Override
        public boolean isPassive() {
            // Passive only with passive heat and no active heat: Boiler(0, true, ...) reads as
            // passive, Boiler(0, false, ...) as idle.
            return passiveHeat && activeHeat == 0;
        }
    }

    /** The tank mixin on a tank's controller; setWindows records the flags it is given. */
    static class Tank extends FluidTankBlockEntityMixin {
        /**
         * Each setWindows flag is appended; an empty list shows that no window rebuild was asked
         * for.
         */
        final List<Boolean> windowCalls = new java.util.ArrayList<>();

        /**
         * Height is fixed at 1; a width of 0 gives a tank that is not formed, as the cycling test
         * uses it.
         */
        Tank(int width, boolean window, BoilerData boiler) {
            this.width = width;
            this.height = 1;
            this.window = window;
            this.boiler = boiler;
        }

        @Override
        public void setWindows(boolean windows) {
            windowCalls.add(windows);
        }

        /**
         * A no-op, since there is no level or connection to send data through.
         */
        @Override
        public void sendData() {
        }

        int stage() {
            // Reads the mixin's stage field reflectively.
            return (int) get(this, FluidTankBlockEntityMixin.class, "createbiggertanks$windowStage");
        }
    }

    /** A tank block built as the woven one is: the mixin's handler runs at the tail of its state definition. */
    static class WovenTankBlock extends FluidTankBlock {
        /**
         * The block's constructor builds its state definition, so the override below has added the
         * straight-window property before the default state exists.
         */
        WovenTankBlock() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // Create's own properties are added first, then the handler appends the
            // straight-window property, as at the tail of the woven method.
            super.createBlockStateDefinition(builder);
            // An anonymous subclass is used to get an instance of the mixin class; the
            // CallbackInfo is not cancellable, since the handler only adds to the builder.
            call(new FluidTankBlockMixin() {}, "createbiggertanks$addStraightWindowProperty", builder,
                new CallbackInfo("createBlockStateDefinition", false));
        }
    }

    // ---- config ------------------------------------------------------------------------------

    @Test
    @Order(1)
    void configIsRegisteredAsServerConfigWithDefaults() {
        // Until the host loads it, the getters give Create's standard limits.
        assertEquals(3, Config.getMaxTankWidth());
        // These asserts need the config unloaded, which is why this test is ordered first and
        // calls join() directly rather than ensureJoined().
        assertEquals(18, Config.getMaxBoilerLevel());

        ModContainer container = join();

        // Exactly one config is registered, and it is a server config backed by Config.SPEC.
        assertEquals(1, container.getConfigs().size());
        ModConfig config = container.getConfigs().get(0);
        assertEquals(ModConfig.Type.SERVER, config.getType());
        assertSame(Config.SPEC, config.getSpec());
        // After loading, the defaults 50 and 100 replace Create's 3 and 18.
        assertEquals(50, Config.getMaxTankWidth());
        assertEquals(100, Config.getMaxBoilerLevel());
    }

    @Test
    void configOnlyRaisesCreatesLimits() {
        // 3 and 18, Create's standard limits, are the lowest values the getters accept.
        ensureJoined();
        ModConfigSpec.ConfigValue<Integer> width = option("tanks.maxTankWidth");
        ModConfigSpec.ConfigValue<Integer> boiler = option("boilers.maxBoilerLevel");
        try {
            width.set(3);
            boiler.set(18);
            assertEquals(3, Config.getMaxTankWidth());
            assertEquals(18, Config.getMaxBoilerLevel());
            // Below Create's standard (or above the hard maximum) is refused and falls back to the default.
            width.set(2);
            // 2 is below the width minimum and 257 above the level maximum, so each getter falls
            // back to its default.
            boiler.set(257);
            assertEquals(50, Config.getMaxTankWidth());
            assertEquals(100, Config.getMaxBoilerLevel());
        } finally {
            // Restored so later tests still see the defaults.
            width.set(50);
            boiler.set(100);
        }
    }

    // ---- tank width --------------------------------------------------------------------------

    @Test
    void tankMaxWidthIsTheConfiguredWidth() {
        ensureJoined();
        CallbackInfoReturnable<Integer> cir = returnable("getMaxWidth");
        // With the default config the handler cancels getMaxWidth and returns 50.
        call(new Tank(0, false, new BoilerData()), "createbiggertanks$expandMaxWidth", cir);
        assertTrue(cir.isCancelled());
        assertEquals(50, cir.getReturnValue());
    }

    // ---- window stages -----------------------------------------------------------------------

    @Test
    void windowPaneWidensEachStageUntilItReachesTheCorners() {
        // The maximum stage is 0, 1 and 2 for widths 1 to 3, then 2 × width − 4: width 4 gives 4,
        // width 5 gives 6, width 50 gives 96.
        Class<?> m = FluidTankBlockEntityMixin.class;
        // Stages past 0 per width: 1, 2 and 3 wide are fixed, then two per block.
        assertEquals(List.of(0, 1, 2, 4, 6, 96),
            List.of(1, 2, 3, 4, 5, 50).stream().map(w -> (int) call(m, "createbiggertanks$getMaximumWindowStage", w)).toList());

        // Even wall (4 wide): the two middle blocks carry an 8, 12, then 16 pixel half pane...
        for (int stage = 1; stage <= 3; stage++) {
            // The half pane is 4 + 4 × stage pixels: 8, 12 and 16 for stages 1 to 3; the left
            // middle block takes a RIGHT pane and the right middle block a LEFT pane.
            StraightWindow left = StraightWindow.valueOf("NORTH_RIGHT_" + (4 + 4 * stage));
            StraightWindow right = StraightWindow.valueOf("NORTH_LEFT_" + (4 + 4 * stage));
            // Offset 0 is a corner block, which stays NONE until the last stage.
            assertEquals(StraightWindow.NONE, call(m, "createbiggertanks$getExpandedWindow", 4, stage, 0, Direction.NORTH));
            assertEquals(left, call(m, "createbiggertanks$getExpandedWindow", 4, stage, 1, Direction.NORTH));
            assertEquals(right, call(m, "createbiggertanks$getExpandedWindow", 4, stage, 2, Direction.NORTH));
        }
        // ...and at the last stage they are full, the pane running on into the corner blocks.
        assertEquals(StraightWindow.NORTH_FULL, call(m, "createbiggertanks$getExpandedWindow", 4, 4, 1, Direction.NORTH));

        // Odd wall (5 wide): 16 pixels fit the middle block; 24 spill 4 pixels into each neighbour.
        assertEquals(StraightWindow.WEST_SINGLE_FULL, call(m, "createbiggertanks$getExpandedWindow", 5, 1, 2, Direction.WEST));
        // At stage 1 the 16-pixel pane fills only the middle block (offset 2), so offset 1 stays
        // NONE.
        assertEquals(StraightWindow.NONE, call(m, "createbiggertanks$getExpandedWindow", 5, 1, 1, Direction.WEST));
        // At stage 2 the 24-pixel pane is 16 in the middle block plus 4 in each of offsets 1 and
        // 3, while the corners stay NONE.
        assertEquals(List.of(StraightWindow.NONE, StraightWindow.WEST_LEFT_4, StraightWindow.WEST_FULL, StraightWindow.WEST_RIGHT_4, StraightWindow.NONE),
            List.of(0, 1, 2, 3, 4).stream().map(o -> call(m, "createbiggertanks$getExpandedWindow", 5, 2, o, Direction.WEST)).toList());
    }

    @Test
    void rimModesDifferOnlyAtCornersAndSingleTanks() {
        // The last flag picks slim or open rims; it changes the result only for a single tank
        // (width 1) and the four corners, while edges and the centre give the same OPEN_ values
        // either way.
        Class<?> m = FluidTankBlockEntityMixin.class;
        assertEquals(StraightWindow.SLIM_SINGLE, call(m, "createbiggertanks$getRimmedWindow", 0, 0, 1, true));
        assertEquals(StraightWindow.OPEN, call(m, "createbiggertanks$getRimmedWindow", 0, 0, 1, false));
        assertEquals(StraightWindow.SLIM_NW, call(m, "createbiggertanks$getRimmedWindow", 0, 0, 4, true));
        assertEquals(StraightWindow.OPEN_SE, call(m, "createbiggertanks$getRimmedWindow", 3, 3, 4, false));
        assertEquals(StraightWindow.OPEN_NORTH, call(m, "createbiggertanks$getRimmedWindow", 1, 0, 4, true));
        assertEquals(StraightWindow.OPEN_EAST, call(m, "createbiggertanks$getRimmedWindow", 3, 2, 4, true));
        assertEquals(StraightWindow.OPEN_CENTER, call(m, "createbiggertanks$getRimmedWindow", 1, 2, 4, true));
    }

    @Test
    void cyclingLeavesUnformedTanksToCreateAndIsBlockedByARunningBoiler() {
        // Width 0 means no formed tank, so the handler returns false and leaves the click to
        // Create.
        Tank unformed = new Tank(0, false, new BoilerData());
        assertFalse(unformed.createbiggertanks$tryCycleWindowWidth());

        BoilerData running = new BoilerData();
        running.activeHeat = 4;
        // activeHeat 4 means the boiler is running, so the handler returns true but keeps stage 3
        // and asks for no window rebuild.
        Tank boiling = new Tank(4, true, running);
        set(boiling, FluidTankBlockEntityMixin.class, "createbiggertanks$windowStage", 3);
        assertTrue(boiling.createbiggertanks$tryCycleWindowWidth());
        assertEquals(3, boiling.stage());

        assertEquals(List.of(), unformed.windowCalls);
        assertEquals(List.of(), boiling.windowCalls);
    }

    @Test
    void windowStageIsSavedAndReadBackNeverNegative() {
        Tank tank = new Tank(4, true, new BoilerData());
        set(tank, FluidTankBlockEntityMixin.class, "createbiggertanks$windowStage", Integer.MAX_VALUE - 1);
        CompoundTag tag = new CompoundTag();
        call(tank, "createbiggertanks$writeWindowStage", tag, null, true, new CallbackInfo("write", false));
        assertEquals(Integer.MAX_VALUE - 1, tag.getInt("BiggerTanksWindowStage"));

        Tank other = new Tank(4, true, new BoilerData());
        // The arguments after the tag fill the save methods' other parameters, which these
        // handlers leave unused here.
        call(other, "createbiggertanks$readWindowStage", tag, null, true, new CallbackInfo("read", false));
        assertEquals(Integer.MAX_VALUE - 1, other.stage());

        CompoundTag negative = new CompoundTag();
        negative.putInt("BiggerTanksWindowStage", -3);
        // A stored −3 is read as stage 0.
        call(other, "createbiggertanks$readWindowStage", negative, null, false, new CallbackInfo("read", false));
        assertEquals(0, other.stage());
    }

    @Test
    void tankStatesCarryTheStraightWindowAndADetachedBlockDropsIt() {
        // The default state carries the new property, set to NONE.
        BlockState state = new WovenTankBlock().defaultBlockState();
        assertEquals(StraightWindow.NONE, state.getValue(StraightWindow.PROPERTY));
        // Serialized names are the lower-cased constants.
        assertEquals(StraightWindow.NORTH_RIGHT_4, StraightWindow.PROPERTY.getValue("north_right_4").orElseThrow());

        BlockState paned = state.setValue(FluidTankBlock.SHAPE, FluidTankBlock.Shape.WINDOW)
            .setValue(StraightWindow.PROPERTY, StraightWindow.NORTH_FULL);
        // A width-1 tank's handler resets the straight window to NONE while Create's WINDOW shape
        // is kept.
        BlockState detached = (BlockState) call(new Tank(1, true, new BoilerData()), "createbiggertanks$clearDetachedWindow", paned);
        assertEquals(StraightWindow.NONE, detached.getValue(StraightWindow.PROPERTY));
        assertEquals(FluidTankBlock.Shape.WINDOW, detached.getValue(FluidTankBlock.SHAPE));
    }

    @Test
    void straightWindowNamesStayTheSameUnderATurkishDefaultLocale() {
        // Under the Turkish locale, lower-casing "I" gives a dotless ı, so "NORTH_RIGHT_4" would
        // not become "north_right_4" if the default locale were used.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr"));
        try {
            assertEquals("north_right_4", StraightWindow.NORTH_RIGHT_4.getSerializedName());
        } finally {
            Locale.setDefault(before);
        }
    }

    // ---- boiler data -------------------------------------------------------------------------

    @Test
    void boilerLevelCapsScaleUpToTheConfiguredLimit() {
        // Caps are widened with the configured limit of 100.
        ensureJoined();
        Boiler boiler = new Boiler(0, false, 0, 0);

        CallbackInfoReturnable<Integer> size = returnable("getMaxHeatLevelForBoilerSize");
        // Boiler size 200 gives level 50, while size 800 is capped at the configured 100.
        call(boiler, "createbiggertanks$expandSizeLimit", 200, size);
        assertEquals(50, size.getReturnValue());
        size = returnable("getMaxHeatLevelForBoilerSize");
        call(boiler, "createbiggertanks$expandSizeLimit", 800, size);
        assertEquals(100, size.getReturnValue());

        // A water supply of 305.2 gives level 30.
        boiler.waterSupply = 305.2f;
        CallbackInfoReturnable<Integer> water = returnable("getMaxHeatLevelForWaterSupply");
        call(boiler, "createbiggertanks$expandWaterLimit", water);
        assertEquals(30, water.getReturnValue());

        // A creative tank's fixed supply becomes ten times the limit, enough for the top level.
        assertEquals(1000.0f, (float) call(boiler, "createbiggertanks$expandCreativeTankWaterSupply", 200.0f));
    }

    @Test
    void tickStillSeesAtMostCreatesTopLevel() {
        // A boiler whose caps were widened, as the woven one's are.
        BoilerData widened = new BoilerData() {
            @Override
            public int getMaxHeatLevelForBoilerSize(int boilerSize) {
                return 100;
            }

            @Override
            public int getMaxHeatLevelForWaterSupply() {
                return 80;
            }
        };
        Boiler mixin = new Boiler(0, false, 0, 0);
        widened.activeHeat = 60;
        // With heat 60 and caps 100 and 80 the tick sees 18, Create's top level, while heat 12
        // below it passes through as 12.
        assertEquals(18, call(mixin, "createbiggertanks$preserveVanillaMaxBoilerAdvancement", widened, 800));
        widened.activeHeat = 12;
        assertEquals(12, call(mixin, "createbiggertanks$preserveVanillaMaxBoilerAdvancement", widened, 800));
    }

    @Test
    void heatLevelTextShowsTheConfiguredLimit() {
        ensureJoined();
        // With caps 100: passive heat gives the passive key, no heat the idle key, and heat 120
        // past both caps the max key with "(100/100)".
        assertEquals("create.boiler.passive", heatText(new Boiler(0, true, 100, 100)).getString());
        assertEquals("create.boiler.idle", heatText(new Boiler(0, false, 100, 100)).getString());
        assertEquals("create.boiler.max_lvl (100/100)", heatText(new Boiler(120, false, 100, 100)).getString());
        // The level is the smallest of heat, water cap and size cap.
        MutableComponent level = heatText(new Boiler(60, false, 100, 40));
        assertEquals("create.boiler.lvl", level.getKey());
        assertEquals(List.of("40"), List.of(level.getArgs()));
        assertEquals("create.boiler.lvl / 100", level.getString());
    }

    private static MutableComponent heatText(Boiler boiler) {
        // Cancellable, so the returned component is the one the handler set.
        CallbackInfoReturnable<MutableComponent> cir = returnable("getHeatLevelTextComponent");
        call(boiler, "createbiggertanks$showExpandedHeatLevel", cir);
        return cir.getReturnValue();
    }

    @Test
    void barsAreScaledToEighteenSegments() {
        // minValue 10 and maxValue 100 against the 100 limit; with 18 segments, 10 is 1.8, rounded
        // up to 2.
        ensureJoined();
        Boiler boiler = new Boiler(0, false, 0, 0);
        set(boiler, BoilerDataMixin.class, "minValue", 10);
        set(boiler, BoilerDataMixin.class, "maxValue", 100);

        // Level 10 of 100 is 1.8 segments, rounded up to 2; 50 is 9; 100 is all 18.
        CallbackInfoReturnable<MutableComponent> tooltip = returnable("barComponent");
        call(boiler, "createbiggertanks$scaleTooltipBar", 50, tooltip);
        assertEquals("|".repeat(18), tooltip.getReturnValue().getString());
        assertEquals(List.of(ChatFormatting.DARK_GREEN, ChatFormatting.GREEN, ChatFormatting.DARK_GREEN, ChatFormatting.DARK_RED, ChatFormatting.DARK_GRAY),
            segmentColours(tooltip.getReturnValue()));
        // Two segments up to the minimum, 7 more up to the target 50 (9 in all), 9 up to the
        // maximum 100, and none past it.
        assertEquals(List.of(1, 1, 7, 9, 0), segmentCounts(tooltip.getReturnValue()));

        CallbackInfoReturnable<MutableComponent> board = returnable("blockComponent");
        call(boiler, "createbiggertanks$scaleFlapDisplayBar", 50, board);
        // The display board draws the same split with three shade characters: 2 up to the minimum,
        // 7 up to the target and 9 up to the maximum.
        assertEquals("\u2588".repeat(2) + "\u2592".repeat(7) + "\u2591".repeat(9), board.getReturnValue().getString());

        // A target below the minimum is raised to it, so no segment count goes negative.
        set(boiler, BoilerDataMixin.class, "maxValue", 20);
        board = returnable("blockComponent");
        call(boiler, "createbiggertanks$scaleFlapDisplayBar", 0, board);
        assertEquals("\u2588".repeat(2) + "\u2591".repeat(2) + " ".repeat(14), board.getReturnValue().getString());
    }

    private static List<ChatFormatting> segmentColours(MutableComponent bar) {
        return siblings(bar).stream().map(c -> ((MutableComponent) c).formats().get(0)).toList();
    }

    private static List<Integer> segmentCounts(MutableComponent bar) {
        return siblings(bar).stream().map(c -> c.getString().length()).toList();
    }

    @SuppressWarnings("unchecked")
    private static List<Component> siblings(MutableComponent bar) {
        // The sibling list of the bar component is read reflectively.
        return (List<Component>) get(bar, MutableComponent.class, "siblings");
    }

    @Test
    void atCreatesStandardLevelCreatesOwnTextAndBarsStay() {
        ensureJoined();
        ModConfigSpec.ConfigValue<Integer> limit = option("boilers.maxBoilerLevel");
        try {
            // With the limit at Create's own 18, all three handlers leave the call alone: not
            // cancelled and no return value set.
            limit.set(18);
            Boiler boiler = new Boiler(10, false, 18, 18);
            CallbackInfoReturnable<MutableComponent> text = returnable("getHeatLevelTextComponent");
            call(boiler, "createbiggertanks$showExpandedHeatLevel", text);
            CallbackInfoReturnable<MutableComponent> bar = returnable("barComponent");
            call(boiler, "createbiggertanks$scaleTooltipBar", 10, bar);
            CallbackInfoReturnable<MutableComponent> board = returnable("blockComponent");
            call(boiler, "createbiggertanks$scaleFlapDisplayBar", 10, board);
            for (CallbackInfoReturnable<MutableComponent> cir : List.of(text, bar, board)) {
                assertFalse(cir.isCancelled());
                assertNull(cir.getReturnValue());
            }
        } finally {
            // Restored so later tests still see the default 100.
            limit.set(100);
        }
    }
}
