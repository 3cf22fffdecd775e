/*
 * Tests an item that counts down to another item. It turns into its result on server ticks while
 * held in a container or an item handler, and turns at once where its box meets water. Create
 * pressing recipes that make such an item reach the JEI, EMI and REI plugins. The server tests
 * share the host joined once in join, make a fresh server with start, and advance it with ticks.
 * HOT is the shared timed item: its finish tick lives in the FINISH component, its result is
 * COOLED and its duration is 40 ticks. The viewer test builds its own client level and recipe
 * manager, and hands each plugin a registration object that collects what it is given into lists.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.kinetics.press.PressingRecipe;
import com.simibubi.create.content.processing.recipe.ProcessingOutput;
import com.solraro.gadgetsandgizmos.lib.compat.ProcessingTransformationViewers;
import com.solraro.gadgetsandgizmos.lib.compat.emi.GadgetsNGizmosEmiPlugin;
import com.solraro.gadgetsandgizmos.lib.compat.jei.GadgetsNGizmosJeiPlugin;
import com.solraro.gadgetsandgizmos.lib.compat.rei.GadgetsNGizmosReiPlugin;
import com.solraro.gadgetsandgizmos.lib.compat.rei.ProcessingTransformationReiCategory;
import com.solraro.gadgetsandgizmos.lib.create.ProcessingTransformationRecipes;
import com.solraro.gadgetsandgizmos.lib.item.TimedItemTransformations;
import com.solraro.gadgetsandgizmos.lib.item.TimedTransformingItem;

import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import me.shedaniel.rei.api.client.registry.display.DisplayCategory;
import me.shedaniel.rei.api.common.display.Display;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.items.ItemStackHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Timed item transformations as the library's entry joins them, and the recipe viewers' plugins that show them. */
class TimedTransformationsTest {
    /**
     * HOT's supplier hands out this component key; the tests read it to see whether a stack's
     * timer has started (present) or finished (absent).
     */
    private static final DataComponentType<Long> FINISH = new DataComponentType<>("test:finish_tick");
    /**
     * A plain item with no timer, used both as HOT's result and as every input ingredient of the
     * pressing recipes below.
     */
    private static final Item COOLED = new Item(new Item.Properties());
    /** Cools into COOLED after 40 ticks, at once in water. */
    private static final TimedTransformingItem HOT = new TimedTransformingItem(new Item.Properties(), () -> COOLED, () -> FINISH, 40) {
        @Override
        protected boolean canTransformInFluid(Fluid fluid) {
            // Only water returns true; every other fluid, the empty fluid included, returns false.
            return fluid == Fluids.WATER;
        }
    };
    /**
     * Runs once for the whole class, before any test, so every test shares the one joined host.
     */
    @BeforeAll
    static void join() throws Exception {
        Host.join(Dist.DEDICATED_SERVER);
    }

    /** A fresh server (the latest one made is the running one). */
    private static MinecraftServer start() {
        // Each test calls this first, so the game time it ticks starts from a fresh overworld.
        return new MinecraftServer();
    }

