// Stand-in for Minecraft: the game server (its levels and tick count), written from this project's calls; not the real API.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class MinecraftServer implements CommandSource, java.util.concurrent.Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Commands commands = new Commands();
    private int tickCount;

    private net.minecraft.server.packs.resources.ResourceManager resourceManager;

    /** The data pack resources (the stand-in loads no packs). */
    public synchronized net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        if (resourceManager == null) resourceManager = new net.minecraft.server.packs.resources.MultiPackResourceManager(
                net.minecraft.server.packs.PackType.SERVER_DATA, java.util.List.of());
        return resourceManager;
    }

    public MinecraftServer() {
        // The stand-in server runs from the moment it is made, so it is the current one.
        net.neoforged.neoforge.server.ServerLifecycleHooks.setCurrentServer(this);
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Counts one server tick and advances each level's clock. */
    public void tickServer() {
        tickCount++;
        runAllTasks();
        levels.values().forEach(Level::tickTime);
    }

    public boolean isDedicatedServer() {
        return true;
    }

    /** Runs a task on the server thread; this stand-in has one thread. */
    public void execute(Runnable task) {
        task.run();
    }

    public Commands getCommands() {
        return commands;
    }

    private final ServerAdvancementManager advancements = new ServerAdvancementManager();

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    /** The console's command source: permission level 4, feedback to this server's output. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, net.minecraft.world.phys.Vec3.ZERO, overworld(), 4, "Server", this, null);
    }

    /** The console: prints the message. */
    @Override
    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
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

    private final Thread serverThread = Thread.currentThread();
    private final net.minecraft.server.players.PlayerList playerList = new net.minecraft.server.players.PlayerList();
    private boolean running = true;
    public int saves;

    /** Whether the caller runs on the server's thread (the one that made the server). */
    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public net.minecraft.server.players.PlayerList getPlayerList() {
        return playerList;
    }

    public boolean isRunning() {
        return running;
    }

    /** What stopping the server does to isRunning. */
    public void halt(boolean waitForShutdown) {
        running = false;
    }

    /** Saves every level (the stand-in keeps everything in memory, so it only counts the save). */
    public boolean saveEverything(boolean suppressLog, boolean flush, boolean forced) {
        saves++;
        return true;
    }

    /** A dedicated server has no singleplayer owner. */
    public boolean isSingleplayerOwner(com.mojang.authlib.GameProfile profile) {
        return false;
    }

    /** Whether the server has stopped: once halted. */
    public boolean isStopped() {
        return !running;
    }

    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return recipeManager;
    }

    private final java.util.Queue<Runnable> pendingTasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** Queues a task; queued tasks run on the server thread at the next tick. */
    public void tell(Runnable task) {
        pendingTasks.add(task);
    }

    /** Runs the queued tasks now. */
    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) task.run();
    }

    /** Runs the supplier on the server thread (now, when called there; else at the next tick). */
    public <V> java.util.concurrent.CompletableFuture<V> submit(java.util.function.Supplier<V> supplier) {
        if (isSameThread()) return java.util.concurrent.CompletableFuture.completedFuture(supplier.get());
        java.util.concurrent.CompletableFuture<V> future = new java.util.concurrent.CompletableFuture<>();
        tell(() -> {
            try {
                future.complete(supplier.get());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    public java.util.concurrent.CompletableFuture<Void> submit(Runnable task) {
        return submit(() -> {
            task.run();
            return null;
        });
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return net.minecraft.core.RegistryAccess.EMPTY;
    }


    private java.nio.file.Path worldPath;

    /** A folder of the world save (the stand-in's save is a temporary folder made on first use). */
    public synchronized java.nio.file.Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) {
        try {
            if (worldPath == null) worldPath = java.nio.file.Files.createTempDirectory("world");
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return worldPath.resolve(resource.getId()).normalize();
    }
}
