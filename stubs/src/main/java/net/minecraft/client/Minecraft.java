// Stand-in for Minecraft client: the game client (one instance; the stand-in has no window), written from this project's calls; not the real API.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.phys.HitResult;

public class Minecraft implements java.util.concurrent.Executor {
    /** Whether the client runs on macOS (the stand-in: never). */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;
    /** The GUI size the stand-in gives screens (an 854x480 window at scale 2). */
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;

    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    public Screen screen;
    public final Font font = new Font();
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();

    private Minecraft() {
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            // In this stub the first call creates the client, so the calling thread becomes the
            // client thread that isSameThread and execute compare against; Minecraft instead sets
            // its instance once when the game starts, and getInstance only returns it.
            instance = new Minecraft();
        }
        return instance;
    }

    /** Shows the screen (sized to the window and initialised); null closes the current one. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        if (old != null && old != screen) {
            old.removed();
        }
        // A null screen only clears the field here, unlike Minecraft, which opens the title screen
        // instead when no level is loaded.
        this.screen = screen;
        if (screen != null) {
            screen.added();
            // Screens get a fixed 427x240 GUI size here, unlike Minecraft, which passes the
            // window's current GUI-scaled width and height.
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher();
    private final net.minecraft.client.renderer.entity.ItemRenderer itemRenderer = new net.minecraft.client.renderer.entity.ItemRenderer();
    private final net.minecraft.client.model.geom.EntityModelSet entityModels = new net.minecraft.client.model.geom.EntityModelSet();

    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    private final net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher = new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher();

    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public net.minecraft.client.renderer.entity.ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    private final net.minecraft.client.color.block.BlockColors blockColors = new net.minecraft.client.color.block.BlockColors();

    public net.minecraft.client.color.block.BlockColors getBlockColors() {
        return blockColors;
    }

    public net.minecraft.client.model.geom.EntityModelSet getEntityModels() {
        return entityModels;
    }

    private final net.minecraft.client.resources.SkinManager skinManager = new net.minecraft.client.resources.SkinManager();

    public net.minecraft.client.resources.SkinManager getSkinManager() {
        return skinManager;
    }

    /** Runs the task on the client thread (see execute) and completes with its result. */
    public <T> java.util.concurrent.CompletableFuture<T> submit(java.util.function.Supplier<T> task) {
        java.util.concurrent.CompletableFuture<T> result = new java.util.concurrent.CompletableFuture<>();
        execute(() -> {
            try {
                result.complete(task.get());
            } catch (RuntimeException error) {
                result.completeExceptionally(error);
            }
        });
        return result;
    }

    /** Sprite lookup in an atlas; the stand-in has no stitched atlases and answers a blank 16x16 sprite. */
    public java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.texture.TextureAtlasSprite> getTextureAtlas(
            net.minecraft.resources.ResourceLocation atlas) {
        return name -> net.minecraft.client.renderer.texture.TextureAtlasSprite.blank(atlas, name);
    }

    public java.io.File gameDirectory = new java.io.File(".");
    public final net.minecraft.client.renderer.GameRenderer gameRenderer = new net.minecraft.client.renderer.GameRenderer();

    public net.minecraft.client.DeltaTracker getTimer() {
        return net.minecraft.client.DeltaTracker.ONE;
    }

    /**
     * The main render target stays 854x480 in this stub, unlike Minecraft, where it follows the
     * window's framebuffer size.
     */
    private final com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget = new com.mojang.blaze3d.pipeline.TextureTarget(854, 480, true, false);

    public com.mojang.blaze3d.pipeline.RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    private net.minecraft.server.packs.resources.ResourceManager resourceManager;

    /** The client resources: the assets/ of every class-path root (the mods' own resources). */
    public synchronized net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        if (resourceManager == null) {
            java.util.List<net.minecraft.server.packs.PackResources> packs = new java.util.ArrayList<>();
            try {
                java.util.Enumeration<java.net.URL> roots = Minecraft.class.getClassLoader().getResources("assets");
                while (roots.hasMoreElements()) {
                    java.net.URI uri = roots.nextElement().toURI();
                    java.nio.file.Path root;
                    if ("jar".equals(uri.getScheme())) {
                        java.nio.file.FileSystem fs;
                        try {
                            fs = java.nio.file.FileSystems.newFileSystem(uri, java.util.Map.of());
                        } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                            fs = java.nio.file.FileSystems.getFileSystem(uri);
                        }
                        root = fs.getPath("/");
                    } else {
                        root = java.nio.file.Path.of(uri).getParent();
                    }
                    packs.add(new net.minecraft.server.packs.PathPackResources(new net.minecraft.server.packs.PackLocationInfo(
                        root.toString(), net.minecraft.network.chat.Component.literal(root.toString()),
                        net.minecraft.server.packs.repository.PackSource.BUILT_IN, java.util.Optional.empty()), root));
                }
            } catch (java.io.IOException | java.net.URISyntaxException err) {
                throw new IllegalStateException("Cannot list the class path's assets", err);
            }
            resourceManager = new net.minecraft.server.packs.resources.MultiPackResourceManager(
                net.minecraft.server.packs.PackType.CLIENT_RESOURCES, packs);
        }
        return resourceManager;
    }

    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final net.minecraft.client.particle.ParticleEngine particleEngine = new net.minecraft.client.particle.ParticleEngine();
    private final net.minecraft.client.renderer.texture.TextureManager textureManager = new net.minecraft.client.renderer.texture.TextureManager();
    private final net.minecraft.client.gui.components.toasts.ToastComponent toasts = new net.minecraft.client.gui.components.toasts.ToastComponent();
    private net.minecraft.client.gui.screens.Overlay overlay;
    private boolean pause;

    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();

    public net.minecraft.client.sounds.SoundManager getSoundManager() {
        return soundManager;
    }

    public com.mojang.blaze3d.platform.Window getWindow() {
        return window;
    }

    public net.minecraft.client.renderer.texture.TextureManager getTextureManager() {
        return textureManager;
    }

    public net.minecraft.client.gui.components.toasts.ToastComponent getToasts() {
        return toasts;
    }

    public net.minecraft.client.gui.screens.Overlay getOverlay() {
        return overlay;
    }

    public void setOverlay(net.minecraft.client.gui.screens.Overlay overlay) {
        this.overlay = overlay;
    }

    /** Whether the single-player game is paused (the host sets it). */
    public boolean isPaused() {
        // Nothing in this class assigns pause, so it stays false, unlike Minecraft, where it is
        // updated each tick in single player while a pausing screen is open.
        return pause;
    }

    /**
     * The user is a fixed offline player named Player, unlike Minecraft, whose user comes from the
     * launch arguments.
     */
    private final User user = new User("Player", java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(java.nio.charset.StandardCharsets.UTF_8)));

    public User getUser() {
        return user;
    }

    /** The stand-in client runs no server of its own. */
    public boolean hasSingleplayerServer() {
        // Always false in this stub, unlike Minecraft, which answers true while an integrated
        // single-player server is running.
        return false;
    }

    public boolean isLocalServer() {
        return false;
    }


    private final Thread clientThread = Thread.currentThread();
    private final java.util.Queue<Runnable> pendingClientTasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** Whether the caller runs on the client's thread (the one that made the client). */
    public boolean isSameThread() {
        return Thread.currentThread() == clientThread;
    }

    /** Runs the task now on the client thread, else queues it. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run(); else tell(task);
    }

    /** Queues a task for the client thread (run by runAllTasks). */
    public void tell(Runnable task) {
        pendingClientTasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = pendingClientTasks.poll()) != null) task.run();
    }

    public final net.minecraft.client.MouseHandler mouseHandler = new net.minecraft.client.MouseHandler();

    /** Whether the options force the unicode font. */
    public boolean isEnforceUnicode() {
        return false;
    }

    public final net.minecraft.client.Options options = new net.minecraft.client.Options();

    public net.minecraft.client.multiplayer.MultiPlayerGameMode gameMode;

    /** The entity under the crosshair, or null. */
    public net.minecraft.world.entity.Entity crosshairPickEntity;

    private net.minecraft.client.multiplayer.ClientPacketListener connection;

    /** The connection to a server, or null when not connected. */
    public net.minecraft.client.multiplayer.ClientPacketListener getConnection() {
        return connection;
    }

    /** Connects (the stand-in only keeps the listener). */
    public void setConnection(net.minecraft.client.multiplayer.ClientPacketListener connection) {
        this.connection = connection;
    }

    private boolean windowActive = true;

    public boolean isWindowActive() {
        return windowActive;
    }
    public final net.minecraft.client.renderer.LevelRenderer levelRenderer = new net.minecraft.client.renderer.LevelRenderer();
    public net.minecraft.util.profiling.ProfilerFiller getProfiler() {
        // Always the empty profiler in this stub, so profiling calls record nothing, unlike
        // Minecraft, which returns its active profiler.
        return net.minecraft.util.profiling.ProfilerFiller.EMPTY;
    }
    public boolean isRunning() {
        return true;
    }
    private final net.minecraft.client.renderer.RenderBuffers renderBuffers = new net.minecraft.client.renderer.RenderBuffers(1);

    public net.minecraft.client.renderer.RenderBuffers renderBuffers() {
        return renderBuffers;
    }
}