    /**
     * Each step runs the server tick first and then posts the post-tick event, so a listener on
     * that event sees the game time already advanced. After 39 calls the overworld's game time is
     * 39, which the remaining-ticks check below relies on.
     */
    private static void ticks(MinecraftServer server, int count) {
        for (int i = 0; i < count; i++) {
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }

    @Test
    void timedItemsInHoldersBecomeTheirResultOnTheServerTick() throws Exception {
        MinecraftServer server = start();
        SimpleContainer chest = new SimpleContainer(2);
        chest.setItem(0, new ItemStack(HOT));
        // What the container and item handler mixins report when an item is read or written.
        TimedItemTransformations.observe(chest, chest.getItem(0));
        ItemStackHandler tank = new ItemStackHandler(1);
        tank.setStackInSlot(0, new ItemStack(HOT));
        // The item handler form also takes the slot index, since a handler is read and written by
        // slot.
        TimedItemTransformations.observe(tank, 0, tank.getStackInSlot(0));
        // Observing starts the timer: at game time 0 the finish tick is 0 + 40 = 40.
        assertEquals(40L, chest.getItem(0).get(FINISH));

        // Game time 39 is one tick short of 40, so both holders still hold HOT and 40 - 39 = 1
        // tick remains.
        ticks(server, 39);
        assertSame(HOT, chest.getItem(0).getItem());
        assertSame(HOT, tank.getStackInSlot(0).getItem());
        assertEquals(1L, HOT.remainingTicks(chest.getItem(0), server.overworld().getGameTime()));
        // The 40th tick reaches the finish tick: both holders now hold COOLED, and the new stack
        // carries no FINISH component.
        ticks(server, 1);
        assertSame(COOLED, chest.getItem(0).getItem());
        assertSame(COOLED, tank.getStackInSlot(0).getItem());
        assertFalse(chest.getItem(0).has(FINISH));

        // Once the server stops, the holders it knew are forgotten.
        ItemStackHandler later = new ItemStackHandler(1);
        later.setStackInSlot(0, new ItemStack(HOT));
        TimedItemTransformations.observe(later, 0, later.getStackInSlot(0));
        // The stop event comes after this holder was observed, so this holder is among those
        // forgotten. Sixty ticks pass its 40 and it still holds HOT.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ticks(server, 60);
        assertSame(HOT, later.getStackInSlot(0).getItem());
    }

    @Test
    void waterCompletesAnItemAtOnceButOnlyWhereItTouchesTheWater() throws Exception {
        MinecraftServer server = start();
        Level level = server.overworld();
        BlockPos cauldron = new BlockPos(4, 64, 4);
        // A water cauldron at level 1, the lowest fill, placed with full block updates.
        level.setBlock(cauldron, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 1), Block.UPDATE_ALL);
        ItemStack stack = new ItemStack(HOT);
        // Level 1 water stands 9/16 high: an item resting at 10/16 stays dry and only starts its timer.
        AABB above = new AABB(4.4, 64.625, 4.4, 4.6, 64.8, 4.6);
        // Dry, the same stack object comes back, but transform has still written its finish tick
        // into it.
        ItemStack dry = TimedItemTransformations.transform(stack, level, above);
        assertSame(stack, dry);
        assertTrue(stack.has(FINISH));
        // Moved down 0.2, the box's bottom is at 64.425, below the water surface at 64 + 9/16 =
        // 64.5625. The water finishes the item at once, into a new COOLED stack without FINISH,
        // even though this stack's timer had already started.
        ItemStack wet = TimedItemTransformations.transform(stack, level, above.move(0, -0.2, 0));
        assertSame(COOLED, wet.getItem());
        assertFalse(wet.has(FINISH));
        // A plain item is never touched.
        ItemStack plain = new ItemStack(COOLED);
        assertSame(plain, TimedItemTransformations.transform(plain, level, above.move(0, -0.2, 0)));
    }

