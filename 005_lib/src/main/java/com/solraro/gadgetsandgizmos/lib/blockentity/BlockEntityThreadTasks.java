/*
 * Runs work on the thread that owns a level: the client game thread for client levels and the
 * server thread otherwise. execute runs the task immediately when already on that thread and hands
 * it to the executor otherwise. enqueue always defers the task.
 */
package com.solraro.gadgetsandgizmos.lib.blockentity;

import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.world.level.Level;

public final class BlockEntityThreadTasks {
    private BlockEntityThreadTasks() {
    }

    public static void execute(Level level, Runnable task) {
        if (level.isClientSide) {
            Client.execute(task);
            return;
        }
        MinecraftServer server = level.getServer();
        // A server level with no server drops the task without running it.
        if (server != null) dispatch(server.isSameThread(), server, task);
    }

    public static void enqueue(Level level, Runnable task) {
        if (level.isClientSide) {
            Client.enqueue(task);
            return;
        }
        MinecraftServer server = level.getServer();
        // The task is wrapped with the current tick count as its tick.
        if (server != null) server.tell(new TickTask(server.getTickCount(), task));
    }

    /**
     * Takes the thread check and the executor separately so the server and client paths share one
     * rule.
     */
    static void dispatch(boolean owningThread, Executor executor, Runnable task) {
        if (owningThread) task.run(); else executor.execute(task);
    }

    /**
     * Client calls live in a nested class, so the Minecraft client class is only loaded when a
     * client level reaches this path.
     */
    private static final class Client {
        private static void enqueue(Runnable task) { Minecraft.getInstance().tell(task); }
        private static void execute(Runnable task) {
            Minecraft client = Minecraft.getInstance();
            dispatch(client.isSameThread(), client, task);
        }
    }
}