    /**
     * Builds a pressing recipe with id test:path whose inputs are COOLED repeated ingredients
     * times, and whose single output is result at the given chance.
     */
    private static RecipeHolder<PressingRecipe> pressing(String path, Item result, float chance, int ingredients) {
        List<Ingredient> inputs = new ArrayList<>(Collections.nCopies(ingredients, Ingredient.of(COOLED)));
        return new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("test", path),
            new PressingRecipe(inputs, List.of(), List.of(new ProcessingOutput(new ItemStack(result), chance)), List.of()));
    }

    @Test
    void recipeViewersListProcessingRecipesThatMakeATimedItem() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Minecraft.getInstance().level = level;
        RecipeManager recipes = level.getRecipeManager();
        // Four recipes, of which only one qualifies: cold_plate makes no timed item, lucky_plate's
        // result comes only half the time, and crowded_plate has 13 inputs.
        recipes.getRecipes().add(pressing("hot_plate", HOT, 1f, 1));
        recipes.getRecipes().add(pressing("cold_plate", COOLED, 1f, 1));
        recipes.getRecipes().add(pressing("lucky_plate", HOT, 0.5f, 1));
        recipes.getRecipes().add(pressing("crowded_plate", HOT, 1f, 13));

        List<ProcessingTransformationRecipes.View> views = ProcessingTransformationViewers.views(recipes);
        // Only hot_plate is turned into a view; the other three are filtered out.
        assertEquals(List.of(ResourceLocation.fromNamespaceAndPath("test", "hot_plate")), views.stream().map(ProcessingTransformationRecipes.View::id).toList());
        ProcessingTransformationRecipes.View view = views.getFirst();
        // The view pairs the pressed timed item (intermediate) with what it turns into (result).
        assertSame(HOT, view.intermediate().getItem());
        assertSame(COOLED, view.result().getItem());
        // The completion line is a translatable component with this key.
        assertEquals("gadgetsngizmos.recipe.processing_transformation.completion", ((net.minecraft.network.chat.MutableComponent) view.completion()).getKey());

        // JEI: the category from its plugin, then the recipes of the client level.
        List<IRecipeCategory<?>> jeiCategories = new ArrayList<>();
        List<Object> jeiRecipes = new ArrayList<>();
        GadgetsNGizmosJeiPlugin jei = new GadgetsNGizmosJeiPlugin();
        // A stub GUI helper whose every drawable is an empty 16 by 16 icon, handed to the category
        // through the JEI helpers below.
        IGuiHelper gui = stack -> new IDrawable() {
            public int getWidth() { return 16; }
            public int getHeight() { return 16; }
            public void draw(GuiGraphics graphics, int x, int y) { }
        };
        jei.registerCategories(new IRecipeCategoryRegistration() {
            public void addRecipeCategories(IRecipeCategory<?>... categories) { jeiCategories.addAll(List.of(categories)); }
            public IJeiHelpers getJeiHelpers() { return () -> gui; }
        });
        jei.registerRecipes(new IRecipeRegistration() {
            public <T> void addRecipes(RecipeType<T> type, List<T> list) {
                // Every recipe list must arrive under the library's category id.
                assertEquals(ProcessingTransformationViewers.CATEGORY, type.getUid());
                jeiRecipes.addAll(list);
            }
        });
        assertEquals(1, jeiCategories.size());
        assertEquals(ProcessingTransformationViewers.CATEGORY, jeiCategories.getFirst().getRecipeType().getUid());
        // JEI receives exactly the views, in the same order.
        assertEquals(views.stream().map(ProcessingTransformationRecipes.View::id).toList(),
            jeiRecipes.stream().map(recipe -> ((ProcessingTransformationRecipes.View) recipe).id()).toList());

        // EMI: one category and a recipe per view, from the registry's recipe manager.
        List<EmiRecipeCategory> emiCategories = new ArrayList<>();
        List<EmiRecipe> emiRecipes = new ArrayList<>();
        new GadgetsNGizmosEmiPlugin().register(new EmiRegistry() {
            public void addCategory(EmiRecipeCategory category) { emiCategories.add(category); }
            public void addRecipe(EmiRecipe recipe) { emiRecipes.add(recipe); }
            public RecipeManager getRecipeManager() { return recipes; }
        });
        // EMI's recipe manager comes from the registry, so the same filtering gives one recipe in
        // the library's category.
        assertEquals(ProcessingTransformationViewers.CATEGORY, emiCategories.getFirst().getId());
        assertEquals(1, emiRecipes.size());
        assertSame(emiCategories.getFirst(), emiRecipes.getFirst().getCategory());
        // A pressing recipe with one ingredient gives its EMI recipe one input.
        assertEquals(1, emiRecipes.getFirst().getInputs().size());

        // REI: the category and a display per view.
        List<DisplayCategory<?>> reiCategories = new ArrayList<>();
        List<Display> reiDisplays = new ArrayList<>();
        GadgetsNGizmosReiPlugin rei = new GadgetsNGizmosReiPlugin();
        rei.registerCategories(new me.shedaniel.rei.api.client.registry.category.CategoryRegistry() {
            public <T extends Display> void add(DisplayCategory<T> category) { reiCategories.add(category); }
        });
        rei.registerDisplays(new me.shedaniel.rei.api.client.registry.display.DisplayRegistry() {
            public void add(Display display) { reiDisplays.add(display); }
            public RecipeManager getRecipeManager() { return recipes; }
        });
        // The display belongs to the category the plugin registered.
        assertEquals(reiCategories.getFirst().getCategoryIdentifier(), reiDisplays.getFirst().getCategoryIdentifier());
        assertEquals(1, reiDisplays.size());
        assertTrue(reiDisplays.getFirst() instanceof ProcessingTransformationReiCategory.Display);
    }
}
